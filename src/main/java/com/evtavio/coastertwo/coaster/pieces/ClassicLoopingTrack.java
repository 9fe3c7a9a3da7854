package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import app.Game;
import app.camera.ColoredModel;

/**
 * A two-column looping train with a raised base.
 */
public class ClassicLoopingTrack extends TrainCarBase {
  public ClassicLoopingTrack(final Game game_) {
    super(game_, "schwarzkopf", "Classic Looping");

    this.segmentWidths = new float[]{1.6f, 1.45f, 1.45f};
    this.segmentHeights = new float[]{0.67f, 0.67f, 0.67f};
    // onReady runs before baseY and tubeOffset are assigned, so anything it builds uses the
    // earlier values.
    this.onReady();

    this.rowCount = 2;
    this.columnCount = 2;
    this.carSpacing = 0.6f;
    this.leftOffsets = new float[]{-0.3f, -0.3f};
    // Right offsets differ per column (0.3 and -0.6), so the two columns are not mirror images.
    this.rightOffsets = new float[]{0.3f, -0.6f};
    this.tubeOffset = -0.15F;

    this.maxAngle = 1.65f;
    this.minAngle = 1.50f;

    this.baseY = 1.2f;
    // The outline is built after baseY = 1.2 and before the offset fields that follow, so changing
    // those offsets later does not alter it.
    this.buildOutlineShape();
    this.catwalkOffset = -0.1f;
    this.spineOffset = 0.1f;
    this.bracePosition = 0.1f;
    this.upperOffset = 0.1F;
    this.tunnelOffset = -0.03f;
    this.initPartEffects();
  }

  /** Loads and assigns coaster train models. */
  @Override
  public void loadModels() {
    this.leadModel = ColoredModel.load(Gdx.files.internal("model/schwarzkopf/lead.obj"), this.context,
        false, this.hasShadows());
    this.trailModel = this.midModel = ColoredModel.load(Gdx.files.internal("model/schwarzkopf/mid.obj"),
        this.context, false, this.hasShadows());
  }

  public void buildOutlineShape() {
    // A six-point outline: the two rail edges, each with a 0.16 inward foot, meeting at a central
    // point below the base at tubeOffset - 0.8 × tubeRadius.
    this.plainTrackMesh = new TrackMeshBuilder.PolygonShape(new float[]{
        -this.halfWidth, -this.baseY + this.wheelWidth * this.braceLength, -this.halfWidth,
        -this.baseY - this.wheelWidth * this.braceLength, -this.halfWidth + 0.16f, -this.baseY - this.wheelWidth * this.braceLength,

        0, -this.baseY + this.tubeOffset - this.tubeRadius * .8f,
        this.halfWidth - 0.16f, -this.baseY - this.wheelWidth * this.braceLength, this.halfWidth,
        -this.baseY - this.wheelWidth * this.braceLength, this.halfWidth, -this.baseY + this.wheelWidth * this.braceLength,}, false);
  }
}
