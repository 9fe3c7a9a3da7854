/*
 * Builds support uprights along one track segment into the "supports" mesh part by walking the
 * segment at fixed steps. At each station it derives four outer corners and four inner corners
 * from the segment's frame and the car dimensions of the coaster's CoasterCarRenderer. Consecutive
 * stations in the same run are joined by wall triangles. When solidTube is false, each run also
 * gets quad caps where it starts, where it ends and at the segment end. Pooled scratch vectors
 * carry the previous station's corners and normals into the next pass.
 */
package com.evtavio.coastertwo.track.supports;

import com.badlogic.gdx.math.Vector3;
import app.geometry.GeoUtils;
import app.camera.ModelBuilderBase.MeshPartBuilder;
import app.pool.VectorPool;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.f.i.trains.CoasterCarRenderer;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;

/**
 * Builds the support uprights along one track segment into the {@code "supports"} mesh part.
 * Dimensions come from the {@link CoasterCarRenderer} of the coaster's track piece.
 */
public class SupportMesher2 {

  /**
   * Build supports for one track segment.
   *
   * @param solidTube when false, the uprights get an inset inner side and end caps.
   */
  public static void buildSupports(Coaster coaster, TrackSegment segment, TrackMeshBuilder trackMeshBuilder,
                                      boolean solidTube) {
    float fullLen = segment.getLength();
    // The polygon density passed to GeoUtils.stepSizeFor is 5 for solid tubes and 2.5 otherwise.
    float maxPolysPerUnit = solidTube ? 5f : 2.5f;
    float step = GeoUtils.stepSizeFor(maxPolysPerUnit, fullLen);
    // Short segments get exactly three stations. For fullLen 4, step is 2 and the loop runs at t =
    // 0, 2 and 4. It stops at t = 6 because 6 > 4 + 1.
    if (fullLen <= 5f) {
      step = fullLen / 2f;
    }
    // A zero-length segment has no stations to build.
    if (!(step > 0f)) {
      // The negated test also catches a NaN step. The early returns happen before any pooled
      // vector is obtained, so nothing needs freeing here.
      return;
    }

    // A null or non-renderer lookup fails the instanceof test, and then no supports are built.
    if (!(TrackPiece.byName(coaster.type) instanceof CoasterCarRenderer)) {
      return;
    }
    CoasterCarRenderer ref = (CoasterCarRenderer) TrackPiece.byName(coaster.type);

    // Example: seatHeight 0.5, bodyHeight 0.3 and seatDrop -0.4 give max(0.5, 0.7) = 0.7, so
    // height = (0.7 + 0.1) * 2 = 1.6.
    float height = ((Math.max(ref.seatHeight, ref.bodyHeight + Math.abs(ref.seatDrop)) + 0.1f) * 2);
    // With a solid tube this offset is 0, so the inner corners coincide with the outer ones.
    float extraHeight = solidTube ? 0 : 0.1f;

    // Scratch.
    Vector3 lastOuterLeftTop = VectorPool.Vector3Pool.obtain();
    Vector3 lastOuterLeftBottom = VectorPool.Vector3Pool.obtain();
    Vector3 lastOuterRightBottom = VectorPool.Vector3Pool.obtain();
    Vector3 lastOuterRightTop = VectorPool.Vector3Pool.obtain();
    Vector3 outerLeftTop = VectorPool.Vector3Pool.obtain();
    Vector3 outerLeftBottom = VectorPool.Vector3Pool.obtain();
    Vector3 outerRightBottom = VectorPool.Vector3Pool.obtain();
    Vector3 outerRightTop = VectorPool.Vector3Pool.obtain();
    Vector3 lastInnerLeftFront = VectorPool.Vector3Pool.obtain();
    Vector3 lastInnerLeftBottom = VectorPool.Vector3Pool.obtain();
    Vector3 lastInnerLeftTop = VectorPool.Vector3Pool.obtain();
    Vector3 lastInnerRightBottom = VectorPool.Vector3Pool.obtain();
    Vector3 innerLeftFront = VectorPool.Vector3Pool.obtain();
    Vector3 innerLeftBottom = VectorPool.Vector3Pool.obtain();
    Vector3 innerLeftTop = VectorPool.Vector3Pool.obtain();
    Vector3 innerRightBottom = VectorPool.Vector3Pool.obtain();
    Vector3 lastP = VectorPool.Vector3Pool.obtain();
    Vector3 lastUp = VectorPool.Vector3Pool.obtain();
    Vector3 lastSide = VectorPool.Vector3Pool.obtain();
    Vector3 lastNegP = VectorPool.Vector3Pool.obtain();
    Vector3 lastNegUp = VectorPool.Vector3Pool.obtain();
    Vector3 p = VectorPool.Vector3Pool.obtain();
    Vector3 up = VectorPool.Vector3Pool.obtain();
    Vector3 side = VectorPool.Vector3Pool.obtain();
    Vector3 negP = VectorPool.Vector3Pool.obtain();
    Vector3 negUp = VectorPool.Vector3Pool.obtain();
    Vector3 sideNormal = VectorPool.Vector3Pool.obtain();
    Vector3 p2 = VectorPool.Vector3Pool.obtain();


    // Every face from every station goes into this one part.
    MeshPartBuilder mpb = trackMeshBuilder.getPart("supports");

    float currT = 0;
    boolean isClose = false;

    int quadStartIdx = 0;
    // The half-step margin lets the last station land on fullLen even when float accumulation
    // overshoots slightly.
    while (currT <= fullLen + step / 2) {
      segment.getPositionAt(side, currT);
      segment.getNormalAt(up, currT);
      segment.getLeftAt(p, currT);
      segment.getDirectionAt(sideNormal, currT);

      // isClose is never reset, so every station from here to the loop's end is treated as the
      // segment end.
      if (currT > fullLen - step / 2) {
        isClose = true;
      }

      GeoUtils.addScaledVector(side, up, ref.seatDrop);
      float wtUpright = SupportMesher.sideWeight(sideNormal, up, p);
      // No upright at this station: cap the end of the current run and start a new one.
      if (wtUpright == -1 || !(up.y > 0)) {
        // The outer and inner corners still hold the previous station's values, so this cap closes
        // the run at its last built station. It only does so if the run had at least one station.
        if (quadStartIdx > 0 && !solidTube) {
          mpb.addQuadFace(outerLeftTop, outerLeftBottom, innerLeftBottom, innerLeftFront, true);
          mpb.addQuadFace(outerLeftBottom, outerRightBottom, innerLeftTop, innerLeftBottom, true);
          mpb.addQuadFace(outerRightBottom, outerRightTop, innerRightBottom, innerLeftTop, true);
        }
        quadStartIdx = 0;
        currT += step;
        continue;
      }

      GeoUtils.addScaledVector(GeoUtils.addScaledVector(outerLeftTop.set(side), up, -ref.baseHeight), p,
                         ref.halfWidth + ref.wheelInset);
      GeoUtils.addScaledVector(GeoUtils.addScaledVector(outerRightTop.set(side), up, -ref.baseHeight), p,
                         -ref.halfWidth - ref.wheelInset);

      // The result is written into p, replacing the vector read by getLeftAt. From here on, p is
      // the offset and wall-normal direction.
      TrackMeshBuilder.computeSideNormal(p, sideNormal, p);
      // The two corners are pushed apart by wtUpright and its complement. With wtUpright 0.25 and
      // carLength 2, left moves +0.5 along p and right moves -1.5.
      GeoUtils.addScaledVector(outerLeftTop, p, wtUpright * ref.carLength);
      GeoUtils.addScaledVector(outerRightTop, p, -(1 - wtUpright) * ref.carLength);

      // The bottom corners are the top corners raised by height in world y. Their y values are
      // then averaged so the bottom edge stays level on a banked segment.
      outerLeftBottom.set(outerLeftTop).add(0, height, 0);
      outerRightBottom.set(outerRightTop).add(0, height, 0);
      float monheight = GeoUtils.average(outerLeftBottom.y, outerRightBottom.y);
      outerRightBottom.y = outerLeftBottom.y = monheight;

      // up is replaced by sideNormal × p. The new value is used for the inner offsets and the wall
      // normals, and it is stored in lastUp.
      up.set(sideNormal).crs(p);
      // The front corners move only along p. The bottom corners also move extraHeight along up,
      // which insets the inner side from the outer one.
      GeoUtils.addWeighted(innerLeftFront.set(outerLeftTop), p, extraHeight, up, 0);
      GeoUtils.addWeighted(innerLeftBottom.set(outerLeftBottom), p, extraHeight, up, extraHeight);
      GeoUtils.addWeighted(innerLeftTop.set(outerRightBottom), p, -extraHeight, up, extraHeight);
      GeoUtils.addWeighted(innerRightBottom.set(outerRightTop), p, -extraHeight, up, 0);

      // The negated vectors serve as normals for the walls facing the other way.
      negUp.set(up).scl(-1);
      negP.set(p).scl(-1);


      // Each addTriangles call joins the previous station to this one with four position/normal
      // pairs, using the normals saved from each station.
      if (quadStartIdx > 0) {
        // Walls between the previous station and this one.
        mpb.addTriangles(lastOuterLeftTop, lastNegP, outerLeftTop, negP,
                              outerLeftBottom, negP, lastOuterLeftBottom, lastNegP
        );
        mpb.addTriangles(lastOuterLeftBottom, lastNegUp, outerLeftBottom, negUp,
                              outerRightBottom, negUp, lastOuterRightBottom, lastNegUp
        );
        mpb.addTriangles(lastOuterRightBottom, lastP, outerRightBottom, p,
                              outerRightTop, p, lastOuterRightTop, lastP
        );
        mpb.addTriangles(lastInnerLeftBottom, lastP, innerLeftBottom, p,
                              innerLeftFront, p, lastInnerLeftFront, lastP
        );
        mpb.addTriangles(lastInnerLeftTop, lastUp, innerLeftTop, up,
                              innerLeftBottom, up, lastInnerLeftBottom, lastUp
        );
        mpb.addTriangles(lastInnerRightBottom, lastNegP, innerRightBottom, negP,
                              innerLeftTop, negP, lastInnerLeftTop, lastNegP
        );


        // End cap at the end of the segment.
        if (!solidTube && isClose) {
          // The true flag here and false at the start cap pair up with the opposite ends of a run.
          mpb.addQuadFace(outerLeftTop, outerLeftBottom, innerLeftBottom, innerLeftFront, true);
          mpb.addQuadFace(outerLeftBottom, outerRightBottom, innerLeftTop, innerLeftBottom, true);
          mpb.addQuadFace(outerRightBottom, outerRightTop, innerRightBottom, innerLeftTop, true);
        }
      } else {
        // Start cap of a new run.
        if (!solidTube) {
          mpb.addQuadFace(outerLeftTop, outerLeftBottom, innerLeftBottom, innerLeftFront, false);
          mpb.addQuadFace(outerLeftBottom, outerRightBottom, innerLeftTop, innerLeftBottom, false);
          mpb.addQuadFace(outerRightBottom, outerRightTop, innerRightBottom, innerLeftTop, false);
        }
      }
      // Only whether this count is zero matters. Zero marks the first station of a run.
      quadStartIdx++;


      // These copies feed the next station's walls. The current vectors are overwritten on the
      // next pass.
      lastOuterLeftTop.set(outerLeftTop);
      lastOuterLeftBottom.set(outerLeftBottom);
      lastOuterRightBottom.set(outerRightBottom);
      lastOuterRightTop.set(outerRightTop);
      lastInnerLeftFront.set(innerLeftFront);
      lastInnerLeftBottom.set(innerLeftBottom);
      lastInnerLeftTop.set(innerLeftTop);
      lastInnerRightBottom.set(innerRightBottom);
      lastP.set(p);
      lastUp.set(up);
      lastSide.set(side);
      lastNegP.set(negP);
      lastNegUp.set(negUp);

      currT += step;
    }

    // The loop has no return, so these frees run once it ends normally.
    VectorPool.Vector3Pool.free(lastOuterLeftTop);
    VectorPool.Vector3Pool.free(lastOuterLeftBottom);
    VectorPool.Vector3Pool.free(lastOuterRightBottom);
    VectorPool.Vector3Pool.free(lastOuterRightTop);
    VectorPool.Vector3Pool.free(outerLeftTop);
    VectorPool.Vector3Pool.free(outerLeftBottom);
    VectorPool.Vector3Pool.free(outerRightBottom);
    VectorPool.Vector3Pool.free(outerRightTop);
    VectorPool.Vector3Pool.free(lastInnerLeftFront);
    VectorPool.Vector3Pool.free(lastInnerLeftBottom);
    VectorPool.Vector3Pool.free(lastInnerLeftTop);
    VectorPool.Vector3Pool.free(lastInnerRightBottom);
    VectorPool.Vector3Pool.free(innerLeftFront);
    VectorPool.Vector3Pool.free(innerLeftBottom);
    VectorPool.Vector3Pool.free(innerLeftTop);
    VectorPool.Vector3Pool.free(innerRightBottom);
    VectorPool.Vector3Pool.free(lastP);
    VectorPool.Vector3Pool.free(lastUp);
    VectorPool.Vector3Pool.free(lastSide);
    VectorPool.Vector3Pool.free(p);
    VectorPool.Vector3Pool.free(up);
    VectorPool.Vector3Pool.free(side);
    VectorPool.Vector3Pool.free(lastNegP);
    VectorPool.Vector3Pool.free(lastNegUp);
    VectorPool.Vector3Pool.free(negP);
    VectorPool.Vector3Pool.free(negUp);
    VectorPool.Vector3Pool.free(sideNormal);
    VectorPool.Vector3Pool.free(p2);
  }


}
