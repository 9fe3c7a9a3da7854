/*
 * Sets up a two-row train car. The constructor assigns inherited geometry and colour fields, turns
 * track sides off and builds a polygon outline from the values set so far. loadModels reads
 * separate lead, middle and trailing models from the arrow folder.
 */
package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;

import app.Game;
import app.camera.ColoredModel;

/**
 * Two-row train. Each array has two entries, matching rowCount = 2, while trackColor and
 * supportColor keep a third entry whose height is 0.
 */
public class CorkscrewCoaster extends TrainCarBase {
  public CorkscrewCoaster(Game game) {
    super(game, "arrow", "Corkscrew");
    chainMaterial = "arrowchain";
    baseHeight = 1.05f;
    trackColor = new float[] {1.5f, 1.45f, 0.4f};
    supportColor = new float[] {0.95f, 0.95f, 0};
    railHeight = -1.1f;
    brakeBaseY = 0.3f;
    finOffset = 0.2f;
    tireOffset = 0.2f;
    troughOffset = 0.2f;
    chainOffset = 0.2f;
    wheelBase = 1.24f;
    onReady();
    segmentsPerRow = 2;
    rowCount = 2;
    railOffset = 0.6f;
    halfWidth = 0.6f;
    tubeOffset = -0.78f;
    tubeRadius = 0.19f;
    hasTrackSides = false;
    railPositions = new float[] {-0.3f, -0.3f};
    // The two rows sit at offsets 0.3 and -0.6, one entry per row.
    offsets = new float[] {0.3f, -0.6f};
    trackThickness = 0.075f;
    // Must follow the halfWidth, baseHeight and tubeOffset assignments, because the outline is
    // computed from their current values.
    buildHitbox();
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel
        .load(Gdx.files.internal("model/arrow/lead.obj"), context, false, hasShadows());
    modelB = ColoredModel
        .load(Gdx.files.internal("model/arrow/mid.obj"), context, false, hasShadows());
    // Unlike the other cars here, which reuse the middle model, this one gives modelC its own
    // trailing model file.
    modelC = ColoredModel
        .load(Gdx.files.internal("model/arrow/trail.obj"), context, false, hasShadows());
  }

  /**
   * The outline uses 17 mirrored points. With halfWidth 0.6, baseHeight 1.05 and tubeOffset -0.78,
   * it starts at (-0.6, -1.54), its flat sides at x = ±0.8 reach y = -1.62, and it bottoms out at
   * (0, -1.83). The centre point has no tubeRadius term, so it sits exactly at -baseHeight +
   * tubeOffset.
   */
  public void buildHitbox() {
    // Outline as consecutive x/y coordinate pairs.
    plainTrackMesh = new TrackMeshBuilder.PolygonShape(new float[] {
        -halfWidth - 0,
        -baseHeight + tubeOffset + 0.21f + 0.08f,
        -halfWidth - 0.11f,
        -baseHeight - wheelWidth * braceLength - 0.1f,
        -halfWidth - 0.11f,
        -baseHeight - wheelWidth * braceLength,
        -halfWidth,
        -baseHeight + wheelWidth * braceLength,
        -halfWidth - 0.1f,
        -baseHeight + wheelWidth * braceLength,
        -halfWidth - 0.2f,
        -baseHeight + wheelWidth * braceLength - 0.07f,
        -halfWidth - 0.2f,
        -baseHeight + tubeOffset + 0.21f,
        -0.35f,
        -baseHeight + tubeOffset + 0.21f,
        0,
        -baseHeight + tubeOffset,
        0.35f,
        -baseHeight + tubeOffset + 0.21f,
        halfWidth + 0.2f,
        -baseHeight + tubeOffset + 0.21f,
        halfWidth + 0.2f,
        -baseHeight + wheelWidth * braceLength - 0.07f,
        halfWidth + 0.1f,
        -baseHeight + wheelWidth * braceLength,
        halfWidth,
        -baseHeight + wheelWidth * braceLength,
        halfWidth + 0.11f,
        -baseHeight - wheelWidth * braceLength,
        halfWidth + 0.11f,
        -baseHeight - wheelWidth * braceLength - 0.1f,
        halfWidth + 0,
        -baseHeight + tubeOffset + 0.21f + 0.08f,
    }, false);
  }
}
