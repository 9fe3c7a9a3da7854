package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

public class BoxSpinedStaggered extends TrainModelBase {
  public BoxSpinedStaggered(Game game) {
    super(game, "bmstaggered", "Box-Spined Staggered");
    hasBackrest = true;
    lapbar = false;
    sizes = new float[]{0.2f, 2.05f, 2.05f};
    margins = new float[]{0.3f, 0.3f, 0.3f};
    // Four groups of one seat; the four offsets and four heights pair with the groups by index.
    seatsPerGroup = 1;
    groupCount = 4;
    seatOffsets = new float[]{-0.25f, 0.25f, -0.75f, 0.75f};
    // The two inner seats sit one unit higher than the outer pair, which gives the staggered
    // layout.
    seatHeights = new float[]{1f, 1f, 0f, 0f};
    computeDimensions();
    finishSetup();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel.load(Gdx.files.internal("model/bmstaggered/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/bmstaggered/mid.obj"), context, false, getLoadOptions());
  }
}
