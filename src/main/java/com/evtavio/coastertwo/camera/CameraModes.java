/*
 * Computes, each frame, a camera position, forward and up vector for one of three views of a
 * coaster train, writing them into vectors the caller owns. update picks the view by mode number
 * and passes its arguments on. The chase and fly-by views put a target a few units from a wheel
 * along its forward vector, keep it at least 1 above the terrain, and blend the caller's position
 * toward it. The lead view parks the camera at a spot ahead on the track and turns it to face the
 * train. Every view ends in applyOrbit, which turns the view by the user's pan and tilt deltas;
 * scratch vectors come from a shared pool and are freed before each method returns, while static
 * fields carry the lead spot and the switch timer between calls.
 */
package com.evtavio.coastertwo.camera;

import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.wheels.Wheel;
import com.evtavio.coastertwo.wheels.WheelSet;
import app.Game;
import app.geometry.GeoUtils;
import app.input.PointerState;
import app.pool.VectorPool;

// Camera mode update functions.
public class CameraModes {
  public static final String[] modeNames = new String[] { "Fly-by Camera", "Lead Camera", "Chase Camera" };


  /**
   * Lead-view camera spot, recomputed only on calls with instant true, so between re-placements
   * the lead camera stays put and only its aim follows the train.
   */
  private static Vector3 focusPoint = new Vector3();
  /**
   * Track distance of the lead spot; stays NaN until the first instant lead update.
   */
  private static float smoothedValue = Float.NaN;
  /**
   * Game time of the last instant placement, compared with game.time to trigger the 8-second
   * re-placement in mode 0.
   */
  private static float lastSwitchTime = 0;
  /**
   * Scratch target for the chase and fly-by views; inside those methods a parameter of the same
   * name shadows it, so the static is always reached as CameraModes.cameraPosition.
   */
  private static Vector3 cameraPosition = new Vector3();

  /**
   * Places the target 4 units back along wheel -1's forward vector and 1 unit along its up vector,
   * or -1 when the track type's invertedTrack flag is set, then orbits with that wheel's axes;
   * always returns false.
   */
  public static boolean updateFlyBy(Game game,
                                 boolean instant,
                                 WheelSet wheels,
  Vector3 cameraPosition,
  Vector3 cameraForward,
  Vector3 cameraUp,
  float panDelta,
  float tiltDelta) {
    boolean toReturn = false;
    Vector3 wheelPosition = VectorPool.Vector3Pool.obtain().set(wheels.getWheel(-1).getPosition());
    Vector3 wheelUp = VectorPool.Vector3Pool.obtain().set(wheels.getWheel(-1).getUp());
    Vector3 wheelRight = VectorPool.Vector3Pool.obtain().set(wheels.getWheel(-1).getRight());
    Vector3 wheelForward = VectorPool.Vector3Pool.obtain().set(wheels.getWheel(-1).getForward());

    Vector3 tempVec1 = VectorPool.Vector3Pool.obtain();
    CameraModes.cameraPosition.set(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tempVec1.set(wheelPosition), wheelUp, TrackPiece.byName(wheels.world.type).invertedTrack ? -1 : 1), wheelForward, -4));
    // Lifts the target to at least 1 unit above the terrain height at its x and z, leaving it
    // unchanged when it is already higher.
    CameraModes.cameraPosition.y = Math.max(wheels.world.getWorld().terrain.heightAt(CameraModes.cameraPosition.x, CameraModes.cameraPosition.z, true) + 1, CameraModes.cameraPosition.y);
    // Blend factor is deltaTime*4 capped at 1: with deltaTime 0.0167 the camera covers about 6.7%
    // of the gap this frame, while instant jumps straight to the target.
    GeoUtils.lerpVectorInto(cameraPosition, instant ? 1 : (Math.min(1, game.deltaTime * 4)), cameraPosition, CameraModes.cameraPosition);
    cameraForward.set(wheelForward).scl(1);
    cameraUp.set(wheelUp);

    applyOrbit( wheels.getWheel(-1), cameraForward, cameraUp, panDelta, tiltDelta, false);

    VectorPool.Vector3Pool.free(tempVec1);
    VectorPool.Vector3Pool.free(wheelPosition);
    VectorPool.Vector3Pool.free(wheelRight);
    VectorPool.Vector3Pool.free(wheelForward);
    VectorPool.Vector3Pool.free(wheelUp);

    return toReturn;
  }


  /**
   * Keeps the camera at focusPoint and aims it at the train's current track position; returns
   * instant so update can report whether the view was re-placed.
   */
  public static boolean updateLead(Game game,
                                   boolean instant,
                                   WheelSet wheels,
                                   Vector3 cameraPosition,
                                   Vector3 cameraForward,
                                   Vector3 cameraUp,
                                   float panDelta,
                                   float tiltDelta) {
    if (instant) {
      smoothedValue = wheels.getPosition();
      float speedMult = 8;
      float maxSpeed =0.1f;
      float springConstant = 0.5f;
      // Speed magnitude clamped between 0.1 and 20, then given the speed's sign, so the lead spot
      // sits ahead in the direction of travel even at low speed.
      float leadSpeed = GeoUtils.clamp(Math.abs(wheels.getSpeed()), maxSpeed, 20) * GeoUtils.sign(wheels.getSpeed());
      // Lead distance is leadSpeed*8*0.5: speed 5 puts the spot 20 units ahead, while speed 30
      // clamps to 20 and gives 80.
      smoothedValue += leadSpeed * speedMult * springConstant;
      // Wraps the distance around the circuit: with length 500, position 490 plus 20 lands at 10.
      smoothedValue = GeoUtils.modPositive(smoothedValue, wheels.world.getLength() );
      wheels.world.getTrackPosition(focusPoint, smoothedValue);
      focusPoint.y = Math.max(wheels.world.getWorld().terrain.heightAt(focusPoint.x, focusPoint.z, true) + 1, focusPoint.y);
      Vector3 wheelRight = wheels.world.getLeftAt(VectorPool.Vector3Pool.obtain(), smoothedValue);
      Vector3 wheelForward = wheels.world.getDirectionAt(VectorPool.Vector3Pool.obtain(), smoothedValue);
      Vector3 wheelUp = wheels.world.getNormalAt(VectorPool.Vector3Pool.obtain(), smoothedValue);
      // Offsets from the focus spot by 1 along the getLeftAt vector and -3.2 along the track
      // normal; the direction term is 0.
      GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(focusPoint, wheelRight, 1), wheelUp, -3.2f), wheelForward, 0);
      VectorPool.Vector3Pool.free(wheelUp);
      VectorPool.Vector3Pool.free(wheelForward);
      VectorPool.Vector3Pool.free(wheelRight);
    }

    // Translation
    Vector3 targetPoint = wheels.world.getTrackPosition(VectorPool.Vector3Pool.obtain(), wheels.getPosition());
    Vector3 tempVec1 = VectorPool.Vector3Pool.obtain();
    {
      cameraPosition.set(focusPoint);
      // sub overwrites targetPoint, which is not read again before it is freed; the normalized
      // difference points from the spot to the train.
      cameraForward.set(targetPoint.sub(focusPoint).nor());
      // Up is the forward vector turned by 90 about the horizontal axis forward × (0,1,0), keeping
      // it perpendicular to the view; crs writes that axis into tempVec1.
      GeoUtils.rotateVectorAxis(cameraUp.set(cameraForward), tempVec1.set(cameraForward).crs(0, 1, 0), 90);
    }

    // A null wheel makes applyOrbit turn around world up instead of track axes.
    applyOrbit(null, cameraForward, cameraUp, panDelta, tiltDelta, false);

    VectorPool.Vector3Pool.free(tempVec1);
    VectorPool.Vector3Pool.free(targetPoint);
    return instant;
  }

  /**
   * Works like fly-by with wheel 0, but puts the target ahead along forward by 4 + speed*0.25
   * (speed 20 gives 9 units) and flips forward so the camera looks back at the train.
   */
  public static boolean updateChase( Game game,
                                    boolean instant,
                                    WheelSet wheels,
                                    Vector3 cameraPosition,
                                    Vector3 cameraForward,
                                    Vector3 cameraUp,
                                    float panDelta,
                                    float tiltDelta) {

    Vector3 wheelPosition = VectorPool.Vector3Pool.obtain().set(wheels.getWheel(0).getPosition());
    Vector3 wheelUp = VectorPool.Vector3Pool.obtain().set(wheels.getWheel(0).getUp());
    Vector3 wheelRight = VectorPool.Vector3Pool.obtain().set(wheels.getWheel(0).getRight());
    Vector3 wheelForward = VectorPool.Vector3Pool.obtain().set(wheels.getWheel(0).getForward());

    Vector3 tempVec1 = VectorPool.Vector3Pool.obtain();
    CameraModes.cameraPosition.set(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tempVec1.set(wheelPosition), wheelUp, TrackPiece.byName(wheels.world.type).invertedTrack ? -1 : 1), wheelForward, 4 + wheels.getSpeed() * 0.25f));
    CameraModes.cameraPosition.y = Math.max(wheels.world.getWorld().terrain.heightAt(CameraModes.cameraPosition.x, CameraModes.cameraPosition.z, true) + 1, CameraModes.cameraPosition.y);
    GeoUtils.lerpVectorInto(cameraPosition, instant ? 1 : Math.min(1, game.deltaTime * 4), cameraPosition, CameraModes.cameraPosition);
    cameraForward.set(wheelForward).scl(-1);
    cameraUp.set(wheelUp);

    // invertTheta negates the wheel axes; for tilt the negated axis and negated angle cancel, so
    // only the pan direction is reversed compared with fly-by.
    applyOrbit( wheels.getWheel(0), cameraForward, cameraUp, panDelta, tiltDelta, true);

    VectorPool.Vector3Pool.free(tempVec1);
    VectorPool.Vector3Pool.free(wheelPosition);
    VectorPool.Vector3Pool.free(wheelRight);
    VectorPool.Vector3Pool.free(wheelForward);
    VectorPool.Vector3Pool.free(wheelUp);
    return instant;
  }

  /**
   * Dispatches on cameraMode: 0 lead, 1 chase, 2 fly-by; any other value leaves the camera vectors
   * untouched and returns false. The result is true when the view was placed instantly on this
   * call, and is always false for fly-by.
   */
  public static boolean update( Game game,
                                boolean instant,
                                WheelSet wheels,
                                int cameraMode,
                                Vector3 cameraPosition,
                                Vector3 cameraForward,
                                Vector3 cameraUp,
                                float panDelta,
                                float tiltDelta) {
    if (instant) {
      // An instant placement requested by the caller restarts the 8-second timer.
      lastSwitchTime = game.time;
    }
    switch (cameraMode) {
      case 0: {
        // Re-place the camera on a double tap or every 8 seconds.
        if (PointerState.isDoubleTapped() || lastSwitchTime < game.time - 8) {
          instant = true;
          lastSwitchTime = game.time;
        }
        return updateLead(game, instant, wheels, cameraPosition, cameraForward, cameraUp, panDelta, tiltDelta);
      }
      case 1: {
        updateChase(game, instant, wheels, cameraPosition, cameraForward, cameraUp, panDelta, tiltDelta);
        return instant;
      }
      case 2: {
        return updateFlyBy(game, instant, wheels, cameraPosition, cameraForward, cameraUp, panDelta, tiltDelta);
      }
    }
    return false;
  }



  /**
   * Turns cameraForward and cameraUp in place by panDelta and tiltDelta. With a null wheel the
   * pivot is world up and the other axis is horizontal and perpendicular to forward; otherwise the
   * wheel's up and right vectors are used, each negated when invertTheta is set.
   */
  private static void applyOrbit(Wheel theta, Vector3 cameraForward, Vector3 cameraUp, float panDelta, float tiltDelta, boolean invertTheta) {
    int invert = invertTheta ? -1 : 1;
    if (theta == null) {
      // Skipped when forward is vertical, since the horizontal axis (z, 0, -x) would have zero
      // length before nor.
      if (cameraForward.z != 0 || cameraForward.x != 0) {
        Vector3 pivot = VectorPool.Vector3Pool.obtain().set(0, 1, 0);
        // Example: forward (1,0,0) gives the axis (0,0,-1).
        Vector3 right = VectorPool.Vector3Pool.obtain().set(cameraForward.z, 0, -cameraForward.x).nor();
        GeoUtils.rotateVectorAxis(cameraForward, right, panDelta * invert);
        GeoUtils.rotateVectorAxis(cameraForward, pivot, tiltDelta * invert);
        GeoUtils.rotateVectorAxis(cameraUp, right, panDelta * invert);
        GeoUtils.rotateVectorAxis(cameraUp, pivot, tiltDelta * invert);
        // Re-orient our "up": removes the forward component from the up vector.
        cameraUp.crs(cameraForward);
        cameraUp.crs(cameraForward);
        // The two crosses give (up·f)f − |f|²up, so negating leaves up − (up·f)f when f has unit
        // length; the result is not renormalized.
        cameraUp.scl(-1);
        VectorPool.Vector3Pool.free(right);
        VectorPool.Vector3Pool.free(pivot);
      }
      return;
    }

    Vector3 pivot = VectorPool.Vector3Pool.obtain().set(theta.getUp());
    Vector3 right = VectorPool.Vector3Pool.obtain().set(theta.getForward());
    Vector3 temp = VectorPool.Vector3Pool.obtain().set(theta.getRight());
    Vector3 wheelForward = VectorPool.Vector3Pool.obtain();
    if (invertTheta) {
      pivot.scl(-1);
      right.scl(-1);
      temp.scl(-1);
    }
    GeoUtils.rotateVectorAxis(cameraForward, temp, panDelta);
    GeoUtils.rotateVectorAxis(cameraForward, pivot, tiltDelta * invert);
    GeoUtils.rotateVectorAxis(cameraUp, temp, panDelta);
    GeoUtils.rotateVectorAxis(cameraUp, pivot, tiltDelta * invert);
    // Re-orient our "up": removes the forward component from the up vector.
    cameraUp.crs(cameraForward);
    cameraUp.crs(cameraForward);
    cameraUp.scl(-1);
    VectorPool.Vector3Pool.free(wheelForward);
    VectorPool.Vector3Pool.free(temp);
    VectorPool.Vector3Pool.free(right);
    VectorPool.Vector3Pool.free(pivot);
  }
}
