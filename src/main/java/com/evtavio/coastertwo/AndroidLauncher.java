/*
 * Android activity that starts the libGDX game and connects it to platform services. onCreate
 * configures the app, builds the AR background renderer, the file exporter and a billing purchase
 * manager, hands them with the insets factory to GameLauncher and initializes it. A file opened
 * through a VIEW intent is then read as text and sent to the game as an "import" command. Pause
 * and resume go to the AR renderer, picked-file results go to the exporter, and display cutout
 * insets are stored once the window attaches.
 */
package com.evtavio.coastertwo;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.ContextCompat;
import android.view.DisplayCutout;
import android.view.WindowManager;
import android.widget.Toast;

import game.common.core.layout.SafeInsets;
import game.common.core.platform.SafeInsetsFactory;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class AndroidLauncher extends AndroidApplication {
  private FileExporter fileExporter;
  private GameLauncher gameCore;
  private ArBackgroundRenderer arRenderer;
  /**
   * Hands out empty insets until onAttachedToWindow stores the measured cutout insets with
   * setInsets.
   */
  private SafeInsetsFactory safeInsetsFactory = new SafeInsetsFactory() {
    @Override
    public SafeInsets createInsets() {
      return new SafeInsets();
    }
  };

  /**
   * On Android P and later, sets the window's cutout mode to NEVER and reads the cutout from the
   * decor view's root window insets, returning its safe inset per side in top, right, bottom, left
   * order. Older versions, or a screen without a cutout, get default SafeInsets. Root insets exist
   * only once the view is attached, which is why this runs from onAttachedToWindow.
   */
  public SafeInsets getSafeInsets() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      getWindow().getAttributes().layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
      DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
      if (cutout != null) {
        return new SafeInsets(
            cutout.getSafeInsetTop(),
            cutout.getSafeInsetRight(),
            cutout.getSafeInsetBottom(),
            cutout.getSafeInsetLeft());
      }
    }
    return new SafeInsets();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without a result intent there is no URI to open, so the exporter is not notified.
    if (data == null) {
      return;
    }
    // Any failure while opening the chosen URI reaches the exporter as the error instead of a
    // stream.
    try {
      ParcelFileDescriptor parcelFileDescriptor =
          getContentResolver().openFileDescriptor(data.getData(), "r");
      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
      if (fileExporter != null) {
        fileExporter.onFileResult(new FileInputStream(fileDescriptor), null);
      }
    } catch (Exception e) {
      if (fileExporter != null) {
        fileExporter.onFileResult(null, e);
      }
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    safeInsetsFactory.setInsets(getSafeInsets());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();

    config.useImmersiveMode = true;
    config.useWakelock = true;
    config.numSamples = 2;

    // Kept in fields because the lifecycle methods below call into the same instances that
    // GameLauncher receives.
    arRenderer = new ArBackgroundRenderer(AndroidLauncher.this);
    fileExporter = new FileExporter(AndroidLauncher.this);
    gameCore =
        new GameLauncher(
            new PurchaseManagerGoogleBilling(this),
            safeInsetsFactory,
            arRenderer,
            fileExporter);

    initialize(gameCore, config);

    Intent intent = getIntent();
    // Only a VIEW intent carries a file to import; its whole content is read as UTF-8 text before
    // it is passed to the game.
    if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
      try {
        ParcelFileDescriptor parcelFileDescriptor =
            getContentResolver().openFileDescriptor(intent.getData(), "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        String data = FileExporter.readStream(new FileInputStream(fileDescriptor));
        gameCore.sendCommand("import", data);
      } catch (Exception e) {
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    arRenderer.pauseSession();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    // Only shows a message while camera access is missing; starting the AR session after a grant
    // happens through onResume and resumeAfterPermission.
    if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == -1) {
      Toast.makeText(this, "Camera permission is needed to run AR mode", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    arRenderer.resumeAfterPermission();
    fileExporter.onFilePickCancelled();
  }

}
