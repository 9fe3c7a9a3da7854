/*
 * Configures a one-row, four-segment lay-down train style. The constructor sets materials and
 * track fields and calls onReady. It then sets the row layout and tube fields, builds its own
 * track cross-section from them, and finishes with seat posture values and part effects.
 * loadModels loads a lead model, one mid model for both modelB and modelC, and an extra model held
 * in emptyModel.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder.PolygonShape;

public class FlyingDutchman extends TrainCarBase {
  private boolean hasSpineRail;
  private float pitchAngle;
  private float tiltScale;
  private float spanFactor;

  public FlyingDutchman(Game game) {
    super(game, "flyingdutchman", "Lay Down");
    

    supportMaterial = "flyer";
    secondaryMaterial = "flyer";
    chainMaterial = "arrowchain";
    baseHeight = 0.85f;
    trackColor = new float[]{0.5f, 1.45f, 1.45f};
    supportColor = new float[]{0.25f, 0.45f, 0.45f};
    railHeight = -1.1f;
    brakeBaseY = 0.3f;
    finOffset = 0.2f;
    tireOffset = 0.2f;
    troughOffset = 0.2f;
    chainOffset = 0.2f;
    wheelBase = 1.24f;
    // onReady runs here, after the track fields but before the seat and tube fields
    // below, so those later values do not feed it.
    onReady();
    segmentsPerRow = 4;
    rowCount = 1;
    railOffset = 0.5f;
    halfWidth = 0.6f;
    tubeOffset = -0.78f;
    tubeRadius = 0.19f;
    hasSpineRail = true;
    hasLaunch = false;
    railPositions = new float[]{-0.75f};
    offsets = new float[]{0.5f};
    trackThickness = 0.075f;
    // This call is placed after halfWidth, tubeOffset and baseHeight are set because
    // buildTrackProfile reads them. The seat and posture values assigned below are not part of the
    // profile.
    buildTrackProfile();
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    seatDrop = 0.9f;
    loweredAngle = 90f;
    pitchAngle = 13f;
    tiltScale = 1.3f;
    seatUpOffset = -0.2f;
    spanFactor = 0.45f;
    mirrored = true;
    // Holds a single flag, like the single entries in railPositions and offsets, which matches
    // rowCount 1.
    sectionFlags = new boolean[]{true};
    initPartEffects();
  }

  @Override
  public void loadModels() {
    // Alongside lead and mid, this style also loads emptyModel.
    modelA = ColoredModel.load(Gdx.files.internal("model/flyingdutchman/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/flyingdutchman/mid.obj"), context, false, hasShadows());
    emptyModel = ColoredModel.load(Gdx.files.internal("model/flyingdutchman/extra.obj"), context, false, hasShadows());
  }

  /**
   * Builds a 17-point outline mirrored about x = 0. With baseHeight 0.85 and tubeOffset -0.78, the
   * end points are at (±0.6, -1.34), the flat points at x ±0.35 and ±0.8 share y -1.42, and the
   * centre dips to (0, -1.63). wheelWidth and braceLength are inherited fields, not set in this
   * constructor.
   */
  public void buildTrackProfile() {
    // Cross-section outline as x,y pairs
    final float[] flat = new float[]{
        -halfWidth - 0f, -baseHeight + tubeOffset + 0.21f + 0.08f,
        -halfWidth - 0.11f, -baseHeight - wheelWidth * braceLength - 0.1f,
        -halfWidth - 0.11f, -baseHeight - wheelWidth * braceLength,
        -halfWidth, -baseHeight + wheelWidth * braceLength,
        -halfWidth - 0.1f, -baseHeight + wheelWidth * braceLength,
        -halfWidth - 0.2f, -baseHeight + wheelWidth * braceLength - 0.07f,
        -halfWidth - 0.2f, -baseHeight + tubeOffset + 0.21f,
        -0.35f, -baseHeight + tubeOffset + 0.21f,
        0f, -baseHeight + tubeOffset,
        0.35f, -baseHeight + tubeOffset + 0.21f,
        halfWidth + 0.2f, -baseHeight + tubeOffset + 0.21f,
        halfWidth + 0.2f, -baseHeight + wheelWidth * braceLength - 0.07f,
        halfWidth + 0.1f, -baseHeight + wheelWidth * braceLength,
        halfWidth, -baseHeight + wheelWidth * braceLength,
        halfWidth + 0.11f, -baseHeight - wheelWidth * braceLength,
        halfWidth + 0.11f, -baseHeight - wheelWidth * braceLength - 0.1f,
        halfWidth + 0f, -baseHeight + tubeOffset + 0.21f + 0.08f
    };
    plainTrackMesh = new PolygonShape(flat, false);
  }
}
