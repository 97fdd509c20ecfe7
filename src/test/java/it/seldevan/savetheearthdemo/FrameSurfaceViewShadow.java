package it.seldevan.savetheearthdemo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test host for SurfaceView: its holder hands out a canvas over a bitmap, as a device's surface
 * does, and keeps the last frame posted, so the game loop runs and its drawing can be read.
 */
@Implements(SurfaceView.class)
public class FrameSurfaceViewShadow extends ShadowSurfaceView {

  private final FrameHolder holder = new FrameHolder();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  public static class FrameHolder extends FakeSurfaceHolder {
    private final Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
    volatile Canvas lastFrame;
    volatile int frames;

    @Override
    public Canvas lockCanvas(Rect dirty) {
      try {
        Thread.sleep(5); // a display refreshes at a finite rate
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return new Canvas(bitmap);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
      lastFrame = canvas;
      frames++;
    }
  }
}
