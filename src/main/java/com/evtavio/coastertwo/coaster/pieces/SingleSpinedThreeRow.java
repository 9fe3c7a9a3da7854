package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;

/**
 * Three-seat, single-spine car; its rail and station profiles are hand-built in buildMeshes rather
 * than by buildRailMesh.
 */
public class SingleSpinedThreeRow extends TrainCarBase {

  public SingleSpinedThreeRow(Game game) {
    super(game, "sr3", "Single Spined (3 Row)");
    this.trackScales = new float[] {1.8f, 1.8f, 1.8f};
    this.supportScales = new float[] {1.6f, 1.6f, 1.6f};
    // This runs before the geometry fields below are assigned, so railMesh is built from the
    // inherited defaults. buildMeshes at the end then replaces it with the final profile.
    this.buildRailMesh();
    // Geometry.
    this.rowCount = 2;
    this.seatCount = 3;
    this.rowSpacing = 0.6f;
    this.seatOffsets = new float[] {-0.3f, -0.3f, -0.3f};
    this.lateralOffsets = new float[] {0.95f, 0.05f, -0.85f};
    this.railHeight = -0.35f;
    this.gauge = 1.65f;
    this.maxGauge = 1.50f;
    this.supportRadius = 0.09f;
    this.sleeperStep = 0.9f;
    this.bogieSideOffset = -0.02f;
    this.railInset = -0.06f;
    this.legOffset = -0.06f;
    this.stripOffset = -0.06f;
    this.wheelInset = -0.02f;

    // Flags.
    this.showStation = false;
    this.hasTubes = true;
    this.hasCatwalks = true;
    this.hasBraces = true;
    // Geometry.
    this.plateHalfWidth = 0.17f;
    this.spineY = 1.45f;
    // Must come after spineY and plateHalfWidth are set, because both profiles are placed at
    // -spineY.
    this.buildMeshes();
    this.initPartEffects();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel.load(Gdx.files.internal("model/sr3/lead.obj"), game, false, hasShadows());
    rearModel = midModel = ColoredModel.load(Gdx.files.internal("model/sr3/mid.obj"), game, false, hasShadows());
  }

  /**
   * Builds both profiles mirrored about x = 0 and offset down by spineY; stationMesh is stored
   * alongside railMesh.
   */
  public void buildMeshes() {
    // railMesh.
    float[] p = new float[] {
        -0.0f, -spineY + -0.47f,
        -0.0f, -spineY + -0.32f,
        -halfWidth + 0.24f, -spineY - braceThickness,
        halfWidth - 0.24f, -spineY - braceThickness,
        0, -spineY + -0.32f,
        0, -spineY + -0.47f,
        halfWidth - 0.1f, -spineY - braceThickness,
        halfWidth, -spineY - braceThickness,
        halfWidth, -spineY + braceThickness,
        -halfWidth, -spineY + braceThickness,
        -halfWidth, -spineY - braceThickness,
        -halfWidth + 0.1f, -spineY - braceThickness,
    };
    this.railMesh = new TrackMeshBuilder.PolygonShape(p, false);

    // stationMesh.
    p = new float[] {
        -halfWidth + 0.29f, -spineY + -0.08f,
        -halfWidth + 0.19f, -spineY + braceThickness,
        -halfWidth, -spineY + braceThickness,
        -halfWidth, -spineY - braceThickness,
        -halfWidth + 0.07f, -spineY - braceThickness,
        -halfWidth + 0.17f, -spineY + -0.23f,
        -0.12f, -spineY + -0.23f,
        0, -spineY + -0.24f,
        0.12f, -spineY + -0.23f,
        halfWidth - 0.17f, -spineY + -0.23f,
        halfWidth - 0.07f, -spineY - braceThickness,
        halfWidth, -spineY - braceThickness,
        halfWidth, -spineY + braceThickness,
        halfWidth - 0.19f, -spineY + braceThickness,
        halfWidth - 0.29f, -spineY + -0.08f,
    };
    this.stationMesh = new TrackMeshBuilder.PolygonShape(p, false);
  }
}
