/*
 * Builds the tube geometry for a coaster's support structure and emits it into a model builder as
 * cylinders. buildSupports walks the track parameter in half-step increments until the next
 * support is far enough from the last one horizontally. At each stop it places two legs, spread
 * across the track's side normal, and adds ties or braces that depend on the track's orientation.
 * It then drops the legs to the terrain or to track below, and collects horizontal ties between
 * neighbouring legs in a map that is drawn after the walk. Segments with a custom wood support
 * option are skipped, and those set to 1 get a box frame from addRunSupports instead. Every pooled
 * vector is returned before each method exits, and the static synchronized method serializes calls
 * on the class lock.
 */
package com.evtavio.coastertwo.track.supports;

import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;
import app.geometry.GeoUtils;
import app.camera.ModelBuilderBase;
import app.camera.TubeBuilder;
import app.pool.VectorPool;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SupportMesher {
  /**
   * Parameters, as the code uses them: o, r and groundNormalThreshold push the support top down
   * along the negative track normal. w is the total leg spread, eps a lateral offset along the
   * left vector, and step the horizontal spacing between supports. The ranges offStart1..offEnd1
   * and offStart2..offEnd2 are track positions that get no supports. shallowVert is passed to
   * addRunSupports as its extra pillar depth.
   */
  public static synchronized void buildSupports(Coaster coaster,
                                                Terrain terrain,
                                                ModelBuilderBase mb,
                                                float o,
                                                float r,
                                                float step,
                                                float w,
                                                float eps,
                                                boolean flat,
                                                float groundNormalThreshold,
                                                float offStart1,
                                                float offEnd1,
                                                float offStart2,
                                                float offEnd2,
                                                float shallowVert) {
    final float railThickness = 0.18f;
    final int tubeSegs = 3;
    // Maps one end of a horizontal tie to its other end. Vector3 equality is by components, so a
    // later tie starting at the same coordinates finds this entry and can extend it into one
    // longer cylinder.
    Map<Vector3, Vector3> specifiedSupports = new HashMap<>();
    // Holds every pooled vector created for ties so they can be freed at the end; they cannot be
    // freed earlier because the map still references them.
    List<Vector3> topOfSupports = new LinkedList<>();
    final float pieceYOff = TrackPiece.byName(coaster.type).baseHeight;

    Vector3 pos = VectorPool.Vector3Pool.obtain();
    Vector3 track = VectorPool.Vector3Pool.obtain();
    Vector3 tNormal = VectorPool.Vector3Pool.obtain();
    Vector3 tLeft = VectorPool.Vector3Pool.obtain();
    Vector3 sideNormal = VectorPool.Vector3Pool.obtain();
    Vector3 sideNormalPrev = VectorPool.Vector3Pool.obtain();
    // the following scratch vectors are taken from the pool but not used
    Vector3 nV = VectorPool.Vector3Pool.obtain();
    Vector3 nV2 = VectorPool.Vector3Pool.obtain();
    Vector3 pNextTemp = VectorPool.Vector3Pool.obtain();
    Vector3 scratch = VectorPool.Vector3Pool.obtain();
    Vector3 spare = VectorPool.Vector3Pool.obtain();
    Vector3 reserve = VectorPool.Vector3Pool.obtain();
    Vector3 buffer = VectorPool.Vector3Pool.obtain();
    Vector3 stash = VectorPool.Vector3Pool.obtain();
    Vector3 slack = VectorPool.Vector3Pool.obtain();
    Vector3 pad = VectorPool.Vector3Pool.obtain();
    Vector3 normUpTemp = VectorPool.Vector3Pool.obtain().set(0f, 1f, 0f);
    Vector3 normDownTemp = VectorPool.Vector3Pool.obtain().set(0f, -1f, 0f);
    Vector3 lowN = VectorPool.Vector3Pool.obtain();
    Vector3 lowM = VectorPool.Vector3Pool.obtain();
    Vector3 deckN = VectorPool.Vector3Pool.obtain();
    Vector3 deckM = VectorPool.Vector3Pool.obtain();
    Vector3 deckNPrev = VectorPool.Vector3Pool.obtain();
    Vector3 deckMPrev = VectorPool.Vector3Pool.obtain();
    Vector3 groundN = VectorPool.Vector3Pool.obtain();
    Vector3 groundM = VectorPool.Vector3Pool.obtain();
    Vector3 lowNPrev = VectorPool.Vector3Pool.obtain();
    Vector3 lowMPrev = VectorPool.Vector3Pool.obtain();
    // p is the arc position on the track, and x/z hold the horizontal position of the last
    // support, starting at the origin.
    float p = 0;
    float x = 0, z = 0;
    float trackY = 0;
    // Previous legs' floored top levels and ground heights bound which tie levels are shared.
    // Resetting them to 0 and 1 makes the condition level <= 0 && level >= 1 impossible, so no
    // ties bridge to the previous support.
    float lN_prev = 0, lM_prev = 0;
    boolean lastSideInverted = false;
    float LN_inclination = 1f, LM_inclination = 1f;

    // Each pass of the outer loop places at most one pair of legs.
    while (p < coaster.getLength()) {
      // Searches forward for the next support position and leaves with break once a position is
      // accepted or the track ends.
      while (true) {
        // These flags are taken before p advances so that stepping across a range start can be
        // detected. For example, with offStart1 = 10, p = 9.8 and step = 1, p becomes 10.3 and is
        // snapped back to 10.
        boolean skippingOffGround = p < offStart1;
        boolean skippingShallow = p < offStart2;
        p += step * 0.5f;

        // try to skip past any segments that do not use supports directly
        TrackSegment segAtStart;
        // Consecutive segments with a non-default wood option are passed over, and option 1
        // segments get a full frame. p lands 0.01 past each segment's end, and the tie state is
        // reset so nothing connects across the skipped span.
        while ((segAtStart = coaster.segmentAt(p)) != null && !segAtStart.visualUseDefaults &&
               segAtStart.visualSupportOptionsWood != 0) {
          if (segAtStart.visualSupportOptionsWood == 1) {
            addRunSupports(segAtStart.getOffset(), segAtStart.getOffset() + segAtStart.getLength(),
                           coaster, mb, r, w, o, shallowVert, 2.0f);
          }
          p = segAtStart.getOffset() + segAtStart.getLength() + 0.01f;
          lN_prev = lM_prev = 0f;
          LN_inclination = LM_inclination = 1f;
        }

        if (p >= coaster.getLength()) break; // outside of track length

        // When the normal has no vertical component, continue advances another half step rather
        // than placing a support.
        coaster.getNormalAt(track, p);
        if (track.y == 0) {
          continue; // we are at or near vertical
        }

        boolean fromSkippedOffGround;
        // When a skip range is entered, p snaps to its start and placement is forced. When p is
        // already inside a range, it jumps to the range end and the tie state is reset.
        if (skippingOffGround && p > offStart1) {
          coaster.getNormalAt(track, offStart1);
          p = offStart1;
          fromSkippedOffGround = true;
        } else if (p > offStart1 && p < offEnd1) {
          // jump to the end of the supportless section
          coaster.getNormalAt(track, offEnd1);
          p = offEnd1;
          fromSkippedOffGround = false;
          lN_prev = lM_prev = 0f;
          LN_inclination = LM_inclination = 1f;
        } else if (skippingShallow && p > offStart2) {
          coaster.getNormalAt(track, offStart2);
          p = offStart2;
          fromSkippedOffGround = true;
        } else if (p > offStart2 && p < offEnd2) {
          // jump to the end of the supportless section
          coaster.getNormalAt(track, offEnd2);
          p = offEnd2;
          fromSkippedOffGround = false;
          lN_prev = lM_prev = 0f;
          LN_inclination = LM_inclination = 1f;
        } else {
          fromSkippedOffGround = false;
        }

        coaster.getTrackPosition(pos, p);
        trackY = pos.y;
        // Moves the rail position down along the normal by o + r + groundNormalThreshold, giving
        // the support top.
        GeoUtils.addScaledVector(pos, track, -o - r - groundNormalThreshold);
        // place the next support once it is far enough from the previous one
        if (fromSkippedOffGround || GeoUtils.distance(x, z, pos.x, pos.z) > step) {
          break;
        }
      }

      if (p >= coaster.getLength()) break; // outside of track length

      // Frame vectors are sampled at the final p, which may be a snapped range boundary.
      coaster.getDirectionAt(tNormal, p);
      coaster.getLeftAt(tLeft, p);
      normUpTemp.set(0f, 1f, 0f);
      TrackMeshBuilder.computeNormalAt(sideNormal, coaster, p);
      // When the side normal turns more than 90 degrees between supports, the previous legs are no
      // longer comparable, so ties to them are disabled.
      if (sideNormal.dot(sideNormalPrev) < 0) { // normal has flipped around
        LN_inclination = 1f;
        lN_prev = 0f;
        lM_prev = 0f;
        LM_inclination = 1f;
      }

      float sideWeight = sideWeightAt(coaster, p);
      if (sideWeight < 0f) {
        sideWeight = 0.5f; // vertical direction: split the spread evenly
      }
      // The spread w is split by the side weight. For example, a weight of 0.75 with w = 2 puts
      // lowN 1.5 along the side normal and lowM 0.5 against it.
      float NSideWidth = sideWeight * w;
      float MSideWidth = (1f - sideWeight) * w;

      // Only normals pointing clearly up (y > 0.1) count as upright; slightly upward, sideways and
      // downward normals all take the inverted branch.
      boolean TIPPED = track.y > 0.1f;
      int combinedSign = TIPPED ? 1 : -1;

      // The two leg tops sit on opposite sides of pos, each also pushed eps along the left vector,
      // with the direction flipped when inverted.
      GeoUtils.addScaledVector(GeoUtils.addScaledVector(lowN.set(pos), sideNormal, NSideWidth), tLeft, eps * combinedSign);
      GeoUtils.addScaledVector(GeoUtils.addScaledVector(lowM.set(pos), sideNormal, -MSideWidth), tLeft, -eps * combinedSign);
      // Deck points keep the leg's horizontal position but sit at the rail height minus the piece
      // type's base height.
      deckN.set(lowN);
      deckM.set(lowM);
      deckN.y = trackY - TrackPiece.byName(coaster.type).baseHeight;
      deckM.y = trackY - TrackPiece.byName(coaster.type).baseHeight;

      if (combinedSign == -1) {
        // inverted: the supports start at the deck and get a cross brace
        lowN.set(deckN);
        lowM.set(deckM);
        Vector3 braceN = VectorPool.Vector3Pool.obtain().set(lowN);
        Vector3 braceM = VectorPool.Vector3Pool.obtain().set(lowM);
        // The horizontal brace between the two legs is drawn only when the normal is strongly
        // vertical (|y| > 0.7).
        if (Math.abs(track.y) > 0.7f) {
          TubeBuilder.buildCylinder(mb, "extras", braceN, braceM, railThickness, tubeSegs, false, 0.7f);
        }

        Vector3 vectO = VectorPool.Vector3Pool.obtain();
        Vector3 vectP = VectorPool.Vector3Pool.obtain();
        // The crossbar ends lie 1.2 beyond eps on each side along the left vector and 0.2 back
        // along the normal.
        float crossHalfWidth = eps + 1.2f;
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(vectO.set(pos), tLeft, crossHalfWidth * combinedSign), track, -0.2f);
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(vectP.set(pos), tLeft, -crossHalfWidth * combinedSign), track, -0.2f);
        TubeBuilder.buildCylinder(mb, "extras", vectO, vectP, railThickness, tubeSegs, false, 0.7f);

        float lNOdistance = vectO.dst(braceN);
        vectP.dst(braceN);
        vectO.dst(braceM);
        float lMPdistance = vectP.dst(braceM);
        // Both diagonals are drawn when the two lengths differ by less than a factor of 1.8;
        // otherwise only the shorter one is drawn. For example, lengths 3 and 4 give 0.75 and draw
        // both, while 2 and 4 give 0.5, below 1/1.8 ≈ 0.556, and draw only the N diagonal.
        if (GeoUtils.isBetween(lNOdistance / lMPdistance, 1f / 1.8f, 1.8f)) {
          TubeBuilder.buildCylinder(mb, "extras", braceN, vectO, railThickness, tubeSegs, false, 0.7f);
          TubeBuilder.buildCylinder(mb, "extras", braceM, vectP, railThickness, tubeSegs, false, 0.7f);
        } else if (lNOdistance < lMPdistance) {
          TubeBuilder.buildCylinder(mb, "extras", braceN, vectO, railThickness, tubeSegs, false, 0.7f);
        } else {
          TubeBuilder.buildCylinder(mb, "extras", braceM, vectP, railThickness, tubeSegs, false, 0.7f);
        }
        VectorPool.Vector3Pool.free(braceN);
        VectorPool.Vector3Pool.free(braceM);
        VectorPool.Vector3Pool.free(vectO);
        VectorPool.Vector3Pool.free(vectP);
      } else if (flat) {
        // In flat mode the leg tops are raised by 1.2 unless the previous support was inverted.
        if (!lastSideInverted && p > 0f) {
          lowN.y += 1.2f;
          lowM.y += 1.2f;
        }
      } else {
        // Steep means the two leg tops differ in height by more than 0.4.
        boolean steep = Math.abs(lowN.y - lowM.y) > 0.4f;
        // level tie below the lower of both support tops
        Vector3 tieN = VectorPool.Vector3Pool.obtain().set(lowN);
        Vector3 tieM = VectorPool.Vector3Pool.obtain().set(lowM);
        // Both tie ends share one height below the lower top. For example, with tops at 10 and 9.5
        // (steep) and a direction y of 0.6, the tie sits at 9.5 - 0.15 - 0.3 = 9.05.
        tieM.y = tieN.y = Math.min(tieN.y, tieM.y) - 0.15f - (steep ? Math.abs(tNormal.y) * 0.5f : 0f);
        TubeBuilder.buildCylinder(mb, "extras", tieN, tieM, railThickness, tubeSegs, false, 0.7f);
        VectorPool.Vector3Pool.free(tieN);
        VectorPool.Vector3Pool.free(tieM);

        if (steep) {
          Vector3 braceN = VectorPool.Vector3Pool.obtain().set(lowN);
          Vector3 braceM = VectorPool.Vector3Pool.obtain().set(lowM);
          Vector3 braceEnd;
          // One brace end is replaced by a point beside the track centre, so the brace runs from
          // the higher leg's top toward the track. That point is eps + 0.2 along the left vector
          // and 0.2 back along the normal.
          if (lowN.y > lowM.y) {
            braceEnd = GeoUtils.addScaledVector(braceM.set(pos), tLeft, -(eps + 0.2f) * combinedSign);
          } else {
            braceEnd = GeoUtils.addScaledVector(braceN.set(pos), tLeft, (eps + 0.2f) * combinedSign);
          }
          GeoUtils.addScaledVector(braceEnd, track, -0.2f);
          TubeBuilder.buildCylinder(mb, "extras", braceN, braceM, railThickness, tubeSegs, false, 0.7f);
          VectorPool.Vector3Pool.free(braceN);
          VectorPool.Vector3Pool.free(braceM);
        }
      }

      // Measures straight down from each leg top to other track below, searching at most 200
      // units.
      float distN = coaster.distanceToTrack(p, lowN, normDownTemp, 200f);
      float distM = coaster.distanceToTrack(p, lowM, normDownTemp, 200f);
      // supports end on the track below or on the terrain, never above their top
      float groundYN = Math.max(GeoUtils.ceilTo(lowN.y - distN, 4.0f), terrain.heightAt(lowN.x, lowN.z, false));
      if (groundYN > lowN.y) {
        groundYN = lowN.y;
      }
      float groundYM = Math.max(GeoUtils.ceilTo(lowM.y - distM, 4.0f), terrain.heightAt(lowM.x, lowM.z, false));
      if (groundYM > lowM.y) {
        groundYM = lowM.y;
      }
      groundN.set(lowN.x, groundYN, lowN.z);
      groundM.set(lowM.x, groundYM, lowM.z);

      // Tie levels start at the top put through floorTo on the 4-unit grid and step down by 4 to
      // the leg's foot.
      float topN = GeoUtils.floorTo(lowN.y, 4.0f);
      float topM = GeoUtils.floorTo(lowM.y, 4.0f);

      // horizontal ties to the previous support at every level both supports share
      for (float level = topN; level >= groundN.y; level -= 4.0f) {
        if (level <= lN_prev && level >= LN_inclination) {
          Vector3 lGrowthN = VectorPool.Vector3Pool.obtain().set(lowN.x, level, lowN.z);
          Vector3 lGrowthM = VectorPool.Vector3Pool.obtain().set(lowNPrev.x, level, lowNPrev.z);
          Vector3 maxInclineN = VectorPool.Vector3Pool.obtain().set(lGrowthN).sub(lGrowthM).nor();
          topOfSupports.add(lGrowthN); // cleanup
          topOfSupports.add(lGrowthM); // cleanup

          // If the previous leg's point already starts a tie and the new tie is collinear with it,
          // the old key is replaced by the new point pointing at the far end, so one long cylinder
          // replaces two. Otherwise a separate tie is added.
          if (specifiedSupports.containsKey(lGrowthM)) {
            Vector3 maxInclineM = VectorPool.Vector3Pool.obtain().set(lGrowthM).sub(specifiedSupports.get(lGrowthM)).nor();
            if (maxInclineN.isCollinear(maxInclineM)) { // If incline is the same, just extend growth lines
              specifiedSupports.put(lGrowthN, specifiedSupports.get(lGrowthM));
              specifiedSupports.remove(lGrowthM);
            } else {
              specifiedSupports.put(lGrowthN, lGrowthM); // break growth lines
            }
            VectorPool.Vector3Pool.free(maxInclineM);
          } else {
            specifiedSupports.put(lGrowthN, lGrowthM);
          }

          VectorPool.Vector3Pool.free(maxInclineN);
        }
      }
      // Mirrors the N-side tie logic for the M legs, using the previous M leg as the other end.
      for (float level = topM; level >= groundM.y; level -= 4.0f) {
        if (level <= lM_prev && level >= LM_inclination) {
          Vector3 lGrowthM = VectorPool.Vector3Pool.obtain().set(lowM.x, level, lowM.z);
          Vector3 lGrowthN = VectorPool.Vector3Pool.obtain().set(lowMPrev.x, level, lowMPrev.z);
          Vector3 maxInclineM = VectorPool.Vector3Pool.obtain().set(lGrowthM).sub(lGrowthN).nor();
          topOfSupports.add(lGrowthM); // cleanup
          topOfSupports.add(lGrowthN); // cleanup

          if (specifiedSupports.containsKey(lGrowthN)) {
            Vector3 maxInclineN = VectorPool.Vector3Pool.obtain().set(lGrowthN).sub(specifiedSupports.get(lGrowthN)).nor();
            if (maxInclineM.isCollinear(maxInclineN)) { // If incline is the same, just extend growth lines
              specifiedSupports.put(lGrowthM, specifiedSupports.get(lGrowthN));
              specifiedSupports.remove(lGrowthN);
            } else {
              specifiedSupports.put(lGrowthM, lGrowthN); // break growth lines
            }
            VectorPool.Vector3Pool.free(maxInclineN);
          } else {
            specifiedSupports.put(lGrowthM, lGrowthN);
          }

          VectorPool.Vector3Pool.free(maxInclineM);
        }
      }

      if (flat) {
        // connect the tops of neighbouring supports
        if (lowNPrev.y > LN_inclination && lowN.y > groundYN && lowN.dst(lowNPrev) < step * 2.0f) {
          if (combinedSign != -1 && !lastSideInverted) {
            TubeBuilder.buildCylinder(mb, "supports", lowN, lowNPrev, r, tubeSegs, false, 0f);
          } else {
            TubeBuilder.buildCylinder(mb, "supports", deckN, deckNPrev, r, tubeSegs, false, 0f);
          }
        }
        if (lowMPrev.y > LM_inclination && lowM.y > groundYM && lowM.dst(lowMPrev) < 2.0f * step) {
          if (combinedSign != -1 && !lastSideInverted) {
            TubeBuilder.buildCylinder(mb, "supports", lowM, lowMPrev, r, tubeSegs, false, 0f);
          } else {
            TubeBuilder.buildCylinder(mb, "supports", deckM, deckMPrev, r, tubeSegs, false, 0f);
          }
        }
      }

      // vertical supports down to the ground
      TubeBuilder.buildCylinder(mb, "supports", lowN, groundN, r, tubeSegs, false, 0f);
      TubeBuilder.buildCylinder(mb, "supports", lowM, groundM, r, tubeSegs, false, 0f);

      // This state feeds the next support: position for spacing, the side normal for flip
      // detection, and the foot and floored top heights as the tie range.
      lowNPrev.set(lowN);
      lowMPrev.set(lowM);
      deckNPrev.set(deckN);
      deckMPrev.set(deckM);
      sideNormalPrev.set(sideNormal);
      x = pos.x;
      z = pos.z;
      lastSideInverted = (combinedSign == -1);
      LM_inclination = groundYM;
      LN_inclination = groundYN;
      lM_prev = topM;
      lN_prev = topN;
    }

    // Ties are drawn only after the walk because later supports can still re-key and merge
    // entries.
    for (Vector3 pair_v10 : specifiedSupports.keySet()) {
      TubeBuilder.buildCylinder(mb, "supports", pair_v10, specifiedSupports.get(pair_v10), r, tubeSegs, false, 0f);
    }

    // Every key and value in the map was also added to this list, so freeing the list returns all
    // tie vectors, including those whose keys were removed during merging.
    for (Vector3 scheduler : topOfSupports) {
      VectorPool.Vector3Pool.free(scheduler);
    }

    VectorPool.Vector3Pool.free(pos);
    VectorPool.Vector3Pool.free(track);
    VectorPool.Vector3Pool.free(tNormal);
    VectorPool.Vector3Pool.free(tLeft);
    VectorPool.Vector3Pool.free(sideNormal);
    VectorPool.Vector3Pool.free(sideNormalPrev);
    VectorPool.Vector3Pool.free(nV);
    VectorPool.Vector3Pool.free(nV2);
    VectorPool.Vector3Pool.free(pNextTemp);
    VectorPool.Vector3Pool.free(scratch);
    VectorPool.Vector3Pool.free(spare);
    VectorPool.Vector3Pool.free(reserve);
    VectorPool.Vector3Pool.free(buffer);
    VectorPool.Vector3Pool.free(stash);
    VectorPool.Vector3Pool.free(slack);
    VectorPool.Vector3Pool.free(pad);
    VectorPool.Vector3Pool.free(normUpTemp);
    VectorPool.Vector3Pool.free(normDownTemp);
    VectorPool.Vector3Pool.free(lowN);
    VectorPool.Vector3Pool.free(lowM);
    VectorPool.Vector3Pool.free(groundN);
    VectorPool.Vector3Pool.free(groundM);
    VectorPool.Vector3Pool.free(lowNPrev);
    VectorPool.Vector3Pool.free(lowMPrev);
    VectorPool.Vector3Pool.free(deckN);
    VectorPool.Vector3Pool.free(deckM);
    VectorPool.Vector3Pool.free(deckNPrev);
    VectorPool.Vector3Pool.free(deckMPrev);
  }

  /**
   * Builds a rectangular frame along the track span from s0 to s1. At each station there are four
   * corners: two at ±w along the left vector at depth o + extraPillar below the rail, and two a
   * further veryDeep lower. Each station gets a closed cross section, and from the second station
   * on, four beams along the run plus two diagonals linking it to the previous station.
   */
  private static void addRunSupports(float s0, float s1,
                                     Coaster coaster,
                                     ModelBuilderBase mb,
                                     float R, float w, float o, float extraPillar, float veryDeep) {
    float SUP_STEP = GeoUtils.stepSizeFor(4.0f, s1 - s0);
    Vector3 lastTopN = VectorPool.Vector3Pool.obtain(), topN = VectorPool.Vector3Pool.obtain();
    Vector3 lastTopM = VectorPool.Vector3Pool.obtain(), topM = VectorPool.Vector3Pool.obtain();
    Vector3 lastBotN = VectorPool.Vector3Pool.obtain(), botN = VectorPool.Vector3Pool.obtain();
    Vector3 lastBotM = VectorPool.Vector3Pool.obtain(), botM = VectorPool.Vector3Pool.obtain();

    Vector3 t = VectorPool.Vector3Pool.obtain(), pos = VectorPool.Vector3Pool.obtain(), n = VectorPool.Vector3Pool.obtain(), l = VectorPool.Vector3Pool.obtain();
    int k = 0;
    // The half-step slack includes a station at s1. For example, s0 = 0, s1 = 8 and a step of 4
    // give stations at 0, 4 and 8, because 8 < 10.
    for (; s0 < s1 + 0.5f * SUP_STEP; s0 += SUP_STEP, k++) {
      coaster.getDirectionAt(t, s0);
      coaster.getTrackPosition(pos, s0);
      coaster.getNormalAt(n, s0);
      coaster.getLeftAt(l, s0);

      float depth = o + extraPillar;

      GeoUtils.addScaledVector(GeoUtils.addScaledVector(topN.set(pos), l, w), n, -depth);
      GeoUtils.addScaledVector(GeoUtils.addScaledVector(topM.set(pos), l, w), n, -(depth + veryDeep));

      GeoUtils.addScaledVector(GeoUtils.addScaledVector(botN.set(pos), l, -w), n, -depth);

      GeoUtils.addScaledVector(GeoUtils.addScaledVector(botM.set(pos), l, -w), n, -(depth + veryDeep));

      // cross section of the frame
      TubeBuilder.buildCylinder(mb, "supports", topM, topN, R, 3, false, 0f);
      TubeBuilder.buildCylinder(mb, "supports", botM, botN, R, 3, false, 0f);
      TubeBuilder.buildCylinder(mb, "supports", topN, botN, R, 3, false, 0f);
      TubeBuilder.buildCylinder(mb, "supports", topM, botM, R, 3, false, 0f);

      // beams along the run
      if (k > 0) {
        TubeBuilder.buildCylinder(mb, "supports", topN, lastTopN, R, 3, false, 0f);
        TubeBuilder.buildCylinder(mb, "supports", botN, lastBotN, R, 3, false, 0f);
        TubeBuilder.buildCylinder(mb, "supports", topM, lastTopM, R, 3, false, 0f);
        TubeBuilder.buildCylinder(mb, "supports", botM, lastBotM, R, 3, false, 0f);

        // diagonals, alternating direction
        if (k % 2 == 0) {
          TubeBuilder.buildCylinder(mb, "supports", topM, lastTopN, R, 3, false, 0f);
          TubeBuilder.buildCylinder(mb, "supports", botM, lastBotN, R, 3, false, 0f);
        } else {
          TubeBuilder.buildCylinder(mb, "supports", lastTopM, topN, R, 3, false, 0f);
          TubeBuilder.buildCylinder(mb, "supports", lastBotM, botN, R, 3, false, 0f);
        }
      }

      // The current corners are copied, not aliased, so the next station can overwrite topN and
      // the others.
      lastTopN.set(topN);
      lastTopM.set(topM);
      lastBotN.set(botN);
      lastBotM.set(botM);
    }
    VectorPool.Vector3Pool.free(lastTopN);
    VectorPool.Vector3Pool.free(topN);
    VectorPool.Vector3Pool.free(lastTopM);
    VectorPool.Vector3Pool.free(topM);
    VectorPool.Vector3Pool.free(lastBotN);
    VectorPool.Vector3Pool.free(botN);
    VectorPool.Vector3Pool.free(lastBotM);
    VectorPool.Vector3Pool.free(botM);
    VectorPool.Vector3Pool.free(t);
    VectorPool.Vector3Pool.free(pos);
    VectorPool.Vector3Pool.free(n);
    VectorPool.Vector3Pool.free(l);
  }

  /* ---------------------------------------------------------------------
   *  SIDE-WEIGHT HELPERS
   * -------------------------------------------------------------------*/

  /**
   * Maps how far normT points along the side normal of t into [0,1].
   * Returns -1 when t is vertical.
   */
  public static float sideWeight(Vector3 t, Vector3 normT, Vector3 tLeft) {
    // The lateral vector comes from the track direction and the left vector, and the track normal
    // is projected onto it.
    Vector3 lat = TrackMeshBuilder.computeSideNormal(
        VectorPool.Vector3Pool.obtain(), t, tLeft);
    if (GeoUtils.isVertical(t)) {
      return -1;
    }
    float k = normT.dot(lat); // in [-1, 1]
    VectorPool.Vector3Pool.free(lat);
    // A projection of 0.5 maps to 0.75, -1 maps to 0 and 1 maps to 1, so 0.5 means the normal has
    // no lateral lean.
    return 0.5f * k + 0.5f;   // map to [0, 1]
  }

  /**
   * Samples direction, normal and left at arc position s and returns sideWeight. A result of -1 on
   * vertical track is replaced by 0.5 in buildSupports.
   */
  public static float sideWeightAt(Coaster coaster, float s) {
    Vector3 l = VectorPool.Vector3Pool.obtain();
    Vector3 n = VectorPool.Vector3Pool.obtain();
    Vector3 t = VectorPool.Vector3Pool.obtain();

    coaster.getDirectionAt(t, s);
    coaster.getNormalAt(n, s);
    coaster.getLeftAt(l, s);

    float k = sideWeight(t, n, l);

    VectorPool.Vector3Pool.free(l);
    VectorPool.Vector3Pool.free(n);
    VectorPool.Vector3Pool.free(t);
    return k;
  }
}
