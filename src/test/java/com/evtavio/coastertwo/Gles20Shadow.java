package com.evtavio.coastertwo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's answer to libGDX's OpenGL ES 2.0 probe, for the Robolectric tests: the host has no
 * EGL. With it AndroidApplication.initialize builds its GL surface, which never renders here.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class Gles20Shadow {
  @Implementation
  protected boolean checkGL20() {
    // Always reports GL20, so initialize goes on to build its surface.
    return true;
  }
}
