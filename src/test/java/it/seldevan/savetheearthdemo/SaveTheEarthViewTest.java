/*
 * Runs the real game thread of the SaveTheEarthView that the activity inflates. The view's holder
 * is FrameSurfaceViewShadow's FrameHolder, which hands out a 320x480 bitmap canvas and counts and
 * keeps each posted frame. Before each test every registered holder callback gets surfaceCreated
 * and surfaceChanged, which starts the loop; after each test surfaceDestroyed stops it. Tests feed
 * input through the view's key, touch and trackball handlers. They read and write the thread's
 * private fields by reflection while holding the holder's monitor, and poll for a state or for
 * fresh frames, whose drawn text they read from ShadowCanvas.
 */
package it.seldevan.savetheearthdemo;

import static it.seldevan.savetheearthdemo.SaveTheEarthView.SaveTheEarthThread.STATE_ENDED;
import static it.seldevan.savetheearthdemo.SaveTheEarthView.SaveTheEarthThread.STATE_ENDING;
import static it.seldevan.savetheearthdemo.SaveTheEarthView.SaveTheEarthThread.STATE_INIT;
import static it.seldevan.savetheearthdemo.SaveTheEarthView.SaveTheEarthThread.STATE_PAUSED;
import static it.seldevan.savetheearthdemo.SaveTheEarthView.SaveTheEarthThread.STATE_RUNNING;
import static it.seldevan.savetheearthdemo.SaveTheEarthView.SaveTheEarthThread.STATE_STARTING;
import static it.seldevan.savetheearthdemo.SaveTheEarthView.SaveTheEarthThread.STATE_WINNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

/** The game jobs, run by the real loop of the view that the activity inflates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameSurfaceViewShadow.class)
public class SaveTheEarthViewTest {

  /**
   * Kept so tests can pause the activity's lifecycle and check whether it is finishing.
   */
  private ActivityController<SaveTheEarth> controller;
  private SaveTheEarthView view;
  private SaveTheEarthView.SaveTheEarthThread thread;
  private FrameSurfaceViewShadow.FrameHolder holder;

  @Before
  public void createSurface() {
    controller = Robolectric.buildActivity(SaveTheEarth.class).setup();
    view = controller.get().findViewById(R.id.saveTheEarthView);
    thread = view.getThread();
    // The cast holds only because the @Config shadow makes getHolder return a FrameHolder.
    holder = (FrameSurfaceViewShadow.FrameHolder) view.getHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
      // The 320x480 size matches the FrameHolder bitmap, so the play field and background are
      // sized for the canvas actually drawn on.
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480);
    }
  }

  @After
  public void destroySurface() {
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      // This also runs as a plain call from secondSurfaceFinishesAndDestructionStopsTheLoop.
      callback.surfaceDestroyed(holder);
    }
  }

  // Job 6
  @Test
  public void titleScreenShowsTitleInstructionsAndCopyright() {
    assertTrue(thread.isAlive());
    // 300 and 378 are the 320x480 surface less the margins the wall test uses: 10 px on each side,
    // and 50 px above plus 52 px below.
    assertEquals(300.0, get("playGroundWidth"));
    assertEquals(378.0, get("playGroundHeight"));
    // Background image 4 is expected to be scaled to exactly the surface size.
    Bitmap background = ((Bitmap[]) get("mBackgroundImages"))[4];
    assertEquals(320, background.getWidth());
    assertEquals(480, background.getHeight());
    List<String> texts = frameTexts();
    for (int id : new int[] {R.string.mStringInit1, R.string.mStringInit2, R.string.mStringInit3,
        R.string.mStringInit4}) {
      assertTrue(texts.contains(view.getResources().getString(id)));
    }
    assertTrue(texts.contains("v2.3 jdoe \u00a9"));
    // The title drawable shows in the frame's canvas description, which records the bitmaps drawn
    // on it.
    assertTrue(shadowOf(holder.lastFrame).getDescription().contains("drawable/title"));
  }

  // Job 7
  @Test
  public void touchOnTitleStartsLevelOneCountdownThenPlay() {
    // The time is taken before the touch, so the check after RUNNING covers the whole countdown.
    long start = System.currentTimeMillis();
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    assertEquals(STATE_STARTING, state());
    List<String> texts = frameTexts();
    assertTrue(texts.contains("Starting level:1"));
    assertTrue(texts.contains("Lives left:3"));
    // The countdown digit depends on which second the sampled frame falls in, so any of 0 to 2 is
    // accepted.
    assertTrue(texts.stream().anyMatch(text -> text.matches("Countdown:[0-2]")));
    awaitState(STATE_RUNNING);
    assertTrue(System.currentTimeMillis() - start >= 2000);
  }

  @Test
  public void titleStartsOnDownOrMoveTouchAndDpadUpOnly() {
    // An UP touch and DPAD_DOWN must both leave the title screen as it is.
    touch(MotionEvent.ACTION_UP, 100, 100);
    key(KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals(STATE_INIT, state());
    touch(MotionEvent.ACTION_MOVE, 100, 100);
    assertEquals(STATE_STARTING, state());
    set("mCurrentState", STATE_INIT);
    // The state was put back to INIT by reflection, so DPAD_UP is tested from the title screen on
    // its own.
    key(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals(STATE_STARTING, state());
  }

  // Job 8
  @Test
  public void dpadMovesEarthWhileHeldAndStopsOnRelease() throws Exception {
    play();
    double x = (Double) get("playerX");
    // Only key-down is sent, so the key counts as held until onKeyUp below.
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    Thread.sleep(300);
    double moved = (Double) get("playerX");
    // At 200 px/s, 300 ms gives about 60 px; the 20 to 100 px band allows for thread scheduling.
    assertTrue(moved - x > 20 && moved - x < 100); // about 60 px at 200 px/s
    // Action 1 is KeyEvent.ACTION_UP.
    view.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(1, KeyEvent.KEYCODE_DPAD_RIGHT));
    double stopped = (Double) get("playerX");
    Thread.sleep(200);
    assertEquals(stopped, get("playerX"));
  }

  @Test
  public void earthStopsAtEachWall() {
    play();
    set("playerSpeed", 2000.0);
    int[] keys = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT};
    String[] fields = {"playerY", "playerY", "playerX", "playerX"};
    // The Earth is 30 px across, so the bottom wall is at y = 480 - 52 - 30 = 398 and the right
    // wall at x = 320 - 10 - 30 = 280. The top wall is at y = 50 and the left at x = 10.
    double[] walls = {50, 480 - 52 - 30, 10, 320 - 10 - 30};
    for (int i = 0; i < keys.length; i++) {
      key(keys[i]);
      String field = fields[i];
      double wall = walls[i];
      // Exact equality requires the position to be clamped onto the wall, not merely to have
      // passed it. The raised speed of 2000 px/s makes each wall come quickly.
      await(field + " at the wall", () -> (Double) get(field) == wall);
      view.onKeyUp(keys[i], new KeyEvent(1, keys[i]));
    }
    // Running into the walls must not end play.
    assertEquals(STATE_RUNNING, state());
  }

  @Test
  public void touchDrawsEarthCentreToTheTouchedPoint() {
    play();
    touch(MotionEvent.ACTION_DOWN, 250, 300);
    // Adding 15, half the 30 px Earth, turns its top-left position into its centre; 2 px of slack
    // allows for the last step.
    await("centre at the touched point", () -> Math.abs((Double) get("playerX") + 15 - 250) <= 2
        && Math.abs((Double) get("playerY") + 15 - 300) <= 2);
    touch(MotionEvent.ACTION_MOVE, 60, 300);
    await("centre follows the drag", () -> Math.abs((Double) get("playerX") + 15 - 60) <= 2);
  }

  @Test
  public void trackballRollMovesEarthUntil500msAfterLastRoll() throws Exception {
    play();
    double x = (Double) get("playerX");
    // An ACTION_MOVE trackball event with x of -1 is a roll to the left.
    view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -1f, 0f, 0));
    Thread.sleep(300);
    assertTrue((Double) get("playerX") < x - 20);
    // mTracking clears once 500 ms have passed with no further roll.
    await("rolling stopped", () -> !(Boolean) get("mTracking"));
    double stopped = (Double) get("playerX");
    // 500 ms at 200 px/s is about 100 px; 140 leaves slack for timing.
    assertTrue(x - stopped < 140); // about 500 ms at 200 px/s, short of the wall
    Thread.sleep(100);
    assertEquals(stopped, get("playerX"));
  }

  // Job 9
  @Test
  public void starHitCostsLifeShowsMessageAndRestartsLevel() {
    play();
    // The stars are parked where this move puts the Earth, so the collision follows within a frame
    // or two.
    hitStar();
    assertEquals(2, get("mLives"));
    assertTrue(frameTexts().contains(view.getResources().getString(R.string.mStringCollision)));
    long hit = System.currentTimeMillis();
    awaitState(STATE_STARTING);
    // The collision message stays up about 2 s; 1900 ms allows for the time taken to reach this
    // line.
    assertTrue(System.currentTimeMillis() - hit >= 1900);
    // The same level restarts, and the life lost is not given back.
    assertEquals(1, get("mLevel"));
    assertEquals(2, get("mLives"));
  }

  @Test
  public void hitWithNoLivesLeftEndsGameAndNextStartIsFresh() {
    play();
    set("mLevel", 4);
    set("mLives", 0);
    // With no lives left, this hit ends the game instead of restarting level 4.
    hitStar();
    assertTrue(frameTexts().contains(view.getResources().getString(R.string.mStringEndMessage)));
    awaitState(STATE_ENDED);
    assertTrue(frameTexts().contains("Game Over"));
    // The first touch on the Game Over screen only returns to the title; the second starts a fresh
    // game at level 1 with 3 lives.
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    assertEquals(STATE_INIT, state());
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    assertEquals(STATE_STARTING, state());
    assertEquals(1, get("mLevel"));
    assertEquals(3, get("mLives"));
    set("mCurrentState", STATE_ENDED);
    // DPAD_UP leaves the ended state just as a touch does.
    key(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals(STATE_INIT, state());
  }

  // Job 10
  @Test
  public void survivingALevelShowsItsMessageThenTheNextLevel() {
    play();
    List<String> hud = frameTexts();
    assertTrue(hud.contains(view.getResources().getString(R.string.mStringTitle)));
    assertTrue(hud.contains("Level: 1"));
    assertTrue(hud.contains("x3"));
    // Level 1 lasts 30000 ms, and the HUD counts the time left down from 0:30, so the sampled
    // frame shows 29 or 28 seconds.
    assertTrue(hud.contains("Time: 0:29") || hud.contains("Time: 0:28"));
    set("mLevelElapsedTime", 30000L - 50);
    // The elapsed time was set 50 ms short of the level's 30000 ms, so the level ends within the
    // next frames.
    awaitState(STATE_ENDING);
    List<String> ending = frameTexts();
    assertTrue(ending.contains(view.getResources().getString(R.string.mStringLevelUp)));
    assertTrue(ending.contains(view.getResources().getString(R.string.mLevel1)));
    awaitState(STATE_STARTING);
    assertEquals(2, get("mLevel"));
    assertEquals(3, get("mLives"));
    // Level 2 lasts 60000 ms, double level 1.
    assertEquals(60000L, get("mLevelTime"));
  }

  @Test
  public void hudCountsTimeLeftInMinutesAndSeconds() {
    play();
    set("mLevelElapsedTime", 30000L - 75900);
    // Elapsed is set to 30000 - 75900, so 75900 ms remain and show as 1:15. Likewise 5900 ms show
    // as 0:05: seconds are cut down, not rounded, and padded to two digits.
    assertTrue(frameTexts().contains("Time: 1:15"));
    set("mLevelElapsedTime", 30000L - 5900);
    assertTrue(frameTexts().contains("Time: 0:05"));
  }

  @Test
  public void starsSpeedUpFromLevelFiveAndTenAndEarthAtTen() {
    // Each row holds a level, the factor expected in the star speeds, and the expected Earth speed
    // in px/s.
    double[][] expected = {{4, 0.9, 200}, {5, 1.9, 200}, {9, 1.9, 200}, {10, 2.9, 400}};
    for (double[] level : expected) {
      thread.initializeEnemysArrays((int) level[0]);
      // Only star 0 is checked: its x speed is 1.1 times the factor and its y speed 0.4 times it.
      assertEquals(1.1 * level[1], ((double[]) get("enemysRadiansXSpeed"))[0], 1e-9);
      assertEquals(0.4 * level[1], ((double[]) get("enemysRadiansYSpeed"))[0], 1e-9);
      assertEquals(level[2], get("playerSpeed"));
    }
  }

  @Test
  public void survivingLevelTenShowsWinnerScreenThenTitle() {
    play();
    set("mLevel", 10);
    set("mLevelElapsedTime", 30000L - 50);
    // Surviving level 10 leads to the winner screen instead of a level 11 countdown.
    awaitState(STATE_WINNER);
    List<String> texts = frameTexts();
    for (int id : new int[] {R.string.mStringEnd1, R.string.mStringEnd2, R.string.mStringEnd3,
        R.string.mStringEnd4, R.string.mStringEnd5, R.string.mStringEnd6}) {
      assertTrue(texts.contains(view.getResources().getString(id)));
    }
    // A touch on the winner screen, and DPAD_UP below, both return to the title; the next start
    // begins again at level 1.
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    assertEquals(STATE_INIT, state());
    set("mCurrentState", STATE_WINNER);
    key(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals(STATE_INIT, state());
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    assertEquals(1, get("mLevel"));
  }

  // Job 11
  @Test
  public void centrePausesAndResumesWithoutCountingPausedTime() throws Exception {
    play();
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(STATE_PAUSED, state());
    assertTrue(frameTexts().contains(view.getResources().getString(R.string.mStringPause)));
    long elapsed = (Long) get("mLevelElapsedTime");
    // Losing focus while already paused keeps PAUSED. Otherwise the centre key below would not
    // resume play.
    view.onWindowFocusChanged(false); // a second pause keeps the state to resume
    Thread.sleep(600);
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(STATE_RUNNING, state());
    // Waiting for fresh frames lets the loop update the elapsed time after resuming.
    frameTexts();
    // Well under the 600 ms spent paused, so the paused time was not added to the level clock.
    assertTrue((Long) get("mLevelElapsedTime") - elapsed < 300);
  }

  @Test
  public void countdownEndingAndLifecyclePauseAndTouchResumes() {
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(STATE_PAUSED, state());
    // A touch resumes a game paused during the countdown, back to STARTING.
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    assertEquals(STATE_STARTING, state());
    // The stars are parked before play starts so that only hitStar causes a collision.
    parkStars();
    awaitState(STATE_RUNNING);
    hitStar();
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(STATE_PAUSED, state());
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    // A touch resumes into the collision message's ENDING state, not into play.
    assertEquals(STATE_ENDING, state());
    awaitState(STATE_STARTING);
    // Pausing the activity must pause the game, as pressing centre does.
    controller.pause();
    assertEquals(STATE_PAUSED, state());
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    view.onWindowFocusChanged(false);
    // A touch and then a focus loss still leave the game paused.
    assertEquals(STATE_PAUSED, state());
  }

  // Job 12
  @Test
  public void backIsLeftToTheSystemAndHomeFinishes() {
    // false means the view does not handle BACK and leaves it to the system, which does not finish
    // the activity here.
    assertFalse(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
    assertFalse(controller.get().isFinishing());
    key(KeyEvent.KEYCODE_HOME);
    assertTrue(controller.get().isFinishing());
  }

  // Job 13
  @Test
  public void secondSurfaceFinishesAndDestructionStopsTheLoop() {
    // A second surfaceCreated without a destroy in between finishes the activity but leaves the
    // loop running.
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    assertTrue(controller.get().isFinishing());
    assertTrue(thread.isAlive());
    destroySurface();
    // This is checked right after the call, so surfaceDestroyed must return only once the thread
    // has ended.
    assertFalse(thread.isAlive());
  }

  /** Starts a game from the title screen, keeps the stars in the top-left corner, and plays. */
  private void play() {
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    parkStars();
    awaitState(STATE_RUNNING);
  }

  private void parkStars() {
    synchronized (holder) {
      // Four stars are parked. The writes happen under the holder's monitor so that all of them
      // are set together.
      for (int i = 0; i < 4; i++) {
        ((double[]) get("enemysRadiansXSpeed"))[i] = 0;
        ((double[]) get("enemysRadiansYSpeed"))[i] = 0;
        ((double[]) get("enemysRadiansX"))[i] = Math.PI;
        ((double[]) get("enemysRadiansY"))[i] = -Math.PI / 2;
      }
    }
  }

  private void hitStar() {
    synchronized (holder) {
      set("playerX", 10.0);
      set("playerY", 50.0);
    }
    awaitState(STATE_ENDING);
  }

  private void touch(int action, float x, float y) {
    try {
      // The existing comment holds that touches closer together than this are dropped, so this
      // wait keeps every touch counted.
      Thread.sleep(40); // closer touches are dropped
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  private void key(int keyCode) {
    view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
  }

  private int state() {
    return (Integer) get("mCurrentState");
  }

  private void awaitState(int state) {
    await("state " + state, () -> state() == state);
  }

  private void await(String what, BooleanSupplier condition) {
    // Polls every 5 ms for up to 8000 ms, then fails and names what it waited for.
    long deadline = System.currentTimeMillis() + 8000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The texts of a whole frame drawn after this call. */
  private List<String> frameTexts() {
    int seen = holder.frames;
    // Two new frames are awaited because the first may have started before this call. Every
    // lockCanvas returns a new Canvas, so the text history is that one frame's.
    await("a new frame", () -> holder.frames >= seen + 2);
    ShadowCanvas canvas = shadowOf(holder.lastFrame);
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
      texts.add(canvas.getDrawnTextEvent(i).text);
    }
    return texts;
  }

  private Object get(String name) {
    // Reads the thread's field while holding the holder's monitor, as set does for writes.
    synchronized (holder) {
      try {
        return field(name).get(thread);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
  }

  private void set(String name, Object value) {
    synchronized (holder) {
      try {
        field(name).set(thread, value);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
  }

  private static Field field(String name) {
    try {
      Field field = SaveTheEarthView.SaveTheEarthThread.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (NoSuchFieldException e) {
      throw new AssertionError(e);
    }
  }
}
