/*
 * Turns the keyPressed flags written by the input handler into per-frame edge states: 2 on the
 * first frame down, 1 while held, -1 on the frame of release, 0 when idle.
 */
package app.input;

import com.badlogic.gdx.Input;

public class KeyState {
  private static int[] keyStatus = new int[256];
  public static final boolean[] keyPressed = new boolean[keyStatus.length];
  private static String[] keyNames = new String[256];

  public static void loadKeyNames() {
    for (int i = 0; i < keyNames.length; ++i) {
      // These codes get no name, and updateKeyStates skips unnamed codes, so their status stays 0
      // and isKeyDown never reports them.
      if (i <= 6
          || i == 18
          || (i >= 23 && i <= 28)
          || (i >= 63 && i <= 65)
          || (i >= 77 && i <= 80)
          || (i >= 82 && i <= 91)
          || (i >= 94 && i <= 110)
          || i == 243) {
        continue;
      }
      keyNames[i] = Input.Keys.toString(i);
    }
  }

  /**
   * True only during the single update after the press.
   */
  public static boolean isJustPressed(int keyIndex) {
    return keyStatus[keyIndex] == 2;
  }

  public static boolean isKeyDown(int keyIndex) {
    return keyStatus[keyIndex] >= 1;
  }

  public static void updateKeyStates() {
    for (int i = 0; i < keyStatus.length; ++i) {
      if (keyNames[i] == null) {
        continue;
      }
      if (keyPressed[i]) {
        if (keyStatus[i] <= 0) {
          keyStatus[i] = 2;
        } else {
          keyStatus[i] = 1;
        }
      } else {
        if (keyStatus[i] >= 1) {
          keyStatus[i] = -1;
        } else {
          keyStatus[i] = 0;
        }
      }
    }
  }
}
