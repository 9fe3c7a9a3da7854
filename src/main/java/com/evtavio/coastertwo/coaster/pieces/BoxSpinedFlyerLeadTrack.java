/*
 * Sets up an inverted, mirrored flyer track style: the constructor fixes layout, offset and color
 * fields, then derives the rail cross-section and part effects from them. addDetails decorates one
 * segment with left and right catwalks, an optional tunnel, and then either the station profile or
 * one chain, brake or launch effect. onThresholdChanged rebuilds the station profile, addSleepers
 * stamps the rail cross-section along the segment, buildSupports hands baseHeight to the support
 * builder, and loadModels fills the lead, mid and empty model slots.
 */
package com.evtavio.coastertwo.coaster.pieces;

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
import app.Game;
import app.camera.ColoredModel;
import app.camera.ModelBuilderBase;
import app.geometry.GeoUtils;

public class BoxSpinedFlyerLeadTrack extends TrainModelBase {
  public BoxSpinedFlyerLeadTrack(final Game context_) {
    super(context_, "bmflyerlead", "Box-Spined Flyer w/ Lead");
    this.supportMaterial = "flyer";
    this.secondaryMaterial = "flyer";

    this.offsets = new float[] {0.4f};
    this.baseHeight = -0.5f;
    this.firstCarSeated = false;
    this.loweredAngle = 90f;
    this.hubUpOffset = -0.7f;
    this.hubForwardOffset = 0.6f;
    this.rollOffset = 0.0f - 0.45f;
    this.swapChannels = true;
    this.tilt = -1.5f;
    // The floor sits 0.4 below the tilt of -1.5, at -1.9, and is passed as the catwalk
    // height.
    this.floorY = -1.5f - 0.4f;
    this.frontCameraOffset = 0f - 0.3f;

    this.invertedTrack = this.mirrored = true;

    this.trackColor = new float[]{0.5f, 1.15f, 1.15f};
    this.supportColor = new float[]{0.8f, 0.95f, 0.95f};

    // This runs the override below, so railMesh depends on halfWidth, baseHeight and the spine and
    // plate fields as they stand at this point.
    this.buildRailMesh();

    this.initPartEffects();
  }

  @Override
  public void addDetails(final TrackMeshBuilder builder_, final boolean ghost_) {
    TrackSegment track = builder_.getTrack();
    // addSleepers sets this same part to green, so when both run on one builder the color from the
    // later call is the one kept.
    builder_.getPart("track").setColor(GeoUtils.BLUE);
    float len = track.getLength();
    // A segment on defaults gets the left catwalk only when its type is powered; otherwise its own
    // left-catwalk flag decides. It sits halfWidth + 0.4 to the side at height -baseHeight +
    // bogieHeight/2, which with baseHeight -0.5 is 0.5 plus half the bogie height.
    if ((track.visualUseDefaults && TrackPiece.isPoweredType(track.type)) ||
        (!track.visualUseDefaults && track.visualLeftCatwalk)) {
      CatwalkMeshBuilder.buildTrackMesh(track.getTrack(), track,
          builder_, -this.baseHeight + this.bogieHeight * 0.5f, this.floorY, this.halfWidth + 0.4f,
          this.extrasWidth,
          ghost_);
    }
    // The right catwalk follows the same rule, using isLimType for default segments and a negated
    // side offset of -halfWidth - 0.4.
    if ((track.visualUseDefaults && TrackPiece.isLimType(track.type)) ||
        (!track.visualUseDefaults && track.visualRightCatwalk)) {
      CatwalkMeshBuilder.buildTrackMesh(track.getTrack(), track,
          builder_, -this.baseHeight + this.bogieHeight * 0.5f, this.floorY, -this.halfWidth - 0.4f,
          this.extrasWidth,
          ghost_);
    }
    if (!track.visualUseDefaults && track.visualTunnel) {
      TunnelMeshBuilder.buildTunnel(track.getTrack(), track, builder_, ghost_);
    }
    // Type 4 adds the station profile and applies no effect; otherwise 1 maps to CHAIN, 3 to the
    // brake setting's type and 2 to the launch setting's type, and any other type returns before
    // applyPartEffect.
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
        hw + fw, this.baseHeight + this.tilt, hw + fw,
        this.baseHeight + this.tilt + this.railHeight,}, false);
  }

  @Override
  public void buildSupports(final Coaster coaster_, final Terrain terrain_,
                             final ModelBuilderBase trackMesh_) {
    // baseHeight goes to the support builder unchanged, -0.5 for this style, together with
    // supportRadius and a snap interval of 12.
    float supportSnapInterval = 12f;
    SupportMeshBuilder.buildSupports(coaster_, terrain_, trackMesh_,
        this.baseHeight, this.supportRadius, supportSnapInterval, true);
  }

  @Override
  public void addSleepers(final TrackMeshBuilder trackMesh_, final boolean ghost_) {
    TrackSegment track = trackMesh_.getTrack();
    trackMesh_.getPart("track").setColor(GeoUtils.GREEN);
    float len = track.getLength();
    // The step size comes from stepLength and the segment length, so sleepers spread evenly along the
    // piece.
    final float sep = GeoUtils.stepSizeFor(this.stepLength, len);
    float start = .0f;
    // The loop stops before len - sep/2, so no sleeper lands in the final half step: with len 10
    // and sep 2 it places sleepers at 0, 2, 4, 6 and 8, and 10 is skipped.
    for (float f = start; f < len - .5f * sep; f += sep) {
      trackMesh_.addPolygon("track", this.railMesh, f, ghost_ ? .0f : .03f, true, false);
    }
  }

  /** Loads and assigns coaster train models. */
  @Override
  public void loadModels() {
    this.modelA = ColoredModel.load(Gdx.files.internal("model/bmflyer/leadNoSeats.obj"), this.context,
        false, this.hasShadows());
    this.modelB = this.modelC = ColoredModel.load(Gdx.files.internal("model/bmflyer/mid.obj"), this.context,
        false, this.hasShadows());
    this.emptyModel = ColoredModel.load(Gdx.files.internal("model/bmflyer/extra.obj"), this.context,
        false, this.hasShadows());
  }

  @Override
  public void buildRailMesh() {
    this.railMesh = new TrackMeshBuilder.PolygonShape(new float[]{
        -this.halfWidth, this.baseHeight + this.railRadius * this.railTaper, -this.halfWidth,
        this.baseHeight - this.railRadius * this.railTaper, -this.railX, this.baseHeight - this.lowerSpineDepth,
        this.railX, this.baseHeight - this.lowerSpineDepth, this.halfWidth, this.baseHeight - this.railRadius * this.railTaper, this.halfWidth,
        this.baseHeight + this.railRadius * this.railTaper, this.plateHalfWidth, this.baseHeight - this.tabDepth, -this.plateHalfWidth,
        this.baseHeight - this.tabDepth,}, false);
  }
}
