/*
 * Defines an inverted box-spined style on TrainModelBase. The constructor sets a lower baseHeight,
 * flags and colour scales, then builds the rail profile and part effects. Per segment, addSleepers
 * repeats that profile along the length, and addDetails adds catwalks, a tunnel, the station
 * profile or a chain, brake or launch effect from the segment's type and overrides. Supports are
 * built at the same baseHeight, so moving it shifts rails, catwalks and supports together.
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

public class BoxSpinedInverted extends TrainModelBase {

  public BoxSpinedInverted(Game game) {
    super(game, "bminvert", "Box-Spined Inverted");
    this.offsets = new float[] {0.2f};
    this.baseHeight = -1.3f;
    this.frontCameraOffset = 0.3f;
    // One chained assignment sets both flags to true.
    this.invertedTrack = this.mirrored = true;
    // Scales.
    this.trackColor = new float[] {0.7f, 1.15f, 1.15f};
    this.supportColor = new float[] {0.3f, 0.3f, 0.3f};
    // Runs after baseHeight is set, because the rail profile is placed relative to it.
    this.buildRailMesh();
    this.initPartEffects();
  }

  @Override
  public void addDetails(TrackMeshBuilder meshBuilder, boolean editorMode) {
    TrackSegment seg = meshBuilder.getTrack();
    meshBuilder.getPart("track").setColor(GeoUtils.BLUE);
    float len = seg.getLength();

    // The left catwalk is shown by default on powered types, or by visualLeftCatwalk when
    // overrides are on; -baseHeight is 1.3 here, so it sits 1.3 plus half the bogie height up.
    if ((seg.visualUseDefaults && TrackPiece.isPoweredType(seg.type)) || (!seg.visualUseDefaults && seg.visualLeftCatwalk)) {
      CatwalkMeshBuilder.buildTrackMesh(
          seg.getTrack(), seg, meshBuilder, -baseHeight + bogieHeight * 0.5f, floorY, halfWidth + 0.4f, extrasWidth,
          editorMode);
    }
    // The right catwalk uses the mirrored negative offset and defaults to isLimType segments.
    if ((seg.visualUseDefaults && TrackPiece.isLimType(seg.type)) || (!seg.visualUseDefaults && seg.visualRightCatwalk)) {
      CatwalkMeshBuilder.buildTrackMesh(
          seg.getTrack(), seg, meshBuilder, -baseHeight + bogieHeight * 0.5f, floorY, -halfWidth - 0.4f, extrasWidth,
          editorMode);
    }
  // Only segments with overrides can get a tunnel.
  if (!seg.visualUseDefaults && seg.visualTunnel) {
    TunnelMeshBuilder.buildTunnel(seg.getTrack(), seg, meshBuilder, editorMode);
  }

    // Exactly one extra is chosen: type 4 gives the station profile, 1 a chain effect, 3 and 2 the
    // brake and launch settings' effects.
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
    // tilt and floorY are not assigned in this class, so their inherited values apply; with
    // baseHeight -1.3, sy is -1.3 plus tilt.
    float sy = baseHeight + tilt;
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
    // Replaces the station profile that addDetails places on type 4 segments.
    stationMesh = new TrackMeshBuilder.PolygonShape(pts, false);
  }

  @Override
  public void addSleepers(TrackMeshBuilder meshB, boolean editorMode) {
    TrackSegment seg = meshB.getTrack();
    meshB.getPart("track").setColor(GeoUtils.GREEN);
    float len = seg.getLength();
    // The step is derived from stepLength and the segment length so that sleepers are spaced
    // evenly.
    float step = GeoUtils.stepSizeFor(this.stepLength, len);
    float d = 0f;

    // With len 9 and step 3, sleepers go at 0, 3 and 6; 9 fails the test against 7.5, so no
    // sleeper lands on the end.
    while (d < len - 0.5f * step) {
      meshB.addPolygon("track", this.railMesh, d, (editorMode ? 0f : 0.03f), true, false);
      d += step;
    }
  }

  @Override
  public void buildSupports(Coaster coaster, Terrain terrain, ModelBuilderBase modelBuilder) {
    // Supports use the same baseHeight as the rail profile.
    SupportMeshBuilder.buildSupports(coaster, terrain, modelBuilder, baseHeight, supportRadius, 12f, true);
  }

  @Override
  public void loadModels() {
    this.modelA = ColoredModel.load(Gdx.files.internal("model/bminvert/lead.obj"), context, false, hasShadows());
    this.modelC = this.modelB = ColoredModel.load(Gdx.files.internal("model/bminvert/mid.obj"), context, false, hasShadows());
  }

  @Override
  public void buildRailMesh() {
    // Uses the same profile shape as the flyer, but centred on baseHeight -1.3.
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
