/*
 * Keeps per-frame state for 20 pointer slots: positions written by the input handler, the previous
 * frame's copies used for deltas, and an edge state per slot derived from pointerDown as in
 * KeyState (2 just pressed, 1 held, -1 just released, 0 idle). update must run once per frame; it
 * also moves scroll into prevScroll, records press times for tap detection and snapshots
 * positions.
 */
package app.input;

import app.Game;

import com.badlogic.gdx.Gdx;

public class PointerState {
  private static int[] pointerStatus = new int[20];
  public static final boolean[] pointerDown = new boolean[pointerStatus.length];
  private static float prevScroll = 0;
  private static float prevTime = 0;
  public static float scroll = 0;
  public static final float[] screenX = new float[pointerStatus.length];
  public static final float[] screenY = new float[pointerStatus.length];
  public static final float[] prevScreenX = new float[pointerStatus.length];
  public static final float[] prevScreenY = new float[pointerStatus.length];
  public static final float[] frameTime = new float[pointerStatus.length];
  public static final float[] prevFrameTime = new float[pointerStatus.length];
  public static final float[] rawX = new float[pointerStatus.length];
  public static final float[] rawY = new float[pointerStatus.length];
  public static final float[] prevRawX = new float[pointerStatus.length];
  public static final float[] prevRawY = new float[pointerStatus.length];
  private static Game game;

  public static float getDeltaX() {
    return getDeltaX(0);
  }

  public static float getDeltaX(int index) {
    return screenX[index] - prevScreenX[index];
  }

  public static float getDeltaXPixels(int index) {
    // Scales by back-buffer size over window size; with an 800-wide window and a 1600-wide back
    // buffer a delta of 10 becomes 20.
    return (screenX[index] - prevScreenX[index]) * Gdx.graphics.getBackBufferWidth() / (float) Gdx.graphics.getWidth();
  }

  public static float getRawDeltaX(int index) {
    return rawX[index] - prevRawX[index];
  }

  public static float getDeltaY() {
    return getDeltaY(0);
  }

  public static float getDeltaY(int index) {
    return screenY[index] - prevScreenY[index];
  }

  public static float getDeltaYPixels(int index) {
    return (screenY[index] - prevScreenY[index]) * Gdx.graphics.getBackBufferHeight() / (float) Gdx.graphics.getHeight();
  }

  public static float getRawDeltaY(int index) {
    return rawY[index] - prevRawY[index];
  }

  public static boolean isDoubleTapped() {
    return isTapped(0);
  }

  public static boolean isTapped(int index) {
    // After update prevTime equals this frame's time, so this measures the gap between this press
    // and the previous one: presses at 1.0 and 1.3 give 0.3, under 0.4, so it is true.
    return pointerStatus[index] == 2 && game != null && prevTime - prevFrameTime[index] < 0.4f;
  }

  public static boolean isJustPressed(int index) {
    return pointerStatus[index] == 2;
  }

  public static boolean hasMoved(int index) {
    return getRawDeltaX(index) != 0 || getRawDeltaY(index) != 0;
  }

  public static boolean isDown() {
    return pointerStatus[0] >= 1;
  }

  public static boolean isDown(int index) {
    return pointerStatus[index] >= 1;
  }

  public static boolean isScrollingDown() {
    return prevScroll < 0;
  }

  public static boolean isScrollingUp() {
    return prevScroll > 0;
  }

  public static void update(Game game) {
    PointerState.game = game;
    prevScroll = scroll;
    // Scroll events arrive between updates, so the scroll direction queries read the copy in
    // prevScroll for the whole frame.
    scroll = 0;
    for (int i = 0; i < pointerStatus.length; ++i) {
      if (pointerDown[i]) {
        if (pointerStatus[i] <= 0) {
          pointerStatus[i] = 2;
          final float oldPrevFrameTime = prevFrameTime[i];
          prevFrameTime[i] = frameTime[i];
          frameTime[i] = game.time;
          // prevTime still holds the last frame's time here. Presses at 1.0, 1.2 and 1.3 with the
          // last frame at 1.28 give 0.28 and 0.1, both under 0.4, so prevFrameTime becomes -1 and
          // isTapped sees 1.3 minus -1, which is 2.3 and not under 0.4.
          if (prevTime - oldPrevFrameTime < 0.4f && frameTime[i] - prevFrameTime[i] < 0.4f) {
            // the previous press already completed a double tap; don't chain another one onto it.
            prevFrameTime[i] = -1;
          }
        } else {
          pointerStatus[i] = 1;
        }
      } else {
        if (pointerStatus[i] >= 1) {
          pointerStatus[i] = -1;
        } else {
          pointerStatus[i] = 0;
        }
      }
    }
    // Copies the current positions so the delta methods measure only movement reported after this
    // call.
    for (int i = 0; i < pointerStatus.length; ++i) {
      prevScreenX[i] = screenX[i];
      prevScreenY[i] = screenY[i];
      prevRawX[i] = rawX[i];
      prevRawY[i] = rawY[i];
    }
    prevTime = game.time;
  }

  public static float getX(int index) {
    return screenX[index];
  }

  public static float getXPixels(int index) {
    return screenX[index] * Gdx.graphics.getBackBufferWidth() / (float) Gdx.graphics.getWidth();
  }

  public static float getRawX(int index) {
    return rawX[index];
  }

  public static float getY(int index) {
    return screenY[index];
  }

  public static float getYPixels(int index) {
    return screenY[index] * Gdx.graphics.getBackBufferHeight() / (float) Gdx.graphics.getHeight();
  }

  public static float getRawY(int index) {
    return rawY[index];
  }
}
