/*
 * Turns libGDX input events into the shared arrays of KeyState and PointerState, storing pointer
 * positions both raw and unprojected through the camera when one is set. Controls.update should
 * run once per frame so those classes can turn held flags into just-pressed and just-released
 * states.
 */
package app.input;

import app.Game;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;

public class Controls {

  public static void setCamera(Camera newCamera) {
    camera = newCamera;
  }

  public static void initKeyNames() {
    KeyState.loadKeyNames();
  }

  public static void update(Game game) {
    PointerState.update(game);
    KeyState.updateKeyStates();
  }

  public static class InputHandler extends InputAdapter {
    private final Vector3 tmpVector = new Vector3();
    private final Game game;

    public InputHandler(Game game) {
      this.game = game;
    }

    @Override
    public boolean keyDown(int keycode) {
      // Codes outside the 256-entry array are reported as unhandled so another processor can take
      // them.
      if (keycode < 0 || keycode >= KeyState.keyPressed.length) {
        return false;
      }
      KeyState.keyPressed[keycode] = true;
      if (keycode == Input.Keys.BACK) {
        game.onBackPressed();
      }
      // The desktop stands in for the phone: there Escape is the Back key.
      if (keycode == Input.Keys.ESCAPE && Game.isDesktop) {
        game.onBackPressed();
      }
      return true;
    }

    @Override
    public boolean keyTyped(char c) {
      return false;
    }

    @Override
    public boolean keyUp(int keycode) {
      if (keycode < 0 || keycode >= KeyState.keyPressed.length) {
        return false;
      }
      KeyState.keyPressed[keycode] = false;
      return true;
    }

    /**
     * The raw arrays keep screen pixels; screenX and screenY hold world coordinates truncated to
     * int once a camera is set, or the same screen values without one.
     */
    private void updatePointer(int screenX, int screenY, int pointerIndex) {
      if (pointerIndex < 0 || pointerIndex >= PointerState.rawX.length) {
        return;
      }
      PointerState.rawX[pointerIndex] = screenX;
      PointerState.rawY[pointerIndex] = screenY;

      if (camera != null) {
        tmpVector.set(screenX, screenY, 0);
        camera.unproject(tmpVector);
        screenX = (int) tmpVector.x;
        screenY = (int) tmpVector.y;
      }
      PointerState.screenX[pointerIndex] = screenX;
      PointerState.screenY[pointerIndex] = screenY;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
      // Both mouse slots follow the cursor, so whichever button goes down next already has the
      // current position.
      updatePointer(screenX, screenY, 0);
      updatePointer(screenX, screenY, 1);
      return true;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
      PointerState.scroll = amountY;
      return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
      // On desktop the mouse reports pointer 0, so left and right buttons land in slots 0 and 1;
      // on touch devices button is 0 and the slot is the finger index.
      int pointerIndex = pointer + button;
      updatePointer(screenX, screenY, pointerIndex);
      PointerState.pointerDown[pointerIndex] = true;
      return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
      if (Game.isDesktop) {
        updatePointer(screenX, screenY, 0);
        updatePointer(screenX, screenY, 1);
      } else {
        updatePointer(screenX, screenY, pointer);
      }
      return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
      int pointerIndex = pointer + button;
      updatePointer(screenX, screenY, pointerIndex);
      PointerState.pointerDown[pointerIndex] = false;
      return true;
    }
  }

  private static Camera camera;
}
