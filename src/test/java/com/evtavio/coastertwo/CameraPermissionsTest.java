/*
 * Checks under Robolectric that CameraPermissions.hasCameraPermission follows the application's
 * camera permission: false on a new activity, true after a grant, false again after a denial.
 */
package com.evtavio.coastertwo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionsTest {
  @Test
  public void grantedAndDenied() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertFalse(CameraPermissions.hasCameraPermission(activity));
    // Grant and deny go through the application's shadow, so the same activity sees each change
    // without being rebuilt.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    assertTrue(CameraPermissions.hasCameraPermission(activity));
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    assertFalse(CameraPermissions.hasCameraPermission(activity));
  }
}
