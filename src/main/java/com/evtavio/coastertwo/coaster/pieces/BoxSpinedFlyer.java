/*
 * Defines a flyer-style train and track style on TrainModelBase. The constructor sets geometry,
 * flags and colour scales, then builds the rail profile and part effects that the mesh methods
 * reuse. For each segment, addSleepers repeats that profile along its length, and addDetails adds
 * catwalks, a tunnel, the station profile or a chain, brake or launch effect. Which extras appear
 * depends on the segment's type and visual overrides. onThresholdChanged rebuilds the station
 * profile.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import app.camera.ModelBuilderBase;
import app.geometry.GeoUtils;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.game.mesh.supports.CatwalkMeshBuilder;
import com.evtavio.coastertwo.track.supports.SupportMeshBuilder;
import com.evtavio.coastertwo.track.supports.TunnelMeshBuilder;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;

public class BoxSpinedFlyer extends TrainModelBase {

  public BoxSpinedFlyer(Game game) {
    super(game, "bmflyer", "Box-Spined Flyer");
    this.supportMaterial = "flyer";
    this.secondaryMaterial = "flyer";
    this.offsets = new float[] {0.4f};
    this.seatUpOffset = -0.2f;

    // Geometry.
    this.baseHeight = -0.5f;
    // -270 + 360 evaluates to 90 degrees.
    this.loweredAngle = -270f + 360f;
    this.hubUpOffset = -0.7f;
    this.hubForwardOffset = 0.6f;
    this.rollOffset = -0.45f;
    this.swapChannels = true;
    this.tilt = -1.5f;
    this.floorY = -1.9f;
    this.frontCameraOffset = -0.3f;
    this.invertedTrack = this.mirrored = true;

    // Scales.
    this.trackColor = new float[] {1.15f, 1.15f, 1.15f};
    this.supportColor = new float[] {0.95f, 0.95f, 0.95f};
    // Runs after baseHeight is set, because every point of the rail profile is offset by
    // baseHeight.
    this.buildRailMesh();
    this.initPartEffects();
  }

  @Override
  public void addDetails(TrackMeshBuilder meshBuilder, boolean editorMode) {
    TrackSegment seg = meshBuilder.getTrack();
    meshBuilder.getPart("track").setColor(GeoUtils.BLUE);
    float len = seg.getLength();

    // With defaults on, the left catwalk appears on powered types; with overrides,
    // visualLeftCatwalk alone decides. The lateral offset halfWidth + 0.4 puts it outside the
    // track, and -baseHeight is 0.5 here.
    if ((seg.visualUseDefaults && TrackPiece.isPoweredType(seg.type)) || (!seg.visualUseDefaults && seg.visualLeftCatwalk)) {
      CatwalkMeshBuilder.buildTrackMesh(
          seg.getTrack(), seg, meshBuilder, -baseHeight + bogieHeight * 0.5f, floorY, halfWidth + 0.4f, extrasWidth,
          editorMode);
    }
    // Mirrors the left catwalk: shown by default on isLimType segments, with the negative lateral
    // offset.
    if ((seg.visualUseDefaults && TrackPiece.isLimType(seg.type)) || (!seg.visualUseDefaults && seg.visualRightCatwalk)) {
      CatwalkMeshBuilder.buildTrackMesh(
          seg.getTrack(), seg, meshBuilder, -baseHeight + bogieHeight * 0.5f, floorY, -halfWidth - 0.4f, extrasWidth,
          editorMode);
    }
  // A tunnel only comes from the overrides; default visuals never add one.
  if (!seg.visualUseDefaults && seg.visualTunnel) {
    TunnelMeshBuilder.buildTunnel(seg.getTrack(), seg, meshBuilder, editorMode);
  }

    // The type branches exclude each other: 4 adds the station profile, 1 a chain effect, 3 the
    // brake setting's effect and 2 the launch setting's effect. Other types add nothing here.
    if (seg.type == 4) {
      meshBuilder.addPolygon("station", stationMesh, len * 0.5f, len, false, true);
    } else if (seg.type == 1) {
      applyPartEffect(TrackPiece.PartEffect.PartType.CHAIN, editorMode, meshBuilder);
    } else if (seg.type == 3) {
      applyPartEffect(seg.getBrakeSetting().type, editorMode, meshBuilder);
    } else if (seg.type == 2) {
      applyPartEffect(seg.getLaunchSetting().type, editorMode, meshBuilder);
    }
  }

  @Override
  protected void onThresholdChanged() {
    // With this class's baseHeight -0.5 and tilt -1.5, sy is -2.0.
    float sy = baseHeight + tilt;
    // The points are mirrored about x = 0. The rail edges sit at plus or minus (halfWidth +
    // railSpacing), rising railHeight above sy, and ledges reach maxSpeedFactor further out at a
    // floor threshold below sy.
    float[] pts = new float[] {
        -halfWidth - railSpacing, sy + railHeight,
        -halfWidth - railSpacing, sy,
        -halfWidth - railSpacing - maxSpeedFactor, sy,
        -halfWidth - railSpacing - maxSpeedFactor, sy - threshold,
        halfWidth + railSpacing + maxSpeedFactor, sy - threshold,
        halfWidth + railSpacing + maxSpeedFactor, sy,
        halfWidth + railSpacing, sy,
        halfWidth + railSpacing, sy + railHeight,
    };
    stationMesh = new TrackMeshBuilder.PolygonShape(pts, false);
  }

  @Override
  public void addSleepers(TrackMeshBuilder meshB, boolean editorMode) {
    TrackSegment seg = meshB.getTrack();
    meshB.getPart("track").setColor(GeoUtils.GREEN);
    float len = seg.getLength();
    // The step comes from stepLength and the segment length, so sleepers can be spaced evenly
    // along the piece.
    float step = GeoUtils.stepSizeFor(this.stepLength, len);
    float d = 0f;

    // The half-step margin keeps a sleeper off the very end; with len 10 and step 2, sleepers go
    // at 0, 2, 4, 6 and 8.
    while (d < len - 0.5f * step) {
      meshB.addPolygon("track", this.railMesh, d, (editorMode ? 0f : 0.03f), true, false);
      d += step;
    }
  }

  @Override
  public void buildSupports(Coaster coaster, Terrain terrain, ModelBuilderBase modelBuilder) {
    SupportMeshBuilder.buildSupports(coaster, terrain, modelBuilder, baseHeight, supportRadius, 12f, true);
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/bmflyer/lead.obj"), context, false, hasShadows());
    // modelB and modelC hold the same loaded middle-car model.
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/bmflyer/mid.obj"), context, false, hasShadows());
    emptyModel = ColoredModel.load(Gdx.files.internal("model/bmflyer/extra.obj"), context, false, hasShadows());
  }

  @Override
  public void buildRailMesh() {
    // The profile is symmetric about x = 0 and placed around baseHeight. Its edges at plus or
    // minus halfWidth span twice railTaper * railRadius, and the spine bottom lies lowerSpineDepth
    // down between plus or minus railX.
    float[] pts = new float[] {
        -halfWidth, baseHeight + (railTaper * railRadius),
        -halfWidth, baseHeight - (railTaper * railRadius),
        -railX, baseHeight - lowerSpineDepth,
        railX, baseHeight - lowerSpineDepth,
        halfWidth, baseHeight - (railTaper * railRadius),
        halfWidth, baseHeight + (railTaper * railRadius),
        plateHalfWidth, baseHeight - tabDepth,
        -plateHalfWidth, baseHeight - tabDepth,
    };
    this.railMesh = new TrackMeshBuilder.PolygonShape(pts, false);
  }
}
