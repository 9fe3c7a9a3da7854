/*
 * Sets up an inverted, mirrored corkscrew track style whose constructor assigns layout, offset and
 * color fields and, once they are final, builds the cross-section and part effects. addDetails
 * adds catwalks, an optional tunnel and either the station profile or a chain, brake or launch
 * effect per segment. onThresholdChanged rebuilds the station profile, buildSupports lowers the
 * support line by 0.3, and loadModels loads separate lead, mid and trail models.
 */
package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.game.mesh.supports.CatwalkMeshBuilder;
import com.evtavio.coastertwo.track.supports.SupportMeshBuilder;
import com.evtavio.coastertwo.track.supports.TunnelMeshBuilder;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;
import app.Game;
import app.camera.ColoredModel;
import app.camera.ModelBuilderBase;

public class CorkscrewInvertedTrack extends TrainCarBase {
  public CorkscrewInvertedTrack(final Game game_) {
    super(game_, "slc", "Corkscrew Inverted");
    this.chainMaterial = "arrowchain";

    // baseHeight is negative, so every -this.baseHeight term in buildOutlineShape adds 1.3 and places the
    // profile above the track line.
    this.baseHeight = -1.3f;
    this.trackColor = new float[]{0.8f, 1.15f, 1.15f};
    this.supportColor = new float[]{0.3f, 0.3f, 0.3f};
    // With railHeight 0 the top corners of the station profile fall on the baseHeight + tilt
    // level, so its vertical rail edges have no height.
    this.railHeight = 0.0f;
    this.wheelBase = 1.20f;
    // The override below is empty, so this call builds nothing even though halfWidth and
    // tubeOffset are not yet assigned in this constructor.
    this.onReady();

    this.segmentsPerRow = 2;
    this.rowCount = 1;
    this.railOffset = 0.6f;
    this.halfWidth = 0.6f;
    // Together with baseHeight -1.3 this puts the outline's top point at 1.3 + 0.78 = 2.08 and its
    // shoulders at 2.08 - 0.21 = 1.87.
    this.tubeOffset = 0.78f;
    this.tubeRadius = 0.19f;
    this.showSupports = false;
    this.railPositions = new float[]{-0.3f};
    this.offsets = new float[]{0.35f};

    this.trackThickness = 0.075f;
    this.showSupports = false;
    this.brakeBaseY = 0.3f;
    this.finOffset = 0.2f;
    this.tireOffset = 0.2f;
    this.troughOffset = 0.2F;
    this.chainOffset = 0.2f;
    // This overrides the wheelBase of 1.20 set above, so 1.24 is the value in effect once the
    // constructor returns.
    this.wheelBase = 1.24f;
    this.frontCameraOffset = 0.3f;

    this.seatHeight = 1.65f;
    this.bodyHeight = 1.50f;

    this.invertedTrack = this.mirrored = true;
    // The outline reads halfWidth, tubeOffset and baseHeight, so it has to be built after they are
    // assigned; moving this call earlier would freeze stale values into plainTrackMesh.
    this.buildOutlineShape();
    this.initPartEffects();
  }

  @Override
  public void addDetails(final TrackMeshBuilder builder_, final boolean ghost_) {
    TrackSegment track = builder_.getTrack();
    float len = track.getLength();
    if ((track.visualUseDefaults && TrackPiece.isPoweredType(track.type)) || (!track.visualUseDefaults && track.visualLeftCatwalk)) {
      // Catwalk height here is -baseHeight + railInset/2, that is 1.3 plus half the inset, and the
      // width argument is railWidth; the left catwalk appears for powered types on defaulted
      // segments or when the segment's left-catwalk flag is set.
      CatwalkMeshBuilder.buildTrackMesh(track.getTrack(), track, builder_,
          -this.baseHeight + this.railInset * 0.5f, this.floorY, this.halfWidth + 0.4f, this.railWidth, ghost_);
    }
    if ((track.visualUseDefaults && TrackPiece.isLimType(track.type)) || (!track.visualUseDefaults && track.visualRightCatwalk)) {
      // Same rule mirrored: isLimType on defaulted segments or the right-catwalk flag, at side
      // offset -(0.6 + 0.4) = -1.0.
      CatwalkMeshBuilder.buildTrackMesh(track.getTrack(), track, builder_,
          -this.baseHeight + this.railInset * 0.5f, this.floorY, -this.halfWidth - 0.4f, this.railWidth, ghost_);
    }
    if (!track.visualUseDefaults && track.visualTunnel) {
      TunnelMeshBuilder.buildTunnel(track.getTrack(), track, builder_, ghost_);
    }
    // Type 4 gets the station profile and no effect; types 1, 3 and 2 choose CHAIN, the brake
    // setting's type and the launch setting's type, and any other type returns with nothing
    // applied.
    if (track.type == 4) {
      builder_.addPolygon("station", this.stationMesh, len * .5f, len, false, true);
    } else {
      TrackPiece.PartEffect.PartType effectType;
      if (track.type == 1) {
        effectType = TrackPiece.PartEffect.PartType.CHAIN;
      } else if (track.type == 3) {
        effectType = track.getBrakeSetting().type;
      } else if (track.type == 2) {
        effectType = track.getLaunchSetting().type;
      } else {
        return;
      }
      this.applyPartEffect(effectType, ghost_, builder_);
    }
  }

  @Override
  protected void onThresholdChanged() {
    float hw = this.halfWidth;
    float fw = this.railSpacing;
    this.stationMesh = new TrackMeshBuilder.PolygonShape(new float[]{
        -hw - fw, this.baseHeight + this.tilt + this.railHeight,
        -hw - fw, this.baseHeight + this.tilt,
        -hw - fw - this.maxSpeedFactor, this.baseHeight + this.tilt,
        -hw - fw - this.maxSpeedFactor, this.baseHeight + this.tilt - this.threshold,
        hw + fw + this.maxSpeedFactor, this.baseHeight + this.tilt - this.threshold,
        hw + fw + this.maxSpeedFactor, this.baseHeight + this.tilt,
        hw + fw, this.baseHeight + this.tilt,
        hw + fw, this.baseHeight + this.tilt + this.railHeight,}, false);
  }

  @Override
  public void buildSupports(final Coaster coaster_, final Terrain terrain_,
                             final ModelBuilderBase trackMesh_) {
    // Supports are built 0.3 below baseHeight, which puts their top at -1.6 here.
    float groundOffset = 0.3f;
    // shadowRadius is passed as the support radius, along with a snap interval of 12.
    SupportMeshBuilder.buildSupports(
        coaster_, terrain_, trackMesh_, this.baseHeight - groundOffset, this.shadowRadius, 12.0f, true);
  }

  /** Loads and assigns coaster train models. */
  @Override
  public void loadModels() {
    // Lead, mid and trail cars each load their own model, so modelB and modelC are separate
    // instances in this style.
    this.modelA = ColoredModel.load(Gdx.files.internal("model/slc/lead.obj"), this.context,
        false, this.hasShadows());
    this.modelB = ColoredModel.load(Gdx.files.internal("model/slc/mid.obj"), this.context,
        false, this.hasShadows());
    this.modelC = ColoredModel.load(Gdx.files.internal("model/slc/trail.obj"), this.context,
        false, this.hasShadows());
  }

  // Left empty; the track shape is built by buildOutlineShape().
  @Override
  public void onReady() {}

  /**
   * Builds 17 points mirrored about x = 0. With halfWidth 0.6 the outer flanges sit at ±0.8, the
   * brace tabs at ±0.71 and ±0.7, and the innermost edges at ±0.6 start at 1.3 + 0.78 - 0.29 =
   * 1.79; subtracting the negatives (- -0.10, - -0.07) raises those points by 0.10 and 0.07.
   */
  public void buildOutlineShape() {
    this.plainTrackMesh = new TrackMeshBuilder.PolygonShape(new float[]{
        // -x side
        -this.halfWidth - 0f, -this.baseHeight + this.tubeOffset - 0.21f - 0.08f,
        -this.halfWidth - 0.11f, -this.baseHeight + this.wheelWidth * this.braceLength - -0.10f,
        -this.halfWidth - 0.11f, -this.baseHeight + this.wheelWidth * this.braceLength,
        -this.halfWidth, -this.baseHeight - this.wheelWidth * this.braceLength,
        -this.halfWidth - 0.10f, -this.baseHeight - this.wheelWidth * this.braceLength,
        -this.halfWidth - 0.2f, -this.baseHeight - this.wheelWidth * this.braceLength - -0.07f,
        -this.halfWidth - 0.2f, -this.baseHeight + this.tubeOffset - 0.21f,

        // top point
        -0.35f, -this.baseHeight + this.tubeOffset - 0.21f,
        0f, -this.baseHeight + this.tubeOffset,

        // +x side
        0.35f, -this.baseHeight + this.tubeOffset - 0.21f,
        this.halfWidth + 0.2f, -this.baseHeight + this.tubeOffset - 0.21f,
        this.halfWidth + 0.2f, -this.baseHeight - this.wheelWidth * this.braceLength - -0.07f,
        this.halfWidth + 0.10f, -this.baseHeight - this.wheelWidth * this.braceLength,
        this.halfWidth, -this.baseHeight - this.wheelWidth * this.braceLength,
        this.halfWidth + 0.11f, -this.baseHeight + this.wheelWidth * this.braceLength,
        this.halfWidth + 0.11f, -this.baseHeight + this.wheelWidth * this.braceLength - -0.10f,
        this.halfWidth + 0.0f, -this.baseHeight + this.tubeOffset - 0.21f - 0.08f}, false, true);
  }
}
