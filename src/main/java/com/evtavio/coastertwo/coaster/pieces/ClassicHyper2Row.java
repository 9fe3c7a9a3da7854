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
    sizes = new float[]{1.3f, 1.0f, 1.0f};
    margins = new float[]{1.1f, 1.1f, 1.1f};
    peakOffset = -1.1f;
    catwalkWidth = 0.3f;
    spineThickness = 0.2f;
    segmentOffset = 0.2f;
    upperOffset = 0.2f;
    tunnelSize = 0.2f;
    ceilingHeight = 1.24f;
    // computeDimensions runs before the seat, halfWidth and tube fields below are assigned.
    computeDimensions();
    seatsPerGroup = 2;
    groupCount = 2;
    spacing = 0.6f;
    halfWidth = 0.6f;
    tubeOffset = -0.78f;
    tubeRadius = 0.19f;
    seatOffsets = new float[]{-0.3f, -0.3f};
    seatHeights = new float[]{0.35f, -0.4f};
    lowestRailY = 0.075f;
    // buildTrackProfile depends on the halfWidth, tubeOffset and tubeRadius values set just above.
    buildTrackProfile();
    carLength = 1.65f;
    carWidth = 1.5f;
    mirrorTrack = true;
    finishSetup();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel.load(Gdx.files.internal("model/hypergtx/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/hypergtx/mid.obj"), context, false, getLoadOptions());
  }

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
