/*
 * Sets up an inverted, mirrored single-spine track style; the constructor assigns layout, offset
 * and color fields, then builds an eight-point cross-section and part effects from them.
 * addDetails adds catwalks, an optional tunnel and a station profile or a chain, brake or launch
 * effect per segment. onThresholdChanged rebuilds the station profile, buildSupports places
 * supports at baseHeight, and loadModels shares one mid model between the B and C slots.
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

public class SingleSpinedInvertedTrack extends TrainCarBase {
  private boolean showSpine;
  private boolean showRailTubes;

  public SingleSpinedInvertedTrack(final Game game_) {
    super(game_, "stc", "Single Spined Inverted", true);

    this.baseHeight = -1.3f;
    this.trackColor = new float[]{0.2f, 1.15f, 1.15f};
    this.supportColor = new float[]{0.3f, 0.3f, 0.3f};
    this.railHeight = 0.0f;
    // The override is empty, so this call does not depend on the fields assigned after it.
    this.onReady();

    this.segmentsPerRow = 2;
    this.rowCount = 1;
    this.railOffset = 0.7f;
    this.halfWidth = 0.5f;
    // With baseHeight -1.3 the outline's top edge lies at 1.3 + 0.42 = 1.72, spanning x = ±0.3 *
    // 0.85 = ±0.255.
    this.tubeOffset = 0.42f;
    this.tubeRadius = 0.3f;
    this.railPositions = new float[]{-0.35f};
    this.offsets = new float[]{0.35f};

    this.trackThickness = 0.075f;
    this.showSupports = true;
    this.showSpine = false;
    this.showRailTubes = false;
    this.brakeBaseY = -0.1f;
    this.finOffset = -0.06f;
    this.tireOffset = -0.06f;
    this.troughOffset = -0.06F;
    this.chainOffset = -0.06f;
    this.frontCameraOffset = 0.3f;

    this.seatHeight = 1.65f;
    this.bodyHeight = 1.50f;

    this.invertedTrack = this.mirrored = true;
    // Runs after halfWidth, tubeOffset, tubeRadius and baseHeight are assigned, since
    // buildOutlineShape reads all four.
    this.buildOutlineShape();
    this.initPartEffects();
  }

  @Override
  public void addDetails(final TrackMeshBuilder builder_, final boolean ghost_) {
    TrackSegment track = builder_.getTrack();
    float len = track.getLength();
    if ((track.visualUseDefaults && TrackPiece.isPoweredType(track.type)) || (!track.visualUseDefaults && track.visualLeftCatwalk)) {
      // Left catwalk at height 1.3 + railInset/2 and side offset 0.5 + 0.4 = 0.9, added for
      // powered types on defaulted segments or when the left-catwalk flag is set.
      CatwalkMeshBuilder.buildTrackMesh(track.getTrack(), track,
          builder_, -this.baseHeight + this.railInset * 0.5f, this.floorY, this.halfWidth + 0.4f, this.railWidth, ghost_);
    }
    if ((track.visualUseDefaults && TrackPiece.isLimType(track.type)) || (!track.visualUseDefaults && track.visualRightCatwalk)) {
      // Right catwalk at -0.9, for types isLimType accepts on defaulted segments or when the
      // right-catwalk flag is set.
      CatwalkMeshBuilder.buildTrackMesh(track.getTrack(), track,
          builder_, -this.baseHeight + this.railInset * 0.5f, this.floorY, -this.halfWidth - 0.4f, this.railWidth, ghost_);
    }
    if (!track.visualUseDefaults && track.visualTunnel) {
      TunnelMeshBuilder.buildTunnel(track.getTrack(), track, builder_, ghost_);
    }
    // Type 4 draws the station profile only; 1, 3 and 2 pick the chain, brake or launch effect,
    // and other types return without one.
    if (track.type == 4) {
      builder_.addPolygon("station", this.stationMesh, len * .5f,
          len, false, true);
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
    // With a zero offset, supports attach exactly at baseHeight.
    float groundOffset = 0.0f;
    // Unlike the corkscrew style's 0.3 drop, this passes -1.3 unchanged, with shadowRadius and a
    // snap interval of 12.
    SupportMeshBuilder.buildSupports(
        coaster_, terrain_, trackMesh_, this.baseHeight - groundOffset, this.shadowRadius, 12.0f, true);
  }

  /** Loads and assigns coaster train models. */
  @Override
  public void loadModels() {
    this.modelA = ColoredModel.load(Gdx.files.internal("model/stc/lead.obj"), this.context,
        false, this.hasShadows());
    this.modelB = this.modelC = ColoredModel.load(Gdx.files.internal("model/stc/mid.obj"), this.context,
        false, this.hasShadows());
  }

  // Left empty; the track shape is built by buildOutlineShape().
  @Override
  public void onReady() {}

  /**
   * Eight points with w = wheelWidth * braceLength: outer edges at x = ±0.5 span 1.3 - w to 1.3 +
   * w, a ledge at 1.3 + w runs in to ±0.3, and the spine rises to the top edge at 1.72 between
   * ±0.255.
   */
  public void buildOutlineShape() {
    this.plainTrackMesh = new TrackMeshBuilder.PolygonShape(new float[]{
        -this.halfWidth, -this.baseHeight - this.wheelWidth * this.braceLength, -this.halfWidth,
        -this.baseHeight + this.wheelWidth * this.braceLength, -this.tubeRadius,
        -this.baseHeight + this.wheelWidth * this.braceLength, -this.tubeRadius * 0.85f,
        -this.baseHeight + this.tubeOffset, this.tubeRadius * 0.85f, -this.baseHeight + this.tubeOffset, this.tubeRadius,
        -this.baseHeight + this.wheelWidth * this.braceLength, this.halfWidth, -this.baseHeight + this.wheelWidth * this.braceLength,
        this.halfWidth, -this.baseHeight - this.wheelWidth * this.braceLength,}, false, true);
  }
}
