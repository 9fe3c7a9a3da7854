/*
 * Builds a catwalk beside one coaster track segment. The catwalk has three parts: a thin deck
 * offset sideways from the track, posts standing on the deck's outer edge, and, on every fifth
 * sample, a pair of braces running back toward the track. The single method samples the segment at
 * even distances and builds a level across-vector and an up-normal at each sample. It then joins
 * each sample to the one before it with faces written into the "extras" mesh part. Pooled vectors
 * carry the previous sample's frame into the next iteration. A flag records whether the last
 * stretch was sloped or stepped, so that open ends between the two kinds get closed.
 */
package com.evtavio.coastertwo.game.mesh.supports;

import com.badlogic.gdx.math.Vector3;
import app.geometry.GeoUtils;
import app.camera.TubeBuilder;
import app.camera.ModelBuilderBase.MeshPartBuilder;
import app.pool.VectorPool;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;

public class CatwalkMeshBuilder {
    /**
     * Target spacing passed to GeoUtils.stepSizeFor, together with the segment length, to choose
     * the sampling step.
     */
    private static final float tickInterval = 0.8f;
    /**
     * Braces go on samples whose index modulo this is 2, so on indices 2, 7, 12 and so on.
     */
    private static final int spacingMultiplier = 5;
    /**
     * Radius of the post and brace cylinders and of the computed rings.
     */
    private static float tubeSize = 0.06f;
    /**
     * Post height, measured along the deck's up-normal from the outer edge.
     */
    private static float capSize = 1f;

    /**
     * The sign of sideFloat picks the side of the deck's inner edge, and width extends the deck
     * further out on that side. When flat is true the deck has zero thickness, and no end faces or
     * braces are built.
     */
    public static void buildTrackMesh(Coaster coaster, TrackSegment trackSegment, TrackMeshBuilder meshBuilder, float rightSectionWidth, float trackRadius, float sideFloat, float width, boolean flat) {
        float length = trackSegment.getLength();
        boolean goLeft = sideFloat < 0;
        // Offset of the outer edge along the across-vector. For example, sideFloat -1.2 with width
        // 0.6 gives -1.8, so the deck spans -1.2 to -1.8.
        float globalRadius = goLeft ? sideFloat - width : sideFloat + width;

        Vector3 vSide = VectorPool.Vector3Pool.obtain();
        Vector3 vUp = VectorPool.Vector3Pool.obtain();
        Vector3 vRight = VectorPool.Vector3Pool.obtain();
        Vector3 vRetN = VectorPool.Vector3Pool.obtain();
        Vector3 vNegRetN = VectorPool.Vector3Pool.obtain();
        Vector3 vRetN3 = VectorPool.Vector3Pool.obtain();
        Vector3 vPrevSide = VectorPool.Vector3Pool.obtain();
        Vector3 vPrevUp = VectorPool.Vector3Pool.obtain();
        Vector3 vPrevRight = VectorPool.Vector3Pool.obtain();
        Vector3 vPrevRet = VectorPool.Vector3Pool.obtain();
        Vector3 vNegPrevRet = VectorPool.Vector3Pool.obtain();
        Vector3 vPrevVector = VectorPool.Vector3Pool.obtain();
        Vector3 vLeft2 = VectorPool.Vector3Pool.obtain();
        Vector3 vPrevLeft2 = VectorPool.Vector3Pool.obtain();
        Vector3 vRight2 = VectorPool.Vector3Pool.obtain();
        Vector3 vPrevRight2 = VectorPool.Vector3Pool.obtain();
        Vector3 vAcross = VectorPool.Vector3Pool.obtain();
        Vector3 vPrevAcross = VectorPool.Vector3Pool.obtain();
        Vector3 capLeftCap = VectorPool.Vector3Pool.obtain();
        Vector3 postTop = VectorPool.Vector3Pool.obtain();
        Vector3 capRightPoint = VectorPool.Vector3Pool.obtain();
        Vector3 capLeftPoint = VectorPool.Vector3Pool.obtain();
        Vector3 tickPoint = VectorPool.Vector3Pool.obtain();
        Vector3 tickVec = VectorPool.Vector3Pool.obtain();
        Vector3 tickVec2 = VectorPool.Vector3Pool.obtain();
        Vector3 tickVec3 = VectorPool.Vector3Pool.obtain();

        // All per-sample vectors below come from the pool and are reused every iteration, so no
        // allocation happens inside the loop except the brace temporaries.
        float stepSize = GeoUtils.stepSizeFor(tickInterval, length);
        MeshPartBuilder meshPart = meshBuilder.getPart("extras");
        meshPart.setColor(GeoUtils.RED);
        Vector3[] ring = new Vector3[8];
        Vector3[] ring2 = new Vector3[8];
        Vector3[] ring3 = new Vector3[8];
        boolean prevHadBuzz = false;

        int dIndex = 0;
        // The half-step slack keeps a sample at the segment's end despite float drift. With step
        // 0.8 and length 4.0, samples fall at 0, 0.8, ... 4.0, and only the one near 4.0 counts as
        // the last step.
        for (float d = 0; d < length + 0.5f * stepSize; d += stepSize, dIndex++) {
            boolean isLastStep = d > length - 0.5f * stepSize;

            trackSegment.getPositionAt(vSide, d);
            trackSegment.getDirectionAt(vUp, d);
            trackSegment.getLeftAt(vRight, d);
            trackSegment.getNormalAt(vRetN, d);

            GeoUtils.addScaledVector(vSide, vRetN, trackRadius);

            // Half the deck thickness, applied above and below each edge point.
            float tmp2Float = flat ? 0.0f : 0.02f;
            // Horizontal direction across the track, kept pointing the same way as in the previous step
            if (Math.abs(vUp.y) < 0.707f) {
                // (z, 0, -x) is the level perpendicular to the travel direction. It shrinks toward
                // zero as the track nears vertical, so steeper than about 45 degrees the level
                // part of the left vector is used instead.
                vAcross.set(vUp.z, 0.0f, -vUp.x).nor();
            } else {
                vAcross.set(vRight.x, 0.0f, vRight.z).nor();
            }
            // The two formulas can disagree in sign, so the vector is flipped whenever it opposes
            // the previous one. Without this the deck would jump to the other side of the track.
            if (d > 0 && vPrevAcross.dot(vAcross) < 0.0f) {
                vAcross.scl(-1.0f);
            }
            // The deck's up-normal is perpendicular to both the travel direction and the level
            // across-vector.
            vRetN.set(vUp).crs(vAcross);

            GeoUtils.addScaledVector(GeoUtils.addScaledVector(vLeft2.set(vSide), vAcross, sideFloat), vRetN, 0.0f);
            GeoUtils.addScaledVector(GeoUtils.addScaledVector(vRight2.set(vLeft2), vAcross, globalRadius - sideFloat), vRetN, 0.0f);
            // Posts go on every even sample and also on the last one, so an odd sample count still
            // ends with a post.
            if (dIndex % 2 == 0 || dIndex == 0 || isLastStep) {
                postTop.set(vRight2);
                GeoUtils.addScaledVector(postTop, vRetN, capSize);

                TubeBuilder.computeRing(meshPart, ring, vLeft2, vUp, vAcross, vRetN, tubeSize);
                TubeBuilder.computeRing(meshPart, ring2, vRight2, vUp, vAcross, vRetN, tubeSize);
                TubeBuilder.computeRing(meshPart, ring3, postTop, vUp, vAcross, vRetN, tubeSize);

                capLeftPoint.set(vLeft2);
                capRightPoint.set(vRight2);
                capLeftCap.set(postTop);
                // The post runs from the outer edge up to postTop.
                TubeBuilder.buildCylinder(meshBuilder, "extras", vRight2, postTop, tubeSize, 3, false, 0.7f);
            }

            if (d > 0) {
                // Gentle slope: follow the track's frame; steep slope: lay a level step at the mean height
                if (Math.abs(vSide.y - vPrevSide.y) < 0.2f * stepSize) {
                    vNegRetN.set(vRetN).scl(-1.0f);
                    vNegPrevRet.set(vPrevRet).scl(-1.0f);
                    // The four faces are the top, bottom, inner side and outer side between this
                    // sample and the previous one. The winding flag changes with goLeft so faces
                    // keep the right orientation on either side of the track.
                    meshPart.addDiscSegment(vLeft2.x, vLeft2.y + tmp2Float, vLeft2.z, vRetN, vRight2.x, vRight2.y + tmp2Float, vRight2.z, vRetN, vPrevRight2.x, vPrevRight2.y + tmp2Float, vPrevRight2.z, vPrevRet, vPrevLeft2.x, vPrevLeft2.y + tmp2Float, vPrevLeft2.z, vPrevRet, false, false | goLeft);
                    meshPart.addDiscSegment(vLeft2.x, vLeft2.y - tmp2Float, vLeft2.z, vRetN, vRight2.x, vRight2.y - tmp2Float, vRight2.z, vRetN, vPrevRight2.x, vPrevRight2.y - tmp2Float, vPrevRight2.z, vPrevRet, vPrevLeft2.x, vPrevLeft2.y - tmp2Float, vPrevLeft2.z, vPrevRet, false, !goLeft);
                    meshPart.addDiscSegment(vLeft2.x, vLeft2.y + tmp2Float, vLeft2.z, vRetN, vLeft2.x, vLeft2.y - tmp2Float, vLeft2.z, vNegRetN, vPrevLeft2.x, vPrevLeft2.y - tmp2Float, vPrevLeft2.z, vNegPrevRet, vPrevLeft2.x, vPrevLeft2.y + tmp2Float, vPrevLeft2.z, vPrevRet, false, !goLeft);
                    meshPart.addDiscSegment(vRight2.x, vRight2.y + tmp2Float, vRight2.z, vRetN, vRight2.x, vRight2.y - tmp2Float, vRight2.z, vNegRetN, vPrevRight2.x, vPrevRight2.y - tmp2Float, vPrevRight2.z, vNegPrevRet, vPrevRight2.x, vPrevRight2.y + tmp2Float, vPrevRight2.z, vPrevRet, false, false | goLeft);

                    // The previous stretch was a level step or this is the first quad, so its open
                    // cross-section at the previous sample is closed here.
                    if (!prevHadBuzz && !flat) {
                        meshPart.addDiscSegment(vPrevLeft2.x, vPrevLeft2.y + tmp2Float, vPrevLeft2.z, vPrevRet, vPrevLeft2.x, vPrevLeft2.y - tmp2Float, vPrevLeft2.z, vNegPrevRet, vPrevRight2.x, vPrevRight2.y - tmp2Float, vPrevRight2.z, vNegPrevRet, vPrevRight2.x, vPrevRight2.y + tmp2Float, vPrevRight2.z, vPrevRet, false, !goLeft);
                    }

                    // Closes the deck's far end on the final sample.
                    if (isLastStep && !flat) {
                        meshPart.addDiscSegment(vLeft2.x, vLeft2.y + tmp2Float, vLeft2.z, vRetN, vLeft2.x, vLeft2.y - tmp2Float, vLeft2.z, vNegRetN, vRight2.x, vRight2.y - tmp2Float, vRight2.z, vNegRetN, vRight2.x, vRight2.y + tmp2Float, vRight2.z, vRetN, false, false | goLeft);
                    }
                    prevHadBuzz = true;
                } else {
                    // A sloped stretch ended at the previous sample, so its open end is closed
                    // before the step starts.
                    if (prevHadBuzz && !flat) {
                        vNegRetN.set(vRetN).scl(-1.0f);
                        vNegPrevRet.set(vPrevRet).scl(-1.0f);
                        meshPart.addDiscSegment(vPrevLeft2.x, vPrevLeft2.y + tmp2Float, vPrevLeft2.z, vPrevRet, vPrevLeft2.x, vPrevLeft2.y - tmp2Float, vPrevLeft2.z, vNegPrevRet, vPrevRight2.x, vPrevRight2.y - tmp2Float, vPrevRight2.z, vNegPrevRet, vPrevRight2.x, vPrevRight2.y + tmp2Float, vPrevRight2.z, vPrevRet, false, false | goLeft);
                    }

                    vLeft2.y = GeoUtils.average(vSide.y, vPrevSide.y);
                    vRight2.y = GeoUtils.average(vSide.y, vPrevSide.y);
                    vPrevLeft2.y = GeoUtils.average(vSide.y, vPrevSide.y);
                    vPrevRight2.y = GeoUtils.average(vSide.y, vPrevSide.y);

                    // Top and bottom of the tread use opposite winding so each faces outward.
                    meshPart.addRect(vLeft2.x, vLeft2.y + tmp2Float, vLeft2.z, vRight2.x, vRight2.y + tmp2Float, vRight2.z, vPrevRight2.x, vPrevRight2.y + tmp2Float, vPrevRight2.z, vPrevLeft2.x, vPrevLeft2.y + tmp2Float, vPrevLeft2.z, false | goLeft);
                    meshPart.addRect(vLeft2.x, vLeft2.y - tmp2Float, vLeft2.z, vRight2.x, vRight2.y - tmp2Float, vRight2.z, vPrevRight2.x, vPrevRight2.y - tmp2Float, vPrevRight2.z, vPrevLeft2.x, vPrevLeft2.y - tmp2Float, vPrevLeft2.z, !goLeft);

                    // Side walls and both ends of the tread use plain up/down normals, which is
                    // enough because the tread is level.
                    if (!flat) {
                        meshPart.addDiscSegment(vLeft2.x, vLeft2.y + tmp2Float, vLeft2.z, GeoUtils.UP,
                                vLeft2.x, vLeft2.y - tmp2Float, vLeft2.z, GeoUtils.DOWN,
                                vPrevLeft2.x, vPrevLeft2.y - tmp2Float, vPrevLeft2.z, GeoUtils.DOWN,
                                vPrevLeft2.x, vPrevLeft2.y + tmp2Float, vPrevLeft2.z, GeoUtils.UP,
                                false, !goLeft);
                        meshPart.addDiscSegment(vRight2.x, vRight2.y + tmp2Float, vRight2.z, GeoUtils.UP,
                                vRight2.x, vRight2.y - tmp2Float, vRight2.z, GeoUtils.DOWN,
                                vPrevRight2.x, vPrevRight2.y - tmp2Float, vPrevRight2.z, GeoUtils.DOWN,
                                vPrevRight2.x, vPrevRight2.y + tmp2Float, vPrevRight2.z, GeoUtils.UP,
                                false, false | goLeft);
                        meshPart.addDiscSegment(vLeft2.x, vLeft2.y + tmp2Float, vLeft2.z, GeoUtils.UP,
                                vLeft2.x, vLeft2.y - tmp2Float, vLeft2.z, GeoUtils.DOWN,
                                vRight2.x, vRight2.y - tmp2Float, vRight2.z, GeoUtils.DOWN,
                                vRight2.x, vRight2.y + tmp2Float, vRight2.z, GeoUtils.UP,
                                false, false | goLeft);
                        meshPart.addDiscSegment(vPrevLeft2.x, vPrevLeft2.y + tmp2Float, vPrevLeft2.z, GeoUtils.UP,
                                vPrevLeft2.x, vPrevLeft2.y - tmp2Float, vPrevLeft2.z, GeoUtils.DOWN,
                                vPrevRight2.x, vPrevRight2.y - tmp2Float, vPrevRight2.z, GeoUtils.DOWN,
                                vPrevRight2.x, vPrevRight2.y + tmp2Float, vPrevRight2.z, GeoUtils.UP,
                                false, !goLeft);
                    }

                    // Restores the true edge heights so the next sample joins from the track
                    // height rather than the tread height.
                    vLeft2.y = vSide.y;
                    vRight2.y = vSide.y;
                    prevHadBuzz = false;
                }
            }

            if (dIndex % spacingMultiplier == 2 && !flat) {
                trackSegment.getPositionAt(tickPoint, d);
                trackSegment.getDirectionAt(vUp, d);
                trackSegment.getLeftAt(vRight, d);
                trackSegment.getNormalAt(tickVec, d);

                Vector3 tickCenter = VectorPool.Vector3Pool.obtain().set(tickPoint);
                // Where the brace meets the deck: at the outer edge when rightSectionWidth is
                // positive, otherwise at the inner edge, lifted by trackRadius along the track
                // normal.
                float braceOffset = rightSectionWidth > 0.0f ? globalRadius : sideFloat;
                GeoUtils.addScaledVector(GeoUtils.addScaledVector(tickCenter, vAcross, braceOffset), tickVec, trackRadius);

                Vector3 tickLeft = VectorPool.Vector3Pool.obtain().set(tickPoint);
                // A point straight out from the track along its normal, at distance
                // rightSectionWidth.
                GeoUtils.addScaledVector(GeoUtils.addScaledVector(tickLeft, vAcross, 0.0f), tickVec, rightSectionWidth);

                Vector3 tickRight = VectorPool.Vector3Pool.obtain().set(tickPoint);
                boolean bracesToOuterEdge = TrackPiece.byName(coaster.type).bracesToOuterEdge;
                // Unless the coaster type braces to the outer edge, the normal reach is capped at
                // trackRadius.
                float v2Adjusted = bracesToOuterEdge ? rightSectionWidth : Math.min(rightSectionWidth, trackRadius);
                // The shared brace end sits at the outer edge when bracing to the outer edge.
                // Otherwise it sits on the track centre when trackRadius is under
                // rightSectionWidth, and at the inner edge when it is not.
                GeoUtils.addScaledVector(GeoUtils.addScaledVector(tickRight, vAcross, bracesToOuterEdge ? globalRadius : trackRadius < rightSectionWidth ? 0.0f : sideFloat), tickVec, v2Adjusted);

                TubeBuilder.buildCylinder(meshBuilder, "extras", tickCenter, tickRight, tubeSize, 3, false, 0.7f);
                TubeBuilder.buildCylinder(meshBuilder, "extras", tickLeft, tickRight, tubeSize, 3, false, 0.7f);
                // These three vectors are taken per brace, so each is returned right after use.
                VectorPool.Vector3Pool.free(tickCenter);
                VectorPool.Vector3Pool.free(tickLeft);
                VectorPool.Vector3Pool.free(tickRight);
            }

            vPrevSide.set(vSide);
            vPrevRet.set(vRetN);
            vPrevUp.set(vUp);
            vPrevRight.set(vRight);
            vPrevLeft2.set(vLeft2);
            vPrevRight2.set(vRight2);
            vPrevAcross.set(vAcross);
        }

        // Each of the 26 vectors taken before the loop is returned here.
        VectorPool.Vector3Pool.free(vSide);
        VectorPool.Vector3Pool.free(vUp);
        VectorPool.Vector3Pool.free(vRight);
        VectorPool.Vector3Pool.free(vRetN);
        VectorPool.Vector3Pool.free(vPrevSide);
        VectorPool.Vector3Pool.free(vPrevUp);
        VectorPool.Vector3Pool.free(vPrevRight);
        VectorPool.Vector3Pool.free(vPrevRet);
        VectorPool.Vector3Pool.free(vAcross);
        VectorPool.Vector3Pool.free(vPrevAcross);
        VectorPool.Vector3Pool.free(vPrevLeft2);
        VectorPool.Vector3Pool.free(vLeft2);
        VectorPool.Vector3Pool.free(vPrevRight2);
        VectorPool.Vector3Pool.free(vRight2);
        VectorPool.Vector3Pool.free(vNegRetN);
        VectorPool.Vector3Pool.free(vRetN3);
        VectorPool.Vector3Pool.free(vNegPrevRet);
        VectorPool.Vector3Pool.free(vPrevVector);
        VectorPool.Vector3Pool.free(capRightPoint);
        VectorPool.Vector3Pool.free(capLeftPoint);
        VectorPool.Vector3Pool.free(capLeftCap);
        VectorPool.Vector3Pool.free(postTop);
        VectorPool.Vector3Pool.free(tickVec2);
        VectorPool.Vector3Pool.free(tickVec3);
        VectorPool.Vector3Pool.free(tickVec);
        VectorPool.Vector3Pool.free(tickPoint);
    }
}
