package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

public class BoxSpinedSitdown extends TrainModelBase {
  public BoxSpinedSitdown(Game game) {
    super(game, "bmsitdown", "Box-Spined Sitdown", true);
    hasBackrest = true;
    lapbar = false;
    sizes = new float[]{0.2f, 1.15f, 1.15f};
    margins = new float[]{0.3f, 0.3f, 0.3f};
    // Sizes and margins must be set before computeDimensions, which runs before finishSetup.
    computeDimensions();
    finishSetup();
  }

  @Override
  public void loadModels() {
    // Only lead and mid models load; midModelAlt shares the same instance as midModel.
    leadModel = ColoredModel.load(Gdx.files.internal("model/bmsitdown/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/bmsitdown/mid.obj"), context, false, getLoadOptions());
  }
}
