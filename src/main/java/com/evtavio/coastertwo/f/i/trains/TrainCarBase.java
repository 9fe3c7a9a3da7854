/*
 * Abstract track-piece base that sets its own dimensions and the brake, fin, tire, chain and
 * launch part types it allows, then builds each segment's mesh in separate passes. The passes are
 * details (catwalks, tunnel, station platform or a part effect picked by segment type), sleepers
 * and braces stepped along the length, a spine tube, and the two side rails. It also builds
 * supports and lists the legend colours for named parts. Each mesh method reads the segment from
 * the builder and sets the "track" part colour before adding geometry. addDetails draws the
 * station with stationMesh as last built by onThresholdChanged. Pooled vectors are freed before
 * the method that borrowed them returns.
 */
package com.evtavio.coastertwo.f.i.trains;

import app.Game;
import app.camera.ModelBuilderBase;
import app.camera.TubeBuilder;
import app.geometry.GeoUtils;
import app.util.Pair;
import app.pool.VectorPool;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.game.mesh.supports.CatwalkMeshBuilder;
import com.evtavio.coastertwo.track.supports.SupportMeshBuilder;
import com.evtavio.coastertwo.track.supports.TunnelMeshBuilder;

import java.util.ArrayList;
import java.util.List;

abstract public class TrainCarBase extends TrackPiece {
  /**
   * Passed as the last argument of addExtrudedPolygon when sleepers use an extruded profile.
   */
  protected boolean mirrorTrack = false;
  protected float wheelWidth = 0.08f;
  /**
   * Scaled by 0.8 and subtracted below baseHeight to set the catwalk height: -1.35 - 0.7 * 0.8 =
   * -1.91 with the defaults.
   */
  protected float railInset = 0.7f;
  protected float floorY = -1.02f;
  protected float railWidth = 1f;
  protected float braceThickness = 0.05f;
  protected float braceLength = 0.8f;
  /**
   * Radius of the spine tube and of each half-circle in the custom spine cross-section.
   */
  protected float tubeRadius = 0.21f;
  /**
   * Moves the spine tube along the direction axis below -baseHeight, and also lowers the support
   * height in buildSupports.
   */
  protected float tubeOffset = -0.6f;
  protected float trackThickness = 0.055f;
  /**
   * Neither profile is assigned here; addSleepers picks plainTrackMesh for brace type 0 and
   * altTrackMesh for any other brace type.
   */
  protected TrackMeshBuilder.PolygonShape plainTrackMesh;
  protected TrackMeshBuilder.PolygonShape altTrackMesh;
  /**
   * Rebuilt by onThresholdChanged and drawn by addDetails on type 4 segments.
   */
  protected TrackMeshBuilder.PolygonShape stationMesh;
  protected float shadowRadius = 0.32f;
  protected float wheelBase;
  protected boolean hasTrackSides = true;

  /**
   * Delegates with isSpecialUse set to false.
   */
  public TrainCarBase(
      Game game,
      String key,
      String name) {
    this(game, key, name, false);
  }

  public TrainCarBase(
      Game game,
      String key,
      String name,
      boolean isSpecialUse) {
    super(game, key, name, isSpecialUse);
    // These assignments run after the super constructor, so they replace the inherited values for
    // every subclass.
    halfWidth = 0.5f;
    stepLength = 1.15f;
    baseHeight = 1.35f;
    railX = 0.242f;
    trackRadius = 2.9f;
    brakeBaseY = -0.1f;
    finOffset = -0.06f;
    tireOffset = -0.06f;
    troughOffset = -0.06f;
    chainOffset = -0.02f;
    catwalkAllowed = true;

    // Lets addMeshes read the per-segment visualSpineThickness0123 instead of the piece-type
    // default.
    this.hasSpineSize = true;
    frontTypes.add(PartEffect.PartType.FRICTION_BRAKE);
    frontTypes.add(PartEffect.PartType.SIDE_FIN_BRAKE);
    frontTypes.add(PartEffect.PartType.MAGNETIC_FIN);
    frontTypes.add(PartEffect.PartType.NARROW_MAGNETIC_FINS);
    frontTypes.add(PartEffect.PartType.BROAD_MAGNETIC_FINS);
    frontTypes.add(PartEffect.PartType.DRIVE_TIRE_VERTICAL);
    frontTypes.add(PartEffect.PartType.DRIVE_TIRE_HORIZONTAL);
    frontTypes.add(PartEffect.PartType.CHAIN);

    // Rear types repeat the front list and add CABLE_LAUNCH, which the front list lacks.
    rearTypes.add(PartEffect.PartType.FRICTION_BRAKE);
    rearTypes.add(PartEffect.PartType.SIDE_FIN_BRAKE);
    rearTypes.add(PartEffect.PartType.MAGNETIC_FIN);
    rearTypes.add(PartEffect.PartType.NARROW_MAGNETIC_FINS);
    rearTypes.add(PartEffect.PartType.BROAD_MAGNETIC_FINS);
    rearTypes.add(PartEffect.PartType.CABLE_LAUNCH);
    rearTypes.add(PartEffect.PartType.DRIVE_TIRE_VERTICAL);
    rearTypes.add(PartEffect.PartType.DRIVE_TIRE_HORIZONTAL);
    rearTypes.add(PartEffect.PartType.CHAIN);
  }

  @Override
  public void addDetails(TrackMeshBuilder builder, boolean performanceEnabled) {
    TrackSegment segment = builder.getTrack();
    builder.getPart("track").setColor(GeoUtils.BLUE);
    float trackLength = segment.getLength();

    // With default visuals the left catwalk appears on powered segment types; otherwise only the
    // segment's own flag decides. It sits at +(halfWidth + 0.7) sideways and the right one mirrors
    // it at the negative offset.
    if ((segment.visualUseDefaults && TrackPiece.isPoweredType(segment.type)) || (!segment.visualUseDefaults && segment.visualLeftCatwalk)) {
      CatwalkMeshBuilder.buildTrackMesh(segment.getTrack(), segment, builder, -baseHeight - railInset * 0.8f,
          floorY, halfWidth + 0.7f, railWidth, performanceEnabled);
    }
    if ((segment.visualUseDefaults && TrackPiece.isLimType(segment.type)) || (!segment.visualUseDefaults && segment.visualRightCatwalk)) {
      CatwalkMeshBuilder.buildTrackMesh(segment.getTrack(), segment, builder, -baseHeight - railInset * 0.8f,
          floorY, -halfWidth - 0.7f, railWidth, performanceEnabled);
    }

    // A tunnel is only built from custom visuals; default visuals never add one.
    if (!segment.visualUseDefaults) {
      // Tunnel
      if (segment.visualTunnel) {
        TunnelMeshBuilder.buildTunnel(segment.getTrack(), segment, builder, performanceEnabled);
      }
    }

    // Type 4 draws the station platform, 3 the segment's brake part, 2 its launch part and 1 a
    // chain. Any other type adds nothing further.
    switch (segment.type) {
      case 4: {
        builder.addPolygon("station", stationMesh, trackLength * 0.5f, trackLength, false, true);
        break;
      }
      case 3: {
        applyPartEffect(segment.getBrakeSetting().type, performanceEnabled, builder);
        break;
      }
      case 2: {
        applyPartEffect(segment.getLaunchSetting().type, performanceEnabled, builder);
        break;
      }
      case 1: {
        applyPartEffect(PartEffect.PartType.CHAIN, performanceEnabled, builder);
        break;
      }

    }
  }

  // Builds the station platform outline as x/y pairs.
  @Override
  protected void onThresholdChanged() {
    // There are eight x/y corners traced in order: the railing top and platform edge on the left,
    // the outer edge and underside, then mirrored back up the right side. Heights are measured
    // from the car centre, which lies baseHeight below the track.
    float[] stationPerimeter = new float[16];
    float halfWidth = this.halfWidth;
    float railSpacing = this.railSpacing;
    stationPerimeter[0] = -halfWidth - railSpacing;
    float baseHeight = this.baseHeight;
    float tilt = this.tilt;
    float railHeight = this.railHeight;
    stationPerimeter[1] = -baseHeight + tilt + railHeight;

    stationPerimeter[2] = -halfWidth - railSpacing;
    stationPerimeter[3] = -baseHeight + tilt;

    float maxSpeedFactor = this.maxSpeedFactor;
    // The outer platform edge extends past the railing by maxSpeedFactor, and the underside drops
    // by threshold below the deck height.
    stationPerimeter[4] = -halfWidth - railSpacing - maxSpeedFactor;
    stationPerimeter[5] = -baseHeight + tilt;

    float threshold = this.threshold;
    stationPerimeter[6] = -halfWidth - railSpacing - maxSpeedFactor;
    stationPerimeter[7] = -baseHeight + tilt - threshold;

    stationPerimeter[8] = halfWidth + railSpacing + maxSpeedFactor;
    stationPerimeter[9] = -baseHeight + tilt - threshold;

    stationPerimeter[10] = halfWidth + railSpacing + maxSpeedFactor;
    stationPerimeter[11] = -baseHeight + tilt;

    stationPerimeter[12] = halfWidth + railSpacing;
    stationPerimeter[13] = -baseHeight + tilt;

    stationPerimeter[14] = halfWidth + railSpacing;
    stationPerimeter[15] = -baseHeight + tilt + railHeight;
    stationMesh = new TrackMeshBuilder.PolygonShape(stationPerimeter, false);
  }

  @Override
  public void buildSupports(Coaster coaster, Terrain terrain, ModelBuilderBase builder) {
    // Support height is baseHeight - tubeOffset - 0.5, so 1.35 + 0.6 - 0.5 = 1.45 with the
    // defaults.
    SupportMeshBuilder.buildSupports(coaster, terrain, builder, baseHeight - tubeOffset - 0.5f, shadowRadius,
        12f, false);
  }

  @Override
  public void addSleepers(TrackMeshBuilder builder, boolean performanceEnabled) {
    TrackSegment segment = builder.getTrack();
    builder.getPart("track").setColor(GeoUtils.GREEN);
    float trackLength = segment.getLength();
    // The step is derived from stepLength 1.15 and the segment length, so sleepers spread across
    // the whole segment.
    float trackStepSize = GeoUtils.stepSizeFor(stepLength, trackLength);
    // The piece is looked up from the segment's track type, not taken from this instance. The
    // sleeper counts as a central spine only when that piece has a spine size and its layer count
    // (defaults) or custom spine thickness is zero.
    boolean isCentralSpine =
        TrackPiece.byName(segment.getTrack().type).hasSpineSize &&
            (segment.visualUseDefaults
                ? TrackPiece.byName(segment.getTrack().type).getTrackLayers(segment.type)
                : segment.visualSpineThickness0123) == 0;
    // Brace type stays 0 unless the piece has braces; then it comes from getLaunchSeats with
    // defaults or from the segment's own brace setting.
    int braceType = 0;
    if (TrackPiece.byName(segment.getTrack().type).hasBrace) {
      braceType =
          segment.visualUseDefaults ? getLaunchSeats(segment.type) : segment.visualSkyrocketBraceType;
    }

    // Stops half a step short of the end, so no sleeper lands on the far end. Example: length 10,
    // step 1 gives sleepers at 0 through 9.
    for (float i = 0; i < trackLength - trackStepSize * 0.5f; i += trackStepSize) {
      // A flat crossbar is used for a central spine with brace type 0, or for brace type 2; every
      // other case extrudes a profile.
      if ((isCentralSpine && braceType == 0) || braceType == 2) {
        builder.addSupport("track", halfWidth, braceThickness, -halfWidth, -braceThickness, i, trackThickness);
        // Skipped at i = 0 because the diagonal needs the previous step's position.
        if (braceType == 0 && i > trackStepSize * 0.5f) {
          // Diagonal cross brace between this step and the previous one.
          Vector3 point1 = VectorPool.Vector3Pool.obtain();
          Vector3 point2 = VectorPool.Vector3Pool.obtain();
          Vector3 normal = VectorPool.Vector3Pool.obtain();
          Vector3 sideNormal = VectorPool.Vector3Pool.obtain();
          segment.getPositionAt(point1, i);
          segment.getPositionAt(point2, i - trackStepSize);
          // point1 drops baseHeight along the direction axis and shifts halfWidth - 0.9 = -0.4
          // along the left axis. point2, one step back, shifts +0.4, so the cylinder runs
          // diagonally across the track.
          GeoUtils.addScaledVector(
              GeoUtils.addScaledVector(
                  point1, segment.getDirectionAt(normal, i), -baseHeight),
              segment.getLeftAt(sideNormal, i), halfWidth - 0.9f);
          GeoUtils.addScaledVector(
              GeoUtils.addScaledVector(
                  point2, segment.getDirectionAt(normal, i - trackStepSize), -baseHeight),
              segment.getLeftAt(sideNormal, i - trackStepSize), -halfWidth + 0.9f);
          // A thin three-sided cylinder of half the track thickness, coloured as track.
          TubeBuilder.buildCylinder(builder, "track", point1, point2, 0.5f * trackThickness, 3, false, 0.1f);
          VectorPool.Vector3Pool.free(point1);
          VectorPool.Vector3Pool.free(point2);
          VectorPool.Vector3Pool.free(normal);
          VectorPool.Vector3Pool.free(sideNormal);
        }
      } else {
        // In performance mode the profile gets zero depth instead of trackThickness.
        builder.addExtrudedPolygon("track", braceType == 0 ? plainTrackMesh : altTrackMesh,
            i, (performanceEnabled ? 0 : trackThickness), false, false, mirrorTrack);
      }
    }
  }

  @Override
  public void addMeshes(TrackMeshBuilder builder, boolean performanceEnabled) {
    TrackSegment segment = builder.getTrack();
    builder.getPart("track").setColor(GeoUtils.BLUE);

    float spineRailBraceAStart, spineRailBraceAEnd;

    // getTrackLayers minus 1 maps thickness 1 to depth 0. The non-default branch uses
    // visualSpineThickness0123, where 0 means no spine, 1 through 3 mean constant depths 0 through
    // 2, and 4 through 9 mean tapers from a start depth to an end depth.
    if (segment.visualUseDefaults || !hasSpineSize) {
      // Calculate brace angles based on the piece type.
      spineRailBraceAEnd = spineRailBraceAStart = getTrackLayers(segment.type) - 1;
    } else {
      switch (segment.visualSpineThickness0123) {
        case 0: {
          // A spine thickness of 0 draws no spine at all.
          return;
        }
        // Covers value 1 and any value without its own case, giving constant depth 0.
        default: {
          spineRailBraceAStart = spineRailBraceAEnd = 0;
          break;
        }
        case 2: {
          spineRailBraceAStart = spineRailBraceAEnd = 1;
          break;
        }
        case 3: {
          spineRailBraceAStart = spineRailBraceAEnd = 2;
          break;
        }
        case 9: {
          spineRailBraceAStart = 1;
          spineRailBraceAEnd = 0;
          break;
        }
        case 8: {
          spineRailBraceAStart = 2;
          spineRailBraceAEnd = 0;
          break;
        }
        case 4: {
          spineRailBraceAStart = 0;
          spineRailBraceAEnd = 1;
          break;
        }
        case 6: {
          spineRailBraceAStart = 1;
          spineRailBraceAEnd = 2;
          break;
        }
        case 5: {
          spineRailBraceAStart = 0;
          spineRailBraceAEnd = 2;
          break;
        }
        case 7: {
          spineRailBraceAStart = 2;
          spineRailBraceAEnd = 1;
          break;
        }

      }
    }

    // With zero depth at both ends a uniform round tube is tiled along the segment. It has 8 or 16
    // sides and a step of double or half stepLength.
    if (spineRailBraceAStart == 0 && spineRailBraceAEnd == 0) {
      float trackLength = segment.getLength();
      float trackStepSize = GeoUtils.stepSizeFor(stepLength * (performanceEnabled ? 2 : 0.5f), trackLength);
      builder.addTiledSegments("track", performanceEnabled ? 8 : 16, trackStepSize, 0, -baseHeight + tubeOffset, tubeRadius, 0, true,
          true);
    } else {

      // Otherwise the spine has a stretched cross-section: a top half-circle around point1 and a
      // bottom half-circle around point2, which lies deeper.
      float trackLength = segment.getLength();
      float trackStepSize = GeoUtils.stepSizeFor(stepLength * (performanceEnabled ? 1 : 0.5f), trackLength);
      Vector3 point1 = VectorPool.Vector3Pool.obtain();
      Vector3 point2 = VectorPool.Vector3Pool.obtain();
      Vector3 normal = VectorPool.Vector3Pool.obtain();
      Vector3 sideNormal = VectorPool.Vector3Pool.obtain();
      Vector3 tempVector = VectorPool.Vector3Pool.obtain();
      int circleSubdivisions = 3;
      // Integer division gives 60 degrees, so each half-circle has points at 0, 60, 120 and 180
      // degrees.
      float deltaRad = 180 / circleSubdivisions;
      // Slots 0-7 hold the previous ring, slots 8-15 the current one.
      Vector3[] circlePoints1 = new Vector3[16];
      for (int i = 0; i < 16; i++) {
        circlePoints1[i] = VectorPool.Vector3Pool.obtain();
      }
      Vector3[] circleNormals1 = new Vector3[16];
      for (int i = 0; i < 16; i++) {
        circleNormals1[i] = VectorPool.Vector3Pool.obtain();
      }
      // Runs half a step past the length, so the final ring sits at the segment's end.
      for (float i = 0; i < trackLength + trackStepSize * 0.5f; i += trackStepSize) {
        segment.getPositionAt(point1, i);
        segment.getDirectionAt(normal, i);
        GeoUtils.addScaledVector(
            point1, normal, -baseHeight + tubeOffset);
        point2.set(point1);
        // Depth is interpolated linearly from start to end and each level adds 0.2. Example: start
        // 2, end 0, at mid-length the depth is 1 and point2 lies 0.2 beyond point1.
        GeoUtils.addScaledVector(point2, normal, -0.2f * (spineRailBraceAStart + i / trackLength * (spineRailBraceAEnd - spineRailBraceAStart)));
        segment.getLeftAt(sideNormal, i);
        float offset = 0;
        // Angles run 0, 60, 120, 180 on point1, then 180, 240, 300, 360 on point2. The 180 and 0
        // angles repeat, which joins the two half-circles with straight flanks.
        for (int c = 0; c < 8; c++) {
          GeoUtils.addScaledVector(
                  GeoUtils.addScaledVector(circleNormals1[8 + c].set(0, 0, 0), sideNormal, MathUtils.cosDeg(offset)), normal,
                  MathUtils.sinDeg(offset))
              .nor();
          if (c < 4) {
            circlePoints1[8 + c].set(point1).add(tempVector.set(circleNormals1[8 + c]).scl(tubeRadius));
            // Skipping the increment here makes slot 4 reuse 180 degrees, placed around point2.
            if (c == 3) continue;
          }
          else {
            circlePoints1[8 + c].set(point2).add(tempVector.set(circleNormals1[8 + c]).scl(tubeRadius));
          }
          offset += deltaRad;
        }
        // From the second ring on, each of the 8 ring edges is joined to the previous ring with a
        // quad; slot 7 wraps back to slot 0.
        if (i > trackStepSize * 0.5f) {
          for (int c = 0; c < 8; c++) {
            builder.getPart("track").addTriangles(circlePoints1[c], circleNormals1[c], circlePoints1[c + 1 >= 8 ? 0 : c + 1],
                circleNormals1[c + 1 >= 8 ? 0 : c + 1], circlePoints1[8 + (c + 1 >= 8 ? 0 : c + 1)],
                circleNormals1[8 + (c + 1 >= 8 ? 0 : c + 1)], circlePoints1[8 + c], circleNormals1[8 + c]);
          }
          // Only on the last ring, the open end is capped with a fan from slot 8 through slots 9
          // to 15.
          if (i > trackLength - trackStepSize * 0.5f) {
            for (int c = 9; c < 15; c++) {
              builder.getPart("track").addFlatTriangle(circlePoints1[8], circlePoints1[c + 0], circlePoints1[c + 1], false);
            }
          }
        } else {
          // The first ring is capped with the opposite winding so that end faces outward the other
          // way.
          for (int c = 9; c < 15; c++) {
            builder.getPart("track").addFlatTriangle(circlePoints1[8], circlePoints1[c + 0], circlePoints1[c + 1], true);
          }
        }
        // Copying the current ring into slots 0-7 makes it the previous ring for the next step.
        for (int c = 0; c < 8; c++) {
          circleNormals1[c].set(circleNormals1[c + 8]);
          circlePoints1[c].set(circlePoints1[c + 8]);
        }

      }
      // All 37 pooled vectors (5 singles and two arrays of 16) are returned.
      VectorPool.Vector3Pool.free(point1);
      VectorPool.Vector3Pool.free(point2);
      VectorPool.Vector3Pool.free(normal);
      VectorPool.Vector3Pool.free(sideNormal);
      VectorPool.Vector3Pool.free(tempVector);
      for (int i = 0; i < 16; i++) {
        VectorPool.Vector3Pool.free(circlePoints1[i]);
      }
      for (int i = 0; i < 16; i++) {
        VectorPool.Vector3Pool.free(circleNormals1[i]);
      }
    }
  }

  @Override
  public void addSides(TrackMeshBuilder builder, boolean performanceEnabled) {
    // In performance mode the rails use 8 sides and step 1; otherwise 12 sides and step 0.5. Each
    // rail has radius wheelWidth at -baseHeight.
    builder.getPart("track").setColor(GeoUtils.RED);
    // One run on each side, at -halfWidth and +halfWidth.
    builder.addTiledRing("track", (performanceEnabled ? 8 : 12), (performanceEnabled ? 1 : 0.5f),
        -halfWidth, -baseHeight, wheelWidth, 0);
    builder.addTiledRing("track", (performanceEnabled ? 8 : 12), (performanceEnabled ? 1 : 0.5f),
        halfWidth, -baseHeight, wheelWidth, 0);
  }

  /**
   * Empty hook; subclasses can override it.
   */
  public void onReady() {
  }

  @Override
  public List<Pair<String, Pair<String, Color>>> getPartColors(Coaster builder) {
    // Each entry pairs a display label with a part key and its default colour.
    List<Pair<String, Pair<String, Color>>> legendEntries = new ArrayList<>();
    legendEntries.add(createLabelEntry(builder, "Train Trim", "Wings", new Color(0.9f, 0.9f, 0.2f, 0.5f)));
    legendEntries.add(createLabelEntry(builder, "Train Body", "Shell", new Color(0.9f, 0.5f, 0.2f, 0.5f)));
    legendEntries.add(createLabelEntry(builder, "Seats", "Seats", new Color(0.3f, 0.3f, 0.34f, 0.2f)));
    legendEntries.add(createLabelEntry(builder, "Restraints", "Restraints", new Color(0.6f, 0.3f, 0.24f, 0.0f)));
    legendEntries.add(createLabelEntry(builder, "Train Base", "Base", new Color(0.25f, 0.25f, 0.25f, 0.3f)));
    legendEntries.add(
        createLabelEntry(builder, "Wheel Chassis", "Wheel_Frame", new Color(0.1f, 0.2f, 0.1f, 0.5f)));
    legendEntries.add(createLabelEntry(builder, "Wheels", "Wheel", new Color(1f, 1f, 1f, 0f)));
    legendEntries.add(createLabelEntry(builder, "Catwalk", "catwalk", new Color(0.5f, 0.5f, 0.5f, 0.5f)));
    legendEntries.add(createLabelEntry(builder, "Chains", "chain", new Color(0.5f, 0.5f, 0.5f, 0.3f)));
    legendEntries.add(createLabelEntry(builder, "Magnetic Fins", "fin", new Color(0.9f, 0.9f, 0.9f, 1.0f)));
    legendEntries.add(
        createLabelEntry(builder, "Launch / Brake", "launchbrake", new Color(0.5f, 0.5f, 0.5f, 0.5f)));
    legendEntries.add(createLabelEntry(builder, "Track", "track", new Color(0.96f, 0.2f, 0.2f, 1.0f)));
    legendEntries.add(createLabelEntry(builder, "Track Rails", "track_rails", new Color(0.96f, 0.2f, 0.2f, 1.0f)));
    legendEntries.add(
        createLabelEntry(builder, "Track Braces", "track_brace", new Color(0.96f, 0.2f, 0.2f, 1.0f)));
    legendEntries.add(
        createLabelEntry(builder, "Track Spine", "track_spine_1", new Color(0.96f, 0.2f, 0.2f, 1.0f)));
    // Adds rails, braces and spine entries for numbered variants 2 to 5, keyed with a ":" suffix.
    // This gives 12 entries and 29 in total.
    for (int i = 2; i <= 5; ++i) {
      legendEntries.add(createLabelEntry(builder, "Track Rails " + i, "track_rails:" + i, new Color(0.96f, 0.2f, 0.2f, 1.0f)));
      legendEntries.add(
          createLabelEntry(builder, "Track Braces " + i, "track_brace:" + i, new Color(0.96f, 0.2f, 0.2f, 1.0f)));
      legendEntries.add(
          createLabelEntry(builder, "Track Spine " + i, "track_spine_1:" + i, new Color(0.96f, 0.2f, 0.2f, 1.0f)));
    }
    legendEntries.add(
        createLabelEntry(builder, "Supports", "supports", new Color(0.4f, 0.4f, 0.4f, 1.0f)));
    legendEntries.add(createLabelEntry(builder, "Tunnels", "tunnel", new Color(0.5f, 0.5f, 0.5f, 0.2f)));
    return legendEntries;
  }

}
