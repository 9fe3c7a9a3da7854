/*
 * Builds the shape of one coaster track style: the rails, the cross members and spine tubes
 * between them, catwalks, station platform, brake and launch parts, and the supports below. A
 * subclass picks a cross-section number through getVariant, and addSides, addMeshes and
 * addSleepers read it, together with the protected size fields, to emit rings and tubes into the
 * TrackMeshBuilder of the current segment. addDetails adds the extras chosen by the segment's type
 * and visual flags, extruding the station outline that onThresholdChanged last built.
 * buildSupports hands off to SupportMeshBuilder; in sparse mode it first runs findLaunchRange,
 * which walks the lift hill, can draw up to two column pairs through addSupportColumns, and
 * returns the distance range passed on. The scratch vectors used by findLaunchRange are instance
 * fields, so that method locks on the instance.
 */
package com.evtavio.coastertwo.f.i.trains;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.track.supports.ExtraShapes;
import com.evtavio.coastertwo.game.mesh.supports.CatwalkMeshBuilder;
import com.evtavio.coastertwo.track.supports.SupportMeshBuilder;
import com.evtavio.coastertwo.track.supports.TunnelMeshBuilder;
import app.Game;
import app.camera.ModelBuilderBase;
import app.camera.TubeBuilder;
import app.geometry.GeoUtils;
import app.util.Pair;
import app.pool.VectorPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must supply getVariant; every other size used below comes from the protected fields
 * here or the inherited ones set in the constructor, so changing a field moves the matching
 * geometry in every builder here that reads it.
 */
public abstract class AbstractTrackStyle extends TrackPiece {
  /**
   * Radius of the two side rail rings drawn by addSides at x = ±halfWidth.
   */
  protected float bogieOffset = 0.08f;
  /**
   * Only used in addDetails, where 0.8 of it lowers the catwalks: with defaults -1.35 - 0.7 * 0.8
   * = -1.91 below the track line.
   */
  protected float bogieSpacing = 0.7f;
  /**
   * Stays null until onThresholdChanged runs; addDetails extrudes it for type 4 segments.
   */
  protected TrackMeshBuilder.PolygonShape stationMesh;
  /**
   * Passed, with railWidth, straight to CatwalkMeshBuilder for both catwalks.
   */
  protected float lowerRailY = -1.02f;
  protected float railWidth = 1f;
  /**
   * Half the spacing of the lower rails: addSleepers sets them at ±(0.6 - railInset) = ±0.48 and
   * addMeshes variant 4 puts its rings at ±0.6. addSupportColumns declares its own local of the
   * same name and value, so changing this field does not move the support columns.
   */
  protected float supportHalfWidth = 0.6f;
  /**
   * Ring radius of the single spine tube in variant 3.
   */
  protected float sideRailHeight = 0.16f;
  /**
   * Added below -baseHeight for the variant 3 spine, giving -1.35 - 0.85 = -2.2 with defaults,
   * both for the ring in addMeshes and for points p1 and p2 in addSleepers.
   */
  protected float spineHeight = -0.85f;
  /**
   * Ring radius of the two lower tubes in variant 4.
   */
  protected float stepHeight = 0.12f;
  /**
   * Drop of the lower rails below -baseHeight (-2.55 with defaults); addSupportColumns also moves
   * the column attachment point by the same -baseHeight + braceDrop along the track normal.
   */
  protected float braceDrop = -1.2f;
  /**
   * Radius of the spine tubes in variants 5 to 8 and of the filler pieces, width of the type 0
   * brace lines, and base of the lateral plate offsets (rxw = 0.18) in the type 1 braces.
   */
  protected float trackWidthOffset = 0.22f;
  /**
   * Upper spine level for variants 5 to 8, -1.35 - 0.55 = -1.9 with defaults; the braces meet the
   * spine here.
   */
  protected float lowerBraceY = -0.55f;
  /**
   * Lower spine level for variants 6 to 8, -1.35 - 1.11 = -2.46 with defaults.
   */
  protected float lowestRailY = -1.11f;
  protected float railInset = 0.12f;  // lateral inset of the rail tubes
  /**
   * Radius of every tube and line drawn per step by addSleepers.
   */
  protected float railRadius = 0.072f;
  /**
   * Passed to both SupportMeshBuilder entry points.
   */
  protected float trimRadius = 0.32f;
  protected boolean reverseSeats;

  /**
   * Defaults to a track that is not powered.
   */
  public AbstractTrackStyle(Game game, String name, String label) {
    this(game, name, label, false);
  }

  /**
   * Sets the inherited shape values first; the front and rear lists hold the same part types
   * except that only the rear list also accepts CABLE_LAUNCH and CABLE_LIFT.
   */
  public AbstractTrackStyle(Game game, String name, String label, boolean trackPowered) {
    super(game, name, label, trackPowered);
    halfWidth = 0.5f;
    baseHeight = 1.35f;
    stepLength = 1f;
    railX = 0.242f;
    trackRadius = 2.9f;
    brakeBaseY = -0.1f;
    finOffset = -0.06f;
    tireOffset = -0.06f;
    troughOffset = -0.06f;
    chainOffset = -0.02f;
    hasSparseSupportsOption = true;
    catwalkAllowed = true;
    frontTypes.addAll(PartEffect.PartType.FRICTION_BRAKE, PartEffect.PartType.SIDE_FIN_BRAKE, PartEffect.PartType.MAGNETIC_FIN,
        PartEffect.PartType.NARROW_MAGNETIC_FINS, PartEffect.PartType.BROAD_MAGNETIC_FINS,
        PartEffect.PartType.DRIVE_TIRE_VERTICAL, PartEffect.PartType.DRIVE_TIRE_HORIZONTAL,
        PartEffect.PartType.LIM_TROUGH, PartEffect.PartType.CHAIN);
    rearTypes.addAll(PartEffect.PartType.FRICTION_BRAKE, PartEffect.PartType.SIDE_FIN_BRAKE, PartEffect.PartType.MAGNETIC_FIN,
            PartEffect.PartType.NARROW_MAGNETIC_FINS, PartEffect.PartType.BROAD_MAGNETIC_FINS,
        PartEffect.PartType.CABLE_LAUNCH, PartEffect.PartType.CABLE_LIFT,
        PartEffect.PartType.DRIVE_TIRE_VERTICAL, PartEffect.PartType.DRIVE_TIRE_HORIZONTAL,
        PartEffect.PartType.LIM_TROUGH, PartEffect.PartType.CHAIN);
  }

  /**
   * Tries to stand a pair of splayed columns with a crossbeam, stacked braces and footers under
   * the point at distance t, and returns true only when it drew them. It returns false without
   * drawing when the track's left or forward direction is vertical, or when any of three
   * isClearWithMargin checks, from each column top and from the centre point, returns true.
   */
  private boolean addSupportColumns(Coaster coaster, ModelBuilderBase modelBuilder, Terrain terrain, float t) {
    // Check horizontal sideways is not straight up or straight down
    Vector3 sideways = coaster.getLeftAt(VectorPool.Vector3Pool.obtain(), t);
    Vector3 forwards = coaster.getDirectionAt(VectorPool.Vector3Pool.obtain(), t);
    // A vertical vector has no horizontal part, so zeroing its y below would leave a zero vector
    // to normalise; the two vectors already obtained are freed before leaving.
    if (GeoUtils.isVertical(sideways) || GeoUtils.isVertical(forwards)) {
      VectorPool.Vector3Pool.free(sideways);
      VectorPool.Vector3Pool.free(forwards);
      return false;
    }
    sideways.y = 0;
    sideways.nor();
    forwards.y = 0;
    forwards.nor();
    // Using (f × s) × s = s(f·s) − f, this leaves forwards horizontal and at right angles to
    // sideways but pointing the other way: for f = (0,0,1) and s = (1,0,0), f × s = (0,1,0) and
    // then (0,1,0) × s = (0,0,-1). The result is not normalised again.
    forwards.crs(sideways).crs(sideways);
    Vector3 trackPos = coaster.getTrackPosition(VectorPool.Vector3Pool.obtain(), t);
    // With defaults the attachment point ends up 1.35 + 1.2 = 2.55 along the negative normal from
    // the track position.
    Vector3 trackNormal = coaster.getNormalAt(VectorPool.Vector3Pool.obtain(), t);
    // move the attachment point down below the track
    GeoUtils.addScaledVector(trackPos, trackNormal, -baseHeight + 1f * braceDrop);
    // raycast left and right and down to find the support heights
    float supportHalfWidth = 0.6f;
    // The column tops sit 0.6 to either side of that point along the flattened sideways vector,
    // 1.2 apart.
    Vector3 leftPos =
        GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(trackPos), sideways, supportHalfWidth);
    Vector3 rightPos =
        GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(trackPos), sideways, -supportHalfWidth);
    // Each ray is mostly downward with one unit of sideways lean per twelve down, toward its own
    // column's side, so the columns splay outward; for sideways (1,0,0), downDir is (1,-12,0)/√145
    // ≈ (0.083,-0.997,0) and upDir mirrors it.
    Vector3 downDir = VectorPool.Vector3Pool.obtain().set(sideways.x, -12f, sideways.z).nor();
    Vector3 upDir = VectorPool.Vector3Pool.obtain().set(-sideways.x, -12f, -sideways.z).nor();
    // The raycast results serve as column lengths measured along the tilted rays.
    float leftHeight = terrain.raycast(leftPos, downDir, true);
    terrain.raycast(trackPos, down, true);
    float rightHeight = terrain.raycast(rightPos, upDir, true);
    // The || short-circuits, so once one check returns true the later ones are skipped and nothing
    // is drawn.
    boolean anyGross = coaster.isClearWithMargin(t, leftPos, downDir, 1f) ||
        coaster.isClearWithMargin(t, rightPos, upDir, 1f) ||
        coaster.isClearWithMargin(t, trackPos, down, 1f);
    if (!anyGross) {
      // Each column is a split box along its ray, leftHeight or rightHeight long; the third box
      // lies across trackPos spanning -0.86 to 0.86 along sideways, past both column tops at ±0.6.
      modelBuilder.getPart("supports")
          .addSplitBox(leftPos, downDir, sideways, forwards, 0, -0.26f, -0.5f, leftHeight, 0.26f, 0.5f);
      modelBuilder.getPart("supports")
          .addSplitBox(rightPos, upDir, sideways, forwards, 0, -0.26f, -0.5f, rightHeight, 0.26f, 0.5f);
      modelBuilder.getPart("supports")
          .addSplitBox(trackPos, sideways, up, forwards, -0.86f, -0.05f, -0.5f, 0.86f, 0.05f, 0.5f);

      // Brace levels every 8 units down the columns, stopping a full spacing short of the shorter
      // column.
      float braceHeight = 8f;
      float lowestY = Math.min(leftHeight, rightHeight);
      int drawn = 0;
      Vector3 braceLeftCurrent = VectorPool.Vector3Pool.obtain();
      Vector3 braceLeftTarget = VectorPool.Vector3Pool.obtain();
      Vector3 braceRightCurrent = VectorPool.Vector3Pool.obtain();
      Vector3 braceRightTarget = VectorPool.Vector3Pool.obtain();
      // Example: column lengths 30 and 27 give lowestY 27 and a bound of 19, so levels h = 8 and
      // 16 each get a horizontal brace and the second also gets one diagonal; columns shorter than
      // 16 get no braces.
      for (float h = braceHeight; h < lowestY - braceHeight; h += braceHeight) {
        float braceLen = 0.35f;
        float braceWidth = 0.2f;
        braceLeftCurrent = GeoUtils.addScaledVector(braceLeftCurrent.set(leftPos), downDir, h - braceHeight);
        braceLeftTarget = GeoUtils.addScaledVector(braceLeftTarget.set(leftPos), downDir, h);
        braceRightCurrent = GeoUtils.addScaledVector(braceRightCurrent.set(rightPos), upDir, h - braceHeight);
        braceRightTarget = GeoUtils.addScaledVector(braceRightTarget.set(rightPos), upDir, h);
        modelBuilder.getPart("supports")
            .addBox(braceLeftTarget, braceRightTarget, forwards, up, -braceLen, -braceWidth, braceLen, braceWidth);
        // The diagonal alternates from level to level: on odd counts it runs from the left column
        // at the previous level to the right column at this level, on even counts from the left
        // column at this level to the right one at the previous level, giving a zigzag.
        if (drawn != 0) {
          if (drawn % 2 == 0) {
            modelBuilder.getPart("supports")
                .addBox(braceLeftTarget, braceRightCurrent, forwards, up, -braceLen, -braceWidth, braceLen, braceWidth);
          } else {
            modelBuilder.getPart("supports")
                .addBox(braceLeftCurrent, braceRightTarget, forwards, up, -braceLen, -braceWidth, braceLen, braceWidth);
          }
        }
        drawn++;
      }
      // addScaledVector moves leftPos and rightPos in place to the column feet, so the footers of
      // size 1.3 sit where the columns end; nothing after this reads the tops.
      SupportMeshBuilder.buildFooter(terrain, modelBuilder, GeoUtils.addScaledVector(leftPos, downDir, leftHeight),
          1.3f);
      SupportMeshBuilder.buildFooter(terrain, modelBuilder, GeoUtils.addScaledVector(rightPos, upDir, rightHeight),
          1.3f);
      VectorPool.Vector3Pool.free(braceLeftCurrent);
      VectorPool.Vector3Pool.free(braceLeftTarget);
      VectorPool.Vector3Pool.free(braceRightCurrent);
      VectorPool.Vector3Pool.free(braceRightTarget);
    }
    // These frees run on both the drawn and the skipped path.
    VectorPool.Vector3Pool.free(downDir);
    VectorPool.Vector3Pool.free(upDir);
    VectorPool.Vector3Pool.free(leftPos);
    VectorPool.Vector3Pool.free(rightPos);
    VectorPool.Vector3Pool.free(trackPos);
    VectorPool.Vector3Pool.free(trackNormal);
    VectorPool.Vector3Pool.free(sideways);
    VectorPool.Vector3Pool.free(forwards);
    // True means columns were drawn; findLaunchRange takes that as the spot it was looking for.
    return !anyGross;
  }

  /**
   * Sets the track colour, then adds catwalks, an optional tunnel and at most one type-specific
   * part for the segment.
   */
  @Override
  public void addDetails(TrackMeshBuilder meshBuilder, boolean isLowRes) {
    TrackSegment segment = meshBuilder.getTrack();
    // Draw the physical track
    meshBuilder.getPart("track").setColor(GeoUtils.RED);
    float segLength = segment.getLength();
    // With visualUseDefaults set, the left catwalk follows isPoweredType and the right one
    // isLimType; without it, the segment's own visualLeftCatwalk and visualRightCatwalk flags
    // decide. The left catwalk sits halfWidth + 0.7 = 1.2 to the side and the right one at -1.2.
    if ((segment.visualUseDefaults && TrackPiece.isPoweredType(segment.type)) ||
        (!segment.visualUseDefaults && segment.visualLeftCatwalk)) {
      CatwalkMeshBuilder.buildTrackMesh(segment.getTrack(), segment, meshBuilder,
          -baseHeight - bogieSpacing * 0.8f, lowerRailY, halfWidth + 0.7f, railWidth, isLowRes);
    }
    if ((segment.visualUseDefaults && TrackPiece.isLimType(segment.type)) || (!segment.visualUseDefaults && segment.visualRightCatwalk)) {
      CatwalkMeshBuilder.buildTrackMesh(segment.getTrack(), segment, meshBuilder,
          -baseHeight - bogieSpacing * 0.8f, lowerRailY, -halfWidth + -0.7f, railWidth, isLowRes);
    }

    // Tunnels come only from explicit visual settings, never from the defaults.
    if (!segment.visualUseDefaults && segment.visualTunnel) {
      TunnelMeshBuilder.buildTunnel(segment.getTrack(), segment, meshBuilder, isLowRes);
    }

    // Type 4 adds the station, 3 the brake setting's part, 2 the launch setting's part and 1 a
    // chain; every other type adds nothing here.
    int specialType = segment.type;
    if (specialType == 4) {
      // Uses stationMesh as last built by onThresholdChanged, extruded from half the segment
      // length to its end.
      meshBuilder.addPolygon("station", stationMesh, segLength * 0.5f, segLength, false, true);
    } else if (specialType == 3) {
      TrackPiece.PartEffect partEffect = segment.getBrakeSetting();
      applyPartEffect(partEffect.type, isLowRes, meshBuilder);
    } else if (specialType == 2) {
      TrackPiece.PartEffect partEffect = segment.getLaunchSetting();
      applyPartEffect(partEffect.type, isLowRes, meshBuilder);
    } else if (specialType == 1) {
      applyPartEffect(PartEffect.PartType.CHAIN, isLowRes, meshBuilder);
    }

  }

  /**
   * Rebuilds the station platform as eight x,y pairs mirrored about x = 0: each side steps from
   * railHeight above the deck line (-baseHeight + tilt) down to it at x = ±(halfWidth +
   * railSpacing), runs outward by maxSpeedFactor, then drops by threshold to the bottom edge
   * joining both sides. Rebuilding here keeps the outline in step with the current threshold.
   */
  @Override
  protected void onThresholdChanged() {
    // station platform outline
    float[] points = new float[] {
        -halfWidth - railSpacing, -baseHeight + tilt + railHeight,
        -halfWidth - railSpacing, -baseHeight + tilt,
        -halfWidth - railSpacing - maxSpeedFactor, -baseHeight + tilt,
        -halfWidth - railSpacing - maxSpeedFactor, -baseHeight + tilt - threshold,
        halfWidth + railSpacing + maxSpeedFactor, -baseHeight + tilt - threshold,
        halfWidth + railSpacing + maxSpeedFactor, -baseHeight + tilt,
        halfWidth + railSpacing, -baseHeight + tilt,
        halfWidth + railSpacing, -baseHeight + tilt + railHeight
    };
    stationMesh = new TrackMeshBuilder.PolygonShape(points, false);
  }

  /**
   * Sparse mode needs hasSparseSupportsOption, which the constructor sets true, and
   * coaster.sparseSupports. findLaunchRange may already draw columns into modelBuilder and leaves
   * (startDistance, startLaunch) or (-1, -1) in x and y, which go on to buildSupportsInRange as
   * the range bounds.
   */
  @Override
  public void buildSupports(Coaster coaster, Terrain terrain, ModelBuilderBase modelBuilder) {
    if (hasSparseSupportsOption && coaster.sparseSupports) {
      Vector3 invalidRange = VectorPool.Vector3Pool.obtain();
      findLaunchRange(invalidRange, coaster, modelBuilder, terrain);
      SupportMeshBuilder.buildSupportsInRange(coaster, terrain,
          modelBuilder, baseHeight, trimRadius, 12f, invertedTrack, invalidRange.x, invalidRange.y, 12f, -1);
      VectorPool.Vector3Pool.free(invalidRange);
    } else {
      SupportMeshBuilder.buildSupports(coaster, terrain, modelBuilder, baseHeight, trimRadius,
          12f, invertedTrack);
    }
  }

  /**
   * Within this class only findLaunchRange uses these scratch vectors, which is why it locks on
   * the instance; despite their names, pos and prevPos hold track directions from getDirectionAt
   * and tangent holds positions from getPositionAt.
   */
  Vector3 prevPos = new Vector3();
  Vector3 pos = new Vector3();
  Vector3 tangent = new Vector3();
  Vector3 normal = new Vector3();
  /**
   * Fixed world axes for addSupportColumns: up orients the crossbeam and braces, down is the
   * centre ray for the clearance check.
   */
  private Vector3 up = new Vector3(0f, 1f, 0f);
  private Vector3 down = new Vector3(0f, -1f, 0f);

  /**
   * Builds the cross members one step at a time, each step spanning t to t + stepDistance, with
   * the pattern picked by getVariant; variants other than 2 to 8 add nothing here.
   */
  @Override
  public void addSleepers(TrackMeshBuilder meshBuilder, boolean isLowRes) {
    TrackSegment segment = meshBuilder.getTrack();
    meshBuilder.getPart("track").setColor(GeoUtils.BLUE);
    float distance = segment.getLength();
    // The step is derived from stepLength and the segment length. The loop bound of distance - 0.5
    // step absorbs float drift, so the final partial step is not repeated.
    float stepDistance = GeoUtils.stepSizeFor(stepLength, distance);
    int variant = getVariant(segment);

    Vector3 a = VectorPool.Vector3Pool.obtain();   // left rail, start
    Vector3 b = VectorPool.Vector3Pool.obtain();   // left rail, end
    Vector3 c = VectorPool.Vector3Pool.obtain();   // lower left rail, start
    Vector3 d = VectorPool.Vector3Pool.obtain();   // lower left rail, end
    Vector3 e = VectorPool.Vector3Pool.obtain();   // right rail, start
    Vector3 f = VectorPool.Vector3Pool.obtain();   // right rail, end
    Vector3 g = VectorPool.Vector3Pool.obtain();   // lower right rail, start
    Vector3 h = VectorPool.Vector3Pool.obtain();   // lower right rail, end
    Vector3 p1 = VectorPool.Vector3Pool.obtain();  // spine, start
    Vector3 p2 = VectorPool.Vector3Pool.obtain();  // spine, end

    // iter counts steps so the high-res diagonals and fillers can alternate between even and odd
    // steps.
    int iter = 0;
    // If stepDistance came out as 1 and distance as 10, t runs 0 to 9 and builds ten steps, the
    // last ending at 10.
    for (float t = 0; t < distance - stepDistance * 0.5f; t += stepDistance, iter++) {
      // side rail points
      segment.getBankedPointAt(a, t, halfWidth - railInset, -baseHeight, 0);
      // With defaults the upper points sit at ±(0.5 - 0.12) = ±0.38 across and -1.35 down, and the
      // lower ones at ±0.48 and -2.55; the positive side is a to d, the negative e to h, each at t
      // and t + stepDistance.
      segment.getBankedPointAt(b, t + stepDistance, halfWidth - railInset, -baseHeight, 0);
      segment.getBankedPointAt(c, t, supportHalfWidth - railInset, -baseHeight + braceDrop, 0);
      segment.getBankedPointAt(d, t + stepDistance, supportHalfWidth - railInset, -baseHeight + braceDrop, 0);
      segment.getBankedPointAt(e, t, -halfWidth + railInset, -baseHeight, 0);
      segment.getBankedPointAt(f, t + stepDistance, -halfWidth + railInset, -baseHeight, 0);
      segment.getBankedPointAt(g, t, -supportHalfWidth + railInset, -baseHeight + braceDrop, 0);
      segment.getBankedPointAt(h, t + stepDistance, -supportHalfWidth + railInset, -baseHeight + braceDrop, 0);
      // spine points
      segment.getBankedPointAt(p1, t, 0, -baseHeight + spineHeight, 0);
      segment.getBankedPointAt(p2, t + stepDistance, 0, -baseHeight + spineHeight, 0);

      // The tube cap value s is 0.12 / 0.072 ≈ 1.67 for the cross bars, while the diagonals use a
      // fixed 0.1.
      float r = railRadius;
      float s = railInset / r; // for tube rounded caps

      // Cross bars are drawn only at t + stepDistance, so no bar sits at the segment's start and
      // one sits at its end.
      if (variant == 2) {
        TubeBuilder.buildCylinder(meshBuilder, "track", b, f, r, 3, false, s);
      } else if (variant == 3) {
        // triangular truss down to the spine
        TubeBuilder.buildCylinder(meshBuilder, "track", b, f, r, 3, false, s);
        // spine connections
        TubeBuilder.buildCylinder(meshBuilder, "track", b, p2, r, 3, false, 0.1f);
        TubeBuilder.buildCylinder(meshBuilder, "track", f, p2, r, 3, false, 0.1f);
        // a to f is a diagonal across the top, from the start of the step on one side to its end
        // on the other.
        TubeBuilder.buildCylinder(meshBuilder, "track", a, f, r, 3, false, 0.1f);
        // alternating diagonals
        if (!isLowRes) {
          // In high res, even steps tie both start rail points to the end of the spine and odd
          // steps tie both end rail points to its start, so the diagonals flip direction every
          // step.
          if (iter % 2 == 0) {
            TubeBuilder.buildCylinder(meshBuilder, "track", a, p2, r, 3, false, 0.1f);
            TubeBuilder.buildCylinder(meshBuilder, "track", e, p2, r, 3, false, 0.1f);
          } else {
            TubeBuilder.buildCylinder(meshBuilder, "track", b, p1, r, 3, false, 0.1f);
            TubeBuilder.buildCylinder(meshBuilder, "track", f, p1, r, 3, false, 0.1f);
          }
        }
      } else if (variant == 4) {
        // box truss with lower rails
        TubeBuilder.buildCylinder(meshBuilder, "track", b, f, r, 3, false, s);
        // d to h is the lower bar; with f to h and b to d the four tubes close a rectangular frame
        // at the end of each step.
        TubeBuilder.buildCylinder(meshBuilder, "track", d, h, r, 3, false, s);
        TubeBuilder.buildCylinder(meshBuilder, "track", f, h, r, 3, false, 0.1f);
        TubeBuilder.buildCylinder(meshBuilder, "track", b, d, r, 3, false, 0.1f);
        if (!isLowRes) {
          // High-res diagonals cross the top, bottom and both sides of each step, and all four
          // flip direction on odd steps.
          if (iter % 2 == 0) {
            TubeBuilder.buildCylinder(meshBuilder, "track", a, f, r, 3, false, 0.1f);
            TubeBuilder.buildCylinder(meshBuilder, "track", c, h, r, 3, false, 0.1f);
            TubeBuilder.buildCylinder(meshBuilder, "track", a, d, r, 3, false, 0.1f);
            TubeBuilder.buildCylinder(meshBuilder, "track", f, g, r, 3, false, 0.1f);
          } else {
            TubeBuilder.buildCylinder(meshBuilder, "track", b, e, r, 3, false, 0.1f);
            TubeBuilder.buildCylinder(meshBuilder, "track", d, g, r, 3, false, 0.1f);
            TubeBuilder.buildCylinder(meshBuilder, "track", b, c, r, 3, false, 0.1f);
            TubeBuilder.buildCylinder(meshBuilder, "track", e, h, r, 3, false, 0.1f);
          }
        }
      } else if (variant == 5 || variant == 6 || variant == 7 || variant == 8) {
        // spine below the rails
        Vector3 vertTop = VectorPool.Vector3Pool.obtain();
        // vertTop and vertBottom lie on the centre line at the end of the step, on the upper and
        // lower spine levels.
        Vector3 vertBottom = VectorPool.Vector3Pool.obtain();
        segment.getBankedPointAt(vertTop, t + stepDistance, 0, -baseHeight + lowerBraceY, 0);
        segment.getBankedPointAt(vertBottom, t + stepDistance, 0, -baseHeight + lowestRailY, 0);

        // bar between the rails
        TubeBuilder.buildCylinder(meshBuilder, "track", b, f, r, 3, false, s);

        // lift style of this segment, if the coaster's style has them
        int stType = 0;
        // Only styles whose byName entry has hasBraceThinness get a brace type other than 0; it
        // comes from getBraceCount for default visuals or from the segment's own setting. Types
        // other than 0 and 1 draw no brace.
        if (byName(segment.getTrack().type).hasBraceThinness) {
          stType = segment.visualUseDefaults ? getBraceCount(segment.type) : segment.visualIntaminBraceType;
        }
        if (stType == 0) {
          // Type 0 joins each rail end point straight to vertTop with lines of width
          // trackWidthOffset.
          TubeBuilder.buildLine(meshBuilder, "track", f, vertTop, r, trackWidthOffset, 3, false, 0.5f);
          TubeBuilder.buildLine(meshBuilder, "track", b, vertTop, r, trackWidthOffset, 3, false, 0.5f);
        } else if (stType == 1) {
          Vector3 px = VectorPool.Vector3Pool.obtain();
          Vector3 py = VectorPool.Vector3Pool.obtain();
          Vector3 pz = VectorPool.Vector3Pool.obtain();
          Vector3 verticalSide = VectorPool.Vector3Pool.obtain();
          Vector3 rxA = VectorPool.Vector3Pool.obtain();

          // px, py and pz take the normal, direction and left vectors at t, the start of the step,
          // while the brace anchors lie at its end.
          segment.getNormalAt(px, t);
          segment.getDirectionAt(py, t);
          segment.getLeftAt(pz, t);

          // rxA is the strut anchor, 0.09 above vertTop along the normal.
          rxA.set(vertTop).mulAdd(px, 0.09f);

          // midpoint between the rails
          verticalSide.set(b).add(f).scl(0.5f);

          ModelBuilderBase.MeshPartBuilder baseSquare = meshBuilder.getPart("track");
          {
            Vector3 rxFL = VectorPool.Vector3Pool.obtain();
            Vector3 rxBL = VectorPool.Vector3Pool.obtain();
            Vector3 rxFR = VectorPool.Vector3Pool.obtain();
            Vector3 rxBR = VectorPool.Vector3Pool.obtain();
            Vector3 rxTFL = VectorPool.Vector3Pool.obtain();
            Vector3 rxTBL = VectorPool.Vector3Pool.obtain();
            Vector3 rxTFR = VectorPool.Vector3Pool.obtain();
            Vector3 rxTBR = VectorPool.Vector3Pool.obtain();
            Vector3 rxN = VectorPool.Vector3Pool.obtain();   // normal scratch
            Vector3 rxN2 = VectorPool.Vector3Pool.obtain();  // normal scratch 2

            // Each half brace is a plate 0.04 thick: at the spine end its corners sit 0.18 and
            // 0.22 left of vertTop and span 0.27 centred on it along the direction; at the rail
            // end 0 and 0.04 left of b and span 0.12, so the plate tapers toward the rail.
            float rxw = trackWidthOffset - 0.04f;
            rxFL.set(vertTop).mulAdd(py, -0.135f);
            rxBL.set(rxFL);
            rxFL.mulAdd(pz, rxw + 0.04f);
            rxBL.mulAdd(pz, rxw);
            rxFR.set(b).mulAdd(py, -0.06f);
            rxBR.set(rxFR);
            rxFR.mulAdd(pz, 0.04f);

            rxTFL.set(rxFL).mulAdd(py, 0.27f);
            rxTBL.set(rxBL).mulAdd(py, 0.27f);
            rxTFR.set(rxFR).mulAdd(py, 0.12f);
            rxTBR.set(rxBR).mulAdd(py, 0.12f);

            // The face normal comes from three front corners and its negation rxN shades the back;
            // each addTriangles call passes four corner and normal pairs for one side of the
            // plate.
            GeoUtils.triangleNormal(rxN2, rxFL, rxTFL, rxTFR);
            rxN.set(rxN2);
            rxN.scl(-1f);

            baseSquare.addTriangles(rxFR, rxN2, rxTFR, rxN2, rxTFL, rxN2, rxFL, rxN2);
            baseSquare.addTriangles(rxBL, rxN, rxTBL, rxN, rxTBR, rxN, rxBR, rxN);
            baseSquare.addTriangles(rxBL, rxN, rxBR, rxN, rxFR, rxN2, rxFL, rxN2);
            baseSquare.addTriangles(rxTFL, rxN2, rxTFR, rxN2, rxTBR, rxN, rxTBL, rxN);

            // The second plate mirrors the first toward the other rail end f, with the lateral
            // offsets negated.
            rxFL.set(vertTop).mulAdd(py, -0.135f);
            rxBL.set(rxFL);
            rxFL.mulAdd(pz, -rxw);
            rxBL.mulAdd(pz, -rxw - 0.04f);
            rxFR.set(f).mulAdd(py, -0.06f);
            rxBR.set(rxFR);
            rxBR.mulAdd(pz, -0.04f);

            rxTFL.set(rxFL).mulAdd(py, 0.27f);
            rxTBL.set(rxBL).mulAdd(py, 0.27f);
            rxTFR.set(rxFR).mulAdd(py, 0.12f);
            rxTBR.set(rxBR).mulAdd(py, 0.12f);

            GeoUtils.triangleNormal(rxN2, rxFL, rxTFL, rxTFR);
            rxN.set(rxN2);
            rxN.scl(-1f);

            baseSquare.addTriangles(rxFR, rxN2, rxTFR, rxN2, rxTFL, rxN2, rxFL, rxN2);
            baseSquare.addTriangles(rxBL, rxN, rxTBL, rxN, rxTBR, rxN, rxBR, rxN);
            baseSquare.addTriangles(rxBL, rxN, rxBR, rxN, rxFR, rxN2, rxFL, rxN2);
            baseSquare.addTriangles(rxTFL, rxN2, rxTFR, rxN2, rxTBR, rxN, rxTBL, rxN);

            // struts between the spine and the rail midpoint
            if (!isLowRes) {
              // Two struts 0.03 thick run from rxA to the rail midpoint; the first starts 0.095 to
              // 0.145 left of rxA and ends 0.08 to 0.12 right of the midpoint, and the second
              // mirrors it, so the pair crosses like an X.
              float sb = 0.03f; // strut bevel

              rxFL.set(rxA).mulAdd(py, -0.015f);
              rxBL.set(rxFL);
              rxFL.mulAdd(pz, 0.145f);
              rxBL.mulAdd(pz, 0.095f);
              rxFR.set(verticalSide).mulAdd(py, -0.015f);
              rxBR.set(rxFR);
              rxFR.mulAdd(pz, -0.08f);
              rxBR.mulAdd(pz, -0.12f);

              rxTFL.set(rxFL).mulAdd(py, sb);
              rxTBL.set(rxBL).mulAdd(py, sb);
              rxTFR.set(rxFR).mulAdd(py, sb);
              rxTBR.set(rxBR).mulAdd(py, sb);

              GeoUtils.triangleNormal(rxN2, rxFL, rxFR, rxBR);
              rxN.set(rxN2);
              rxN.scl(-1f);

              baseSquare.addTriangles(rxFR, rxN2, rxTFR, rxN, rxTFL, rxN, rxFL, rxN2);
              baseSquare.addTriangles(rxBL, rxN2, rxTBL, rxN, rxTBR, rxN, rxBR, rxN2);
              baseSquare.addTriangles(rxBL, rxN2, rxBR, rxN2, rxFR, rxN2, rxFL, rxN2);
              baseSquare.addTriangles(rxTFL, rxN, rxTFR, rxN, rxTBR, rxN, rxTBL, rxN);

              rxFL.set(rxA).mulAdd(py, -0.015f);
              rxBL.set(rxFL);
              rxFL.mulAdd(pz, -0.095f);
              rxBL.mulAdd(pz, -0.145f);
              rxFR.set(verticalSide).mulAdd(py, -0.015f);
              rxBR.set(rxFR);
              rxFR.mulAdd(pz, 0.12f);
              rxBR.mulAdd(pz, 0.08f);

              rxTFL.set(rxFL).mulAdd(py, sb);
              rxTBL.set(rxBL).mulAdd(py, sb);
              rxTFR.set(rxFR).mulAdd(py, sb);
              rxTBR.set(rxBR).mulAdd(py, sb);

              GeoUtils.triangleNormal(rxN2, rxFL, rxFR, rxBR);
              rxN.set(rxN2);
              rxN.scl(-1f);

              baseSquare.addTriangles(rxFR, rxN2, rxTFR, rxN, rxTFL, rxN, rxFL, rxN2);
              baseSquare.addTriangles(rxBL, rxN2, rxTBL, rxN, rxTBR, rxN, rxBR, rxN2);
              baseSquare.addTriangles(rxBL, rxN2, rxBR, rxN2, rxFR, rxN2, rxFL, rxN2);
              baseSquare.addTriangles(rxTFL, rxN, rxTFR, rxN, rxTBR, rxN, rxTBL, rxN);
            }

            VectorPool.Vector3Pool.free(rxFL);
            VectorPool.Vector3Pool.free(rxTFL);
            VectorPool.Vector3Pool.free(rxBL);
            VectorPool.Vector3Pool.free(rxFR);
            VectorPool.Vector3Pool.free(rxTFR);
            VectorPool.Vector3Pool.free(rxBR);
            VectorPool.Vector3Pool.free(rxTBL);
            VectorPool.Vector3Pool.free(rxTBR);
            VectorPool.Vector3Pool.free(rxN);
            VectorPool.Vector3Pool.free(rxN2);
          }

          VectorPool.Vector3Pool.free(rxA);
          VectorPool.Vector3Pool.free(px);
          VectorPool.Vector3Pool.free(pz);
          VectorPool.Vector3Pool.free(py);
          VectorPool.Vector3Pool.free(verticalSide);
        }

        // every other step, a filler piece on the spine
        if (!isLowRes && variant != 5) {
          if (iter % 2 == 1) {
            Vector3 bottomFill = VectorPool.Vector3Pool.obtain();
            Vector3 bottomFillEnd = VectorPool.Vector3Pool.obtain();
            segment.getBankedPointAt(bottomFill, t + stepDistance * 0.5f, 0, -baseHeight + lowerBraceY, 0);
            segment.getBankedPointAt(bottomFillEnd, t + stepDistance * 0.5f, 0, -baseHeight + lowestRailY, 0);
            meshBuilder.getPart("track").setColor(GeoUtils.RED);
            TubeBuilder.buildCylinder(meshBuilder, "track", bottomFill, bottomFillEnd, trackWidthOffset, 3, false, 0);
            meshBuilder.getPart("track").setColor(GeoUtils.BLUE);
            VectorPool.Vector3Pool.free(bottomFill);
            VectorPool.Vector3Pool.free(bottomFillEnd);
          }
        }
        VectorPool.Vector3Pool.free(vertTop);
        VectorPool.Vector3Pool.free(vertBottom);
      }
    }
    VectorPool.Vector3Pool.free(a);
    VectorPool.Vector3Pool.free(b);
    VectorPool.Vector3Pool.free(c);
    VectorPool.Vector3Pool.free(d);
    VectorPool.Vector3Pool.free(e);
    VectorPool.Vector3Pool.free(f);
    VectorPool.Vector3Pool.free(g);
    VectorPool.Vector3Pool.free(h);
    VectorPool.Vector3Pool.free(p1);
    VectorPool.Vector3Pool.free(p2);
  }

  /** Hook for subclasses to select which cross-section pattern to use. */
  protected abstract int getVariant(TrackSegment segment);

  /**
   * Lays the longitudinal spine or lower tubes along the whole segment for variants 3 to 8; other
   * variants get none. Low res passes 8 and 1f where high res passes 12 and 0.5f.
   */
  @Override
  public void addMeshes(TrackMeshBuilder meshBuilder, boolean isLowRes) {
    TrackSegment segment = meshBuilder.getTrack();
    meshBuilder.getPart("track").setColor(GeoUtils.RED);
    int variant = getVariant(segment);

    if (variant == 3) {
      // Variant 3: one spine at (0, -2.2) with radius 0.16, using the defaults.
      meshBuilder.addTiledRing("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, 0, -baseHeight + spineHeight,
          sideRailHeight, 0);
    } else if (variant == 4) {
      // Variant 4: two tubes at x = ±0.6 and y = -2.55, radius 0.12.
      meshBuilder.addTiledRing("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, -supportHalfWidth,
          -baseHeight + braceDrop, stepHeight, 0);
      meshBuilder.addTiledRing("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, supportHalfWidth, -baseHeight + braceDrop,
          stepHeight, 0);
    } else if (variant == 5) {
      // Variant 5 has only the upper spine at -1.9, radius 0.22.
      meshBuilder.addTiledRing("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, 0, -baseHeight + lowerBraceY,
          trackWidthOffset, 0);
    } else if (variant == 6) {
      // Variant 6 adds a full lower spine at -2.46.
      meshBuilder.addTiledRing("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, 0, -baseHeight + lowerBraceY,
          trackWidthOffset, 0);
      meshBuilder.addTiledRing("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, 0, -baseHeight + lowestRailY,
          trackWidthOffset, 0);
    } else if (variant == 7) {
      meshBuilder.addTiledRing("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, 0, -baseHeight + lowerBraceY,
          trackWidthOffset, 0);
      // Variants 7 and 8 draw the lower spine with addAlternatingTiles instead, also passing
      // lowerBraceY, and differ only in the boolean they pass.
      meshBuilder.addAlternatingTiles("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, 0, -baseHeight + lowestRailY,
          trackWidthOffset, 0, false, -baseHeight + lowerBraceY);
    } else if (variant == 8) {
      meshBuilder.addTiledRing("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, 0, -baseHeight + lowerBraceY,
          trackWidthOffset, 0);
      meshBuilder.addAlternatingTiles("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, 0, -baseHeight + lowestRailY,
          trackWidthOffset, 0, true, -baseHeight + lowerBraceY);
    }
  }

  /**
   * The two running rails: black rings at x = ±0.5 and y = -1.35, radius 0.08; the cross bars from
   * addSleepers end inside them at ±0.38.
   */
  @Override
  public void addSides(TrackMeshBuilder meshBuilder, boolean isLowRes) {
    meshBuilder.getPart("track").setColor(GeoUtils.BLACK);

    meshBuilder.addTiledRing("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, -halfWidth, -baseHeight, bogieOffset, 0);
    meshBuilder.addTiledRing("track", isLowRes ? 8 : 12, isLowRes ? 1f : 0.5f, halfWidth, -baseHeight, bogieOffset, 0);
  }

  /**
   * Runs after super.initPartEffects(), so this ExtraShapes is the last thing put under the
   * LIM_TROUGH index. Its four prisms come in pairs mirrored about the centre line, one "extras"
   * and one "track" prism on each side.
   */
  @Override
  public void initPartEffects() {
    super.initPartEffects();
    ExtraShapes extraShapes = new ExtraShapes(PartEffect.PartType.LIM_TROUGH, -0.04f);
    extraShapes.addRectPrism("extras", true, GeoUtils.RED, 0.13f, 0.01f, 0.14f, 0.04f, 0.8f, true);
    extraShapes.addRectPrism("track", true, GeoUtils.RED, 0.22f, 0.1f, 0.08f, -0.020000003f, 0.8f, true);
    extraShapes.addRectPrism("extras", true, GeoUtils.RED, -0.01f, -0.13f, 0.14f, 0.04f, 0.8f, true);
    extraShapes.addRectPrism("track", true, GeoUtils.RED, -0.1f, -0.22f, 0.08f, -0.020000003f, 0.8f, true);
    partEffects.put(PartEffect.PartType.LIM_TROUGH.index, extraShapes);
  }

  public void onLoad() {
  }

  /**
   * Walks the track in two passes and returns out set to (startDistance, startLaunch, 0), or (-1,
   * -1, 0) when any stage fails. The first pass finds the lift and hill; the second calls
   * addSupportColumns, which draws into modelBuilder when it succeeds, so at most two column pairs
   * are added, one at the lead-in and one at the launch point.
   */
  public Vector3 findLaunchRange(Vector3 out, Coaster coaster, ModelBuilderBase modelBuilder, Terrain terrain) {
    // Locks because pos, prevPos, tangent and normal are instance state that two concurrent calls
    // would otherwise overwrite.
    synchronized (this) {

      // Find the lift hill and the lowest and highest points along it
      float minLiftAngle = Float.MAX_VALUE;
      float hillLiftAngle = Float.MIN_VALUE;
      float startDistance = -1;
      boolean foundLift = false;
      boolean foundHill = false;
      float endDistance = -1;
      // Segments are skipped until one of type 1 or 2 has set startDistance; after that every
      // segment is sampled.
      for (int segmentIndex = 0; segmentIndex < coaster.getSegmentCount(); segmentIndex++) {
        TrackSegment segment = coaster.getSegment(segmentIndex);
        if (segment.type != 1 && segment.type != 2 && startDistance == -1) {
          continue;
        }
        float segLength = segment.getLength();
        float stepDistance = GeoUtils.stepSizeFor(stepLength, segLength);

        segment.getDirectionAt(pos, 0);
        // Samples start one step in, compared with the direction at 0, and run to the segment's
        // end; the half-step margin keeps float drift from dropping the last sample.
        for (float t = stepDistance; t < segLength + stepDistance * 0.5f; t += stepDistance) {
          prevPos.set(pos);
          segment.getDirectionAt(pos, t);
          segment.getPositionAt(tangent, t);
          // compute start of the lift
          if (segment.type == 1 || segment.type == 2) {
            // The lift starts at the first sample on a type 1 or 2 segment whose direction y is
            // positive and has grown since the previous sample; while this holds, minLiftAngle
            // keeps the lowest position y.
            if (pos.y > prevPos.y + 1e-6 && pos.y > 0 && !foundLift) {
              if (startDistance == -1) {
                startDistance = segment.getOffset() + t;
              }
              if (tangent.y < minLiftAngle) {
                minLiftAngle = tangent.y;
              }
            }
          }
          // The lift is over at the first sample, after the start, where direction y falls.
          if (pos.y < prevPos.y && startDistance != -1) {
            foundLift = true;
          }
          // Between the lift's end and the hill's end, the highest and lowest position y go into
          // hillLiftAngle and minLiftAngle.
          if (!foundHill && foundLift) {
            if (tangent.y > hillLiftAngle) {
              hillLiftAngle = tangent.y;
            }
            if (tangent.y < minLiftAngle) {
              minLiftAngle = tangent.y;
            }
          }
          // The hill ends at the first sample pointing downward; until then endDistance follows
          // each sample after the lift, and a normal with y at or below zero there makes the whole
          // search fail.
          if (pos.y < 0 && !foundHill) {
            endDistance = segment.getOffset() + t;
            foundHill = true;
            break;
          } else if (foundLift && !foundHill) {
            endDistance = segment.getOffset() + t;
            // give up if the track turns over before the hill ends
            segment.getNormalAt(normal, t);
            if (normal.y <= 0) {
              return out.set(-1, -1, 0);
            }
          }
          if (foundHill && foundLift) {
            break;
          }
        }

        // A segment that did not finish both stages passes its state on to the next one.
        if (!foundHill || !foundLift) {
          continue;
        }

        break;
      }
      if (!foundLift || !foundHill) {
        return out.set(-1, -1, 0);
      }

      // Now the lift is found, look for where launch would be valid
      boolean foundLeadIn = false;
      boolean foundLaunch = false;
      float startLaunch = -1;
      // Second pass: segments ending before startDistance are skipped, and the scan stops once the
      // launch is found.
      for (int segment_index = 0; segment_index < coaster.getSegmentCount(); segment_index++) {
        TrackSegment segment = coaster.getSegment(segment_index);
        float length = segment.getLength();
        float stepDist = GeoUtils.stepSizeFor(stepLength, length);
        float start = segment.getOffset();
        if (start + length < startDistance) {
          continue;
        }
        if (start > startLaunch && foundLaunch) {
          break;
        }

        for (float u = 0; u < length - stepDist * 0.5f; u += stepDist) {
          float startLeadIn = u + start;
          if (startLeadIn < startDistance) {
            continue;
          }
          segment.getPositionAt(tangent, u);

          if (!foundLeadIn) {
            // The lead-in is the first sample whose height has risen more than 70% of the way from
            // minLiftAngle to hillLiftAngle and where columns can stand; with a minimum of 2 and a
            // hill of 32 that is any height above 23.
            if (tangent.y - minLiftAngle > 0.7f * (hillLiftAngle - minLiftAngle)) {
              boolean gross = addSupportColumns(coaster, modelBuilder, terrain, startLeadIn);
              if (gross) {
                foundLeadIn = true;
              }
            }
          } else if (startLeadIn > endDistance &&
              tangent.y - minLiftAngle < 0.7f * (hillLiftAngle - minLiftAngle) + 1f) {
            // After the lead-in, the launch is the first sample past endDistance whose height is
            // below that threshold plus one, 24 in the example above, and where columns can stand.
            boolean gross = addSupportColumns(coaster, modelBuilder, terrain, startLeadIn);
            if (gross) {
              startLaunch = startLeadIn;
              foundLaunch = true;
            }
          }

          if (foundLaunch) {
            break;
          }
        }
      }
      if (!foundLift || !foundHill || !foundLaunch) {
        return out.set(-1, -1, 0);
      }
      // The x value is the lift start from the first pass, not the lead-in point.
      return out.set(startDistance, startLaunch, 0);
    }
  }

  /**
   * Returns 29 label entries in a fixed order: fifteen single parts, then rail, brace and spine
   * entries for sets 2 to 5, whose keys add ":" and the number, then supports and tunnels.
   */
  @Override
  public List<Pair<String, Pair<String, Color>>> getPartColors(Coaster coaster) {
    List<Pair<String, Pair<String, Color>>> ret = new ArrayList<>();
    ret.add(createLabelEntry(coaster, "Train Trim", "Wings", new Color(0.9f, 0.9f, 0.2f, 0.5f)));
    ret.add(createLabelEntry(coaster, "Train Body", "Shell", new Color(0.9f, 0.5f, 0.2f, 0.5f)));
    ret.add(createLabelEntry(coaster, "Seats", "Seats", new Color(0.3f, 0.3f, 0.34f, 0.2f)));
    ret.add(createLabelEntry(coaster, "Restraints", "Restraints", new Color(0.6f, 0.3f, 0.24f, 0)));
    ret.add(createLabelEntry(coaster, "Train Base", "Base", new Color(0.25f, 0.25f, 0.25f, 0.3f)));
    ret.add(createLabelEntry(coaster, "Wheel Chassis", "Wheel_Frame", new Color(0.1f, 0.2f, 0.1f, 0.5f)));
    ret.add(createLabelEntry(coaster, "Wheels", "Wheel", new Color(1, 1, 1, 0)));
    ret.add(createLabelEntry(coaster, "Catwalk", "catwalk", new Color(0.5f, 0.5f, 0.5f, 0.5f)));
    ret.add(createLabelEntry(coaster, "Chains", "chain", new Color(0.5f, 0.5f, 0.5f, 0.3f)));
    ret.add(createLabelEntry(coaster, "Magnetic Fins", "fin", new Color(0.9f, 0.9f, 0.9f, 1f)));
    ret.add(createLabelEntry(coaster, "Launch / Brake", "launchbrake", new Color(0.5f, 0.5f, 0.5f, 0.5f)));
    ret.add(createLabelEntry(coaster, "Track", "track", new Color(0.96f, 0.2f, 0.2f, 1f)));
    ret.add(createLabelEntry(coaster, "Track Rails", "track_rails", new Color(0.96f, 0.2f, 0.2f, 1f)));
    ret.add(createLabelEntry(coaster, "Track Braces", "track_brace", new Color(0.96f, 0.2f, 0.2f, 1f)));
    ret.add(createLabelEntry(coaster, "Track Spine", "track_spine_1", new Color(0.96f, 0.2f, 0.2f, 1f)));
    for (int i = 2; i <= 5; i++) {
      ret.add(createLabelEntry(coaster, "Track Rails " + i, "track_rails:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
      ret.add(createLabelEntry(coaster, "Track Braces " + i, "track_brace:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
      ret.add(createLabelEntry(coaster, "Track Spine " + i, "track_spine_1:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
    }
    ret.add(createLabelEntry(coaster, "Supports", "supports", new Color(0.4f, 0.4f, 0.4f, 1f)));
    ret.add(createLabelEntry(coaster, "Tunnels", "tunnel", new Color(0.5f, 0.5f, 0.5f, 0.2f)));
    return ret;
  }
}
