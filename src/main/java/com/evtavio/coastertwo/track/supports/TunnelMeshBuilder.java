/*
 * Builds a tunnel tube along one track segment into the builder's "tunnel" part. Rings of twelve
 * points are sampled at even steps along the segment, and each ring is joined to the one before it
 * with quads. Each ring is a six-sided cross-section, given twice: an inner wall whose normals
 * face the track and an outer shell pushed out by bottomBuffer whose normals face away.
 * Non-outward tunnels also get flat caps at the first and last rings. The side vector is kept
 * pointing the same way from ring to ring so the quads do not twist.
 */
package com.evtavio.coastertwo.track.supports;

import com.badlogic.gdx.math.Vector3;
import app.camera.ModelBuilderBase;
import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;

/** Builds the six-sided tunnel mesh around a track segment. */
public class TunnelMeshBuilder {
  public static void buildTunnel(Coaster coaster, TrackSegment segment, TrackMeshBuilder builder, boolean outward) {
    final float tunnelLength = segment.getLength();
    // The spacing comes from GeoUtils.stepSizeFor, with a target of 5 for outward tunnels and 2.5
    // otherwise.
    float tunnelStepSize = GeoUtils.stepSizeFor(outward ? 5.f : 2.5f, tunnelLength);
    // Short segments get exactly three rings: with a length of 4 the step is 2, so rings fall at
    // 0, 2 and 4. The next t, 6, is beyond 4 + 1.
    if (tunnelLength <= 5) {
      tunnelStepSize = tunnelLength / 2.f;
    }

    final TrackPiece currentPiece = TrackPiece.byName(coaster.type);

    // Half-size of the cross-section: the larger of seat height and body height plus the size of
    // the seat drop, with .02 added.
    float h2 = Math.max(currentPiece.seatHeight, currentPiece.bodyHeight + Math.abs(currentPiece.seatDrop));
    final float bottomBuffer = outward ? 0 : .1f;

    h2 += .02f;
    // With h2 = 1.02, the bottom corners are at -1.02, the side shoulders at .51 and the roof
    // corners at ±.408 across. hx1 and hx3 are taken before the outward growth, so outward tunnels
    // only get wider and deeper at the bottom.
    float hx0 = -h2;
    float hx1 = .5f * h2;
    float hx3 = .4f * h2;

    if (outward) {
      hx1 += .0f;
      hx0 -= .1f;
      h2 += .1f;
      hx3 += .0f;
    }

    // Points ending in n hold the previous ring and those ending in p hold the current one; points
    // 0 to 5 are the inner hexagon and 6 to 11 are the outer one.
    Vector3 p0n = VectorPool.Vector3Pool.obtain();
    Vector3 p1n = VectorPool.Vector3Pool.obtain();
    Vector3 p2n = VectorPool.Vector3Pool.obtain();
    Vector3 p3n = VectorPool.Vector3Pool.obtain();
    Vector3 p4n = VectorPool.Vector3Pool.obtain();
    Vector3 p5n = VectorPool.Vector3Pool.obtain();
    Vector3 p6n = VectorPool.Vector3Pool.obtain();
    Vector3 p7n = VectorPool.Vector3Pool.obtain();
    Vector3 p8n = VectorPool.Vector3Pool.obtain();
    Vector3 p9n = VectorPool.Vector3Pool.obtain();
    Vector3 p10n = VectorPool.Vector3Pool.obtain();
    Vector3 p11n = VectorPool.Vector3Pool.obtain();

    Vector3 p0p = VectorPool.Vector3Pool.obtain();
    Vector3 p1p = VectorPool.Vector3Pool.obtain();
    Vector3 p2p = VectorPool.Vector3Pool.obtain();
    Vector3 p3p = VectorPool.Vector3Pool.obtain();
    Vector3 p4p = VectorPool.Vector3Pool.obtain();
    Vector3 p5p = VectorPool.Vector3Pool.obtain();
    Vector3 p6p = VectorPool.Vector3Pool.obtain();
    Vector3 p7p = VectorPool.Vector3Pool.obtain();
    Vector3 p8p = VectorPool.Vector3Pool.obtain();
    Vector3 p9p = VectorPool.Vector3Pool.obtain();
    Vector3 p10p = VectorPool.Vector3Pool.obtain();
    Vector3 p11p = VectorPool.Vector3Pool.obtain();

    Vector3 prevRight = VectorPool.Vector3Pool.obtain();
    Vector3 prevUp = VectorPool.Vector3Pool.obtain();
    Vector3 prevPos = VectorPool.Vector3Pool.obtain();
    Vector3 prevNegRight = VectorPool.Vector3Pool.obtain();
    Vector3 prevNegUp = VectorPool.Vector3Pool.obtain();
    Vector3 nRight = VectorPool.Vector3Pool.obtain();
    Vector3 up = VectorPool.Vector3Pool.obtain();
    Vector3 pos = VectorPool.Vector3Pool.obtain();
    Vector3 nNRight = VectorPool.Vector3Pool.obtain();
    Vector3 nUp = VectorPool.Vector3Pool.obtain();
    Vector3 dir = VectorPool.Vector3Pool.obtain();

    // samples counts finished rings, so the first ring only draws the start cap. last marks the
    // final ring for the end cap.
    boolean last = false;
    int samples = 0;

    ModelBuilderBase.MeshPartBuilder part = builder.getPart(
        "tunnel"
    );

    // The extra half step lets the final ring land on the segment's end despite float drift in t.
    for (float t = 0; t <= tunnelLength + (.5f * tunnelStepSize); t += tunnelStepSize) {
      segment.getPositionAt(pos, t);
      segment.getNormalAt(up, t);
      // nRight is filled with the side vector here so the steep branch below can reuse its x and z
      // as a fallback direction.
      segment.getLeftAt(nRight, t);

      segment.getDirectionAt(dir, t);
      // Only the ring within half a step of the end is flagged.
      if (t > tunnelLength - (.5f * tunnelStepSize)) {
        last = true;
      }

      // The centre is moved along the segment normal by the seat drop; up is rebuilt further down.
      GeoUtils.addScaledVector(pos, up, currentPiece.seatDrop);

      // Horizontal right vector; keep it pointing the same way as on the previous ring.
      if (Math.abs(dir.y) < .707f) {
        nRight.set(dir.z, 0, -dir.x);
      } else {
        // On steep track, where the direction's y is .707 or more, the side vector is built from
        // the x and z of the segment's left vector instead.
        nRight.set(nRight.x, 0, nRight.z);
      }
      nRight.nor();

      if (samples > 0) {
        // Flips the side vector if it reversed against the previous ring, which would otherwise
        // turn the joining quads inside out.
        if (nRight.dot(prevRight) < 0) {
          nRight.scl(-1);
        }
      }

      // Up is rebuilt from the direction and the level side vector, replacing the segment normal
      // for the ring layout.
      up.set(dir).crs(nRight);
      // Inner hexagon: two upright walls at ±h2 along the side vector, a flat roof between ±hx3 at
      // height h2, and a floor at hx0.
      GeoUtils.addWeighted(p0p.set(pos), nRight, h2, up, hx0);
      GeoUtils.addWeighted(p1p.set(pos), nRight, h2, up, hx1);
      GeoUtils.addWeighted(p2p.set(pos), nRight, hx3, up, h2);
      GeoUtils.addWeighted(p3p.set(pos), nRight, -hx3, up, h2);
      GeoUtils.addWeighted(p4p.set(pos), nRight, -h2, up, hx1);
      GeoUtils.addWeighted(p5p.set(pos), nRight, -h2, up, hx0);

      // Outer shell: each corner moves out by bottomBuffer along its own sides. For outward
      // tunnels the buffer is 0, so both hexagons coincide.
      GeoUtils.addWeighted(p6p.set(p0p), nRight, bottomBuffer, up, -bottomBuffer);
      GeoUtils.addWeighted(p7p.set(p1p), nRight, bottomBuffer, up, 0);
      GeoUtils.addWeighted(p8p.set(p2p), nRight, 0, up, bottomBuffer);
      GeoUtils.addWeighted(p9p.set(p3p), nRight, 0, up, bottomBuffer);
      GeoUtils.addWeighted(p10p.set(p4p), nRight, -bottomBuffer, up, 0);
      GeoUtils.addWeighted(p11p.set(p5p), nRight, -bottomBuffer, up, -bottomBuffer);

      // Negated vectors give the inner wall normals that point in toward the track.
      nUp.set(up).scl(-1);
      nNRight.set(nRight).scl(-1);
      if (samples > 0) {
        // Inner wall strip between the previous and current rings, with normals facing the track.
        part.addTriangles(p0n, prevNegRight, p0p, nNRight, p1p, nNRight,
                          p1n, prevNegRight);
        part.addTriangles(p1n, prevNegRight, p1p, nNRight, p2p, nUp,
                          p2n, prevNegUp);
        part.addTriangles(p2n, prevNegUp, p2p, nUp, p3p, nUp,
                          p3n, prevNegUp);
        part.addTriangles(p3n, prevNegUp, p3p, nUp, p4p, nRight,
                          p4n, prevRight);
        part.addTriangles(p4n, prevRight, p4p, nRight, p5p, nRight,
                          p5n, prevRight);
        part.addTriangles(p5n, prevUp, p5p, up, p0p, up,
                          p0n, prevUp);

        // Outer shell strip, with normals facing away from the track.
        part.addTriangles(p7n, prevRight, p7p, nRight, p6p, nRight,
                          p6n, prevRight);
        part.addTriangles(p8n, prevUp, p8p, up, p7p, nRight,
                          p7n, prevRight);
        part.addTriangles(p9n, prevUp, p9p, up, p8p, up,
                          p8n, prevUp);
        part.addTriangles(p10n, prevNegRight, p10p, nNRight, p9p, up,
                          p9n, prevUp);
        part.addTriangles(p11n, prevNegRight, p11p, nNRight, p10p, nNRight,
                          p10n, prevNegRight);
        part.addTriangles(p6n, prevNegUp, p6p, nUp, p11p, nUp,
                          p11n, prevNegUp);

        // End cap.
        if (!outward && last) {
          // The end cap closes the gap between the inner and outer hexagons. It passes true where
          // the start cap passes false.
          part.addQuadFace(p0p, p1p, p7p, p6p, true);
          part.addQuadFace(p1p, p2p, p8p, p7p, true);
          part.addQuadFace(p2p, p3p, p9p, p8p, true);
          part.addQuadFace(p3p, p4p, p10p, p9p, true);
          part.addQuadFace(p4p, p5p, p11p, p10p, true);
          part.addQuadFace(p5p, p0p, p6p, p11p, true);
        }
      } else {
        // Start cap.
        if (!outward) {
          // The start cap is built on the first ring, which has no earlier ring to join.
          part.addQuadFace(p0p, p1p, p7p, p6p, false);
          part.addQuadFace(p1p, p2p, p8p, p7p, false);
          part.addQuadFace(p2p, p3p, p9p, p8p, false);
          part.addQuadFace(p3p, p4p, p10p, p9p, false);
          part.addQuadFace(p4p, p5p, p11p, p10p, false);
          part.addQuadFace(p5p, p0p, p6p, p11p, false);
        }
      }

      ++samples;

      // The current ring becomes the previous one for the next step; without this copy the quads
      // would join the wrong points.
      p0n.set(p0p);
      p1n.set(p1p);
      p2n.set(p2p);
      p3n.set(p3p);
      p4n.set(p4p);
      p5n.set(p5p);
      p6n.set(p6p);
      p7n.set(p7p);
      p8n.set(p8p);
      p9n.set(p9p);
      p10n.set(p10p);
      p11n.set(p11p);
      prevRight.set(nRight);
      prevUp.set(up);
      prevPos.set(pos);
      prevNegRight.set(nNRight);
      prevNegUp.set(nUp);
    }

    // Each of the 35 pooled vectors is returned.
    VectorPool.Vector3Pool.free(p0n);
    VectorPool.Vector3Pool.free(p1n);
    VectorPool.Vector3Pool.free(p2n);
    VectorPool.Vector3Pool.free(p3n);
    VectorPool.Vector3Pool.free(p4n);
    VectorPool.Vector3Pool.free(p5n);
    VectorPool.Vector3Pool.free(p0p);
    VectorPool.Vector3Pool.free(p1p);
    VectorPool.Vector3Pool.free(p2p);
    VectorPool.Vector3Pool.free(p3p);
    VectorPool.Vector3Pool.free(p4p);
    VectorPool.Vector3Pool.free(p5p);
    VectorPool.Vector3Pool.free(p6n);
    VectorPool.Vector3Pool.free(p7n);
    VectorPool.Vector3Pool.free(p8n);
    VectorPool.Vector3Pool.free(p9n);
    VectorPool.Vector3Pool.free(p10n);
    VectorPool.Vector3Pool.free(p11n);
    VectorPool.Vector3Pool.free(p6p);
    VectorPool.Vector3Pool.free(p7p);
    VectorPool.Vector3Pool.free(p8p);
    VectorPool.Vector3Pool.free(p9p);
    VectorPool.Vector3Pool.free(p10p);
    VectorPool.Vector3Pool.free(p11p);
    VectorPool.Vector3Pool.free(prevRight);
    VectorPool.Vector3Pool.free(prevUp);
    VectorPool.Vector3Pool.free(prevPos);
    VectorPool.Vector3Pool.free(nRight);
    VectorPool.Vector3Pool.free(up);
    VectorPool.Vector3Pool.free(pos);
    VectorPool.Vector3Pool.free(prevNegRight);
    VectorPool.Vector3Pool.free(prevNegUp);
    VectorPool.Vector3Pool.free(nNRight);
    VectorPool.Vector3Pool.free(nUp);
    VectorPool.Vector3Pool.free(dir);
  }
}
