package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

public class BoxSpinedWing extends TrainModelBase {
  public BoxSpinedWing(Game game) {
    // The three-argument super call, unlike the sitdown variant, leaves the fourth constructor
    // flag unset.
    super(game, "bmwing", "Box-Spined Wing");
    hasBackrest = true;
    xOffset = 0.7f;
    yOffset = -0.8f;
    peakOffset = 0f;
    floorY = -1.4f;
    lapbar = true;
    bogieGap = 0.1f;
    sizes = new float[]{0.8f, 1.25f, 1.25f};
    margins = new float[]{0.45f, 0.45f, 0.45f};
    trainLength = 3.4f;
    baseHeight = 0.1f;
    spineHeight = 1.5f;
    tiltAmount = 0.2f;
    carLength = 2.7f;
    carWidth = 1.2f;
    seatsPerGroup = 2;
    groupCount = 2;
    // Two groups with two offsets and two heights; the arrays stay as long as groupCount.
    seatOffsets = new float[]{-1.95f, 1.45f};
    seatHeights = new float[]{0f, 0f};
    // Every geometry field above is assigned before computeDimensions so that it reads the final
    // values.
    computeDimensions();
    finishSetup();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel.load(Gdx.files.internal("model/bmwing/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/bmwing/mid.obj"), context, false, getLoadOptions());
  }
}
