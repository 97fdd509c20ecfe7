/*
 * A SurfaceView runs a small arcade game on its own drawing thread. The player's sprite is steered
 * by D-pad keys, touch or trackball inside a walled rectangle while four sprites sweep along
 * cosine and sine paths, and surviving until the level clock runs out moves on to the next level.
 * The view passes every input callback to the inner thread, and the thread changes the shared game
 * fields under the SurfaceHolder lock. run() takes that same lock for each frame, calling
 * updateGame and then doDraw. States move from INIT to STARTING (a two-second countdown) to
 * RUNNING to ENDING (two seconds), then on to STARTING again, ENDED, or WINNER once level 10 is
 * cleared. PAUSED remembers the state before it for unpause.
 */
package it.seldevan.savetheearthdemo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view owns a single SaveTheEarthThread and, as the SurfaceHolder callback, decides when that
 * thread starts and stops.
 */
class SaveTheEarthView extends SurfaceView implements SurfaceHolder.Callback {
  /** The thread that actually draws the animation */
  class SaveTheEarthThread extends Thread {
    /*
         * State-tracking constants
         */
    public static final int DIRECTION_DOWN = 4;
    /**
     * Direction values are only compared with == in updateGame's switch, so the numbers themselves
     * carry no meaning beyond being distinct.
     */
    public static final int DIRECTION_LEFT = 5;
    public static final int DIRECTION_NONE = 1;
    public static final int DIRECTION_RIGHT = 3;
    public static final int DIRECTION_UP = 2;
    /**
     * State values are only tested with ==, never ordered, so they need to stay distinct but their
     * order does not follow the game flow.
     */
    public static final int STATE_ENDED = 6;
    public static final int STATE_ENDING = 4;
    public static final int STATE_INIT = 1;
    public static final int STATE_PAUSED = 7;
    public static final int STATE_RUNNING = 3;
    public static final int STATE_STARTING = 2;
    public static final int STATE_WINNER = 5;
    /**
     * Time of the last accepted trackball event; updateGame stops trackball steering once 500 ms
     * pass without a newer one.
     */
    private long last_track;
    /**
     * Elapsed time ending level
     */
    private long mEndingTimeElapsed;

    /**
     * Used to figure out elapsed time between frames
     */
    private long mLastTime;
    /**
     * Elapsed time starting level
     */
    private long mStartingTimeElapsed;
    /** X,Y for touched screen */
    private float mTouchX;
    /**
     * Raw view coordinates of the last accepted touch in RUNNING; updateGame steers the player's
     * center toward this point.
     */
    private float mTouchY;
    /**
     * True while trackball steering is active. In updateGame it takes priority over touch
     * steering, and both take priority over keys.
     */
    private boolean mTracking;
    /**
     * Last trackball motion from MotionEvent.getX/getY. Only the signs and the ratio of the two
     * values matter, because the step length always comes from playerSpeed.
     */
    private double track_x;
    private double track_y;

    /** Handle to the surface manager object we interact with */
    private SurfaceHolder mSurfaceHolder;

    /**
     * Whether the game is running or not
     */
    private boolean mRun = false;

    /**
     * Rollover backgrounds
     */
    private Bitmap[] mBackgroundImages = new Bitmap[5];

    /**
     * Canvas size starts at 1 by 1 and is replaced in setSurfaceSize; doDraw centers screen text
     * on half of these values.
     */
    private int mCanvasHeight = 1;

    private int mCanvasWidth = 1;

    private Handler mHandler;

    /**
     * Side in pixels of the small lives icon; the constructor scales the icon square, using this
     * width for both sides.
     */
    private int mHudEarthWidth = 20;

    private int mHudEarthHeight = 20;

    /**
     * State that was current before the latest changeState; restoreState() switches back to it,
     * which is why pause() refuses to save PAUSED over it.
     */
    private int mLastState = STATE_INIT;

    /**
     * Current game state
     */
    private int mCurrentState = STATE_INIT;

    /**
     * When true the game is over
     */
    private boolean gameOver = true;

    /** When true the game is active */
    private boolean playing = false;

    /**
     * Whether the player moves on this frame. Key down, touch and trackball set it; key up, pause,
     * doStart and the trackball timeout clear it.
     */
    private boolean mMoving = false;

    /**
     * Recomputed on every RUNNING frame. After ENDING, doStart reads it to choose between
     * replaying the same level after a hit and moving to the next level.
     */
    private boolean mCollisionDetected = false;

    /**
     * Direction of the player Can be: DIRECTION_NONE, DIRECTION_UP,
     * DIRECTION_RIGHT, DIRECTION_DOWN, DIRECTION_LEFT.
     */
    private int mDirection = DIRECTION_DOWN;

    /**
     * Level in play runs from 1 to 10; it picks the background pair, the level-up message and the
     * speed multipliers, and reaching 11 in doStart means the game is won.
     */
    private int mLevel = 1;

    /*
     * Game variables
     */
    private int mLives = 3;

    /**
     * mLevelTime in milliseconds (you can spend)
     **/
    private long mLevelTime = 1000;

    /** in a level you have a level time to play **/
    private long mLevelElapsedTime = 0;

    /**
     * Remaining level time split into minutes and seconds for the HUD; the level ends once both
     * reach zero.
     */
    private long mNextLevelMinutes = 0;

    private long mNextLevelSeconds = 0;

    /**
     * Playground size is the canvas minus the four margins, computed in setSurfaceSize. It stays 0
     * until the surface reports its size, so the enemy placement math needs that call first.
     */
    private double playGroundWidth = 0;
    private double playGroundHeight = 0;
    /**
     * Margins of the walled area: 10 on the left, 50 at the top, 10 on the right and 52 at the
     * bottom. The HUD text lines at y 20 and 40 sit above the top wall at 48.
     */
    private double playGroundOffsetX = 10;
    private double playGroundOffsety = 50;
    private double playGroundOffsetRight = 10;
    private double playGroundOffsetDown = 52;
    /**
     * Top-left corner of the player in canvas pixels; the clamps and the collision test use this
     * corner plus playerWidth and playerHeight.
     */
    private double playerX = 0;
    private double playerY = 0;
    /**
     * Added to the player position only when drawing.
     */
    private double playerOffsetX = 0;
    private double playerOffsetY = 0;
    /**
     * The player bitmap is drawn unscaled, so the clamps and the collision test rely on these
     * 30-pixel sizes rather than on the bitmap's own size.
     */
    private double playerWidth = 30;
    private double playerHeight = 30;
    /**
     * Half sizes locate the sprite's center, which touch steering aims at the touched point.
     */
    private double playerHalfWidth = playerWidth / 2;
    private double playerHalfHeight = playerHeight / 2;
    /**
     * Reset by initializeEnemysArrays for each level: 200 px/s for levels 1 to 9 and 400 for level
     * 10.
     */
    private double playerSpeed = 200; // 200 pixels per second
    /**
     * Top-left corners of the four enemies. These arrays are overwritten by initializeEnemys and
     * by each RUNNING frame, and all the per-enemy arrays must share this length of 4 because
     * every enemy loop indexes them together.
     */
    private double[] enemysX = { 20.0, 60.0, 100.0, 40.0 };
    private double[] enemysY = { 40.0, 20.0, 20.0, 30.0 };
    /**
     * Enemy sizes are used for the scaled frames (width on both sides), for the range of the sweep
     * and for collisions.
     */
    private double[] enemysWidth = { 30, 20, 20, 10 };
    private double[] enemysHeight = { 30, 20, 20, 10 };
    /**
     * Phase angles in radians. Each frame maps cos of the X phase and sin of the Y phase into the
     * playground. initializeEnemys replaces these starting values.
     */
    private double[] enemysRadiansX = { 60, 20, 30, 50 };
    private double[] enemysRadiansY = { 20, 50, 62, 74 };
    /**
     * Phase speeds in radians per second, rescaled each level from the _back copies.
     */
    private double[] enemysRadiansXSpeed = { 1.1, 0.8, 2.2, 1.5 };
    private double[] enemysRadiansYSpeed = { .4, 1.2, 1.3, 0.5 };
    /**
     * Every flag is true and the shown code never changes one, so the phases always increase.
     */
    private boolean[] enemysXIncrement = { true, true, true, true };
    /**
     * Four animation frames per enemy, picked by enemysAnimation modulo 4; each frame is decoded
     * from the same star resource.
     */
    private Bitmap[][] enemysBitmap;
    /**
     * Title image drawn on the INIT screen at x (width - 300) / 2, which centers it only if it is
     * 300 pixels wide.
     */
    private Bitmap mTitle;
    private boolean[] enemysYIncrement = { true, true, true, true };
    /**
     * Per-enemy frame counters, advanced on every drawn ENDING, ENDED and RUNNING frame; the
     * different starting values make the enemies show different frames.
     */
    private int[] enemysAnimation = { 2, 5, 4, 1 };
    /**
     * Base phase speeds. Keeping them separate means each level scales from the base, so repeated
     * level changes do not compound the multiplier.
     */
    private double[] enemysRadiansXSpeed_back = { 1.1, 0.8, 2.2, 1.5 };
    private double[] enemysRadiansYSpeed_back = { .4, 1.2, 1.3, 0.5 };
    /**
     * STARTING lasts just over 2000 ms. The countdown shows (2000 - elapsed) / 1000 in integer
     * math: 2 only at elapsed 0, 1 from 1 to 1000 ms, then 0 until the switch.
     */
    private long mStartingAnimationTime = 2000;
    /**
     * Time in milliseconds the frozen board stays on screen in ENDING before updateGame calls
     * doStart or moves to ENDED.
     */
    private long mEndingAnimationTime = 2000;
    /**
     * Display strings are filled from string resources in the constructor.
     */
    private String mStringLevel;
    private String mStringTitle;
    private String mStringNextLevel;
    private String mStringEndMessage;
    private String mStringCollision;
    private String mStringPause;
    private String mStringLevelUp;
    private String mStringCountDown;
    private String mStringLivesLeft;
    private String mStringStartingLevel;
    private String mStringInit1;
    private String mStringInit2;
    private String mStringInit3;
    private String mStringInit4;
    private String mStringEnd1;
    private String mStringEnd2;
    private String mStringEnd3;
    private String mStringEnd4;
    private String mStringEnd5;
    private String mStringEnd6;
    /**
     * The constructor replaces this six-entry array with nine resource strings; doDraw only
     * indexes it while mLevel - 1 is below its length.
     */
    private String[] mLevelMessages = {
        "Let's go to the next level.",
        "Ok, now a little faster.",
        "Well done.",
        "Good Job",
        "It's going to be crazy",
        "Fabulous"
    };
    private Bitmap mPlayerImage;

    /**
     * One Paint shared by every draw section. Each section sets the style, color and alignment it
     * needs before drawing, so a new section must do the same.
     */
    private Paint paint;

    /**
     * Time of the last touch that passed the 32 ms throttle; doTrackballEvent also compares
     * against it but does not write it.
     */
    private long mLastTouchTime = 0;

    /**
     * Selects touch steering over key steering in updateGame; a key press or a trackball event
     * clears it.
     */
    private boolean mTouching = false;

    private Bitmap mHudEarth;

    private String mStringCopyRight = "v2.3 jdoe " +
                                      (char) 169;

    /**
     * Bold italic face, applied in the constructor and set again before the HUD text in each
     * board-drawing section.
     */
    private Typeface typeface;

    /**
     * Loads all strings and bitmaps once, so later frames only draw cached objects. Enemy frames
     * are built per enemy at that enemy's width.
     */
    public SaveTheEarthThread(SurfaceHolder surfaceHolder, Context context,
        Handler handler) {

      // get handles to some important objects
      mSurfaceHolder = surfaceHolder;
      mHandler = handler;
      // mContext belongs to the enclosing view; the thread assigns it here.
      mContext = context;

      Resources res = context.getResources();
      // cache handles to our strings, key sprites & other drawables
      mStringLevel = getResources().getString(R.string.mStringLevel);
      mStringTitle = getResources().getString(R.string.mStringTitle);
      mStringNextLevel = getResources().getString(R.string.mStringNextLevel);
      mStringEndMessage = getResources().getString(R.string.mStringEndMessage);
      mStringCollision = getResources().getString(R.string.mStringCollision);
      mStringPause = getResources().getString(R.string.mStringPause);
      mStringLevelUp = getResources().getString(R.string.mStringLevelUp);
      mStringCountDown = getResources().getString(R.string.mStringCountDown);
      mStringLivesLeft = getResources().getString(R.string.mStringLivesLeft);
      mStringStartingLevel = getResources().getString(R.string.mStringStartingLevel);
      mStringInit1 = getResources().getString(R.string.mStringInit1);
      mStringInit2 = getResources().getString(R.string.mStringInit2);
      mStringInit3 = getResources().getString(R.string.mStringInit3);
      mStringInit4 = getResources().getString(R.string.mStringInit4);
      mStringEnd1 = getResources().getString(R.string.mStringEnd1);
      mStringEnd2 = getResources().getString(R.string.mStringEnd2);
      mStringEnd3 = getResources().getString(R.string.mStringEnd3);
      mStringEnd4 = getResources().getString(R.string.mStringEnd4);
      mStringEnd5 = getResources().getString(R.string.mStringEnd5);
      mStringEnd6 = getResources().getString(R.string.mStringEnd6);
      // Nine messages cover the level-up screens after levels 1 to 9. Winning at level 11 skips
      // ENDING's message, so no tenth entry is read.
      mLevelMessages = new String[9];
      mLevelMessages[0] = getResources().getString(R.string.mLevel1);
      mLevelMessages[1] = getResources().getString(R.string.mLevel2);
      mLevelMessages[2] = getResources().getString(R.string.mLevel3);
      mLevelMessages[3] = getResources().getString(R.string.mLevel4);
      mLevelMessages[4] = getResources().getString(R.string.mLevel5);
      mLevelMessages[5] = getResources().getString(R.string.mLevel6);
      mLevelMessages[6] = getResources().getString(R.string.mLevel7);
      mLevelMessages[7] = getResources().getString(R.string.mLevel8);
      mLevelMessages[8] = getResources().getString(R.string.mLevel9);
      // Five backgrounds, each used for a pair of levels: doDraw picks index ((mLevel - 1) / 2) %
      // 5.
      mBackgroundImages[0] = BitmapFactory.decodeResource(res, R.drawable.space);
      mBackgroundImages[1] = BitmapFactory.decodeResource(res, R.drawable.space1);
      mBackgroundImages[2] = BitmapFactory.decodeResource(res, R.drawable.space2);
      mBackgroundImages[3] = BitmapFactory.decodeResource(res, R.drawable.space3);
      mBackgroundImages[4] = BitmapFactory.decodeResource(res, R.drawable.space4);
      mPlayerImage = BitmapFactory.decodeResource(res, R.drawable.earth);
      mTitle = BitmapFactory.decodeResource(res, R.drawable.title);
      // One row per enemy with four frames, each scaled square to enemysWidth[i].
      enemysBitmap = new Bitmap[enemysX.length][4];
      for (int i = 0; i < enemysBitmap.length; i++) {
        enemysBitmap[i][0] =
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.star),
                (int) enemysWidth[i], (int) enemysWidth[i], true);
        enemysBitmap[i][1] =
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.star),
                (int) enemysWidth[i], (int) enemysWidth[i], true);
        enemysBitmap[i][2] =
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.star),
                (int) enemysWidth[i], (int) enemysWidth[i], true);
        enemysBitmap[i][3] =
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.star),
                (int) enemysWidth[i], (int) enemysWidth[i], true);
      }
      // Lives icon scaled to mHudEarthWidth on both sides, 20 by 20.
      mHudEarth =
          Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.earth), mHudEarthWidth,
              mHudEarthWidth, true);
      // create graphics and paints
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setARGB(160, 0, 255, 0);
      // A 20-pixel text size matches the 20-pixel line spacing doDraw uses for stacked text.
      paint.setTextSize(20);
      paint.setTextAlign(Paint.Align.LEFT);
      typeface = Typeface.create("Arial", Typeface.BOLD_ITALIC);
      paint.setTypeface(typeface);
    }

    /**
     * Switches to the given state, remembering the previous one.
     */
    public void changeState(int mode) {

      // Saving the outgoing state is what lets restoreState() return there after a pause.
      mLastState = mCurrentState;
      mCurrentState = mode;

      // Entering STARTING or ENDING resets its own timer, so each phase runs a full duration
      // counted from this call.
      if (mCurrentState == STATE_STARTING) {
        mStartingTimeElapsed = 0;
      }
      if (mCurrentState == STATE_ENDING) {
        mEndingTimeElapsed = 0;
      }
    }

    /**
     * Resumes from a pause.
     */
    public void restoreState() {

      // Does not save the state it leaves, so mLastState keeps its value and a second call does
      // nothing new.
      mCurrentState = mLastState;
    }

    /**
     * Called only when a game starts or a level advances, so a replay after a hit keeps the
     * current speeds.
     */
    public void initializeEnemysArrays(int level) {
      // Integer division: level / 10 is 0 for levels 1 to 9 and 1 for level 10, giving 200 or 400
      // px/s.
      playerSpeed = 200 * (level / 10 + 1);
      // level / 5 is integer math, so the multiplier is 0.9 for levels 1 to 4, 1.9 for 5 to 9 and
      // 2.9 for 10; for example, enemy 2's X speed at level 5 is 2.2 × 1.9 = 4.18 rad/s.
      double multiplicator = 0.9 + level / 5;
      for (int i = 0; i < enemysWidth.length; i++) {
        enemysRadiansXSpeed[i] = enemysRadiansXSpeed_back[i] * multiplicator;
        enemysRadiansYSpeed[i] = enemysRadiansYSpeed_back[i] * multiplicator;
      }
    }

    /**
     * Puts each enemy on a random wall, then works the phase angles back from that position so the
     * first RUNNING frame's cos/sin mapping starts it there. This needs playGroundWidth and
     * playGroundHeight already set.
     */
    public void initializeEnemys() {
      for (int i = 0; i < enemysRadiansX.length; i++) {
        // Picks 0 to 3 (top, right, bottom, left); the truncated random spot along that wall keeps
        // the enemy fully inside.
        int start = (int) (Math.random() * 4);
        switch (start) {
          case 0:
            // top
            enemysX[i] = playGroundOffsetX + ((int) (Math.random() * (playGroundWidth - enemysWidth[i])));
            enemysY[i] = playGroundOffsety;
            break;
          case 1:
            // Right
            enemysX[i] = playGroundOffsetX + (playGroundWidth - enemysWidth[i]);
            enemysY[i] = playGroundOffsety + ((int) (Math.random() * (playGroundHeight - enemysHeight[i])));
            break;
          case 2:
            // Bottom
            enemysX[i] = playGroundOffsetX + ((int) (Math.random() * (playGroundWidth - enemysWidth[i])));
            enemysY[i] = playGroundOffsety + (playGroundHeight - enemysHeight[i]);
            break;
          case 3:
            // Left
            enemysX[i] = playGroundOffsetX;
            enemysY[i] = playGroundOffsety + ((int) (Math.random() * (playGroundHeight - enemysHeight[i])));
            break;
        }

        // Inverse of X = offX + (cos θ + 1)(W - w) / 2. The right wall gives arg 1 and θ 0; the
        // left wall gives arg -1 and θ π.
        double arg = (2 * enemysX[i] - 2 * playGroundOffsetX - playGroundWidth + enemysWidth[i]) /
                     (playGroundWidth - enemysWidth[i]);
        // Values outside [-1, 1] are folded with (arg + 1) % 3 - 1, where Java's % keeps the
        // dividend's sign; for example, 2.5 becomes -0.5.
        if (arg > 1 || arg < -1) {
          arg = (arg + 1) % 3 - 1;
        }
        enemysRadiansX[i] = Math.acos(arg);
        arg = (2 * enemysY[i] - 2 * playGroundOffsety - playGroundHeight + enemysHeight[i]) /
              (playGroundHeight - enemysHeight[i]);
        if (arg > 1 || arg < -1) {
          arg = (arg + 1) % 3 - 1;
        }
        // Y uses asin because updateGame places Y with sin; for example, the top wall gives arg -1
        // and a phase of -π/2.
        enemysRadiansY[i] = Math.asin(arg);

      }
    }

    /**
     * Starts the game, setting parameters for the current difficulty.
     */
    public void doStart() {

      // Setting the clock 100 ms ahead makes updateGame return early until then, so the first
      // measured interval starts after that delay.
      mLastTime = System.currentTimeMillis() + 100;
      // Adds half the player size to the playground center; with a 480 × 800 canvas (playground
      // 460 × 698) the top-left lands at 255, 414.
      playerX = playGroundOffsetX + playGroundWidth / 2 + playerWidth / 2;
      playerY = playGroundOffsety + playGroundHeight / 2 + playerHeight / 2;
      // Three paths: a new game when gameOver is set, the next level when the last ENDING had no
      // hit, and a replay of the same level after a hit.
      if (gameOver == true) {
        // Starting a new game
        mLevel = 1;
        mLives = 3;
        mLevelElapsedTime = 0;
        // Each level lasts level × 30 seconds: 30000 ms for level 1, 120000 ms for level 4.
        mLevelTime = (((mLevel - 1) * 30) + 30) * 1000;

        initializeEnemysArrays(mLevel);
      } else {
        if (mCollisionDetected == false) {
          // changing level
          mLevel++;
          // Level 11 means all ten levels are cleared. The method goes straight to WINNER, leaving
          // the enemies and the level timer untouched.
          if (mLevel == 11) {
            mCollisionDetected = false;
            gameOver = false;
            mMoving = false;

            changeState(SaveTheEarthThread.STATE_WINNER);
            return;
          }

          initializeEnemysArrays(mLevel);
        }
        // After a hit the same level starts over with its full time, and lives were already
        // reduced in updateGame.
        mLevelElapsedTime = 0;
        mLevelTime = (((mLevel - 1) * 30) + 30) * 1000;
      }
      // Cleared before the next ENDING can read it, so a level cleared after a replay still counts
      // as a level-up.
      mCollisionDetected = false;
      initializeEnemys();
      // setting default values no game over
      gameOver = false;
      mMoving = false;
      changeState(SaveTheEarthThread.STATE_STARTING);
    }

    /**
     * Pauses the physics update & animation.
     */
    public void pause() {
      // Taking the holder lock means the change cannot land halfway through a frame in run().
      synchronized (mSurfaceHolder) {
        // Clearing movement and touch means the player stays still after unpause until new input
        // arrives.
        mMoving = false;
        mTouching = false;
        // A second pause keeps the state saved by the first, so unpause can still return to it.
        if (mCurrentState != SaveTheEarthThread.STATE_PAUSED) {
          changeState(SaveTheEarthThread.STATE_PAUSED);
        }
      }
    }

    /**
     * Restores game state from the indicated Bundle. Typically called when the
     * Activity is being restored after having been previously destroyed.
     * 
     * @param savedState Bundle containing the game state
     */
    public synchronized void restoreState(Bundle savedState) {
      synchronized (mSurfaceHolder) {

      }
    }

    @Override
    public void run() {
      // No sleep between frames. Movement scales with elapsed wall-clock time, so speed does not
      // depend on the frame rate; setRunning(false) ends the loop after the current frame.
      while (mRun) {
        Canvas c = null;
        try {
          c = mSurfaceHolder.lockCanvas(null);
          // updateGame and doDraw share the lock the input handlers take, so input changes land
          // between frames, never inside one.
          synchronized (mSurfaceHolder) {
            updateGame();
            doDraw(c);
          }
        } finally {
          // do this in a finally so that if an exception is thrown
          // during the above, we don't leave the Surface in an
          // inconsistent state
          if (c != null) {
            mSurfaceHolder.unlockCanvasAndPost(c);
          }
        }
      }
    }

    /**
     * Dump game state to the provided Bundle. Typically called when the
     * Activity is being suspended.
     * 
     * @return Bundle with this view's state
     */
    public Bundle saveState(Bundle map) {
      synchronized (mSurfaceHolder) {
      }
      return map;
    }

    /**
     * Used to signal the thread whether it should be running or not. Passing
     * true allows the thread to run; passing false will shut it down if it's
     * already running. Calling start() after this was most recently called
     * with false will result in an immediate shutdown.
     * 
     * @param b true to run, false to shut down
     */
    public void setRunning(boolean b) {
      // run() reads this on every loop pass; surfaceDestroyed clears it and then joins the thread.
      mRun = b;
    }

    /* Callback invoked when the surface dimensions change. */
    public void setSurfaceSize(int width, int height) {
      // synchronized to make sure these all change atomically
      synchronized (mSurfaceHolder) {
        // Every field derived from the canvas size changes inside one lock, so no frame sees a
        // half-updated layout.
        mCanvasWidth = width;
        mCanvasHeight = height;

        // don't forget to resize the background image
        for (int i = 0; i < mBackgroundImages.length; i++) {
          // Each call rescales the bitmap currently stored, so after several size changes the
          // background comes from an already scaled copy.
          mBackgroundImages[i] = Bitmap.createScaledBitmap(mBackgroundImages[i], width, height, true);
        }
        // For a 480 × 800 canvas the playground is 480 - 10 - 10 = 460 wide and 800 - 50 - 52 =
        // 698 high.
        playGroundWidth = mCanvasWidth - playGroundOffsetX - playGroundOffsetRight;
        playGroundHeight = mCanvasHeight - playGroundOffsety - playGroundOffsetDown;
      }
    }

    /**
     * Resumes from a pause.
     */
    public void unpause() {
      // Move the real time clock up to now
      synchronized (mSurfaceHolder) {
        // The same 100 ms lead as doStart keeps the paused time from being counted as one long
        // movement interval.
        mLastTime = System.currentTimeMillis() + 100;
        restoreState();
      }

    }

    /**
     * The return value tells the framework whether the key was used. BACK and HOME return false
     * and every other key returns true.
     */
    boolean doKeyDown(int keyCode, KeyEvent msg) {
      synchronized (mSurfaceHolder) {
        boolean continueProcessing;
        // Any key press moves steering back from touch to keys.
        mTouching = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          continueProcessing = false;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
          // HOME closes the activity through its static instance before returning false.
          SaveTheEarth.instance.finish();
          continueProcessing = false;
        } else if (mCurrentState == STATE_WINNER) {
          if (msg.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            // up pressed so I go back to the title screen
            gameOver = true;
            changeState(SaveTheEarthThread.STATE_INIT);
          }
          continueProcessing = true;
        } else if (mCurrentState == STATE_INIT) {
          if (msg.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            // up pressed so I start a new game
            doStart();
          }
          continueProcessing = true;
        } else if (mCurrentState == STATE_STARTING) {
          if (msg.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // center pressed so I pause the game
            pause();
          }
          continueProcessing = true;
        } else if (mCurrentState == STATE_ENDING) {
          if (msg.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // center pressed so I pause the game
            pause();
          }
          continueProcessing = true;
        } else if (mCurrentState == STATE_PAUSED) {
          if (msg.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // center pressed so I resume the game
            unpause();
          }
          continueProcessing = true;
        } else if (mCurrentState == STATE_ENDED) {
          if (msg.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            // up pressed so I go back to the title screen
            gameOver = true;
            changeState(SaveTheEarthThread.STATE_INIT);

          }
          continueProcessing = true;
        } else if (mCurrentState == STATE_RUNNING) {
          if (msg.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // center pressed so I pause the game
            pause();
          } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Holding a direction key keeps mMoving set until doKeyUp clears it, so the player
            // moves for as long as the key is down.
            mDirection = SaveTheEarthThread.DIRECTION_LEFT;
            mMoving = true;
          } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mDirection = SaveTheEarthThread.DIRECTION_RIGHT;
            mMoving = true;
          } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            mDirection = SaveTheEarthThread.DIRECTION_UP;
            mMoving = true;
          } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            mDirection = SaveTheEarthThread.DIRECTION_DOWN;
            mMoving = true;
          } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // center pressed so I pause the game
            pause();
          }
          continueProcessing = true;
        } else {
          continueProcessing = true;
        }

        return continueProcessing;
      }
    }

    public boolean doTouchEvent(MotionEvent event) {
      long now = System.currentTimeMillis();
      // Drops touches that come within 32 ms of the last accepted one. Only the final branch
      // updates mLastTouchTime, so screen-change taps in other states do not reset the throttle.
      if (now - mLastTouchTime >= 32) {
        synchronized (mSurfaceHolder) {

          // Any press or drag on the winner screen returns to the title and sets gameOver, so the
          // next start begins a fresh game.
          if (mCurrentState == STATE_WINNER) {
            if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE) {
              gameOver = true;
              changeState(SaveTheEarthThread.STATE_INIT);
            }
          } else if (mCurrentState == STATE_INIT) {
            if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE) {
              doStart();
            }
          } else if (mCurrentState == STATE_ENDED &&
              (event.getAction() == MotionEvent.ACTION_DOWN ||
               event.getAction() == MotionEvent.ACTION_MOVE)) {

            gameOver = true;
            changeState(SaveTheEarthThread.STATE_INIT);
          } else if (mCurrentState == STATE_PAUSED &&
              (event.getAction() == MotionEvent.ACTION_DOWN ||
               event.getAction() == MotionEvent.ACTION_MOVE)) {

            unpause();
          } else {
            // ACTION_UP is ignored, so after lifting the finger the player keeps heading for the
            // last point until within 1 px of it.
            if (mCurrentState == STATE_RUNNING) {
              // main game
              if (event.getAction() == MotionEvent.ACTION_DOWN ||
                  event.getAction() == MotionEvent.ACTION_MOVE) {
                // code for dragged
                mMoving = true;
                mTouching = true;
                mTouchX = event.getX();
                mTouchY = event.getY();

              }
            }
            mLastTouchTime = now;
          }

        }
      }
      // Returning true on every event keeps the view receiving the rest of each gesture.
      return true;
    }

    /**
     * Any key release while RUNNING stops movement; outside RUNNING the event is reported as not
     * handled.
     */
    boolean doKeyUp(int keyCode, KeyEvent msg) {
      boolean handled = false;
      synchronized (mSurfaceHolder) {

        if (mCurrentState == STATE_RUNNING) {
          mMoving = false;
          handled = true;
        }
      }
      return handled;
    }

    public boolean doTrackballEvent(MotionEvent event) {
      synchronized (mSurfaceHolder) {
        long now = System.currentTimeMillis();
        // Reuses the touch throttle time, which only touches update, so trackball events are only
        // held back shortly after a touch.
        if (now - mLastTouchTime >= 32) {

          // updateGame clears trackball steering 500 ms after this time if no newer event arrives.
          last_track = now;
          // Trackball events carry relative motion in getX/getY, not screen positions.
          track_x = event.getX();
          track_y = event.getY();

          mTracking = true;
          mTouching = false;
          mMoving = true;
        }
      }
      return true;
    }

    private void doDraw(Canvas canvas) {

      // Background changes every two levels: levels 1 and 2 use index 0 and levels 9 and 10 use
      // index 4.
      canvas.drawBitmap(mBackgroundImages[((mLevel - 1) / 2) % mBackgroundImages.length], 0, 0,
          null);
      // The state sections are guarded by distinct states, so at most one draws on top of the
      // background.
      if (mCurrentState == STATE_WINNER) {
        paint.setTextAlign(Paint.Align.CENTER);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);

        // Each line is drawn twice, first as a white 2-pixel stroke and then as a black fill at
        // the same spot, which gives outlined text.
        canvas.drawText(mStringEnd1, mCanvasWidth / 2, mCanvasHeight / 2 - 40, paint);
        canvas.drawText(mStringEnd2, mCanvasWidth / 2, mCanvasHeight / 2 - 20, paint);
        canvas.drawText(mStringEnd3, mCanvasWidth / 2, mCanvasHeight / 2, paint);
        canvas.drawText(mStringEnd4, mCanvasWidth / 2, mCanvasHeight / 2 + 20, paint);
        canvas.drawText(mStringEnd5, mCanvasWidth / 2, mCanvasHeight / 2 + 40, paint);
        canvas.drawText(mStringEnd6, mCanvasWidth / 2, mCanvasHeight / 2 + 60, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        canvas.drawText(mStringEnd1, mCanvasWidth / 2, mCanvasHeight / 2 - 40, paint);
        canvas.drawText(mStringEnd2, mCanvasWidth / 2, mCanvasHeight / 2 - 20, paint);
        canvas.drawText(mStringEnd3, mCanvasWidth / 2, mCanvasHeight / 2, paint);
        canvas.drawText(mStringEnd4, mCanvasWidth / 2, mCanvasHeight / 2 + 20, paint);
        canvas.drawText(mStringEnd5, mCanvasWidth / 2, mCanvasHeight / 2 + 40, paint);
        canvas.drawText(mStringEnd6, mCanvasWidth / 2, mCanvasHeight / 2 + 60, paint);
      }
      if (mCurrentState == STATE_INIT) {
        // Title screen text uses the same stroke-then-fill outline as the winner screen.
        canvas.drawBitmap(mTitle, (mCanvasWidth - 300) / 2, 20, null);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);

        canvas.drawText(mStringInit1, mCanvasWidth / 2, mCanvasHeight / 2, paint);
        canvas.drawText(mStringInit2, mCanvasWidth / 2, mCanvasHeight / 2 + 20, paint);
        canvas.drawText(mStringCopyRight, mCanvasWidth / 2, mCanvasHeight - 20, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        canvas.drawText(mStringInit1, mCanvasWidth / 2, mCanvasHeight / 2, paint);
        canvas.drawText(mStringInit2, mCanvasWidth / 2, mCanvasHeight / 2 + 20, paint);
        canvas.drawText(mStringCopyRight, mCanvasWidth / 2, mCanvasHeight - 20, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        canvas.drawText(mStringInit3, mCanvasWidth / 2, mCanvasHeight / 2 + 70, paint);
        canvas.drawText(mStringInit4, mCanvasWidth / 2, mCanvasHeight / 2 + 90, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        canvas.drawText(mStringInit3, mCanvasWidth / 2, mCanvasHeight / 2 + 70, paint);
        canvas.drawText(mStringInit4, mCanvasWidth / 2, mCanvasHeight / 2 + 90, paint);
      }

      // STARTING text is centered on half the playground size, measured from the canvas origin
      // without the margins.
      if (mCurrentState == STATE_STARTING) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.GREEN);
        canvas.drawText(mStringStartingLevel + ":" + mLevel, (float) (playGroundWidth / 2),
            (float) (playGroundHeight / 2) - 20, paint);
        canvas.drawText(mStringLivesLeft + ":" + mLives, (float) (playGroundWidth / 2),
            (float) ((playGroundHeight / 2)), paint);
        // The cast applies to the remaining milliseconds before the integer division; with 600 ms
        // elapsed, 1400 / 1000 shows 1.
        canvas.drawText(mStringCountDown + ":"
                        + (int) (mStartingAnimationTime - mStartingTimeElapsed) / 1000,
            (float) ((playGroundWidth / 2)), (float) (playGroundHeight / 2) + 20, paint);
      }
      // ENDING draws the frozen board: walls, HUD, player and enemies at their last positions,
      // with a message over them.
      if (mCurrentState == STATE_ENDING) {

        // walls
        paint.setColor(Color.WHITE);
        // top
        canvas.drawRect((float) playGroundOffsetX, (float) playGroundOffsety - 2,
            (float) (playGroundOffsetX + playGroundWidth), (float) (playGroundOffsety), paint);
        // bottom
        canvas.drawRect((float) playGroundOffsetX, (float) (playGroundOffsety + playGroundHeight),
            (float) (playGroundOffsetX + playGroundWidth),
            (float) (playGroundOffsety + playGroundHeight + 2), paint);
        // left
        canvas.drawRect((float) playGroundOffsetX - 2, (float) (playGroundOffsety - 2),
            (float) playGroundOffsetX, (float) (playGroundOffsety + playGroundHeight + 2), paint);
        // right
        canvas.drawRect((float) (playGroundOffsetX + playGroundWidth),
            (float) (playGroundOffsety - 2),
            (float) (playGroundOffsetX + playGroundWidth + 2),
            (float) (playGroundOffsety + playGroundHeight + 2), paint);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mStringTitle, (float) playGroundOffsetX, 20, paint);
        canvas.drawText(mStringLevel + ": " + mLevel, (float) playGroundOffsetX, 40, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("x" + mLives, (float) (playGroundOffsetX + playGroundWidth), 20, paint);
        canvas.drawBitmap(mHudEarth,
            (float) ((playGroundOffsetX + playGroundWidth) - mHudEarthWidth - 24), 2, paint);

        // Seconds below 10 get a leading zero: 1 minute 5 seconds shows 1:05.
        canvas.drawText(mStringNextLevel + ": " + mNextLevelMinutes + ":"
                        + (mNextLevelSeconds >= 10 ? "" : "0") + mNextLevelSeconds,
            (float) (playGroundOffsetX + playGroundWidth),
            40, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawBitmap(mPlayerImage, (float) (playerX + playerOffsetX),
            (float) (playerY + playerOffsetY), paint);
        paint.setColor(Color.RED);
        for (int i = 0; i < enemysRadiansX.length; i++) {
          if (enemysBitmap[i] == null) {
            canvas.drawRect((float) enemysX[i], (float) enemysY[i], (float)
                (enemysWidth[i] + enemysX[i]), (float) (enemysHeight[i] + enemysY[i]), paint);
          } else {
            // The frame index is the counter modulo 4; the counter keeps rising, so enemies stay
            // animated while the board is frozen.
            canvas.drawBitmap(enemysBitmap[i][enemysAnimation[i] % 4], (float) enemysX[i],
                (float) enemysY[i],
                paint);
          }
          enemysAnimation[i]++;
        }
        // text in middle
        paint.setTextAlign(Paint.Align.CENTER);
        // doDraw runs before doStart bumps the level, so completing level 1 shows
        // mLevelMessages[0].
        if (gameOver) {
          canvas.drawText(mStringEndMessage, (float) ((playGroundWidth / 2)),
              (float) ((playGroundHeight / 2)), paint);
        } else {
          // The length check skips the level-up text when mLevel - 1 reaches the end of the
          // message array.
          if (!mCollisionDetected && mLevel - 1 < mLevelMessages.length) {
            canvas.drawText(mStringLevelUp, (float) ((playGroundWidth / 2)),
                (float) ((playGroundHeight / 2)) - 25,
                paint);
            canvas.drawText(mLevelMessages[mLevel - 1], (float) ((playGroundWidth / 2)),
                (float) ((playGroundHeight / 2)), paint);
          }
          if (mCollisionDetected) {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mStringCollision, (float) ((playGroundWidth / 2)),
                (float) ((playGroundHeight / 2)), paint);
          }
        }
      }

      // PAUSED draws only its centered message over the background.
      if (mCurrentState == STATE_PAUSED) {
        // text in middle
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mStringPause, (float) ((playGroundWidth / 2)),
            (float) ((playGroundHeight / 2)), paint);
      }

      // ENDED shows the same frozen board as ENDING with a fixed Game Over text and waits for
      // input to return to the title.
      if (mCurrentState == STATE_ENDED) {
        // walls
        paint.setColor(Color.WHITE);
        // top
        canvas.drawRect((float) playGroundOffsetX, (float) playGroundOffsety - 2,
            (float) (playGroundOffsetX + playGroundWidth), (float) (playGroundOffsety), paint);
        // bottom
        canvas.drawRect((float) playGroundOffsetX, (float) (playGroundOffsety + playGroundHeight),
            (float) (playGroundOffsetX + playGroundWidth),
            (float) (playGroundOffsety + playGroundHeight + 2), paint);
        // left
        canvas.drawRect((float) playGroundOffsetX - 2, (float) (playGroundOffsety - 2),
            (float) playGroundOffsetX, (float) (playGroundOffsety + playGroundHeight + 2), paint);
        // right
        canvas.drawRect((float) (playGroundOffsetX + playGroundWidth),
            (float) (playGroundOffsety - 2),
            (float) (playGroundOffsetX + playGroundWidth + 2),
            (float) (playGroundOffsety + playGroundHeight + 2), paint);

        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mStringTitle, (float) playGroundOffsetX, 20, paint);
        canvas.drawText(mStringLevel + ": " + mLevel, (float) playGroundOffsetX, 40, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("x" + mLives, (float) (playGroundOffsetX + playGroundWidth), 20, paint);
        canvas.drawBitmap(mHudEarth,
            (float) ((playGroundOffsetX + playGroundWidth) - mHudEarthWidth - 24), 2, paint);

        canvas.drawText(mStringNextLevel + ": " + mNextLevelMinutes + ":"
                        + (mNextLevelSeconds >= 10 ? "" : "0") + mNextLevelSeconds, (float)
                            (playGroundOffsetX + playGroundWidth),
            40, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawBitmap(mPlayerImage, (float) (playerX + playerOffsetX),
            (float) (playerY + playerOffsetY), paint);
        paint.setColor(Color.RED);
        for (int i = 0; i < enemysRadiansX.length; i++) {
          if (enemysBitmap[i] == null) {
            canvas.drawRect((float) enemysX[i], (float) enemysY[i], (float)
                (enemysWidth[i] + enemysX[i]), (float) (enemysHeight[i] + enemysY[i]), paint);
          } else {
            canvas.drawBitmap(enemysBitmap[i][enemysAnimation[i] % 4], (float) enemysX[i],
                (float) enemysY[i],
                paint);
          }
          enemysAnimation[i]++;
        }

        // text in middle
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Game Over", (float) ((playGroundWidth / 2)), (float) ((playGroundHeight / 2)), paint);
      }

      // RUNNING draws the live board from the positions updateGame set earlier in the same locked
      // frame.
      if (mCurrentState == STATE_RUNNING) {
        // walls
        paint.setColor(Color.WHITE);
        // top
        canvas.drawRect((float) playGroundOffsetX, (float) playGroundOffsety - 2,
            (float) (playGroundOffsetX + playGroundWidth), (float) (playGroundOffsety), paint);
        // bottom
        canvas.drawRect((float) playGroundOffsetX, (float) (playGroundOffsety + playGroundHeight),
            (float) (playGroundOffsetX + playGroundWidth),
            (float) (playGroundOffsety + playGroundHeight + 2), paint);
        // left
        canvas.drawRect((float) playGroundOffsetX - 2, (float) (playGroundOffsety - 2),
            (float) playGroundOffsetX, (float) (playGroundOffsety + playGroundHeight + 2), paint);
        // right
        canvas.drawRect((float) (playGroundOffsetX + playGroundWidth),
            (float) (playGroundOffsety - 2),
            (float) (playGroundOffsetX + playGroundWidth + 2),
            (float) (playGroundOffsety + playGroundHeight + 2), paint);

        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mStringTitle, (float) playGroundOffsetX, 20, paint);
        canvas.drawText(mStringLevel + ": " + mLevel, (float) playGroundOffsetX, 40, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("x" + mLives, (float) (playGroundOffsetX + playGroundWidth), 20, paint);
        canvas.drawBitmap(mHudEarth,
            (float) ((playGroundOffsetX + playGroundWidth) - mHudEarthWidth - 24), 2, paint);
        canvas.drawText(mStringNextLevel + ": " + mNextLevelMinutes + ":"
                        + (mNextLevelSeconds >= 10 ? "" : "0") + mNextLevelSeconds, (float)
                            (playGroundOffsetX + playGroundWidth),
            40, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawBitmap(mPlayerImage, (float) (playerX + playerOffsetX),
            (float) (playerY + playerOffsetY), paint);
        paint.setColor(Color.RED);
        for (int i = 0; i < enemysRadiansX.length; i++) {
          if (enemysBitmap[i] == null) {
            canvas.drawRect((float) enemysX[i], (float) enemysY[i], (float)
                (enemysWidth[i] + enemysX[i]), (float) (enemysHeight[i] + enemysY[i]), paint);
          } else {
            canvas.drawBitmap(enemysBitmap[i][enemysAnimation[i] % 4], (float) enemysX[i],
                (float) enemysY[i],
                paint);
          }
          enemysAnimation[i]++;
        }
        if (mCollisionDetected) {
          paint.setColor(Color.RED);
          paint.setAlpha(255);
          canvas.drawText(mStringCollision, (float)
              (playGroundOffsetX + (playGroundWidth / 2) - 60), (float) (playGroundOffsety +
                                                                         (playGroundHeight / 2) - 10),
              paint);
        }
      }

    }

    /**
     * Update image coords
     */
    private void updateGame() {
      // Each branch that returns normally moves mLastTime to now, so time spent in other states is
      // never counted as movement on the next RUNNING frame.
      long now = System.currentTimeMillis();
      // the clock may have been moved ahead (start/unpause delay)
      if (mLastTime > now) {
        // Reached during the 100 ms lead set by doStart and unpause.
        return;
      }

      if (mCurrentState == SaveTheEarthThread.STATE_STARTING) {
        // The countdown adds real elapsed time; RUNNING starts on the first frame past 2000 ms.
        mStartingTimeElapsed = mStartingTimeElapsed + (now - mLastTime);
        if (mStartingTimeElapsed > mStartingAnimationTime) {
          changeState(SaveTheEarthThread.STATE_RUNNING);
        }

        mLastTime = now;
        return;
      }

      if (mCurrentState == SaveTheEarthThread.STATE_ENDING) {
        mEndingTimeElapsed = mEndingTimeElapsed + (now - mLastTime);
        if (mEndingTimeElapsed > mEndingAnimationTime) {
          // After the frozen display, a lost game goes to ENDED; otherwise doStart either replays
          // the level, advances it or declares the winner.
          if (gameOver) {
            changeState(SaveTheEarthThread.STATE_ENDED);
          } else {
            doStart();
          }
        }
        mLastTime = now;
        return;
      }

      // INIT, PAUSED, ENDED and WINNER only keep the clock current.
      if (mCurrentState != SaveTheEarthThread.STATE_RUNNING) {
        mLastTime = now;
        return;
      }

      // __________________GAME____________________

      mLevelElapsedTime = mLevelElapsedTime + (now - mLastTime);
      // Milliseconds left, clamped at 0. Example: 75400 ms left gives 75
      // s, split into 1 minute and 15 seconds and shown as "1:15"; 5000 ms shows "0:05".
      long millisLeft = mLevelTime - mLevelElapsedTime;
      if (millisLeft < 0) {
        millisLeft = 0;
      }
      mNextLevelSeconds = millisLeft / 1000;
      mNextLevelMinutes = mNextLevelSeconds / 60;
      mNextLevelSeconds = mNextLevelSeconds - (mNextLevelMinutes * 60);
      // Interval in seconds; at 200 px/s a 16 ms frame gives move = 3.2 px.
      double interval = (now - mLastTime) / 1000.0;
      double move = interval * playerSpeed;

      // Trackball steering ends by itself, because the trackball sends no release event this code
      // handles.
      if (mTracking && now - last_track > 500) {
        mTracking = false;
        mMoving = false;
      }
      // Steering priority: keys when neither touch nor trackball is active, otherwise trackball,
      // otherwise the touch point.
      if (mMoving) {
        if (!mTouching && !mTracking) {
          // Key steering moves along one axis and clamps the top-left so the whole 30-pixel player
          // stays inside the walls.
          switch (mDirection) {
            case SaveTheEarthThread.DIRECTION_RIGHT:
              playerX = playerX + move;
              if (playerX >= playGroundOffsetX + playGroundWidth - playerWidth) {
                playerX = playGroundOffsetX + playGroundWidth - playerWidth;
              }
              break;
            case SaveTheEarthThread.DIRECTION_DOWN:
              playerY = playerY + move;
              if (playerY >= playGroundOffsety + playGroundHeight - playerHeight) {
                playerY = playGroundOffsety + playGroundHeight - playerHeight;
              }
              break;
            case SaveTheEarthThread.DIRECTION_LEFT:
              playerX = playerX - move;
              if (playerX <= playGroundOffsetX) {
                playerX = playGroundOffsetX;
              }
              break;
            case SaveTheEarthThread.DIRECTION_UP:
              playerY = playerY - move;
              if (playerY <= playGroundOffsety) {
                playerY = playGroundOffsety;
              }
              break;
          }
        } else if (mTracking) {
          // The signs are flipped so d_x and d_y use the same convention as the touch branch
          // (player minus target). For example, track_x 0.1 gives d_x -100, and the player moves
          // right.
          double d_x = (track_x) * -1000;
          double d_y = (track_y) * -1000;

          if (d_x == 0) {
            if (d_y < 0) {
              Log.i("ALEX", "1a");
              playerY = playerY + move;
            } else if (d_y > 0) {
              Log.i("ALEX", "1b");
              playerY = playerY - move;
            }
          } else if (d_y == 0) {
            if (d_x < 0) {
              Log.i("ALEX", "2a");
              playerX = playerX + move;
            } else if (d_x > 0) {
              Log.i("ALEX", "2b");
              playerX = playerX - move;
            }
          } else {
            // For diagonal motion, atan(|d_y| / |d_x|) gives an angle between 0 and π/2. The x
            // step uses cos and the y step uses sin, with signs from the quadrant, so each step is
            // move pixels long. For example, d_x -30 and d_y 40 with move 3.2 give x +1.92 and y
            // -2.56.
            if (d_x < 0) {
              if (d_y > 0) {
                Log.i("ALEX", "3a");
                double tangent = d_y / (-d_x);
                double arg = Math.atan(tangent);
                playerX = playerX + playerSpeed * interval * Math.cos(arg);
                playerY = playerY - playerSpeed * interval * Math.sin(arg);
              } else {
                Log.i("ALEX", "3b");
                double tangent = (-d_y) / (-d_x);
                double arg = Math.atan(tangent);
                playerX = playerX + playerSpeed * interval * Math.cos(arg);
                playerY = playerY + playerSpeed * interval * Math.sin(arg);
              }
            } else {
              if (d_y < 0) {
                Log.i("ALEX", "4a");
                double tangent = (-d_y) / d_x;
                double arg = Math.atan(tangent);
                playerX = playerX - playerSpeed * interval * Math.cos(arg);
                playerY = playerY + playerSpeed * interval * Math.sin(arg);
              } else {
                Log.i("ALEX", "4b");
                double tangent = (d_y) / d_x;
                double arg = Math.atan(tangent);
                playerX = playerX - playerSpeed * interval * Math.cos(arg);
                playerY = playerY - playerSpeed * interval * Math.sin(arg);
              }
            }
          }

          // All four clamps run after any trackball step, since a diagonal move can cross two
          // walls at once.
          if (playerX <= playGroundOffsetX) {
            playerX = playGroundOffsetX;
          }
          if (playerX >= playGroundOffsetX + playGroundWidth - playerWidth) {
            playerX = playGroundOffsetX + playGroundWidth - playerWidth;
          }
          if (playerY >= playGroundOffsety + playGroundHeight - playerHeight) {
            playerY = playGroundOffsety + playGroundHeight - playerHeight;
          }
          if (playerY <= playGroundOffsety) {
            playerY = playGroundOffsety;
          }
        } else {
          // move the player center towards the touched point
          double d_x = (playerX + playerHalfWidth) - mTouchX;
          double d_y = (playerY + playerHalfHeight) - mTouchY;

          // Steps are taken only while the center is more than 1 px from the target on at least
          // one axis.
          if (Math.abs(d_x) > 1 || Math.abs(d_y) > 1) {
            if (d_x == 0) {
              if (d_y < 0) {
                playerY = playerY + move;
              } else if (d_y > 0) {
                playerY = playerY - move;
              }
            } else if (d_y == 0) {
              if (d_x < 0) {
                playerX = playerX + move;
              } else if (d_x > 0) {
                playerX = playerX - move;
              }
            } else {
              if (d_x < 0) {
                if (d_y > 0) {
                  double tangent = d_y / (-d_x);
                  double arg = Math.atan(tangent);
                  playerX = playerX + playerSpeed * interval * Math.cos(arg);
                  playerY = playerY - playerSpeed * interval * Math.sin(arg);
                } else {
                  double tangent = (-d_y) / (-d_x);
                  double arg = Math.atan(tangent);
                  playerX = playerX + playerSpeed * interval * Math.cos(arg);
                  playerY = playerY + playerSpeed * interval * Math.sin(arg);
                }
              } else {
                if (d_y < 0) {
                  double tangent = (-d_y) / d_x;
                  double arg = Math.atan(tangent);
                  playerX = playerX - playerSpeed * interval * Math.cos(arg);
                  playerY = playerY + playerSpeed * interval * Math.sin(arg);
                } else {
                  double tangent = (d_y) / d_x;
                  double arg = Math.atan(tangent);
                  playerX = playerX - playerSpeed * interval * Math.cos(arg);
                  playerY = playerY - playerSpeed * interval * Math.sin(arg);
                }
              }
            }

            if (playerX <= playGroundOffsetX) {
              playerX = playGroundOffsetX;
            }
            if (playerX >= playGroundOffsetX + playGroundWidth - playerWidth) {
              playerX = playGroundOffsetX + playGroundWidth - playerWidth;
            }
            if (playerY >= playGroundOffsety + playGroundHeight - playerHeight) {
              playerY = playGroundOffsety + playGroundHeight - playerHeight;
            }
            if (playerY <= playGroundOffsety) {
              playerY = playGroundOffsety;
            }
          }
        }
      }

      double dx, dy;
      // Each phase advances by speed × interval, and cos or sin maps it into the range from the
      // wall to the wall minus the enemy size, so enemies glide back and forth. For example, with
      // W 460 and w 30, X runs from 10 to 440, and θ = π/2 gives 225.
      for (int i = 0; i < enemysRadiansX.length; i++) {
        dx = interval * enemysRadiansXSpeed[i];
        enemysRadiansX[i] = enemysRadiansX[i] + (enemysXIncrement[i] ? dx : -dx);
        enemysX[i] =
            playGroundOffsetX + (Math.cos(enemysRadiansX[i]) + 1) * ((playGroundWidth - enemysWidth[i])
                / 2);
        dy = interval * enemysRadiansYSpeed[i];
        enemysRadiansY[i] = enemysRadiansY[i] + (enemysYIncrement[i] ? dy : -dy);
        enemysY[i] =
            playGroundOffsety +
            (Math.sin(enemysRadiansY[i]) + 1) * ((playGroundHeight - enemysHeight[i]) / 2);
      }

      // Reset every frame, and the loop stops at the first enemy whose box the detector reports as
      // touching the player's box.
      mCollisionDetected = false;
      for (int i = 0; i < enemysRadiansX.length; i++) {
        if (CollisionDetector.collisionRound(
            playerX,
            playerY,
            playerWidth,
            playerHeight,
            enemysX[i],
            enemysY[i],
            enemysWidth[i],
            enemysHeight[i])) {
          mCollisionDetected = true;
          break;
        }
      }

      // A hit with 0 lives ends the game; otherwise a life is used and the level replays after
      // ENDING. Starting from 3 lives, the fourth hit ends the game.
      if (mCollisionDetected == true) {
        if (mLives == 0) {
          gameOver = true;
          changeState(SaveTheEarthThread.STATE_ENDING);
        } else {
          mLives--;

          changeState(SaveTheEarthThread.STATE_ENDING);
        }
      } else if (mNextLevelMinutes <= 0 && mNextLevelSeconds <= 0) {
        changeState(SaveTheEarthThread.STATE_ENDING);
      }

      mLastTime = now;
    }

  }

  /** Handle to the view's animation thread */
  private SaveTheEarthThread thread;

  /**
   * At the start I need to avoid invoking go to next activity
   */
  private boolean started;

  /** Handle to the application context, used to e.g. fetch Drawables. */
  private Context mContext;

  /*
   * Member methods
   */

  public SaveTheEarthView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // register our interest in hearing about changes to our surface
    SurfaceHolder holder = getHolder();
    // Registering the callback makes the surface lifecycle drive setSurfaceSize, the thread start
    // and the shutdown.
    holder.addCallback(this);

    // create thread only; it's started in surfaceCreated()
    thread = new SaveTheEarthThread(holder, context, new Handler() {

      // Passed to the thread with an empty handleMessage.
      @Override
      public void handleMessage(Message m) {
      }
    });

    // Focus is needed for onKeyDown and onKeyUp to reach this view.
    setFocusable(true); // make sure we get key events
  }

  /**
   * Fetches the animation thread corresponding to this SaveTheEarthView.
   *
   * @return the animation thread
   */
  public SaveTheEarthThread getThread() {
    return thread;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg) {
    // All four input callbacks pass straight to the thread, which takes the holder lock itself.
    return thread.doKeyDown(keyCode, msg);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return thread.doTouchEvent(event);
  }

  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    return thread.doTrackballEvent(event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent msg) {
    return thread.doKeyUp(keyCode, msg);
  }

  /**
   * Standard window-focus override. Notice focus lost so we can pause on focus
   * lost. e.g. user switches to take a call.
   */
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    // Regaining focus does not unpause; the player resumes with the center key or a touch.
    if (!hasWindowFocus) {
      thread.pause();
    }
  }

  /* Callback invoked when the surface dimensions change. */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Gives the thread its canvas size, which the playground size and the enemy placement depend
    // on.
    thread.setSurfaceSize(width, height);
  }

  /*
   * Callback invoked when the Surface has been created and is ready to be
   * used.
   */
  public void surfaceCreated(SurfaceHolder holder) {
    // start the thread here so that we don't busy-wait in run()
    // waiting for the surface to be created
    thread.setRunning(true);
    // A Java Thread can be started only once, so a second surface creation closes the activity
    // instead of restarting the thread.
    if (!started) {
      thread.start();
      started = true;
    } else {
      SaveTheEarth.instance.finish();
    }
  }

  /*
   * Callback invoked when the Surface has been destroyed and must no longer
   * be touched. WARNING: after this method returns, the Surface/Canvas must
   * never be touched again!
   */
  public void surfaceDestroyed(SurfaceHolder holder) {
    // we have to tell thread to shut down & wait for it to finish, or else
    // it might touch the Surface after we return and explode
    boolean retry = true;
    // Clears the run flag first so the loop ends, then joins, retrying after an interruption until
    // the thread has stopped and no longer touches the surface.
    thread.setRunning(false);
    while (retry) {
      try {
        thread.join();
        retry = false;
      } catch (InterruptedException e) {
      }
    }
  }

}
