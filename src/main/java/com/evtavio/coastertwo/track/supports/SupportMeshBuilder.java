/*
 * Builds the supports of a coaster into a shared model builder: legs, braces and connectors go to
 * the "supports" part and footer blocks go to the "footer" part. buildSupportsInRange walks the
 * coaster by track distance and picks a leg spot each time the offset track point has moved more
 * than a step, measured horizontally, from the last leg. At each spot it chooses one of four leg
 * layouts from the track's normal and side vectors, sizes the legs with terrain raycasts and puts
 * a footer where each leg ends. Scratch vectors come from a shared Vector3 pool and are handed
 * back once the walk ends.
 */
package com.evtavio.coastertwo.track.supports;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import app.camera.ModelBuilderBase;
import app.camera.TubeBuilder;
import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.rig.TrackSegment;

/** Generates support legs and footers that attach the coaster track to the terrain. */
public class SupportMeshBuilder {
  /**
   * Half the side of every leg footer, so each footer placed by addFooterAt is a 2 by 2 square in
   * x and z.
   */
  private static final float FOOTER_HALF_SIZE = 1.f;

  /** Places a square footer at the given point. */
  private static void addFooterAt(Terrain terrain, ModelBuilderBase modelBuilder, Vector3 v) {
    // Legs use the fixed half size, while callers of the public buildFooter pick their own.
    buildFooter(terrain, modelBuilder, v, FOOTER_HALF_SIZE);
  }

  /**
   * Builds a square footer block under the given point: its top sits just above the terrain
   * and its sides reach down past the terrain's lower height.
   */
  public static void buildFooter(Terrain terrain, ModelBuilderBase modelBuilder, Vector3 v, float FOOTER_HALF_SIZE) {
    // Worked case on flat terrain where heightAt(..., true) is 10 and heightAt(..., false) is 8:
    // the top is at 10.75 and the thickness is .75 + 2 = 2.75, so the bottom lands at 8.0, the
    // lower height. On uneven terrain the base of 2.5 puts the bottom 1.75 below the lower height.
    // If the first height is below the second, the thickness shrinks by the gap.
    float FOOTER_THICKNESS = terrain.isFlat() ? .75f : 2.5f;
    // The top face sits .75 above the height sampled with the true flag, and every face below
    // hangs from this value.
    final float footerY = terrain.heightAt(v.x, v.z, true) + .75f;
    // Thicken the footer by the gap between the two terrain heights.
    FOOTER_THICKNESS += footerY - (terrain.heightAt(v.x, v.z, false) + .75f);
    // Texture coordinates run from 0 to uvScale, so a footer of half size 1 spans 0 to .9 on each
    // face.
    final float uvScale = .9f * FOOTER_HALF_SIZE;

    // The footer is centred on the point in x and z only; v.y is ignored because the height comes
    // from the terrain.
    final float x = v.x;
    final float y = footerY;
    final float z = v.z;
    // Top face at height y with a +y normal: four corners, each given as position, normal, uv and
    // colour.
    modelBuilder.getPart("footer")
        .addColoredTriangles(x - FOOTER_HALF_SIZE,
                             y,
                             z + FOOTER_HALF_SIZE,
                             0,
                             1,
                             0,
                             0,
                             uvScale,
                             Color.WHITE,
                             x + FOOTER_HALF_SIZE,
                             y,
                             z + FOOTER_HALF_SIZE,
                             0,
                             1,
                             0,
                             uvScale,
                             uvScale,
                             Color.WHITE,
                             x + FOOTER_HALF_SIZE,
                             y,
                             z - FOOTER_HALF_SIZE,
                             0,
                             1,
                             0,
                             uvScale,
                             0,
                             Color.WHITE,
                             x - FOOTER_HALF_SIZE,
                             y,
                             z - FOOTER_HALF_SIZE,
                             0,
                             1,
                             0,
                             0,
                             0,
                             Color.WHITE);

    // Side facing +x, running from the top down by the full thickness.
    modelBuilder.getPart("footer")
        .addColoredTriangles(x + FOOTER_HALF_SIZE,
                             y,
                             z + FOOTER_HALF_SIZE,
                             1,
                             0,
                             0,
                             0,
                             uvScale,
                             Color.WHITE,
                             x + FOOTER_HALF_SIZE,
                             y - FOOTER_THICKNESS,
                             z + FOOTER_HALF_SIZE,
                             1,
                             0,
                             0,
                             uvScale,
                             uvScale,
                             Color.WHITE,
                             x + FOOTER_HALF_SIZE,
                             y - FOOTER_THICKNESS,
                             z - FOOTER_HALF_SIZE,
                             1,
                             0,
                             0,
                             uvScale,
                             0,
                             Color.WHITE,
                             x + FOOTER_HALF_SIZE,
                             y,
                             z - FOOTER_HALF_SIZE,
                             1,
                             0,
                             0,
                             0,
                             0,
                             Color.WHITE);

    // Side facing -x; the corner order is mirrored from the +x side.
    modelBuilder.getPart("footer")
        .addColoredTriangles(x - FOOTER_HALF_SIZE,
                             y,
                             z - FOOTER_HALF_SIZE,
                             -1,
                             0,
                             0,
                             0,
                             0,
                             Color.WHITE,
                             x - FOOTER_HALF_SIZE,
                             y - FOOTER_THICKNESS,
                             z - FOOTER_HALF_SIZE,
                             -1,
                             0,
                             0,
                             uvScale,
                             0,
                             Color.WHITE,
                             x - FOOTER_HALF_SIZE,
                             y - FOOTER_THICKNESS,
                             z + FOOTER_HALF_SIZE,
                             -1,
                             0,
                             0,
                             uvScale,
                             uvScale,
                             Color.WHITE,
                             x - FOOTER_HALF_SIZE,
                             y,
                             z + FOOTER_HALF_SIZE,
                             -1,
                             0,
                             0,
                             0,
                             uvScale,
                             Color.WHITE);

    // Side facing -z.
    modelBuilder.getPart("footer")
        .addColoredTriangles(x + FOOTER_HALF_SIZE,
                             y,
                             z - FOOTER_HALF_SIZE,
                             0,
                             0,
                             -1,
                             0,
                             uvScale,
                             Color.WHITE,
                             x + FOOTER_HALF_SIZE,
                             y - FOOTER_THICKNESS,
                             z - FOOTER_HALF_SIZE,
                             0,
                             0,
                             -1,
                             uvScale,
                             uvScale,
                             Color.WHITE,
                             x - FOOTER_HALF_SIZE,
                             y - FOOTER_THICKNESS,
                             z - FOOTER_HALF_SIZE,
                             0,
                             0,
                             -1,
                             uvScale,
                             0,
                             Color.WHITE,
                             x - FOOTER_HALF_SIZE,
                             y,
                             z - FOOTER_HALF_SIZE,
                             0,
                             0,
                             -1,
                             0,
                             0,
                             Color.WHITE);

    // Side facing +z. No bottom face is added, since the sides reach into the terrain.
    modelBuilder.getPart("footer")
        .addColoredTriangles(x - FOOTER_HALF_SIZE,
                             y,
                             z + FOOTER_HALF_SIZE,
                             0,
                             0,
                             1,
                             0,
                             0,
                             Color.WHITE,
                             x - FOOTER_HALF_SIZE,
                             y - FOOTER_THICKNESS,
                             z + FOOTER_HALF_SIZE,
                             0,
                             0,
                             1,
                             uvScale,
                             0,
                             Color.WHITE,
                             x + FOOTER_HALF_SIZE,
                             y - FOOTER_THICKNESS,
                             z + FOOTER_HALF_SIZE,
                             0,
                             0,
                             1,
                             uvScale,
                             uvScale,
                             Color.WHITE,
                             x + FOOTER_HALF_SIZE,
                             y,
                             z + FOOTER_HALF_SIZE,
                             0,
                             0,
                             1,
                             0,
                             uvScale,
                             Color.WHITE);
  }

  /**
   * Walks the whole coaster, placing support legs down to the terrain roughly every
   * {@code STEP_SIZE} units of horizontal distance, with footers where they meet the ground.
   */
  public static synchronized void buildSupports(Coaster coaster,
                                                final Terrain terrain,
                                                ModelBuilderBase modelBuilder,
                                                float startDist,
                                                float width,
                                                final float STEP_SIZE,
                                                boolean TUNNEL) {
    // The skip range (-1, -1) can never hold, because no distance is both below -1 and above -1,
    // so every spot uses STEP_SIZE and kind 0 unless its segment disables supports. Both methods
    // lock on the class, and this call re-enters that same lock.
    buildSupportsInRange(coaster,
                         terrain,
                         modelBuilder,
                         startDist,
                         width,
                         STEP_SIZE,
                         TUNNEL,
                         -1,
                         -1,
                         STEP_SIZE,
                         0);
  }

  /**
   * Like {@link #buildSupports}, but between {@code SKIP_SUPPORTS_AFTER} and {@code SKIP_SUPPORTS_UNTIL}
   * the spacing is {@code STEP_SIZE_AFTER_BEFORE} and the leg kind is {@code SKIP_KIND_AFTER}
   * (-1 skips the range, 1 uses thicker legs).
   */
  public static synchronized void buildSupportsInRange(Coaster coaster,
                                          final Terrain terrain,
                                          ModelBuilderBase modelBuilder,
                                          float startDist,
                                          float width,
                                          final float STEP_SIZE,
                                          boolean TUNNEL,
                                          float SKIP_SUPPORTS_AFTER,
                                          float SKIP_SUPPORTS_UNTIL,
                                          float STEP_SIZE_AFTER_BEFORE,
                                          int SKIP_KIND_AFTER) {
    float CLUSTERED_SUPPORTS_OFFSET = .1f;
    TrackPiece piece = TrackPiece.byName(coaster.type);
    // Half the spread between the two legs of a clustered pair, taken from the track piece plus a
    // fixed .1.
    float wallWidth = piece.supportOffset + CLUSTERED_SUPPORTS_OFFSET;

    // Thirteen scratch vectors are obtained from the pool here and all are freed after the outer
    // loop. They are reused at every spot, so any value that must survive to the next spot has to
    // be copied out.
    Vector3 tempPt = VectorPool.Vector3Pool.obtain();
    Vector3 up = VectorPool.Vector3Pool.obtain();
    Vector3 trackDir = VectorPool.Vector3Pool.obtain();
    Vector3 tempRight = VectorPool.Vector3Pool.obtain();
    Vector3 p0 = VectorPool.Vector3Pool.obtain();
    Vector3 p1 = VectorPool.Vector3Pool.obtain();
    Vector3 dir0 = VectorPool.Vector3Pool.obtain();
    Vector3 dir1 = VectorPool.Vector3Pool.obtain();
    Vector3 c = VectorPool.Vector3Pool.obtain();
    Vector3 d = VectorPool.Vector3Pool.obtain();
    Vector3 tmpShortPoint = VectorPool.Vector3Pool.obtain();
    Vector3 lowP = VectorPool.Vector3Pool.obtain();
    Vector3 right = VectorPool.Vector3Pool.obtain();

    // The last leg position starts at the world origin, so the first leg appears only once the
    // offset track point is more than a step away from (0, 0) horizontally.
    float lastSpawnedX = 0;
    float lastSpawnedZ = 0;
    float dist = 0;
    // Each pass of the outer loop either places legs at one spot or skips ahead, and every path
    // moves dist forward.
    while (dist < coaster.getLength()) {
      int skipResult;
      // Probes forward along the track until the offset point is far enough from the last leg. If
      // the probe runs off the end, the check below ends the walk.
      do {
        coaster.getNormalAt(up, dist);
        coaster.getTrackPosition(tempPt, dist);
        // Moves the track point against the normal by startDist plus .7 in the same sign. For
        // example, a startDist of 1 moves it 1.7 against the normal.
        GeoUtils.addScaledVector(tempPt, up, -(startDist + (.7f * GeoUtils.sign(startDist))));
        TrackSegment currentSegment = coaster.segmentAt(dist);
        float currentStepSize;
        // The range is exclusive at both ends, so a spot exactly at either bound uses the normal
        // step.
        if (dist < SKIP_SUPPORTS_UNTIL && dist > SKIP_SUPPORTS_AFTER) {
          currentStepSize = STEP_SIZE_AFTER_BEFORE;
          skipResult = SKIP_KIND_AFTER;
        } else {
          currentStepSize = STEP_SIZE;
          skipResult = 0;
        }
        // On pieces with the supports option, segments set to "No Supports" (-1) off their
        // defaults, and gaps with no segment, are flagged -2 and get no leg.
        if (currentSegment == null ||
            (TrackPiece.byName(coaster.type).hasSupports && !currentSegment.visualUseDefaults
             && currentSegment.visualSupportOptionsMetal == -1)) {
          // -2 overrides any range kind chosen just above.
          skipResult = -2;
        }
        // Spacing is judged only in x and z, so steep or looping track can cover much more length
        // between legs than the step.
        if (GeoUtils.distance(lastSpawnedX, lastSpawnedZ, tempPt.x, tempPt.z) > currentStepSize) {
          break;
        }
        // Advances by a quarter step. With a step of 8, for example, the probe tests every 2 units
        // of track length.
        dist += currentStepSize * .25f;
      } while (dist < coaster.getLength());
      // Reached only on a break, because the inner loop ends without one only when dist has passed
      // the length.
      if (dist < coaster.getLength()) {
        if (skipResult == -2) {
          // The last leg position is left as it was, so spacing after a gap without supports is
          // still measured from the last real leg.
          dist += STEP_SIZE;  // Use standard STEP_SIZE for these piece types.
          continue;
        }
        float legWidth;
        if (skipResult == -1) {
          // Jump past the skipped range.
          dist = SKIP_SUPPORTS_UNTIL;
          lastSpawnedX = coaster.getTrackPosition(tempPt, SKIP_SUPPORTS_UNTIL).x;
          lastSpawnedZ = coaster.getTrackPosition(tempPt, SKIP_SUPPORTS_UNTIL).z;
          continue;
        } else if (skipResult == 1) {
          // Kind 1 widens legs by 30 percent; a width of .5 becomes .65.
          legWidth = width * 1.3f;
        } else {
          legWidth = width;
        }
        coaster.getDirectionAt(trackDir, dist);
        coaster.getLeftAt(tempRight, dist);

        if (TUNNEL) {
          // For tunnels both the side vector and the normal are flipped, so every layout below is
          // built on the other side of the track.
          tempRight.scl(-1);
          up.scl(-1);
        }
        boolean clustered = false;
        boolean skip1stCorner = false;
        // Normal pointing down with a nearly level side: the centre c goes 1 unit against the
        // normal, which lifts it because up.y is negative. Two legs start wallWidth either side of
        // c and splay apart, each tilted away from the other by the horizontal side vector.
        if (up.y < 0 && Math.abs(tempRight.y) < 0.4f) {
          right.set(tempRight);
          right.y = 0;
          right.nor();
          clustered = true;
          GeoUtils.addScaledVector(c.set(tempPt), up, -1f);
          d.set(c);
          GeoUtils.addScaledVector(p0.set(c), right, -wallWidth);
          GeoUtils.addScaledVector(p1.set(c), right, wallWidth);
          dir0.set(0, -3.2f, 0).sub(right).nor();
          dir1.set(0, -3.2f, 0).add(right).nor();
          skip1stCorner = true;
        } else if (Math.abs(tempRight.y) < 0.4f) {
          clustered = false;
          GeoUtils.addScaledVector(p0.set(tempPt), up, -1f);
          dir0.set(0, -1, 0);
          right.set(tempRight);
          right.y = 0;
          right.nor();
          if (tempRight.y > 0) {
            right.scl(-1);
          }
          p1.set(p0).add(0, -2, 0);
          dir1.set(0, -2.2f, 0).add(right).nor();
          c.set(p0);
          d.set(c);
        } else if (up.y > 0 && (Math.abs(tempRight.y) > .3f)) {
          clustered = false;
          GeoUtils.addScaledVector(p0.set(tempPt), up, -wallWidth);
          GeoUtils.addScaledVector(p1.set(p0), up, -1.6f);
          dir0.set(0, -1, 0);
          right.set(up);
          right.y = 0;
          right.nor();
          dir1.set(0, -2.2f, 0);
          GeoUtils.addScaledVector(dir1, right, -1.f);
          dir1.nor();
          c.set(p1);
          d.set(p0);
        } else {
          // Left for a side tilt of .4 or more with the normal level or pointing down. The two leg
          // tops are 1.6 apart horizontally, and the second leans away from the normal's
          // horizontal direction.
          clustered = true;
          GeoUtils.addScaledVector(p0.set(tempPt), up, -wallWidth);
          dir0.set(0, -1, 0);
          right.set(up);
          right.y = 0;
          right.nor();
          GeoUtils.addScaledVector(p1.set(p0), right, -1.6f);
          dir1.set(0, -2.2f, 0);
          GeoUtils.addScaledVector(dir1, right, -1.f);
          dir1.nor();
          c.set(p0);
          d.set(c);
        }

        // The coaster tests both leg paths from their start points; the second result also decides
        // whether the second leg and its footer are built.
        boolean c_cleared = coaster.isClear(dist, p0, dir0);
        boolean d_cleared = coaster.isClear(dist, p1, dir1);
        // In these cases no leg is placed, the last leg position stays as it was, and the walk
        // moves on by a fixed 2 units.
        if (c_cleared || (skip1stCorner && d_cleared)) {
          dist += 2.f;
          continue;
        }
        // From here a spot counts as used, even if the fallback below ends up building nothing.
        lastSpawnedX = tempPt.x;
        lastSpawnedZ = tempPt.z;
        // The connector from the track runs to d when the second path tests clear and to c
        // otherwise.
        Vector3 shortPoint = d_cleared ? d : c;

        // The first leg's length comes from the terrain raycast from p0 along dir0.
        float defaultRayDist = terrain.raycast(p0, dir0, true);
        // When the raycast gives zero or less, the split layout is dropped for one leg, cast from
        // the higher of the track point and shortPoint toward the lower one.
        if (defaultRayDist <= 0) {
          dist += 2.f;
          // Cast from the higher of the two points toward the lower one.
          Vector3 low = shortPoint.y < tempPt.y ? shortPoint : tempPt;
          Vector3 high = shortPoint.y >= tempPt.y ? shortPoint : tempPt;
          // These two extra pooled vectors are freed before the continue below, so the fallback
          // path returns everything it takes.
          Vector3 legDir = VectorPool.Vector3Pool.obtain().set(low).sub(high).nor();
          float legLength = terrain.raycast(high, legDir, true);
          Vector3 legEnd = VectorPool.Vector3Pool.obtain().set(high);
          GeoUtils.addScaledVector(legEnd, legDir, legLength);
          // Legs of .3 or shorter are skipped, and no footer is placed for them.
          if (legLength > .3f) {
            TubeBuilder.buildCylinder(modelBuilder, "supports", legEnd, high, legWidth, 6, false, .6f);
            addFooterAt(terrain, modelBuilder, legEnd);
          }
          VectorPool.Vector3Pool.free(legDir);
          VectorPool.Vector3Pool.free(legEnd);
          continue;
        }
        // Connector from the offset track point to the top of the legs.
        TubeBuilder.buildLine(modelBuilder, "supports", tempPt, shortPoint, .2f, legWidth, 6, false, .6f);

        float rayDist = defaultRayDist;
        // The end is written into tmpShortPoint, so the second leg can use lowP without
        // overwriting this footer position.
        Vector3 endP = tmpShortPoint.set(dir0).scl(rayDist).add(p0);
        addFooterAt(terrain, modelBuilder, endP);
        TubeBuilder.buildCylinder(modelBuilder, "supports", p0, endP, legWidth, 6, false, .6f);
        // Second leg, unless its path is blocked.
        if (!d_cleared) {
          // The second leg is sized by its own raycast along dir1.
          rayDist = terrain.raycast(p1, dir1, true);
          endP = lowP.set(dir1).scl(rayDist).add(p1);
          addFooterAt(terrain, modelBuilder, endP);
          TubeBuilder.buildCylinder(modelBuilder, "supports", endP, p1, legWidth, 6, false, .6f);
        }

        // Brace connecting the legs.
        if (clustered) {
          // Clustered layouts get a brace into p0: from c when the second path tests clear,
          // otherwise from p1.
          if (d_cleared) {
            TubeBuilder.buildCylinder(modelBuilder, "supports", c, p0, legWidth, 6, false, .6f);
          } else {
            TubeBuilder.buildCylinder(modelBuilder, "supports", p1, p0, legWidth, 6, false, .6f);
          }
        }
      }
    }
    // Every vector obtained above is returned to the shared pool.
    VectorPool.Vector3Pool.free(tempPt);
    VectorPool.Vector3Pool.free(up);
    VectorPool.Vector3Pool.free(trackDir);
    VectorPool.Vector3Pool.free(tempRight);
    VectorPool.Vector3Pool.free(p0);
    VectorPool.Vector3Pool.free(p1);
    VectorPool.Vector3Pool.free(dir0);
    VectorPool.Vector3Pool.free(dir1);
    VectorPool.Vector3Pool.free(c);
    VectorPool.Vector3Pool.free(d);
    VectorPool.Vector3Pool.free(tmpShortPoint);
    VectorPool.Vector3Pool.free(lowP);
    VectorPool.Vector3Pool.free(right);
  }
}
