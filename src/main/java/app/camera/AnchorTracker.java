/*
 * Keeps a tracking state that starts as NOT_RUNNING, is changed only through the protected
 * setState and is read through getState; resize, update, reset, the session methods and the
 * Listener callbacks each throw a NullPointerException when called.
 */
package app.camera;

import com.badlogic.gdx.math.Matrix4;

public class AnchorTracker {
    public boolean isReady() {
        throw null;
    }

    public boolean startSession() {
        throw null;
    }

    public boolean stopSession() {
        throw null;
    }

    public boolean isTracking() {
        throw null;
    }

    public static class Listener {
        public void onStart() {
            throw null;
        }

        public void onStop() {
            throw null;
        }
    }

    /**
     * Stays NOT_RUNNING until a subclass or code in the same package calls setState.
     */
    private TrackingState2 state = TrackingState2.NOT_RUNNING;

    protected void setState(TrackingState2 state) {
        this.state = state;
    }

    public void resize(int width, int height) {
        throw null;
    }

    public void update(CameraController camera, Matrix4 baseModelTransform) {
        throw null;
    }

    public void reset() {
        throw null;
    }

    public TrackingState2 getState() {
        return state;
    }

    public enum TrackingState2 {
        NOT_RUNNING,

        NOT_TRACKING,

        FINDING_ANCHOR,

        FINDING_PLANES,

        TRACKING_ANCHOR
    }
}
