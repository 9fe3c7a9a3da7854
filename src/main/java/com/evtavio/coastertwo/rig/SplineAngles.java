/*
 * Turns pairs of BankedBezier control points into angles in degrees: a horizontal bearing for yaw,
 * and the arcsine of the unit chord's height for pitch. Every call overwrites the shared static
 * scratch vectors.
 */
package com.evtavio.coastertwo.rig;

import app.geometry.GeoUtils;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.BankedBezier;

public class SplineAngles {
  private static Vector3 scratchStart = new Vector3();
  private static Vector3 scratchEnd = new Vector3();

  public static float getEndYaw(BankedBezier bezier) {
    bezier.getControlPoint(scratchStart, -2);
    bezier.getControlPoint(scratchEnd, -1);
    return GeoUtils.bearingDeg(scratchStart.x, scratchStart.z, scratchEnd.x, scratchEnd.z);
  }

  public static float getEndPitch(BankedBezier bezier) {
    bezier.getControlPoint(scratchEnd, -1);
    bezier.getControlPoint(scratchStart, -2);
    scratchEnd.sub(scratchStart).nor();
    // For a chord of (1, 1, 0), the unit y is 0.707, giving 45 degrees; coincident points give 0.
    return (float) Math.asin(scratchEnd.y) * 180.0f / 3.141592f;
  }

  public static float getStartPitch(BankedBezier bezier) {
    bezier.getControlPoint(scratchEnd, 1);
    bezier.getControlPoint(scratchStart, 0);
    scratchEnd.sub(scratchStart).nor();
    return (float) Math.asin(scratchEnd.y) * 180.0f / 3.141592f;
  }
}
