/*
 * Builds and places the extra sub-beziers ("limbs") that a TrackSegment carries for its vertical
 * loop, corkscrew and cobra roll shapes. updatePose picks a solver from the segment's shape, and
 * setLimbCount grows or trims the limb list. Each solver takes its start points and directions
 * from the end of the primary bezier or of a limb's previous segment, sets the limbs' control
 * points and rolls, and calls ensureComputed. Pooled vectors are freed before each method returns.
 * poseVerticalLoop and poseCobraRoll also write into static temp vectors that every call shares.
 */
package com.evtavio.coastertwo.rig;

import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.BankedBezier;

public class PoseSolver {
    /**
     * Static scratch vectors shared by every call. poseVerticalLoop uses all eight as named
     * points, and poseCobraRoll uses tempH only to receive an end normal.
     */
    private static final Vector3 tempA = new Vector3();
    private static final Vector3 tempB = new Vector3();
    private static final Vector3 tempC = new Vector3();
    private static final Vector3 tempD = new Vector3();
    private static final Vector3 tempE = new Vector3();
    private static final Vector3 tempF = new Vector3();
    private static final Vector3 tempG = new Vector3();
    private static final Vector3 tempH = new Vector3();

    /**
     * Get a limb bezier by index.
     */
    private static BankedBezier getLimb(TrackSegment segment, int index) {
        // The index must be below the count last passed to setLimbCount for this segment.
        return segment.getSubBeziers().get(index);
    }

    /**
     * Set the number of limb sub-beziers, dropping from the front or appending new ones.
     */
    private static void setLimbCount(TrackSegment segment, int count) {
        // Extra limbs are removed from the front. With four limbs and count 1, the three oldest go
        // and the last one becomes index 0. A count of 0 clears the list.
        while (segment.getSubBeziers().size() > count) {
            segment.getSubBeziers().remove(0);
        }
        // Limbs that already exist are kept as they are, so only newly appended ones are created
        // here and linked back to the segment.
        while (segment.getSubBeziers().size() < count) {
            BankedBezier limb = new BankedBezier(4);
            segment.getSubBeziers().add(limb);
            // Link the limb to this segment
            limb.setTrack(segment);
        }
    }

    /**
     * Place a limb end point continuing from the previous segment's direction.
     */
    private static Vector3 placeLimbEnd(BankedBezier limb, float length, Vector3 outEnd, Vector3 outDir) {
        // The end point is built from the previous segment's control points at indices -1 and -2,
        // and the start point stays on control point -1. outEnd belongs to the caller and is not
        // pooled here. The four pooled vectors are freed before the return.
        Vector3 limbStartDerivative = VectorPool.Vector3Pool.obtain();
        Vector3 control0 = VectorPool.Vector3Pool.obtain();
        Vector3 control1 = VectorPool.Vector3Pool.obtain();
        Vector3 cameraUpVector = VectorPool.Vector3Pool.obtain();

        limb.getPreviousSegment().getControlPoint(control0, -1);
        limb.getPreviousSegment().getControlPoint(control1, -2);
        // Unit direction from point -2 to point -1. For example, if -2 is (0,0,0), -1 is (0,0,2)
        // and length is 3, the direction is (0,0,1) and the end is (0,0,5). If the two points
        // coincide, libGDX nor leaves the zero vector, so the end equals the start.
        limbStartDerivative.set(control0).sub(control1).nor();

        // The direction is copied out before scaling, so callers get a unit vector and not one
        // scaled by length.
        if (outDir != null) {
            outDir.set(limbStartDerivative);
        }

        limbStartDerivative.scl(length);
        outEnd.set(control0).add(limbStartDerivative);
        // The limb's start-up vector and its first two control points are always overwritten here.
        // Callers set any later points, or reset these, afterwards.
        limb.setStartUp(limb.getPreviousSegment().getEndNormal(cameraUpVector));
        limb.setControlPoint(0, control0);
        limb.setControlPoint(1, outEnd);

        VectorPool.Vector3Pool.free(limbStartDerivative);
        VectorPool.Vector3Pool.free(control0);
        VectorPool.Vector3Pool.free(control1);
        VectorPool.Vector3Pool.free(cameraUpVector);
        return outEnd;
    }

    /**
     * Corkscrew limb.
     */
    private static void poseCorkscrew(TrackSegment segment) {
        setLimbCount(segment, 1);
        BankedBezier limb = getLimb(segment, 0);

        float horizontalShift = segment.corkscrewHorizontalShift;
        int corkscrewShiftSign = horizontalShift < 0 ? -1 : horizontalShift == 0 ? 0 : 1;
        // The corkscrew limb starts with zero roll, and rolling is enabled.
        limb.setStartRoll(0);
        limb.setRollEnabled(true);

        Vector3 limbStartPoint = VectorPool.Vector3Pool.obtain();
        Vector3 limbEndPoint = VectorPool.Vector3Pool.obtain();
        Vector3 limbMiddleControlPoint = VectorPool.Vector3Pool.obtain();
        Vector3 limbOtherMiddleControlPoint = VectorPool.Vector3Pool.obtain();
        Vector3 limbStartDerivative = VectorPool.Vector3Pool.obtain();
        Vector3 unitStartDerivXZ = VectorPool.Vector3Pool.obtain();
        Vector3 horizontalDisplaceVector = VectorPool.Vector3Pool.obtain();
        Vector3 cameraUpVector = VectorPool.Vector3Pool.obtain();

        limbStartDerivative.set(segment.getStartDerivative());
        // The start derivative is flattened onto the XZ plane, so height in the direction has no
        // effect on the sideways offsets.
        unitStartDerivXZ.set(limbStartDerivative.x, 0, limbStartDerivative.z).nor();
        // (-z, 0, x) is the horizontal perpendicular, scaled by the sideways shift. The
        // longitudinal shift then adds a push forward. For direction (1,0,0), shift 2 and
        // longitudinal shift 0, the result is (0,0,2).
        horizontalDisplaceVector.set(-unitStartDerivXZ.z * segment.corkscrewHorizontalShift, 0, unitStartDerivXZ.x * segment.corkscrewHorizontalShift);
        GeoUtils.addScaledVector(horizontalDisplaceVector, unitStartDerivXZ, segment.corkscrewLength * .31f * segment.corkscrewLongitudinalShift);
        limb.setStartUp(segment.getPrimaryBezier().getEndNormal(cameraUpVector));
        segment.getPrimaryBezier().getControlPoint(limbStartPoint, -1);
        limbStartPoint.set(limbStartPoint);
        // The end distance is 2.3 times the length of the displacement. In the example above that
        // gives 4.6. With both shifts at zero the distance is zero, and the end point lands on the
        // start point.
        limbEndPoint = placeLimbEnd(limb, horizontalDisplaceVector.len() * 2.3f, limbEndPoint, null);
        // The first middle point lies two corkscrew lengths past the end point, pushed 30% of the
        // displacement sideways. It is then lowered by 1.9 times the length times the height
        // factor.
        GeoUtils.addScaledVector(limbMiddleControlPoint.set(limbEndPoint), unitStartDerivXZ, segment.corkscrewLength * 2);
        GeoUtils.addScaledVector(limbMiddleControlPoint, horizontalDisplaceVector, .3f);
        limbMiddleControlPoint.y -= segment.corkscrewLength * 1.9f * segment.corkscrewHeight;
        // The last point continues three more lengths along the flat direction, at the same height
        // as the first middle point.
        GeoUtils.addScaledVector(limbOtherMiddleControlPoint.set(limbMiddleControlPoint), unitStartDerivXZ, segment.corkscrewLength * 3);
        // Control point 0 is replaced with the primary bezier's last control point, in place of
        // the value placeLimbEnd set.
        limb.setControlPoint(0, limbStartPoint);
        limb.setControlPoint(1, limbEndPoint);
        limb.setControlPoint(2, limbMiddleControlPoint);
        limb.setControlPoint(3, limbOtherMiddleControlPoint);
        limb.ensureComputed();
        VectorPool.Vector3Pool.free(cameraUpVector);
        VectorPool.Vector3Pool.free(limbStartPoint);
        VectorPool.Vector3Pool.free(limbEndPoint);
        VectorPool.Vector3Pool.free(limbMiddleControlPoint);
        VectorPool.Vector3Pool.free(limbOtherMiddleControlPoint);
        VectorPool.Vector3Pool.free(limbStartDerivative);
        VectorPool.Vector3Pool.free(unitStartDerivXZ);
        VectorPool.Vector3Pool.free(horizontalDisplaceVector);
        // Runs after ensureComputed, once all four control points are set.
        limb.invalidatePrevious();
        return;
    }

    /**
     * Cobra roll limbs.
     */
    private static void poseCobraRoll(TrackSegment segment) {
        // A zero shift counts as -1, so the cobra roll then turns the same way as for a negative
        // shift.
        int sSign = segment.cobraRollHorizontalShift <= 0 ? -1 : 1; // left or right?
        float trackLength = segment.cobraRollLength;
        // The primary bezier's start roll and limb3's start roll use the same expression: sign
        // times top wideness times -15.
        segment.getPrimaryBezier().setStartRoll(sSign * segment.cobraRollTopWideness * -15); // adjust roll of segment.

        setLimbCount(segment, 4);
        BankedBezier limb0 = getLimb(segment, 0);
        BankedBezier limb1 = getLimb(segment, 1);
        BankedBezier limb2 = getLimb(segment, 2);
        BankedBezier limb3 = getLimb(segment, 3);
        limb0.setDisableRolls(true);
        limb1.setDisableRolls(true);
        limb2.setDisableRolls(true);
        limb3.setDisableRolls(true);

        Vector3 poleDir = VectorPool.Vector3Pool.obtain();
        Vector3 rotatedPoleDir = VectorPool.Vector3Pool.obtain();
        Vector3 poleStartDir = VectorPool.Vector3Pool.obtain();
        Vector3 crossDir = VectorPool.Vector3Pool.obtain();
        Vector3 rotatedStartDir = VectorPool.Vector3Pool.obtain();
        Vector3 crossDirLeft = VectorPool.Vector3Pool.obtain();
        Vector3 blendedCrossDir = VectorPool.Vector3Pool.obtain();
        Vector3 pole = VectorPool.Vector3Pool.obtain();
        Vector3 poleTop = VectorPool.Vector3Pool.obtain();
        Vector3 poleTopOut = VectorPool.Vector3Pool.obtain();
        Vector3 l0MidA = VectorPool.Vector3Pool.obtain();
        Vector3 l0MidB = VectorPool.Vector3Pool.obtain();
        Vector3 l0MidAEnd = VectorPool.Vector3Pool.obtain();
        Vector3 l1Anchor = VectorPool.Vector3Pool.obtain();
        Vector3 l1MidA = VectorPool.Vector3Pool.obtain();
        Vector3 l1MidB = VectorPool.Vector3Pool.obtain();
        Vector3 l2Anchor = VectorPool.Vector3Pool.obtain();
        Vector3 l2MidA = VectorPool.Vector3Pool.obtain();
        Vector3 l2MidB = VectorPool.Vector3Pool.obtain();

        // solve base stuff.
        float poleLength = (segment.cobraRollHorizontalShift + sSign * segment.cobraRollTopWideness * 2) * trackLength / 5.0f;

        // pole
        placeLimbEnd(limb0, trackLength * 3f, pole, poleDir);
        // poleStartDir is the flattened travel direction, and crossDir (z, 0, -x) is its
        // horizontal perpendicular.
        poleStartDir.set(poleDir.x, 0, poleDir.z).nor();
        crossDir.set(poleStartDir.z, 0, -poleStartDir.x).nor();
        // The pole top steps back a tenth of the length, moves sideShift to the side, and rises
        // 2.5 lengths. poleTopOut then heads 1.8 lengths back along the flat direction.
        GeoUtils.addScaledVector(poleTop.set(pole), poleStartDir, -.1f * trackLength);
        float sideShift = segment.cobraRollTopWideness * (trackLength / 5.0f) * sSign * 4.0f;
        GeoUtils.addScaledVector(poleTop, crossDir, sideShift);
        poleTop.y += 2.5f * trackLength;
        GeoUtils.addScaledVector(poleTopOut.set(poleTop), poleStartDir, -1.8f * trackLength);
        // The start-up vector from placeLimbEnd is replaced by the primary bezier's end normal.
        limb0.setStartUp(segment.getPrimaryBezier().getEndNormal(tempH));
        limb0.setControlPoint(2, poleTop);
        limb0.setControlPoint(3, poleTopOut);
        // For sign 1 and wideness 1 this gives -180 + 25 = -155. For sign -1 it gives 180 - 25 =
        // 155.
        limb0.setStartRoll((sSign > 0 ? -180 : 180) + sSign * 10f * (segment.cobraRollTopWideness + 1.5f));
        limb0.ensureComputed();

        // Directions turned by 15 degrees around the vertical axis.
        rotatedStartDir.set(poleStartDir);
        GeoUtils.rotateVector(rotatedStartDir, 0, 1, 0, -15 * sSign);
        crossDirLeft.set(crossDir);
        GeoUtils.rotateVector(crossDirLeft, 0, 1, 0, -15 * sSign);
        GeoUtils.rotateVector(rotatedPoleDir.set(poleDir), 0, 1, 0, -15 * sSign);
        // The sum of two unit vectors bisects their angle. Once normalized, blendedCrossDir is
        // crossDir turned half as far, 7.5 degrees.
        blendedCrossDir.set(crossDir).add(crossDirLeft).nor();

        // Left inner (I).
        {
            placeLimbEnd(limb1, trackLength * 1.6f, l0MidA, null);
            GeoUtils.addScaledVector(l0MidB.set(l0MidA), poleStartDir, trackLength * -.4f);
            // This side offset is a fixed 1.6 units and does not scale with trackLength. The drop
            // of 1.2 lengths below does scale.
            GeoUtils.addScaledVector(l0MidB, blendedCrossDir, 1.6f * -sSign);
            l0MidB.y -= 1.2f * trackLength;
            // The tail runs across the pole for twice poleLength. Its direction follows
            // poleLength's sign.
            GeoUtils.addScaledVector(l0MidAEnd.set(l0MidB), blendedCrossDir, -poleLength * 2.f);
            limb1.setControlPoint(2, l0MidB);
            limb1.setControlPoint(3, l0MidAEnd);
            limb1.setStartRoll(15 * -sSign);
            limb1.ensureComputed();
        }

        // Left middle (II).
        {
            l1Anchor = placeLimbEnd(limb2, Math.abs(poleLength) * 2.f, l1Anchor, null);
            GeoUtils.addScaledVector(l1MidA.set(l1Anchor), rotatedStartDir, trackLength * .4f);
            GeoUtils.addScaledVector(l1MidA, blendedCrossDir, 1.6f * -sSign);
            // The height is copied from limb1's end point, so the first middle points of limbs 1
            // and 2 sit at the same height.
            l1MidA.y = l0MidA.y;
            GeoUtils.addScaledVector(l1MidB.set(l1MidA), rotatedStartDir, trackLength * 1.6f);
            limb2.setControlPoint(2, l1MidA);
            limb2.setControlPoint(3, l1MidB);
            // Chooses between 180 and -180 from the sign of poleLength, not from the shift sign,
            // then adds the same wideness term as limb0.
            limb2.setStartRoll((poleLength <= 0 ? 180 : -180) + sSign * 10f * (segment.cobraRollTopWideness + 1.5f));
            limb2.ensureComputed();
        }

        // left outer
        {
            placeLimbEnd(limb3, 1.8f * trackLength, l2Anchor, null);
            GeoUtils.addScaledVector(l2MidA.set(l2Anchor), rotatedStartDir, .1f * trackLength);
            GeoUtils.addScaledVector(l2MidA, crossDirLeft, sideShift);
            // The middle point is lifted or dropped to the pole's height, which is limb0's end
            // point.
            l2MidA.y = pole.y;
            // The tail runs three lengths back against the pole direction, turned by the same 15
            // degrees.
            GeoUtils.addScaledVector(l2MidB.set(l2MidA), rotatedPoleDir, trackLength * -3f);
            limb3.setControlPoint(2, l2MidA);
            limb3.setControlPoint(3, l2MidB);
            limb3.setStartRoll(sSign * segment.cobraRollTopWideness * -15);
            limb3.ensureComputed();
        }

        VectorPool.Vector3Pool.free(poleDir);
        VectorPool.Vector3Pool.free(rotatedPoleDir);
        VectorPool.Vector3Pool.free(poleStartDir);
        VectorPool.Vector3Pool.free(crossDir);
        VectorPool.Vector3Pool.free(rotatedStartDir);
        VectorPool.Vector3Pool.free(crossDirLeft);
        VectorPool.Vector3Pool.free(blendedCrossDir);
        VectorPool.Vector3Pool.free(pole);
        VectorPool.Vector3Pool.free(poleTop);
        VectorPool.Vector3Pool.free(poleTopOut);
        VectorPool.Vector3Pool.free(l0MidA);
        VectorPool.Vector3Pool.free(l0MidB);
        VectorPool.Vector3Pool.free(l0MidAEnd);
        VectorPool.Vector3Pool.free(l1Anchor);
        VectorPool.Vector3Pool.free(l1MidA);
        VectorPool.Vector3Pool.free(l1MidB);
        VectorPool.Vector3Pool.free(l2Anchor);
        VectorPool.Vector3Pool.free(l2MidA);
        VectorPool.Vector3Pool.free(l2MidB);
    }

    /**
     * Vertical loop limbs.
     */
    private static void poseVerticalLoop(TrackSegment segment) {
        setLimbCount(segment, 2);
        BankedBezier limb0 = getLimb(segment, 0);
        BankedBezier limb1 = getLimb(segment, 1);

        // A zero shift gives -180. The sign computed below is not read later in this method.
        limb0.setStartRoll(segment.verticalLoopHorizontalShift <= 0 ? -180 : 180);

        float horizontalShift = segment.verticalLoopHorizontalShift;
        int sign = horizontalShift < 0 ? -1 : horizontalShift == 0 ? 0 : 1;
        limb1.setStartRoll(0);

        segment.getPrimaryBezier().getControlPoint(tempA, -1);
        Vector3 startPoint = tempA;
        // startDir is the unit vector from the primary bezier's second-to-last control point to
        // its last. tempC only holds that earlier point.
        Vector3 startDir = tempB.set(startPoint);
        segment.getPrimaryBezier().getControlPoint(tempC, -2);
        startDir.sub(tempC).nor();
        Vector3 horizontalDir = tempD.set(startDir.x, 0, startDir.z).nor();
        // GeoUtils.translate gets the horizontal perpendicular (z, 0, -x) and a tenth of the
        // shift. horizontalDir is not renormalized afterwards.
        GeoUtils.translate(horizontalDir, horizontalDir.z, 0, -horizontalDir.x, segment.verticalLoopHorizontalShift * 0.1f);

        Vector3 horizontalOffset = tempE;
        // With loop length 1 and a flat start at y 0, the first half rises to y 2. It runs 3
        // lengths forward, 0.9 back, then 1.5 back to outDir.
        GeoUtils.addScaledVector(horizontalOffset.set(startPoint), startDir, segment.verticalLoopLength * 3);
        Vector3 topPoint = tempF;
        GeoUtils.addScaledVector(topPoint.set(horizontalOffset), horizontalDir, segment.verticalLoopLength * -0.9f);
        topPoint.y += segment.verticalLoopLength * 2;
        Vector3 outDir = tempG;
        GeoUtils.addScaledVector(outDir.set(topPoint), horizontalDir, segment.verticalLoopLength * -1.5f);
        Vector3 frameUp = tempH;

        limb0.setStartUp(segment.getPrimaryBezier().getEndNormal(frameUp));
        limb0.setControlPoint(0, startPoint);
        limb0.setControlPoint(1, horizontalOffset);
        limb0.setControlPoint(2, topPoint);
        limb0.setControlPoint(3, outDir);
        limb0.ensureComputed();

        // tempA, tempE and tempF are reused for the second half. This happens only after limb0 has
        // taken its control points and run ensureComputed.
        startPoint.set(outDir);
        GeoUtils.addScaledVector(startPoint, horizontalDir, segment.verticalLoopLength * -1.5f);
        GeoUtils.addScaledVector(topPoint.set(startPoint), horizontalDir, segment.verticalLoopLength * -0.9f);
        // The second top point comes back down by the same two lengths, so it returns to the
        // height of the loop entry.
        topPoint.y -= segment.verticalLoopLength * 2;
        // The y component of startDir is negated, which mirrors the entry slope for the exit.
        GeoUtils.translate(horizontalOffset.set(topPoint), startDir.x, -startDir.y, startDir.z, segment.verticalLoopLength * 3);

        // limb1's start-up vector comes from limb0's end normal, so limb0 must be computed first.
        limb1.setStartUp(limb0.getEndNormal(frameUp));
        limb1.setControlPoint(0, outDir);
        limb1.setControlPoint(1, startPoint);
        limb1.setControlPoint(2, topPoint);
        limb1.setControlPoint(3, horizontalOffset);
        limb1.ensureComputed();
    }

    /**
     * Update the limbs of a segment based on its shape.
     */
    public static void updatePose(TrackSegment segment) {
        // Shapes 5, 6 and 7 are the only ones with solvers. Any other shape removes every limb, so
        // this call must be repeated whenever the shape or its parameters change.
        switch (segment.shape) {
            case 5: // vertical loop
                poseVerticalLoop(segment);
                break;
            case 6: // corkscrew
                poseCorkscrew(segment);
                break;
            case 7: // cobra roll
                poseCobraRoll(segment);
                break;
            default:
                setLimbCount(segment, 0);
                break;
        }
    }
}
