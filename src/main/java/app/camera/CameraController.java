/*
 * Holds a target position, direction and up vector that input and setters change, and eases the
 * libGDX camera toward them when updateCamera calls advance. lockPosition, lockDirection and
 * lockUp keep saved vectors that applySavedState, after running input, writes straight into the
 * camera so they win over the eased targets until cleared. Named views are copied into three maps
 * by storeView and written back to both targets and camera by restoreView. The targets are the
 * state that move, strafe, yaw and pitch change.
 */
package app.camera;

import app.Game;
import app.geometry.GeoUtils;
import app.input.KeyState;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;
import java.util.Map;

public class CameraController {

    /**
     * Target position. The camera's own position only reaches it through advance, restoreView,
     * lookAt or the lock methods.
     */
    private final Vector3 position;
    private final Vector3 direction;
    private final Game game;
    private boolean inputEnabled = true;
    private Camera camera;
    private Vector3 up;
    /**
     * Scratch vector for the pitch axis, reused to avoid allocating a vector on every call.
     */
    private Vector3 tmp = new Vector3();
    /**
     * Stored views by key. storeView fills all three maps together, so restoreView checks only
     * positions.
     */
    private final Map<String, Vector3> positions = new HashMap<>();
    private final Map<String, Vector3> directions = new HashMap<>();
    private final Map<String, Vector3> ups = new HashMap<>();
    /**
     * Null means not locked. The lock methods create each vector on first use and then reuse it.
     */
    private Vector3 savedPosition, savedDirection, savedUp;
    /**
     * Factor on deltaTime that sets how far advance moves the camera each frame.
     */
    private float moveScale = 1;

    public CameraController(Game game, Camera camera) {
        this.game = game;
        this.camera = camera;
        this.position = new Vector3(camera.position);
        this.up = new Vector3(camera.up);
        this.direction = new Vector3(camera.direction);
    }

    /**
     * Returns the saved instance itself, so a caller changing it also changes what applySavedState
     * writes next.
     */
    public Vector3 lockUp(Vector3 up) {
        if (savedUp == null) {
            savedUp = new Vector3(up);
        }
        savedUp.set(up);
        this.up.set(up);
        camera.up.set(savedUp);
        return savedUp;
    }

    /**
     * Changes only the target; the camera reaches the new height through advance.
     */
    public void setHeight(float height) {
        position.y = height;
    }

    public void applySavedState(Game game) {
        if (inputEnabled) {
            handleInput(game);
        }
        if (savedPosition != null) {
            camera.position.set(savedPosition);
        }
        if (savedDirection != null) {
            camera.direction.set(savedDirection);
        }
        if (savedUp != null) {
            camera.up.set(savedUp);
        }
        camera.update();
    }

    public void updateCamera() {
        advance(moveScale * game.deltaTime);
        camera.update();
    }

    public void handleInput(Game game) {
        if (!Game.controlsEnabled) return;
        float delta = game.deltaTime;
        // Movement speed grows with target height. At y = 2 it is 0.5 + 4 * 2 * 0.75 = 6.5 units
        // per second, times deltaTime.
        float strafeSpeed = 0.5f + (4f * getPosition().y * 0.75f);
        float speed = delta * strafeSpeed;
        if (KeyState.isKeyDown(29)) {
            strafe(-speed);
        }
        if (KeyState.isKeyDown(32)) {
            strafe(speed);
        }
        // With lockY true the step stays in the horizontal plane. The pair at 95 and 98 passes
        // false and flies along the full direction.
        if (KeyState.isKeyDown(51)) {
            move(speed, true);
        }
        if (KeyState.isKeyDown(47)) {
            move(-speed, true);
        }
        // Turn rate scales with deltaTime but not with height.
        if (KeyState.isKeyDown(45)) {
            yaw(game.deltaTime * 2f);
        }
        if (KeyState.isKeyDown(33)) {
            yaw(-game.deltaTime * 2f);
        }
        if (KeyState.isKeyDown(46)) {
            move(speed, false);
        }
        if (KeyState.isKeyDown(34)) {
            move(-speed, false);
        }
        if (KeyState.isKeyDown(48)) {
            pitch(game.deltaTime * 2f);
        }
        if (KeyState.isKeyDown(35)) {
            pitch(-game.deltaTime * 2f);
        }
    }

    public float getViewportHeight() {
        return camera.viewportHeight;
    }

    public float getViewportWidth() {
        return camera.viewportWidth;
    }

    public void clearSavedState() {
        clearSavedDirection();
        clearSavedPosition();
        clearSavedUp();
    }

    public void clearSavedDirection() {
        this.savedDirection = null;
    }

    public void clearSavedPosition() {
        this.savedPosition = null;
    }

    public void clearSavedUp() {
        this.savedUp = null;
    }

    public Camera getCamera() {
        return camera;
    }

    public Vector3 getDirection() {
        return direction;
    }

    public Vector3 getSavedDirection() {
        return savedDirection;
    }

    public Vector3 getPosition() {
        return position;
    }

    public Vector3 getUp() {
        return up;
    }

    public Vector3 getSavedUp() {
        return savedUp;
    }

    public void move(float speed, boolean lockY) {
        if (lockY) {
            // Dividing by the horizontal length keeps the step at speed whatever the pitch.
            // Direction (0.6, 0.8, 0) has length 0.6, so x moves 0.6 * speed / 0.6 = speed.
            float scale = 1f / GeoUtils.magnitude(direction.x, direction.z);
            position.add(direction.x * speed * scale, 0, direction.z * speed * scale);
        } else {
            position.add(direction.x * speed, direction.y * speed, direction.z * speed);
        }
    }

    public void strafe(float speed) {
        float scale = GeoUtils.magnitude(direction.x, direction.z);
        // (-z, x) is the horizontal perpendicular to direction, normalized by the same length.
        // Looking along +x, a positive speed moves toward +z.
        position.add((-direction.z * speed) / scale, 0f, (direction.x * speed) / scale);
    }

    public void pitch(float angle) {
        // direction × world Y is the horizontal side axis, so rotating about it tilts the view up
        // or down. normalizeUp then re-squares the camera's up against the camera's current
        // direction.
        GeoUtils.applyVectorAxis(direction, tmp.set(direction).crs(0f, 1f, 0f), angle);
        camera.normalizeUp();
    }

    public void pitchClamped(float angle, float max) {
        // asin needs a unit direction and gives the elevation in radians, so angle and max are
        // compared in radians. At 0.5 with angle 0.3 and max 0.7, the applied angle is cut to 0.2.
        float currentPitch = (float) Math.asin(direction.y);
        float newPitch = currentPitch + angle;
        float realAngle = angle;
        if (newPitch > max) {
            realAngle = max - currentPitch;
        } else if (newPitch < -max) {
            realAngle = -max - currentPitch;
        }
        GeoUtils.applyVectorAxis(direction, tmp.set(direction).crs(0f, 1f, 0f), realAngle);
        camera.normalizeUp();
    }

    public void restoreView(String viewKey) {
        // An unknown key does nothing. Otherwise both targets and camera are set, so the view
        // jumps without easing.
        if (!positions.containsKey(viewKey)) return;
        position.set(positions.get(viewKey));
        camera.position.set(positions.get(viewKey));
        direction.set(directions.get(viewKey));
        camera.direction.set(directions.get(viewKey));
        up.set(ups.get(viewKey));
        camera.up.set(ups.get(viewKey));
    }

    public void yaw(float angle) {
        // Turns about world Y and resets the target up to world Y, which drops any roll.
        GeoUtils.transformVector4(direction, 0f, 1f, 0f, angle);
        up.set(0f, 1f, 0f);
        camera.normalizeUp();
    }

    public void advance(float lerpT) {
        // A zero factor, from moveScale or deltaTime being 0, is treated as 1 so the camera snaps
        // to the targets. With moveScale 10 and deltaTime 0.016 it moves 0.16 of the way each
        // frame.
        if (lerpT == 0) {
            lerpT = 1f;
        }
        GeoUtils.lerpVectorInto(camera.position, lerpT, camera.position, position);
        // Blending unit vectors shortens them, so direction and up are renormalized. Up always
        // uses factor 1.
        GeoUtils.lerpVectorInto(camera.direction, lerpT, camera.direction, direction).nor();
        GeoUtils.lerpVectorInto(camera.up, 1f, camera.up, up).nor();
        camera.normalizeUp();
    }

    public void storeView(String viewKey) {
        // Copies, so later target changes do not alter the stored view. Reusing a key overwrites
        // it.
        positions.put(viewKey, new Vector3(getPosition()));
        directions.put(viewKey, new Vector3(getDirection()));
        ups.put(viewKey, new Vector3(getUp()));
    }

    public void setDirection(Vector3 direction) {
        this.direction.set(direction);
    }

    public Vector3 lockDirection(Vector3 direction) {
        if (savedDirection == null) {
            savedDirection = new Vector3(direction);
        }
        savedDirection.set(direction);
        this.direction.set(direction);
        camera.direction.set(savedDirection);
        return savedDirection;
    }

    public void setMoveScale(float scale) {
        this.moveScale = scale;
    }

    public void setPosition(float x, float y, float z) {
        this.position.set(x, y, z);
    }

    public void setPosition(Vector3 position) {
        this.position.set(position);
    }

    public Vector3 lockPosition(Vector3 position) {
        if (savedPosition == null) {
            savedPosition = new Vector3(position);
        }
        savedPosition.set(position);
        this.position.set(position);
        camera.position.set(savedPosition);
        return savedPosition;
    }

    /**
     * Sets targets and camera together and updates the camera, so no easing follows. Up is reset
     * to world Y and then squared against the new direction.
     */
    public void lookAt(float px, float py, float pz, float ox, float oy, float oz) {
        this.position.set(px, py, pz);
        camera.position.set(px, py, pz);
        this.camera.direction.set(ox - px, oy - py, oz - pz).nor();
        this.direction.set(this.camera.direction);
        this.camera.up.set(0f, 1f, 0f);
        this.camera.normalizeUp();
        this.up.set(this.camera.up);
        camera.update();
    }

    public void setUp(Vector3 copy) {
        this.up.set(copy);
    }
}
