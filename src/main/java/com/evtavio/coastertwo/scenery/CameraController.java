/*
 * Turns pointer input into camera motion for the world view, and while the world is in RIDE mode
 * it advances the train and records the camera pose instead. A caller registers fingers with
 * claimTouch, and then update runs once per frame. Each frame, update drops fingers that have
 * lifted, promotes a held second finger to first, and picks the gesture from how many fingers
 * remain: two fingers turn, tilt and pinch-zoom, one finger pans. The result is then kept above
 * the terrain and inside the terrain bounds. The panning and zooming flags are rebuilt on every
 * non-ride frame, and nothing at all runs while anchor tracking is active.
 */
package com.evtavio.coastertwo.scenery;

import app.Game;
import app.geometry.GeoUtils;
import app.input.PointerState;
import com.badlogic.gdx.math.Vector3;

public class CameraController {

	/**
	 * Train position index that is handed to and returned from coaster.advanceTrain on each RIDE
	 * frame.
	 */
	public int rideIndex;

	private final Game context;
	/**
	 * Camera direction, position and up captured on each RIDE frame; allocated on the first ride
	 * frame and set back to null by any other mode.
	 */
	private Vector3 savedDirection;
	private Vector3 savedPosition;
	private Vector3 savedUp;
	// Used for gestures
	private int primaryTouch = -1;
	private int secondaryTouch = -1;
	private final Vector3 scratch = new Vector3();
	/**
	 * Despite its name, this holds the finger distance from the previous two-finger frame, with -1
	 * meaning there is no previous sample yet.
	 */
	private float lastPinchAngle = -1f;
	private boolean panning = false;
	private boolean zooming = false;
	private final World world;

	public CameraController(Game context, World world2) {
		this.rideIndex = 0;
		this.context = context;
		this.world = world2;
	}

	private void resetInput() {
	}

	public app.camera.CameraController getCamera() {
		return context.getCameraController();
	}

	/**
	 * Fills the first free slot, so at most two fingers are tracked; returns false when both slots
	 * are taken.
	 */
	public boolean claimTouch(int pointerId) {
		if (primaryTouch == -1) {
			primaryTouch = pointerId;
		} else if (secondaryTouch == -1) {
			secondaryTouch = pointerId;
		} else {
			return false;
		}
		return true;
	}

	public boolean isPanning() {
		return panning;
	}

	public boolean isZooming() {
		return zooming;
	}

	public void update(Game context2) {
		if (context2.getAnchorTracker().isTracking()) {
			resetInput();
			return;
		}
		// Every mode except RIDE takes the default branch, which is free camera control.
		switch(world.getMode()) {
			default:
				world.coaster.resetRotation();
				panning = false;
				zooming = false;
				savedDirection = null;
				savedPosition = null;
				savedUp = null;

				// Zoom steps scale with camera height y: at y = 50 each scroll step moves 0.17 *
				// 50 = 8.5 units, so zoom feels the same near the ground and high up.
				if (PointerState.isScrollingUp()) {
					scratch.set(context2.getCameraController().getPosition());
					final float scale = scratch.y;
					context2.getCameraController().move(-0.17f * scale, false);
					zooming = true;
				}
				if (PointerState.isScrollingDown()) {
					scratch.set(context2.getCameraController().getPosition());
					final float scale = scratch.y;
					context2.getCameraController().move(0.17f * scale, false);
					zooming = true;
				}
				// Handle touch input
				if (primaryTouch != -1) {
					if (!PointerState.isDown(primaryTouch)) {
						primaryTouch = -1;
					}
				}
				if (secondaryTouch != -1) {
					if (!PointerState.isDown(secondaryTouch)) {
						secondaryTouch = -1;
					}
				}
				// If the first finger lifted while the second is still down, the second becomes
				// the first, so the gesture carries on as a one-finger pan.
				if (primaryTouch == -1) {
					if (secondaryTouch != -1) {
						primaryTouch = secondaryTouch;
						secondaryTouch = -1;
					}
				}
				if (secondaryTouch == -1) {
					lastPinchAngle = -1f;
				}
				// Two fingers turn, tilt and pinch-zoom; one finger pans
				if (secondaryTouch != -1) {
					scratch.set(context2.getCameraController().getPosition());
					final float scale = scratch.y;
					float pinchDistance = GeoUtils.distance(PointerState.getXPixels(primaryTouch), PointerState.getYPixels(primaryTouch),
									  PointerState.getXPixels(secondaryTouch), PointerState.getYPixels(secondaryTouch));
					// The first two-finger frame only records the distance, so a stale value
					// cannot cause a jump. Yaw and pitch use the summed finger deltas, and pitch
					// is held to the limit passed to pitchClamped. For the zoom, fingers spreading
					// by 100 pixels at height 20 move 100 * 20 * 0.0017 = 3.4 units.
					if (lastPinchAngle != -1) {
						context2.getCameraController().yaw(-(PointerState.getDeltaXPixels(primaryTouch) + PointerState.getDeltaXPixels(secondaryTouch)) * 0.001f);
						context2.getCameraController().pitchClamped((PointerState.getDeltaYPixels(primaryTouch) + PointerState.getDeltaYPixels(secondaryTouch)) * 0.001f, 1.3962222f);
						context2.getCameraController().move((pinchDistance - lastPinchAngle) * scale * 0.00170f, false);
						zooming = true;
					}
					lastPinchAngle = pinchDistance;
				} else if (primaryTouch != -1) {
					scratch.set(context2.getCameraController().getPosition());
					final float scale = scratch.y;
					// Pan distance also scales with height: a 50-pixel drag at y = 10 strafes 50 *
					// 10 * 0.002 = 1 unit.
					context2.getCameraController().strafe(-PointerState.getDeltaXPixels(primaryTouch) * scale * 0.00200f);
					context2.getCameraController().move(-PointerState.getDeltaYPixels(primaryTouch) * scale * 0.00200f, true);
					panning = true;
				}

				// Check the terrain height. We never want to be beneath the terrain.
				float height = world.terrain.heightAt(getCamera().getPosition().x, getCamera().getPosition().z, true);
				// Keeps the camera at least one unit above the terrain under it.
				if (getCamera().getPosition().y < height + 1) {
					getCamera().setHeight(height + 1);
				}
				getCamera().setMoveScale(13f);

				// x and z stay within plus or minus getHalfSize(). Height stays within -200 to
				// 300.
				getCamera().setPosition(GeoUtils.clamp(getCamera().getPosition().x, -world.terrain.getHalfSize(), world.terrain.getHalfSize()),
										GeoUtils.clamp(getCamera().getPosition().y, -200, 300),
										GeoUtils.clamp(getCamera().getPosition().z, -world.terrain.getHalfSize(), world.terrain.getHalfSize()));
				break;
			case RIDE:
				// The returned index is stored so the next frame continues from the same train
				// position.
				rideIndex = world.coaster.advanceTrain(rideIndex, context2);
				if (this.savedDirection == null) {
					this.savedDirection = new Vector3();
					this.savedPosition = new Vector3();
					this.savedUp = new Vector3();
				}
				savedDirection.set(context2.getCameraController().getDirection());
				savedPosition.set(context2.getCameraController().getPosition());
				savedUp.set(context2.getCameraController().getUp());
				// A move scale of zero keeps the camera controller from moving the camera by its
				// own input during the ride.
				getCamera().setMoveScale(0);
				break;
		}
		// Runs after both branches so that every change made this frame is applied to the camera.
		context2.getCameraController().updateCamera();
	}
}
