package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder.PolygonShape;

public class FlyingDutchman extends TrainCarBase {
  public FlyingDutchman(Game game) {
    super(game, "flyingdutchman", "Lay Down");
    

    railMaterial = "flyer";
    postMaterial = "flyer";
    chainMaterial = "arrowchain";
    baseHeight = 0.85f;
    sizes = new float[]{0.5f, 1.45f, 1.45f};
    margins = new float[]{0.25f, 0.45f, 0.45f};
    peakOffset = -1.1f;
    catwalkWidth = 0.3f;
    spineThickness = 0.2f;
    segmentOffset = 0.2f;
    upperOffset = 0.2f;
    tunnelSize = 0.2f;
    ceilingHeight = 1.24f;
    // computeDimensions runs here, after the track fields but before the seat and tube fields
    // below, so those later values do not feed it.
    computeDimensions();
    seatsPerGroup = 4;
    groupCount = 1;
    spacing = 0.5f;
    halfWidth = 0.6f;
    tubeOffset = -0.78f;
    tubeRadius = 0.19f;
    hasSpineRail = true;
    lapbar = false;
    seatOffsets = new float[]{-0.75f};
    seatHeights = new float[]{0.5f};
    lowestRailY = 0.075f;
    // buildTrackProfile reads halfWidth, tubeOffset and baseHeight, so it must come after they are
    // assigned.
    buildTrackProfile();
    carLength = 1.65f;
    carWidth = 1.5f;
    trainGap = 0.9f;
    turnAngle = 90f;
    pitchAngle = 13f;
    tiltScale = 1.3f;
    tiltOffset = -0.2f;
    spanFactor = 0.45f;
    mirrored = true;
    seatFlags = new boolean[]{true};
    finishSetup();
  }

  @Override
  public void loadModels() {
    // Alongside lead and mid, this style also loads extraModel.
    leadModel = ColoredModel.load(Gdx.files.internal("model/flyingdutchman/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/flyingdutchman/mid.obj"), context, false, getLoadOptions());
    extraModel = ColoredModel.load(Gdx.files.internal("model/flyingdutchman/extra.obj"), context, false, getLoadOptions());
  }

  /**
   * Builds a closed, left-right mirrored cross-section: 17 x,y pairs with the centre point at x 0.
   * With tubeOffset -0.78 and baseHeight 0.85, the lowest point is at y -1.63.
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
    // The same x,y array is passed straight into PolygonShape with false as the second argument.
    plainTrackMesh = new PolygonShape(flat, false);
  }
}
