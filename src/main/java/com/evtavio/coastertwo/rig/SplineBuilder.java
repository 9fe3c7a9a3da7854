package com.evtavio.coastertwo.rig;

import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.BankedBezier;

/**
 * Fills a cubic segment's control points from the segment's start frame and its shape fields. All
 * static scratch state is shared, so calls must not overlap.
 */
public class SplineBuilder {
  // Scratch vectors written by every build call.
  private static final Vector3 scratchA = new Vector3();
  private static final Vector3 scratchB = new Vector3();
  private static final Vector3 scratchC = new Vector3();
  private static final Vector3 scratchD = new Vector3();
  private static final Vector3 scratchE = new Vector3();
  private static final Vector3 scratchF = new Vector3();
  private static final Vector3 scratchG = new Vector3();
  private static final Vector3 scratchH = new Vector3();

  /**
   * Populate {@code bezier} with control points derived from {@code segment}'s
   * start point/direction and current shape parameters.
   */
  public static void build(TrackSegment segment, BankedBezier bezier) {
    // The start frame is always written before the shape switch; an unmatched shape leaves points
    // 1 to 3 unchanged.
    bezier.setStartUp(segment.getStartNormal());
    bezier.setControlPointXyz(0, segment.getStartPoint().x, segment.getStartPoint().y, segment.getStartPoint().z);
    bezier.setStartRoll(segment.endBanking);
    bezier.setDisableRolls(segment.disableRolls);

    switch (segment.shape) {
      // Shapes 5 and 7 share one vertical-loop layout, and the end banking is forced to 0.
      case 5:
      case 7: // Vertical loop
      {
        float radius = segment.verticalLoopLength;

        Vector3 dir = scratchA.set(segment.getStartDerivative()).nor();
        Vector3 p0 = scratchB.set(segment.getStartPoint());

        // v1: forward along the start direction
        Vector3 v1 = scratchC;
        // Going from p0 to v2 reaches about 3 radii. With radius 10, v1 is 17 ahead and v2 is 13
        // further along.
        GeoUtils.addScaledVector(v1.set(p0), dir, 1.7f * radius);

        // V2: The "Launch Ramp"
        Vector3 pureForward = scratchD.set(dir);
        pureForward.y = 0;

        // Safety: prevent total zero-length vectors
        if (pureForward.x == 0 && pureForward.z == 0) {
          // A purely vertical start tangent has no horizontal heading, so +x is used to keep nor()
          // defined.
          pureForward.set(1, 0, 0);
        }
        pureForward.nor();

        // Tilt the forward vector up by adding 0.6 units of height before normalizing
        Vector3 midLaunchDir = scratchF.set(pureForward).add(0, 0.6f, 0).nor();

        // Blend the start direction's height with our tilted launch direction
        float verticalBlend = (dir.y + midLaunchDir.y) / 2.0f;
        Vector3 finalLaunchDir = scratchH.set(pureForward.x, verticalBlend, pureForward.z).nor();

        // v2: offset from v1 by 1.3 times the radius
        Vector3 v2 = scratchE.set(v1);
        float weight = radius * 1.3f;
        GeoUtils.addScaledVector(v2, finalLaunchDir, weight);

        // V3: offset from v2 along the tilted launch direction
        Vector3 v3 = scratchG.set(v2);
        GeoUtils.addScaledVector(v3, midLaunchDir, weight);

        segment.getPrimaryBezier().setControlPoint(1, v1);
        segment.getPrimaryBezier().setControlPoint(2, v2);
        segment.getPrimaryBezier().setControlPoint(3, v3);

        segment.setEndBanking(0);
        break;
      }
      // Corkscrew: a positive horizontal shift starts the roll at +180 and a zero or negative
      // shift at -180.
      case 6: // Corkscrew
      {
        BankedBezier primaryBezier = segment.getPrimaryBezier();
        primaryBezier.setStartRoll(segment.corkscrewHorizontalShift <= 0 ? -180f : 180f);

        // v0-v3 define a "Hook"
        Vector3 v0 = VectorPool.Vector3Pool.obtain();
        Vector3 v1 = VectorPool.Vector3Pool.obtain();
        Vector3 v2 = VectorPool.Vector3Pool.obtain();
        Vector3 v3 = VectorPool.Vector3Pool.obtain();
        Vector3 physicalForward = VectorPool.Vector3Pool.obtain();
        Vector3 horizontalForward = VectorPool.Vector3Pool.obtain();
        Vector3 sideways = VectorPool.Vector3Pool.obtain();
        Vector3 spare = VectorPool.Vector3Pool.obtain();

        v0.set(segment.getStartPoint());
        physicalForward.set(segment.getStartDerivative());
        // If the start derivative is vertical, x and z are both 0 and this normalizes a zero
        // vector.
        horizontalForward.set(physicalForward.x, 0, physicalForward.z).nor();

        // Sideways offset, skewed along the horizontal forward direction
        float horizontalShift = segment.corkscrewHorizontalShift;
        sideways.set(-horizontalForward.z * horizontalShift, 0, horizontalForward.x * horizontalShift);
        // Sideways is perpendicular to the horizontal heading, scaled by the shift, then skewed
        // forward by 0.31·radius·longitudinal shift.
        GeoUtils.addScaledVector(sideways, horizontalForward, segment.corkscrewLength * 0.31f * segment.corkscrewLongitudinalShift);

        // v0 to v1: Physical move forward
        GeoUtils.addScaledVector(v1.set(v0), physicalForward, segment.corkscrewLength * 3.0f);

        // v2 is the bridge
        GeoUtils.addScaledVector(v2.set(v1), horizontalForward, segment.corkscrewLength * 2.0f);

        // Apply the skew to v2 to start the rotation
        GeoUtils.addScaledVector(v2, sideways, 0.3f);

        // Lift v2 by a margin that accounts for segment.corkscrewLength
        v2.y += segment.corkscrewLength * 1.9f * segment.corkscrewHeight;

        // v3: same height as v2, shifted sideways
        GeoUtils.addScaledVector(v3.set(v2), sideways, 2.3f);

        primaryBezier.setStartUp(segment.getStartNormal());
        primaryBezier.setControlPoint(0, v0);
        primaryBezier.setControlPoint(1, v1);
        primaryBezier.setControlPoint(2, v2);
        primaryBezier.setControlPoint(3, v3);

        VectorPool.Vector3Pool.free(spare);
        VectorPool.Vector3Pool.free(v0);
        VectorPool.Vector3Pool.free(v1);
        VectorPool.Vector3Pool.free(v2);
        VectorPool.Vector3Pool.free(v3);
        VectorPool.Vector3Pool.free(physicalForward);
        VectorPool.Vector3Pool.free(horizontalForward);
        VectorPool.Vector3Pool.free(sideways);

        segment.setEndBanking(0);
        primaryBezier.setRollEnabled(true);

        // Computed immediately because the roll and start-up settings were changed on this curve.
        primaryBezier.ensureComputed();
        break;
      }
      // Freeform tilt: three derivative legs in ratios of about 0.317, 0.367 and 0.317 of
      // maxSlope, which sum to 1.
      case 4: {
        Vector3 derivative0 = scratchA.set(segment.getStartDerivative()).scl(segment.maxSlope * 0.3167473f);
        Vector3 derivative1 = scratchB.set(segment.getStartDerivative()).scl(segment.maxSlope * 0.3665031f);
        Vector3 derivative2 = scratchC.set(segment.getStartDerivative()).scl(segment.maxSlope * 0.3167473f);

        // The side axis is flattened to horizontal. If the normal is parallel to the derivative,
        // it becomes zero.
        Vector3 side = scratchD.set(segment.getStartNormal()).crs(segment.getStartDerivative());
        side.y = 0;
        side.nor();

        Vector3 perpendicularDerivative = scratchE.set(segment.getStartDerivative()).crs(side);
        GeoUtils.rotateVectorAxis(perpendicularDerivative, segment.getStartDerivative(), -segment.freeformEndAngle);
        // The middle leg rotates half of the start angle and the last leg rotates all of it, so
        // the curve bends gradually.
        GeoUtils.rotateVectorAxis(derivative1, perpendicularDerivative, -segment.freeformStartAngle * 0.5f);
        GeoUtils.rotateVectorAxis(derivative2, perpendicularDerivative, -segment.freeformStartAngle);

        bezier.setControlPoint(1, scratchH.set(segment.getStartPoint()).add(derivative0));
        bezier.setControlPoint(2, scratchH.set(segment.getStartPoint()).add(derivative0).add(derivative1));
        bezier.setControlPoint(3, scratchH.set(segment.getStartPoint()).add(derivative0).add(derivative1).add(derivative2));
        break;
      }
      case 2: { // CLASSIC MANUAL SHAPE
        Vector3 forward = scratchA;
        forward.set(segment.getStartDerivative()).nor();

        Vector3 startPoint = scratchB;
        startPoint.set(segment.getStartPoint());

        // --- STEP 1: Prepare Coordinate Axes ---
        Vector3 right = scratchC;
        // right is forward×up×forward, so it is perpendicular to forward. A vertical forward gives
        // a zero axis.
        right.set(forward).crs(0, 1, 0);
        right.crs(forward).nor();

        Vector3 ceiling = scratchD;
        ceiling.set(right).crs(forward).nor();

        // --- STEP 2: Apply Manual Pitch and Yaw ---
        // Instead of rotating around an axis, we project the manual values onto the axes.
        // We divide by 90 so a pitch/yaw of 90 degrees gives us a 1.0 offset.
        Vector3 manualOffset = scratchF;
        // scl changes right and ceiling in place. Both are reused after this point, ceiling as the
        // rotation axis.
        manualOffset.set(0, 0, 0)
            .add(right.scl(segment.classicPitch / 90f))
            .add(ceiling.scl(segment.classicYaw / 90f));

        Vector3 intendedDir = scratchE;
        // The intended direction is halfway between the manual offset and forward. A 90-degree
        // pitch adds a unit offset.
        GeoUtils.midpoint(intendedDir, manualOffset, forward);
        intendedDir.nor();

        // If intendedDir is collinear with forward, use forward
        if (intendedDir.isCollinear(forward)) {
          manualOffset.set(forward);
        } else {
          Vector3 rotationAxis = ceiling;
          rotationAxis.set(intendedDir).crs(forward);
          float angle = GeoUtils.angleBetweenRad(intendedDir, forward);

          Vector3 rotatedIntended = manualOffset;
          rotatedIntended.set(intendedDir);
          GeoUtils.applyVectorAxis(rotatedIntended, rotationAxis, -angle);

          manualOffset.set(rotatedIntended);
        }

        // 4. Calculate constant speed P1 (advances startPoint)
        segment.getPrimaryBezier().setControlPoint(segment.getPrimaryBezier().getControlPointCount() - 3, startPoint.add(forward.scl(segment.classicLength)));

        // 5. Calculate Exit Velocity P2
        Vector3 resultP2 = scratchG;
        // P2 starts from the advanced startPoint. Length 5 gives P1 at 5 and P2 at 5 plus 5 along
        // intendedDir.
        resultP2.set(startPoint).add(intendedDir.scl(segment.classicLength));

        // 6. P3
        Vector3 resultP3 = scratchH;
        resultP3.set(resultP2).add(manualOffset.scl(segment.classicLength));

        segment.getPrimaryBezier().setControlPoint(segment.getPrimaryBezier().getControlPointCount() - 2, resultP2);
        segment.getPrimaryBezier().setControlPoint(segment.getPrimaryBezier().getControlPointCount() - 1, resultP3);
        break;

      }
      // Shape 3 places the handles at a fixed spacing and then turns the end by the two speed
      // angles.
      case 3: {
        Vector3 forward = scratchA;
        forward.set(segment.getStartDerivative()).nor();

        Vector3 startPoint = scratchB;
        startPoint.set(segment.getStartPoint());

        // 1. Calculate the Exit Velocity (P2)
        Vector3 resultP2 = scratchC;
        // forward is scaled in place to maxSpeed, and the entry handle reuses it as is.
        resultP2.set(startPoint).add(forward.scl(segment.classicMaxSpeed));
        segment.getPrimaryBezier().setControlPoint(segment.getPrimaryBezier().getControlPointCount() - 3, resultP2);

        // 2. Calculate the Entry Velocity (P1) for THIS segment
        Vector3 constantSpeedP1 = scratchD;
        BankedBezier prevBezier = segment.getPrimaryBezier().getPreviousSegment();

        constantSpeedP1.set(resultP2).add(forward);
        if (prevBezier != null) {
          // Reflect the previous segment's handle
          Vector3 prevSpeedVec = scratchE;
          // Negative indices count from the end of the previous curve. Its last two handles are
          // mirrored through P2.
          prevBezier.getControlPoint(prevSpeedVec, -2);
          prevSpeedVec.set(prevSpeedVec).scl(2);

          Vector3 prevSpeedPoint = scratchF;
          prevBezier.getControlPoint(prevSpeedPoint, -3);
          prevSpeedPoint.set(prevSpeedPoint);

          Vector3 reflectedVelocity = scratchG;
          reflectedVelocity.set(resultP2).scl(2);
          constantSpeedP1.set(prevSpeedPoint).sub(prevSpeedVec).add(reflectedVelocity);
        }

        // 3. Save the reflected P1
        segment.getPrimaryBezier().setControlPoint(segment.getPrimaryBezier().getControlPointCount() - 2, constantSpeedP1);

        // 4. Update the end point using the new P1
        Vector3 momentumDir = scratchE;
        momentumDir.set(constantSpeedP1).sub(resultP2).nor();

        Vector3 globalUp = scratchF;
        // This is horizontal and perpendicular to momentum, used as the pitch axis. Vertical
        // momentum makes it zero.
        globalUp.set(momentumDir).crs(0, 1, 0).nor();


        GeoUtils.rotateVector(momentumDir, 0, 1, 0, segment.classicStartSpeed);
        GeoUtils.rotateVectorAxis(momentumDir, globalUp, segment.classicEndSpeed);

        Vector3 resultP3 = scratchB;
        resultP3.set(momentumDir).scl(segment.classicMaxSpeed).add(constantSpeedP1);
        segment.getPrimaryBezier().setControlPoint(segment.getPrimaryBezier().getControlPointCount() - 1, resultP3);
        break;

      }
      case 1: { // ADVANCED FREEFORM SHAPE
        Vector3 pStartOfSegment = scratchA;
        // Freeform: if the start and end points coincide, meaning the segment is degenerate or
        // new, the default handles are placed at 3, 7 and 10 units.
        bezier.getControlPoint(pStartOfSegment, 0);
        Vector3 pEndOfSegment = scratchB;
        bezier.getControlPoint(pEndOfSegment, bezier.getControlPointCount() - 1);
        if (pStartOfSegment.dst(pEndOfSegment) < 0.001) {
          // 1. Reset the controls to a default based on the handle start
          bezier.setControlPoint(bezier.getControlPointCount() - 3, pEndOfSegment.set(segment.getStartPoint()).add(pStartOfSegment.set(segment.getStartDerivative()).nor().scl(3f)));
          bezier.setControlPoint(bezier.getControlPointCount() - 2, pEndOfSegment.set(segment.getStartPoint()).add(pStartOfSegment.set(segment.getStartDerivative()).nor().scl(7f)));

          // 2. Snap the End Point back
          bezier.setControlPoint(bezier.getControlPointCount() - 1, pEndOfSegment.set(segment.getStartPoint()).add(pStartOfSegment.set(segment.getStartDerivative()).nor().scl(10f)));
          break;
        }
        Vector3 p1 = scratchA;
        p1.set(segment.getStartDerivative()).nor();
        Vector3 p2 = scratchB;
        p2.set(segment.getStartPoint());

        Vector3 p3 = scratchC;
        bezier.getControlPoint(p3, bezier.getControlPointCount() - 1);
        Vector3 p4 = scratchD;
        p4.set(p3).sub(p2);

        // HORIZONTAL VELOCITY SOLVER
        // Separate "Forward Reach" from the sideways offset
        float chordForwardDist = p4.dot(p1);          // How far ahead is the target?

        Vector3 sideDirection = scratchE;
        // sideDist is the distance of the target off the start tangent line. The chord splits into
        // forward and side parts.
        float sideDist = sideDirection.set(p4).sub(scratchF.set(p1).scl(chordForwardDist)).len();
        sideDirection.nor();
        // With the target on the tangent line, the radius would divide by zero, so a straight
        // third-weight layout is used instead.
        if (MathUtils.isEqual(sideDist, 0, 0.00005f) && (!segment.freeformUseAdvanced)) {
          segment.freeformManualHorizontalAngle = SplineAngles.getEndYaw(bezier);
          segment.freeformManualVerticalAngle = SplineAngles.getEndPitch(bezier);
          segment.freeformEndAngleWeight = segment.freeformStartAngleWeight = p4.len() / 3f;

          Vector3 endDirection = scratchH;
          segment.getEndPoint(endDirection);
          endDirection.sub(segment.getStartPoint()).len();
          endDirection.nor();

          segment.getPrimaryBezier().setControlPoint(1, p1.set(segment.getStartPoint()).add(endDirection.nor().scl(segment.freeformStartAngleWeight)));
          segment.getPrimaryBezier().setControlPoint(2, p1.set(segment.getStartPoint()).add(endDirection.nor().scl(p4.len() - segment.freeformEndAngleWeight)));
          break;
        }

        // The constant "Radius" of the arc we need to traverse to reach the target
        float pureArcRatio = 0.5f;
        // This averages sideDist with the circle radius through the target, f²/s. Side 4 and
        // forward 8 give 0.5·4 + 0.5·16 = 10.
        float virtualRadius = pureArcRatio * sideDist + (1 - pureArcRatio) * chordForwardDist * chordForwardDist / sideDist;

        // Direction of the pure arc at the target
        Vector3 arcEndDirection = scratchF;
        arcEndDirection.set(scratchG.set(sideDirection).scl(chordForwardDist)); // Side component
        float forwardOffset = virtualRadius - sideDist;
        arcEndDirection.add(scratchG.set(p1).scl(forwardOffset)).nor(); // Forward/Centering component

        // Physical arc needed to hit the target
        float sweepAngleRad = MathUtils.atan2(chordForwardDist, forwardOffset);
        if (chordForwardDist < 0) {
          // A target behind the start needs more than a half turn, so a full turn is added.
          sweepAngleRad += MathUtils.PI2;
        }

        // Control Point Magnitude using Bezier Arc Formula:
        // C = (4/3) * Radius * tan(Angle / 4), capped at 30
        float controlPointMagnitude = Math.min((float) Math.tan(sweepAngleRad / 4f) * (4f / 3f) * virtualRadius, 30f);

        if (segment.freeformUseAdvanced) {
          // Rebuild the end direction from the manual angles
          arcEndDirection.set(MathUtils.cosDeg(segment.freeformManualVerticalAngle), MathUtils.sinDeg(segment.freeformManualVerticalAngle), 0);
          GeoUtils.rotateVector(arcEndDirection, 0, 1, 0, -segment.freeformManualHorizontalAngle);
          bezier.setControlPoint(bezier.getControlPointCount() - 2, scratchG.set(p3).sub(scratchH.set(arcEndDirection).scl(segment.freeformEndAngleWeight)));
          // In advanced mode, the stored weights and angles drive the end handle, not the arc
          // solution.
          controlPointMagnitude = segment.freeformStartAngleWeight;
        } else {
          segment.freeformEndAngleWeight = controlPointMagnitude;
          bezier.setControlPoint(bezier.getControlPointCount() - 2, scratchG.set(p3).sub(scratchH.set(arcEndDirection).scl(controlPointMagnitude)));
        }

        bezier.setControlPoint(1, scratchG.set(p2).add(scratchH.set(p1).scl(controlPointMagnitude)));
        segment.freeformStartAngleWeight = controlPointMagnitude;

        // Flatten the end control points onto the start's vertical plane
        if (segment.freeformKeepHorizontallyStraight) {
          Vector3 vTemp = VectorPool.Vector3Pool.obtain();
          bezier.getControlPoint(p3, bezier.getControlPointCount() - 1);
          float originalP3Y = p3.y;
          p1.set(segment.getStartPoint());
          p2.set(segment.getStartDerivative());
          p1.y = 0;
          p2.y = 0;
          // Projects onto the vertical plane through the start heading, keeping the original
          // height.
          p4.set(GeoUtils.projectOntoPlane(vTemp, p3, p1, p2));

          // Restore original Y to keep the arc rising or falling
          p4.y = originalP3Y;

          // ONLY apply if the horizontal start direction is not zero
          if (!p2.isZero()) {
            segment.getPrimaryBezier().setControlPoint(segment.getPrimaryBezier().getControlPointCount() - 1, p4);
          }

          // Project the second-to-last control point
          bezier.getControlPoint(p3, bezier.getControlPointCount() - 2);
          float originalP4Y = p3.y;
          p4.set(GeoUtils.projectOntoPlane(vTemp, p3, p1, p2));
          p4.y = originalP4Y;
          if (!p2.isZero()) {
            segment.getPrimaryBezier().setControlPoint(segment.getPrimaryBezier().getControlPointCount() - 2, p4);
          }
          VectorPool.Vector3Pool.free(vTemp);
        }

        // APPLY VERTICAL CONSTRAINT
        if (segment.freeformKeepVerticallyStraight) {
          // 1. Get the Anchors
          segment.getPrimaryBezier().getControlPoint(p1, -1);
          segment.getPrimaryBezier().getControlPoint(p2, -2);
          segment.getPrimaryBezier().getControlPoint(p3, 0);

          // 2. Initial slope of the primary curve in degrees
          float targetInitialSlopeDeg = SplineAngles.getStartPitch(segment.getPrimaryBezier());

          // 3. Calculate Horizontal Run
          float horizontalRun = GeoUtils.distance(p1.x, p1.z, p2.x, p2.z);

          // 4. Prevent division by zero/infinity at 90 degrees
          if (targetInitialSlopeDeg != 90f && targetInitialSlopeDeg != -90f) {
            float slopeTan = (float) Math.tan(targetInitialSlopeDeg * 0.017453292222222222);
            float rise = segment.getPrimaryBezier().getHorizontalLength() * slopeTan;
            // The end rises at the start slope over the horizontal length, and the handle sits one
            // run back at the same slope.
            p1.y = p3.y + rise;
            p2.y = p3.y + rise - horizontalRun * slopeTan;

            // 5. Save the new points
            segment.getPrimaryBezier().setControlPoint(segment.getPrimaryBezier().getControlPointCount() - 1, p1);
            segment.getPrimaryBezier().setControlPoint(segment.getPrimaryBezier().getControlPointCount() - 2, p2);
          }
        }
        // In non-advanced mode, the manual angles track the computed end so that switching modes
        // keeps the shape.
        if (!segment.freeformUseAdvanced) {
          segment.freeformManualHorizontalAngle = SplineAngles.getEndYaw(bezier);
          segment.freeformManualVerticalAngle = SplineAngles.getEndPitch(bezier);
        }

        break;
      }
      case -1:
      case 0: {
        // Handles at 1/3 and 2/3 give uniform speed. The end is straightLength times the start
        // derivative, which is not normalized.
        bezier.setControlPointXyz(1, segment.getStartPoint().x + segment.straightLength * 0.333f * segment.getStartDerivative().x, segment.getStartPoint().y + segment.straightLength * 0.333f * segment.getStartDerivative().y, segment.getStartPoint().z + segment.straightLength * 0.333f * segment.getStartDerivative().z);
        bezier.setControlPointXyz(2, segment.getStartPoint().x + segment.straightLength * 0.667f * segment.getStartDerivative().x, segment.getStartPoint().y + segment.straightLength * 0.667f * segment.getStartDerivative().y, segment.getStartPoint().z + segment.straightLength * 0.667f * segment.getStartDerivative().z);
        bezier.setControlPointXyz(3, segment.getStartPoint().x + segment.straightLength * 1f * segment.getStartDerivative().x, segment.getStartPoint().y + segment.straightLength * 1f * segment.getStartDerivative().y, segment.getStartPoint().z + segment.straightLength * 1f * segment.getStartDerivative().z);
        break;
      }
    }
  }
}
