/*
 * Sets up a two-row train style on TrainCarBase. The constructor assigns track and car geometry in
 * a fixed order, builds its own track cross-section from those fields, then initializes part
 * effects. loadModels loads the lead car model and one mid model, which is stored in both modelB
 * and modelC.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder.PolygonShape;

public class ClassicHyper2Row extends TrainCarBase {
  public ClassicHyper2Row(Game game) {
    super(game, "hypergtx", "Classic Hyper (2 Row)");
    

    chainMaterial = "arrowchain";
    baseHeight = 1.09f;
    trackColor = new float[]{1.3f, 1.0f, 1.0f};
    supportColor = new float[]{1.1f, 1.1f, 1.1f};
    railHeight = -1.1f;
    brakeBaseY = 0.3f;
    finOffset = 0.2f;
    tireOffset = 0.2f;
    troughOffset = 0.2f;
    chainOffset = 0.2f;
    wheelBase = 1.24f;
    // onReady runs before the seat, halfWidth and tube fields below are assigned.
    onReady();
    segmentsPerRow = 2;
    rowCount = 2;
    railOffset = 0.6f;
    halfWidth = 0.6f;
    tubeOffset = -0.78f;
    tubeRadius = 0.19f;
    railPositions = new float[]{-0.3f, -0.3f};
    offsets = new float[]{0.35f, -0.4f};
    trackThickness = 0.075f;
    // This call must follow the halfWidth, tube and baseHeight assignments because
    // buildTrackProfile reads them. The seatHeight, bodyHeight and mirrorTrack values set below do
    // not enter the profile.
    buildTrackProfile();
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    mirrorTrack = true;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/hypergtx/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/hypergtx/mid.obj"), context, false, hasShadows());
  }

  /**
   * Builds a closed outline of 17 points that is mirrored about x = 0, with each right point
   * matching a left one with x negated. With halfWidth 0.6, baseHeight 1.09, tubeOffset -0.78 and
   * tubeRadius 0.19, the end points sit at (±0.6, -1.60) and the lowest centre point at (0,
   * -2.16). The ±0.77 points stay fixed whatever halfWidth is.
   */
  public void buildTrackProfile() {
    // Cross-section outline as x,y pairs
    final float[] flat = new float[]{
        -halfWidth - 0f, -baseHeight + tubeOffset + 0.25f + 0.02f,
        -halfWidth - 0.11f, -baseHeight - wheelWidth * braceLength - 0.3f,
        -halfWidth - 0.11f, -baseHeight - wheelWidth * braceLength,
        -halfWidth, -baseHeight + wheelWidth * braceLength,
        -halfWidth - 0.1f, -baseHeight + wheelWidth * braceLength,
        -halfWidth - 0.22f, -baseHeight + wheelWidth * braceLength - 0.11f,
        -halfWidth - 0.22f, -baseHeight + tubeOffset + 0.26f,
        -0.77f, -baseHeight + tubeOffset + 0.13f,
        0f, -baseHeight + tubeOffset - tubeRadius - 0.1f,
        0.77f, -baseHeight + tubeOffset + 0.13f,
        halfWidth + 0.22f, -baseHeight + tubeOffset + 0.26f,
        halfWidth + 0.22f, -baseHeight + wheelWidth * braceLength - 0.11f,
        halfWidth + 0.1f, -baseHeight + wheelWidth * braceLength,
        halfWidth, -baseHeight + wheelWidth * braceLength,
        halfWidth + 0.11f, -baseHeight - wheelWidth * braceLength,
        halfWidth + 0.11f, -baseHeight - wheelWidth * braceLength - 0.3f,
        halfWidth + 0f, -baseHeight + tubeOffset + 0.25f + 0.02f
    };
    plainTrackMesh = new PolygonShape(flat, false);
  }
}
