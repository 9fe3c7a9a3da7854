/*
 * Robolectric tests of the launcher activity's own jobs. A VIEW intent that points at a save file
 * ends up as an "import" command queued on the game listener. A file picked through the activity's
 * file exporter delivers its text to the callback, and a cancelled pick delivers nothing. Denying
 * the camera permission that starting AR asks for shows a toast. Each test builds a fresh
 * activity.
 */
package com.evtavio.coastertwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.util.Pair;
import game.common.core.platform.FilePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The launcher activity's own jobs: import on VIEW, picked files, the camera permission. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Gles20Shadow.class)
public class AndroidLauncherTest {
  /**
   * Both the viewing and picking tests write this text to disk and expect it back unchanged, so
   * the assertions compare against it exactly.
   */
  private static final String SAVE = "{\"name\":\"loop\",\"segments\":[]}";

  @Before
  public void noAppStoreHere() {
    // ARCore asks the app store's install service whether this device can run AR; this host has none.
    shadowOf(RuntimeEnvironment.getApplication())
        .declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE");
  }

  /**
   * Writes SAVE as UTF-8 into the given directory and returns a file URI, which stands in for the
   * document the system would hand over.
   */
  private static Uri saveFile(File dir) throws Exception {
    File file = new File(dir, "loop.uc2sav");
    Files.write(file.toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
    return Uri.fromFile(file);
  }

  @Test
  public void viewIntentQueuesImportUntilTheGameStarts() throws Exception {
    Intent intent = new Intent(Intent.ACTION_VIEW, saveFile(RuntimeEnvironment.getApplication().getCacheDir()));
    // Only create() runs, so the activity never reaches start or resume; the import must still be
    // waiting in the queue.
    AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class, intent).create().get();

    GameLauncher game = (GameLauncher) launcher.getApplicationListener();
    // The queue is private, so it is read by reflection; it holds (command, payload) pairs.
    List<Pair<String, String>> pending = ReflectionHelpers.getField(game, "pendingCommands");
    assertEquals(1, pending.size());
    assertEquals("import", pending.get(0).getFirst());
    assertEquals(SAVE, pending.get(0).getSecond());
  }

  @Test
  public void pickedFileReachesTheCallback() throws Exception {
    AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
    FileExporter exporter = ReflectionHelpers.getField(launcher, "fileExporter");
    String[] got = new String[1];
    exporter.openFilePicker("com.evtavio.coastertwo.uc2sav", (result, error) -> got[0] = result);

    // Takes the intent openFilePicker started for a result; sending it back with RESULT_OK and a
    // data URI acts as the user picking that file.
    Intent picker = shadowOf(launcher).peekNextStartedActivityForResult().intent;
    shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(saveFile(launcher.getCacheDir())));
    assertEquals(SAVE, got[0]);
  }

  @Test
  public void nullPickerResultDoesNothing() {
    AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
    FileExporter exporter = ReflectionHelpers.getField(launcher, "fileExporter");
    Object[] got = new Object[1];
    // Folds an error or a result into one slot, so a null slot afterwards means the callback got
    // neither.
    FilePicker.Callback callback = (result, error) -> got[0] = error != null ? error : result;
    exporter.openFilePicker("com.evtavio.coastertwo.uc2sav", callback);

    Intent picker = shadowOf(launcher).peekNextStartedActivityForResult().intent;
    // A cancelled pick carries no data intent at all.
    shadowOf(launcher).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertNull(got[0]);
  }

  @Test
  public void deniedCameraPermissionShowsToast() {
    AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
    ArBackgroundRenderer ar = ReflectionHelpers.getField(launcher, "arRenderer");
    // Starting AR with no camera permission asks for it, and the user denies it.
    ar.startSession();
    // Checks that starting the session asked for the camera before anything else was attempted.
    assertEquals(Manifest.permission.CAMERA, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
    launcher.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CAMERA},
        new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals("Camera permission is needed to run AR mode", ShadowToast.getTextOfLatestToast());
    // Back then leaves AR mode, which closes the session that never came up.
    ar.stopSession();
  }
}
