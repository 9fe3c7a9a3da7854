/*
 * Draws the ARCore camera image as a fullscreen background and drives the libGDX camera from
 * ARCore's tracked pose, anchored to a horizontal plane. startSession first runs initGl, which
 * creates the external camera texture, shader and mesh. It then runs resumeSession, which checks
 * permission and installation, creates the Session with that texture and resumes it. resize and
 * update pass size and rotation to the session, and frames are read only after that geometry is
 * set; updateTracking then copies the matrices and anchor pose. drawBackground renders the last
 * frame with depth testing off.
 */
package com.evtavio.coastertwo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.Toast;

import app.camera.AnchorTracker;
import app.camera.CameraController;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collection;

public class ArBackgroundRenderer extends AnchorTracker {
  /**
   * Positions pass through unchanged, so corners at -1 and 1 cover the whole clip space.
   */
  final static String vertexShader = "" +
      "attribute vec4 a_position;\n" +
      "attribute vec2 a_texCoord0;\n" +
      "varying vec2 v_TexCoord;\n" +
      "void main() {\n" +
      "gl_Position = a_position;\n" +
      " v_TexCoord = a_texCoord0;\n" +
      "}";
  /**
   * The camera image arrives in an external OES texture, which needs this extension and a
   * samplerExternalOES uniform.
   */
  final static String fragmentShader = "" +
      "#extension GL_OES_EGL_image_external : require\n" +
      "\n" +
      "precision mediump float;\n" +
      "varying vec2 v_TexCoord;\n" +
      "uniform samplerExternalOES sTexture;\n" +
      "\n" +
      "\n" +
      "void main() {\n" +
      "    gl_FragColor = texture2D(sTexture, v_TexCoord);\n" +
      "}";
  /**
   * Four (u, v) pairs in the same vertex order as QUAD_VERTICES; transformCoordinates2d maps them
   * from view space to camera texture space.
   */
  private final static float[] TEX_COORDS = new float[]{
      0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f,
  };
  /**
   * Four x, y, z corners in triangle strip order: bottom left, top left, bottom right, top right.
   */
  private final static float[] QUAD_VERTICES = new float[]{
      -1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f,};
  private final Activity activity;
  private ArCoreApk.Availability availability;
  /**
   * Passed to requestInstall; cleared once an install prompt has started, so later calls do not
   * prompt again.
   */
  private boolean shouldRequestInstall = true;
  private boolean texturesInitialized = false;
  /**
   * Set by startSession and cleared only once a session exists, so resumeAfterPermission can retry
   * a start that waited for permission or installation.
   */
  private boolean pendingStart = false;
  /**
   * No display rotation takes this value, so the first update treats the rotation as changed.
   */
  private int lastRotation = Integer.MAX_VALUE;
  /**
   * Becomes true once a live session has received display geometry; update reads frames only after
   * that.
   */
  private boolean displayGeometryPending = false;
  /**
   * Forces texture coordinates and mesh vertices to be rebuilt after the display geometry changes.
   */
  private boolean coordsDirty = false;
  private ShaderProgram shader;
  private Mesh mesh;
  IntBuffer savedGlStates;
  /**
   * Holds depth test enable, depth write mask and depth function, captured on the first
   * drawBackground and restored after each draw.
   */
  int[] glState = new int[3];
  private Session session = null;
  private Frame frame;
  private Anchor anchor;
  private int cameraTextureName = -1;
  private int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
  private float[] transformedTexCoords = new float[8];
  private boolean coordsTransformed = false;
  private float[] matrixBuffer = new float[16];
  private FloatBuffer quadBuffer;
  private FloatBuffer texCoordsBuffer;
  private FloatBuffer displayCoordsBuffer;
  /**
   * Width and height stay -1 until resize supplies a size; isGeometrySet checks only the width.
   */
  private int displayWidth = -1;
  private int displayHeight = -1;
  private int displayRotation = 0;

  /**
   * Creates the external camera texture and the vertex and texture coordinate buffers.
   */
  private void initTexture(Context context) {
    // Generate the background texture.
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    cameraTextureName = textures[0];

    int glTarget = textureTarget;
    GLES20.glBindTexture(glTarget, cameraTextureName);
    GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

    int numVertices = 4;
    if (numVertices != QUAD_VERTICES.length / 3) {
      throw new RuntimeException("Unexpected number of vertices in BackgroundRenderer.");
    }

    // Direct buffers in native byte order at 4 bytes per float: 48 bytes for the quad and 32 for
    // each set of coordinates.
    ByteBuffer bbVertices = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4);
    bbVertices.order(ByteOrder.nativeOrder());
    quadBuffer = bbVertices.asFloatBuffer();
    quadBuffer.put(QUAD_VERTICES);
    quadBuffer.position(0);

    ByteBuffer bbTexCoordsTransformed = ByteBuffer.allocateDirect(8 * 4);
    bbTexCoordsTransformed.order(ByteOrder.nativeOrder());
    texCoordsBuffer = bbTexCoordsTransformed.asFloatBuffer();
    texCoordsBuffer.put(TEX_COORDS);
    texCoordsBuffer.position(0);

    ByteBuffer bbCoords = ByteBuffer.allocateDirect(8 * 4);
    bbCoords.order(ByteOrder.nativeOrder());
    displayCoordsBuffer = bbCoords.asFloatBuffer();
    displayCoordsBuffer.put(TEX_COORDS);
    displayCoordsBuffer.position(0);
    texturesInitialized = true;
  }

  /**
   * Keeps one anchor on a detected plane and reports progress through setState. A tracking anchor
   * is left as is and a stopped one is dropped. While no anchor tracks, a new one is created at
   * the center pose of the first plane the session returns. With no planes yet, the state ends at
   * FINDING_PLANES.
   */
  private void updateAnchor() {
    if (session == null) {
      return;
    }
    if (frame == null) {
      return;
    }
    if (anchor != null && anchor.getTrackingState() == TrackingState.TRACKING) {
      setState(TrackingState2.TRACKING_ANCHOR);
      return;
    }
    if (anchor != null && anchor.getTrackingState() == TrackingState.STOPPED) {
      anchor = null;
    }

    setState(TrackingState2.FINDING_ANCHOR);

    Collection<Plane> planes = session.getAllTrackables(Plane.class);
    if (planes.size() == 0) {
      setState(TrackingState2.FINDING_PLANES);
    }
    for (Plane p : planes) {
      anchor = session.createAnchor(p.getCenterPose());
      break;
    }
  }

  /**
   * Builds the 20 floats the mesh expects, five per vertex: x, y, z from QUAD_VERTICES, then u, v
   * from transformedTexCoords. Texture coordinates are recomputed only on the first call, after a
   * display geometry change or when coordsDirty is set; a null frame reuses the previous ones. For
   * vertex 2 the loop writes buf[10..12] = (1, -1, 0) and buf[13..14] =
   * transformedTexCoords[4..5].
   */
  private float[] buildVertices(Frame frame) {
    if (frame != null && (!coordsTransformed || frame.hasDisplayGeometryChanged() || coordsDirty)) {
      frame.transformCoordinates2d(
          Coordinates2d.VIEW_NORMALIZED,
          ArBackgroundRenderer.TEX_COORDS,
          Coordinates2d.TEXTURE_NORMALIZED,
          transformedTexCoords);
      coordsTransformed = true;
      coordsDirty = false;
    }
    float[] buf = new float[QUAD_VERTICES.length + TEX_COORDS.length];
    for (int i = 0; i < 4; i++) {
      buf[i * 5 + 0] = QUAD_VERTICES[i * 3 + 0];
      buf[i * 5 + 1] = QUAD_VERTICES[i * 3 + 1];
      buf[i * 5 + 2] = QUAD_VERTICES[i * 3 + 2];
      buf[i * 5 + 3] = transformedTexCoords[i * 2 + 0];
      buf[i * 5 + 4] = transformedTexCoords[i * 2 + 1];
    }
    return buf;
  }

  public ArBackgroundRenderer(Activity activity) {
    this.activity = activity;
    // Availability is queried once here; isReady queries again as long as it reports unsupported.
    availability = ArCoreApk.getInstance().checkAvailability(activity);
  }

  /**
   * Values are always stored so resumeSession can replay them for a session created later. They
   * reach the session only if one exists, which also marks geometry as pending and coordinates as
   * dirty. The session takes the rotation first.
   */
  private void setDisplayGeometry(int width, int height, int rotation) {
    displayWidth = width;
    displayHeight = height;
    displayRotation = rotation;
    if (session != null) {
      displayGeometryPending = true;
      coordsDirty = true;
      session.setDisplayGeometry(rotation, width, height);
    }
  }

  private boolean isGeometrySet() {
    return displayWidth != -1;
  }

  /**
   * A non-null mesh means the shader and the 4-vertex static mesh without indices already exist,
   * so repeated calls do nothing. A failure is shown as a toast and returns false.
   */
  private boolean initGl() {
    if (mesh != null) {
      return true;
    }
    try {
      if (!texturesInitialized) {
        initTexture(activity);
      }
      shader = new ShaderProgram(vertexShader, fragmentShader);
      mesh = new Mesh(true, 4, 0,
          VertexAttribute.Position(), VertexAttribute.TexCoords(0));
      return true;
    } catch (Exception e) {
      showToast("Failed to init ARCore: " + e);
    }
    return false;
  }

  /**
   * Toasts must be shown on the UI thread, so the call is posted there from whichever thread
   * reports the error.
   */
  private void showToast(String text) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public boolean isReady() {
    if (!availability.isSupported()) {
      // re-get a new availability now
      availability = ArCoreApk.getInstance().checkAvailability(activity);
      if (!availability.isSupported()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean stopSession() {
    // Closes and drops the session and always returns true; startSession can then create a new
    // one.
    if (session != null) {
      session.close();
    }
    session = null;
    return true;
  }

  @Override
  public void resize(int width, int height) {
    WindowManager windowManager = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      windowManager = activity.getSystemService(WindowManager.class);
    }
    // Rotation comes from the default display on Android M and later, where getSystemService
    // accepts a class; earlier versions use rotation 0.
    setDisplayGeometry(width, height, windowManager != null ? windowManager.getDefaultDisplay().getRotation() : 0);
  }

  @Override
  public boolean isTracking() {
    // True whenever a session exists, whether or not the camera is currently tracking.
    return session != null;
  }

  @Override
  public void reset() {
    // Before the first frame has been read there is nothing to draw.
    if (frame == null) {
      return;
    }
    drawBackground(frame);
  }

  @Override
  public boolean startSession() {
    if (session != null) {
      return false;
    }
    // Set before anything can fail, so a start that is interrupted by a permission request or
    // install prompt can be retried by resumeAfterPermission. Both steps run even if initGl fails,
    // and the result is true only if both succeed.
    pendingStart = true;
    boolean success = initGl();
    boolean resumed = resumeSession(null);
    return success && resumed;
  }

  @Override
  public void update(CameraController cc, Matrix4 tmpMat) {
    if (session == null) {
      return;
    }
    try {
      int currentRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
      // Rotation is polled on every update. Once resize has supplied a size, a change resends that
      // size with the new rotation, for example 1080 by 1920 going from rotation 0 to 1.
      if (currentRotation != lastRotation) {
        lastRotation = currentRotation;
        if (isGeometrySet()) {
          setDisplayGeometry(displayWidth, displayHeight, currentRotation);
        }
      }
      // Only read frames once the display geometry has been passed to the session.
      if (displayGeometryPending) {
        frame = session.update();
        updateTracking(cc, tmpMat);
      }
    } catch (CameraNotAvailableException e) {

    }
  }

  public int getCameraTextureName() {
    return cameraTextureName;
  }

  /**
   * While the ARCore camera tracks, the libGDX camera gets ARCore's projection, built with its own
   * near and far planes, plus the view matrix, and combined is recomputed in place as projection
   * times view. out is set to the anchor's translation and rotation only while the anchor tracks;
   * otherwise out is unchanged and updateAnchor's state stays. A camera that is not tracking sets
   * NOT_TRACKING.
   */
  public void updateTracking(CameraController cc, Matrix4 out) {
    if (frame == null) {
      return;
    }
    if (frame.getCamera().getTrackingState() == TrackingState.TRACKING) {
      updateAnchor();
      Camera cam = cc.getCamera();
      frame.getCamera().getProjectionMatrix(matrixBuffer, 0, cam.near, cam.far);
      cam.projection.set(matrixBuffer);
      frame.getCamera().getViewMatrix(matrixBuffer, 0);
      cam.view.set(matrixBuffer);
      cam.combined.set(cam.projection);
      Matrix4.mul(cam.combined.val, cam.view.val);
      if (anchor == null || anchor.getTrackingState() != TrackingState.TRACKING) {
        return;
      }
      Pose planePose = anchor.getPose();
      out.set(new Vector3(planePose.tx(), planePose.ty(), planePose.tz()),
          new Quaternion(planePose.qx(), planePose.qy(), planePose.qz(), planePose.qw()));
      setState(TrackingState2.TRACKING_ANCHOR);
      return;
    }
    setState(TrackingState2.NOT_TRACKING);
  }

  /**
   * Returns true only if a session exists and resumed. Without camera permission it requests the
   * permission and returns false. With no session yet, requestInstall decides the next step.
   * INSTALLED creates the session, binds the camera texture and enables horizontal plane finding.
   * INSTALL_REQUESTED returns false, leaving pendingStart set for a retry.
   */
  public boolean resumeSession(Listener listener) {
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1234);
      return false;
    }

    try {
      if (session == null) {
        switch (ArCoreApk.getInstance().requestInstall(activity, shouldRequestInstall)) {
          case INSTALLED:
            session = new Session(activity);
            // The texture must already be generated; startSession calls initGl before this method.
            session.setCameraTextureName(getCameraTextureName());
            Config config = session.getConfig();
            config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
            session.configure(config);
            break;
          case INSTALL_REQUESTED:
            shouldRequestInstall = false;
            return false;
        }
      }
    } catch (UnavailableUserDeclinedInstallationException e) {
      showToast("TODO: handle UnavailableUserDeclinedInstallationException " + e);
      return false;
    } catch (UnavailableDeviceNotCompatibleException e) {
      showToast("TODO: handle UnavailableDeviceNotCompatibleException " + e);
    } catch (UnavailableArcoreNotInstalledException e) {
      showToast("TODO: handle UnavailableArcoreNotInstalledException " + e);
    } catch (UnavailableApkTooOldException e) {
      showToast("TODO: handle UnavailableApkTooOldException " + e);
    } catch (UnavailableSdkTooOldException e) {
      showToast("TODO: handle UnavailableSdkTooOldException " + e);
    }

    // Replays the stored geometry so a newly created session has the size before it resumes.
    if (isGeometrySet()) {
      setDisplayGeometry(displayWidth, displayHeight, displayRotation);
    }

    try {
      if (session != null) {
        session.resume();
      }
    } catch (CameraNotAvailableException e) {
      // The camera may be held by another app; drop the session so it can be created again.
      showToast("TODO: handle CameraNotAvailableException " + e);
      session = null;
    }

    // A session exists, so the pending start is complete and resumeAfterPermission will not start
    // again.
    if (session != null) {
      pendingStart = false;
      if (listener != null) {
        listener.onStop();
      }
    } else {
      if (listener != null) {
        listener.onStart();
      }
    }

    return session != null;
  }

  /**
   * Only pauses; the session is kept, and resumeAfterPermission resumes it.
   */
  protected void pauseSession() {
    if (session != null) {
      session.pause();
    }
  }

  /**
   * Called on each activity resume. With camera permission, an existing session is resumed, or a
   * start requested earlier is run. Without permission, a pending start asks for it again on every
   * resume until it is granted.
   */
  public void resumeAfterPermission() {
    if (CameraPermissions.hasCameraPermission(activity)) {
      if (session == null) {
        if (pendingStart) {
          startSession();
        }
      } else {
        try {
          session.resume();
        } catch (CameraNotAvailableException e) {
          showToast("Exception resuming session: " + e.getMessage());
        }
      }
    } else {
      if (pendingStart) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1234);
      }
    }
  }

  /**
   * Requires initGl to have created the mesh and shader. Vertices are rebuilt when the mesh has
   * none yet, when the display geometry changed or when coordsDirty is set.
   */
  public void drawBackground(Frame frame) {
    if (mesh.getNumVertices() == 0 || frame.hasDisplayGeometryChanged() || coordsDirty) {
      mesh.setVertices(buildVertices(frame));
    }
    GL20 gl = Gdx.gl;
    if (savedGlStates == null) {
      // The 16-int buffer is allocated once and reused; only the first value of each query is
      // read.
      gl.glGetIntegerv(GL20.GL_DEPTH_TEST, savedGlStates = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asIntBuffer());
      glState[0] = savedGlStates.get(0);
      gl.glGetIntegerv(GL20.GL_DEPTH_WRITEMASK, savedGlStates);
      glState[1] = savedGlStates.get(0);
      gl.glGetIntegerv(GL20.GL_DEPTH_FUNC, savedGlStates);
      glState[2] = savedGlStates.get(0);
    }
    savedGlStates.rewind();

    // With depth testing and writes off, the background quad cannot occlude anything drawn after
    // it.
    gl.glDisable(GL20.GL_DEPTH_TEST);
    gl.glDepthMask(false);

    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, getCameraTextureName());
    shader.begin();
    mesh.render(shader, GL20.GL_TRIANGLE_STRIP);
    shader.end();

    // Restores the first captured values: depth testing is re-enabled only if it was on then, and
    // the mask and function are reapplied.
    if (glState[0] == 1) { gl.glEnable(GL20.GL_DEPTH_TEST); }
    gl.glDepthMask(glState[1] == 1);
    gl.glDepthFunc(glState[2]);
  }

}
