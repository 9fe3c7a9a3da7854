/*
 * Configures a three-row train car by assigning inherited geometry, colour and offset fields,
 * building a polygon outline from some of them, and loading its car models from the arrowhyper
 * folder. Assignments made before buildHitbox feed the outline. seatHeight, bodyHeight and
 * mirrorTrack are set afterwards and play no part in it.
 */
package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;

import app.Game;
import app.camera.ColoredModel;

public class ClassicHyperCoaster extends TrainCarBase {
  public ClassicHyperCoaster(Game game) {
    super(game, "arrowhyper", "Classic Hyper");
    chainMaterial = "arrowchain";
    baseHeight = 1.09f;
    trackColor = new float[] {1.2f, 1.4f, 1.4f};
    supportColor = new float[] {1.5f, 1.5f, 1.5f};
    railHeight = -1.1f;
    brakeBaseY = 0.3f;
    finOffset = 0.2f;
    tireOffset = 0.2f;
    troughOffset = 0.2f;
    chainOffset = 0.2f;
    wheelBase = 1.24f;
    onReady();
    segmentsPerRow = 2;
    rowCount = 3;
    railOffset = 0.6f;
    halfWidth = 0.6f;
    tubeOffset = -0.78f;
    tubeRadius = 0.19f;
    railPositions = new float[] {-0.3f, -0.3f, -0.3f};
    // Each array has three entries, one per row since rowCount is 3, placing the rows at offsets
    // 0.7, -0.05 and -0.8.
    offsets = new float[] {0.7f, -0.05f, -0.8f};
    trackThickness = 0.075f;
    // Reads halfWidth, baseHeight, tubeOffset and tubeRadius when called, so it has to stay after
    // those assignments or the outline would use older values.
    buildHitbox();
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    mirrorTrack = true;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel
        .load(Gdx.files.internal("model/arrowhyper/lead.obj"), context, false, hasShadows());
    modelB = ColoredModel
        .load(Gdx.files.internal("model/arrowhyper/mid.obj"), context, false, hasShadows());
    // No third file is loaded: modelC holds the same instance as modelB.
    modelC = modelB;
  }

  /**
   * The 17 points mirror about x = 0, each left point matching a right point at the same y. With
   * halfWidth 0.6, baseHeight 1.09, tubeOffset -0.78 and tubeRadius 0.19, the outline starts at
   * (-0.6, -1.6), reaches out to x = ±0.82, and bottoms out at (0, -1.09 - 0.78 - 0.19 - 0.1) =
   * (0, -2.16).
   */
  public void buildHitbox() {
    // Outline as consecutive x/y coordinate pairs.
    plainTrackMesh = new TrackMeshBuilder.PolygonShape(new float[] {
        -halfWidth - 0,
        -baseHeight + tubeOffset + 0.25f + 0.02f,
        -halfWidth - 0.11f,
        -baseHeight - wheelWidth * braceLength - 0.3f,
        -halfWidth - 0.11f,
        -baseHeight - wheelWidth * braceLength,
        -halfWidth,
        -baseHeight + wheelWidth * braceLength,
        -halfWidth - 0.1f,
        -baseHeight + wheelWidth * braceLength,
        -halfWidth - 0.22f,
        -baseHeight + wheelWidth * braceLength - 0.11f,
        -halfWidth - 0.22f,
        -baseHeight + tubeOffset + 0.26f,
        -0.77f,
        -baseHeight + tubeOffset + 0.13f,
        0,
        -baseHeight + tubeOffset - tubeRadius - 0.1f,
        0.77f,
        -baseHeight + tubeOffset + 0.13f,
        halfWidth + 0.22f,
        -baseHeight + tubeOffset + 0.26f,
        halfWidth + 0.22f,
        -baseHeight + wheelWidth * braceLength - 0.11f,
        halfWidth + 0.1f,
        -baseHeight + wheelWidth * braceLength,
        halfWidth,
        -baseHeight + wheelWidth * braceLength,
        halfWidth + 0.11f,
        -baseHeight - wheelWidth * braceLength,
        halfWidth + 0.11f,
        -baseHeight - wheelWidth * braceLength - 0.3f,
        halfWidth + 0,
        -baseHeight + tubeOffset + 0.25f + 0.02f,
    }, false);
  }
}
