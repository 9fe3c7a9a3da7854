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

    this.trackColor = new float[]{1.6f, 1.45f, 1.45f};
    this.supportColor = new float[]{0.67f, 0.67f, 0.67f};
    // onReady runs before baseHeight and tubeOffset are assigned, so anything it builds uses the
    // earlier values.
    this.onReady();

    this.segmentsPerRow = 2;
    this.rowCount = 2;
    this.railOffset = 0.6f;
    this.railPositions = new float[]{-0.3f, -0.3f};
    // Right offsets differ per column (0.3 and -0.6), so the two columns are not mirror images.
    this.offsets = new float[]{0.3f, -0.6f};
    this.tubeOffset = -0.15F;

    this.seatHeight = 1.65f;
    this.bodyHeight = 1.50f;

    this.baseHeight = 1.2f;
    // The outline is built after baseHeight = 1.2 and before the offset fields that follow, so changing
    // those offsets later does not alter it.
    this.buildOutlineShape();
    this.brakeBaseY = -0.1f;
    this.finOffset = 0.1f;
    this.tireOffset = 0.1f;
    this.troughOffset = 0.1F;
    this.chainOffset = -0.03f;
    this.initPartEffects();
  }

  /** Loads and assigns coaster train models. */
  @Override
  public void loadModels() {
    this.modelA = ColoredModel.load(Gdx.files.internal("model/schwarzkopf/lead.obj"), this.context,
        false, this.hasShadows());
    this.modelC = this.modelB = ColoredModel.load(Gdx.files.internal("model/schwarzkopf/mid.obj"),
        this.context, false, this.hasShadows());
  }

  public void buildOutlineShape() {
    // A six-point outline: the two rail edges, each with a 0.16 inward foot, meeting at a central
    // point below the base at tubeOffset - 0.8 × tubeRadius.
    this.plainTrackMesh = new TrackMeshBuilder.PolygonShape(new float[]{
        -this.halfWidth, -this.baseHeight + this.wheelWidth * this.braceLength, -this.halfWidth,
        -this.baseHeight - this.wheelWidth * this.braceLength, -this.halfWidth + 0.16f, -this.baseHeight - this.wheelWidth * this.braceLength,

        0, -this.baseHeight + this.tubeOffset - this.tubeRadius * .8f,
        this.halfWidth - 0.16f, -this.baseHeight - this.wheelWidth * this.braceLength, this.halfWidth,
        -this.baseHeight - this.wheelWidth * this.braceLength, this.halfWidth, -this.baseHeight + this.wheelWidth * this.braceLength,}, false);
  }
}
