/*
 * Defines a single-rail track type whose rail is three profiles swept along each segment.
 * Per-segment catwalks, tunnels, station outlines and part effects are added on top. The
 * constructor registers the narrow-fin, friction-brake and chain part types before building part
 * effects, and initPartEffects then swaps in its own friction-brake shape. onThresholdChanged
 * rebuilds the outline that addDetails uses for station segments. getPartColors builds its list
 * from scratch.
 */
package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.game.mesh.supports.CatwalkMeshBuilder;
import com.evtavio.coastertwo.track.supports.ExtraShapes;
import com.evtavio.coastertwo.track.supports.SupportMeshBuilder;
import com.evtavio.coastertwo.track.supports.TunnelMeshBuilder;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;

import java.util.ArrayList;
import java.util.List;

import app.Game;
import app.geometry.GeoUtils;
import app.camera.ColoredModel;
import app.camera.ModelBuilderBase;
import app.util.Pair;

public class SingleRailCoaster extends TrackPiece {
  /**
   * Assigned only in onThresholdChanged, so it stays null until that method runs; addDetails needs
   * it for station segments.
   */
  protected TrackMeshBuilder.PolygonShape hitbox;
  /**
   * Serves as a vertical depth. addSides ends the profile at -trackWidth (-0.7), and catwalks sit
   * at -baseHeight - 0.8 × trackWidth.
   */
  protected float trackWidth = 0.7f;
  protected float supportWidth = 0.32f;
  protected float railOffsetZ = -1.02f;
  protected float railScale = 1f;
  protected float railDepth = 0.2f;
  protected float bottomOffset = 0.05f;
  protected float sideRailWidth = 0.16f;
  protected boolean hasBrakeSections;

  public SingleRailCoaster(Game game) {
    super(game, "raptor", "Single Rail");
    trackColor = new float[] {1.09f, 1.09f, 1.09f};
    supportColor = new float[] {0.3f, 0.3f, 0.3f};
    // Runs before the assignments below, so any field an override sets here is overwritten if this
    // constructor also assigns it. Like any call made from a constructor, the override also runs
    // before the subclass's own field initializers.
    setupDefaults();
    segmentsPerRow = 1;
    rowCount = 1;
    halfWidth = 0.2f;
    baseHeight = 1.2f;
    railPositions = new float[] {0};
    offsets = new float[] {0};
    seatHeight = 1.4f;
    bodyHeight = 1.5f;
    hasBrakeSections = true;
    brakeBaseY = -0.1f;
    finOffset = -0.06f;
    tireOffset = -0.06f;
    troughOffset = -0.06f;
    chainOffset = -0.06f;
    // Every part type added to frontTypes is also added to rearTypes. These are registered
    // before initPartEffects(), so they exist when the effects are built.
    frontTypes.add(PartEffect.PartType.NARROW_MAGNETIC_FINS);
    frontTypes.add(PartEffect.PartType.FRICTION_BRAKE);
    frontTypes.add(PartEffect.PartType.CHAIN);
    rearTypes.add(PartEffect.PartType.NARROW_MAGNETIC_FINS);
    rearTypes.add(PartEffect.PartType.FRICTION_BRAKE);
    rearTypes.add(PartEffect.PartType.CHAIN);
    initPartEffects();
  }

  /**
   * Adds catwalks and a tunnel from the segment's visual flags, then either a station outline or a
   * single part effect chosen by segment type. The catwalks and tunnel stay even when a later type
   * check returns early.
   */
  @Override
  public void addDetails(TrackMeshBuilder meshBuilder, boolean highDetail) {
    final TrackSegment segment = meshBuilder.getTrack();
    meshBuilder.getPart("track").setColor(GeoUtils.RED);
    float len = segment.getLength();
    // && binds tighter than ||, so this reads as (defaults and a powered type) or (custom visuals
    // with the left flag). The right-side test below mirrors it with isLimType.
    if (segment.visualUseDefaults && isPoweredType(segment.type) || !segment.visualUseDefaults && segment.visualLeftCatwalk) {
      // Both catwalks sit at -1.2 - 0.7 × 0.8 = -1.76. This one passes halfWidth + 0.7 = 0.9 as
      // the lateral value, and the right one passes -0.9.
      CatwalkMeshBuilder.buildTrackMesh(segment.getTrack(), segment, meshBuilder, -baseHeight - trackWidth * 0.8f, railOffsetZ, halfWidth + 0.7f, railScale, highDetail);
    }
    if (segment.visualUseDefaults && isLimType(segment.type) || !segment.visualUseDefaults && segment.visualRightCatwalk) {
      CatwalkMeshBuilder.buildTrackMesh(segment.getTrack(), segment, meshBuilder, -baseHeight - trackWidth * 0.8f, railOffsetZ, -halfWidth - 0.7f, railScale, highDetail);
    }
    if (!segment.visualUseDefaults && segment.visualTunnel) {
      TunnelMeshBuilder.buildTunnel(segment.getTrack(), segment, meshBuilder, highDetail);
    }

    if (segment.type == 4) {
      // The station outline spans only the second half of the segment: for length 10, from 5 to
      // 10.
      meshBuilder.addPolygon("station", hitbox, len * 0.5f, len, false, true);
    } else {
      final PartEffect.PartType partType;
      // Type 1 maps to the chain, 3 to the brake setting's part type and 2 to the launch setting's
      // part type. Any other type returns without a part effect.
      switch (segment.type) {
        case 1:
          partType = PartEffect.PartType.CHAIN;
          break;
        case 3:
          partType = segment.getBrakeSetting().type;
          break;
        case 2:
          partType = segment.getLaunchSetting().type;
          break;
        default:
          return;
      }
      applyPartEffect(partType, highDetail, meshBuilder);
    }
  }

  /**
   * Rebuilds the outline from the current field values as two bands centred on x = 0. The outer
   * band runs between y = -baseHeight + tilt and that value minus threshold, spanning ±(halfWidth
   * + railSpacing + maxSpeedFactor). The inner band runs from the same line to that value plus
   * railHeight, spanning ±(halfWidth + railSpacing).
   */
  @Override
  protected void onThresholdChanged() {
    // Outline as consecutive x/y coordinate pairs.
    hitbox = new TrackMeshBuilder.PolygonShape(new float[] {
        -halfWidth - railSpacing,
        -baseHeight + tilt + railHeight,
        -halfWidth - railSpacing,
        -baseHeight + tilt,
        -halfWidth - railSpacing - maxSpeedFactor,
        -baseHeight + tilt,
        -halfWidth - railSpacing - maxSpeedFactor,
        -baseHeight + tilt - threshold,
        +halfWidth + railSpacing + maxSpeedFactor,
        -baseHeight + tilt - threshold,
        +halfWidth + railSpacing + maxSpeedFactor,
        -baseHeight + tilt,
        +halfWidth + railSpacing,
        -baseHeight + tilt,
        +halfWidth + railSpacing,
        -baseHeight + tilt + railHeight,
    }, false);
  }

  @Override
  public void buildSupports(Coaster coaster, Terrain terrain, ModelBuilderBase builder) {
    SupportMeshBuilder.buildSupports(coaster, terrain, builder, baseHeight, supportWidth, 12, false);
  }

  /**
   * Left empty on purpose. Catwalks are drawn inside addDetails instead.
   */
  @Override
  public void addSleepers(TrackMeshBuilder meshBuilder, boolean highDetail) {

  }

  @Override
  public void addMeshes(TrackMeshBuilder meshBuilder, boolean highDetail) {

  }

  @Override
  public void addSides(TrackMeshBuilder meshBuilder, boolean highDetail) {
    float len = meshBuilder.getTrack().getLength();
    final float stepSize = GeoUtils.stepSizeFor(highDetail ? 1 : 0.5f, len);
    // Stopping at len - stepSize × 0.5 keeps rounding from adding a sliver step. For length 10 and
    // step 2.5, i takes 0, 2.5, 5 and 7.5. A next value even slightly below 10 still fails against
    // 8.75.
    for (float i = 0; i < len - stepSize * 0.5f; i += stepSize) {
      // Each step lays three profiles over [i, i + stepSize]. The first spans ±0.2 from 0 to -0.2,
      // the second ±0.16 from -0.01 to -0.69, and the third ±0.2 from -0.65 to -0.7.
      meshBuilder.addRail("track",
          halfWidth, 0, -halfWidth, -railDepth,
          i, i + stepSize,
          GeoUtils.BLUE, GeoUtils.RED,
          true);
      meshBuilder.addRail("track", sideRailWidth, -.01f, -sideRailWidth, -trackWidth + .01f,
          i, i + stepSize,
          GeoUtils.BLUE, GeoUtils.BLUE, false);
      meshBuilder.addRail("track",
          halfWidth, -trackWidth + bottomOffset, -halfWidth, -trackWidth,
          i, i + stepSize,
          GeoUtils.BLUE, GeoUtils.BLACK, false);
    }
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel
        .load(Gdx.files.internal("model/raptor/lead.obj"), context, false, hasShadows());
    modelB = ColoredModel
        .load(Gdx.files.internal("model/raptor/mid.obj"), context, false, hasShadows());
    modelC = modelB;
  }

  @Override
  public void initPartEffects() {
    // The superclass runs first so the inherited effects exist; the put below then replaces
    // whatever is stored under the friction-brake index.
    super.initPartEffects();
    // With chainOffset set to -0.06 by the constructor before this runs, the offset comes to 0.04
    // - 0.06 = -0.02.
    ExtraShapes brakeShapes = new ExtraShapes(PartEffect.PartType.FRICTION_BRAKE,
        0.04f + chainOffset
    );
    brakeShapes.addRectPrism("extras", true, GeoUtils.BLACK, 0.06f, -0.06f, 0.1f, -0.1f, 0.79f, true);
    partEffects.put(PartEffect.PartType.FRICTION_BRAKE.index, brakeShapes);
  }

  public void setupDefaults() {

  }

  @Override
  public List<Pair<String, Pair<String, Color>>> getPartColors(Coaster coaster) {
    // Starts a new list rather than extending the inherited one, so only these entries appear: 15
    // fixed, 12 from the loop and 2 at the end, 29 in all.
    final List<Pair<String, Pair<String, Color>>> entries = new ArrayList<>();
    entries.add(createLabelEntry(coaster, "Train Trim", "Wings", new Color(0.9f, 0.9f, 0.2f, 0.5f)));
    entries.add(createLabelEntry(coaster, "Train Body", "Shell", new Color(0.9f, 0.5f, 0.2f, 0.5f)));
    entries.add(createLabelEntry(coaster, "Seats", "Seats", new Color(0.3f, 0.3f, 0.34f, 0.2f)));
    entries.add(createLabelEntry(coaster, "Restraints", "Restraints", new Color(0.6f, 0.3f, 0.24f, 0f)));
    entries.add(createLabelEntry(coaster, "Train Base", "Base", new Color(0.25f, 0.25f, 0.25f, 0.3f)));
    entries.add(createLabelEntry(coaster, "Wheel Chassis", "Wheel_Frame", new Color(0.1f, 0.2f, 0.1f, 0.5f)));
    entries.add(createLabelEntry(coaster, "Wheels", "Wheel", new Color(0.9f, 0.9f, 0.45f, 0.5f)));
    entries.add(createLabelEntry(coaster, "Catwalk", "catwalk", new Color(0.5f, 0.5f, 0.5f, 0.5f)));
    entries.add(createLabelEntry(coaster, "Chain", "chain", new Color(0.5f, 0.5f, 0.5f, 0.3f)));
    entries.add(createLabelEntry(coaster, "Magnetic Fins", "fin", new Color(0.9f, 0.9f, 0.9f, 1f)));
    entries.add(createLabelEntry(coaster, "Launch / Brake", "launchbrake", new Color(0.5f, 0.5f, 0.5f, 0.5f)));
    entries.add(createLabelEntry(coaster, "Track", "track", new Color(0.96f, 0.2f, 0.2f, 1f)));
    entries.add(createLabelEntry(coaster, "Track Top", "track_rails", new Color(0.96f, 0.2f, 0.2f, 1f)));
    entries.add(createLabelEntry(coaster, "Track Sides", "track_spine_1", new Color(0.96f, 0.2f, 0.2f, 1f)));
    entries.add(createLabelEntry(coaster, "Track Bottom", "track_spine_2", new Color(0.96f, 0.2f, 0.2f, 1f)));
    for (int i = 2; i <= 5; ++i) {
      entries.add(createLabelEntry(coaster, "Track Rails " + i, "track_rails:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
      entries.add(createLabelEntry(coaster, "Track Sides " + i, "track_spine_1:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
      entries.add(createLabelEntry(coaster, "Track Bottom " + i, "track_spine_2:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
    }
    entries.add(createLabelEntry(coaster, "Supports", "supports", new Color(0.4f, 0.4f, 0.4f, 1f)));
    entries.add(createLabelEntry(coaster, "Tunnels", "tunnel", new Color(0.5f, 0.5f, 0.5f, 0.2f)));
    return entries;
  }
}
