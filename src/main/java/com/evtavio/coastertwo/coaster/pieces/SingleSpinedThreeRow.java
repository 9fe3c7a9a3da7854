package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;

/**
 * Three-seat, single-spine car; its rail and station profiles are hand-built in buildMeshes rather
 * than by onReady.
 */
public class SingleSpinedThreeRow extends TrainCarBase {
  private boolean showStation;
  private boolean hasTubes;
  private float plateHalfWidth;


  public SingleSpinedThreeRow(Game game) {
    super(game, "sr3", "Single Spined (3 Row)");
    this.trackColor = new float[] {1.8f, 1.8f, 1.8f};
    this.supportColor = new float[] {1.6f, 1.6f, 1.6f};
    // This runs before the geometry fields below are assigned, so plainTrackMesh is built from the
    // inherited defaults. buildMeshes at the end then replaces it with the final profile.
    this.onReady();
    // Geometry.
    this.segmentsPerRow = 2;
    this.rowCount = 3;
    this.railOffset = 0.6f;
    this.railPositions = new float[] {-0.3f, -0.3f, -0.3f};
    this.offsets = new float[] {0.95f, 0.05f, -0.85f};
    this.seatDrop = -0.35f;
    this.seatHeight = 1.65f;
    this.bodyHeight = 1.50f;
    this.shadowRadius = 0.09f;
    this.stepLength = 0.9f;
    this.brakeBaseY = -0.02f;
    this.finOffset = -0.06f;
    this.tireOffset = -0.06f;
    this.troughOffset = -0.06f;
    this.chainOffset = -0.02f;

    // Flags.
    this.showStation = false;
    this.hasTubes = true;
    this.catwalkAllowed = true;
    this.hasBrace = true;
    // Geometry.
    this.plateHalfWidth = 0.17f;
    this.baseHeight = 1.45f;
    // Must come after baseHeight and plateHalfWidth are set, because both profiles are placed at
    // -baseHeight.
    this.buildMeshes();
    this.initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/sr3/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/sr3/mid.obj"), context, false, hasShadows());
  }

  /**
   * Builds both profiles mirrored about x = 0 and offset down by baseHeight; stationMesh is stored
   * alongside plainTrackMesh.
   */
  public void buildMeshes() {
    // plainTrackMesh.
    float[] p = new float[] {
        -0.0f, -baseHeight + -0.47f,
        -0.0f, -baseHeight + -0.32f,
        -halfWidth + 0.24f, -baseHeight - braceThickness,
        halfWidth - 0.24f, -baseHeight - braceThickness,
        0, -baseHeight + -0.32f,
        0, -baseHeight + -0.47f,
        halfWidth - 0.1f, -baseHeight - braceThickness,
        halfWidth, -baseHeight - braceThickness,
        halfWidth, -baseHeight + braceThickness,
        -halfWidth, -baseHeight + braceThickness,
        -halfWidth, -baseHeight - braceThickness,
        -halfWidth + 0.1f, -baseHeight - braceThickness,
    };
    this.plainTrackMesh = new TrackMeshBuilder.PolygonShape(p, false);

    // stationMesh.
    p = new float[] {
        -halfWidth + 0.29f, -baseHeight + -0.08f,
        -halfWidth + 0.19f, -baseHeight + braceThickness,
        -halfWidth, -baseHeight + braceThickness,
        -halfWidth, -baseHeight - braceThickness,
        -halfWidth + 0.07f, -baseHeight - braceThickness,
        -halfWidth + 0.17f, -baseHeight + -0.23f,
        -0.12f, -baseHeight + -0.23f,
        0, -baseHeight + -0.24f,
        0.12f, -baseHeight + -0.23f,
        halfWidth - 0.17f, -baseHeight + -0.23f,
        halfWidth - 0.07f, -baseHeight - braceThickness,
        halfWidth, -baseHeight - braceThickness,
        halfWidth, -baseHeight + braceThickness,
        halfWidth - 0.19f, -baseHeight + braceThickness,
        halfWidth - 0.29f, -baseHeight + -0.08f,
    };
    this.stationMesh = new TrackMeshBuilder.PolygonShape(p, false);
  }
}
