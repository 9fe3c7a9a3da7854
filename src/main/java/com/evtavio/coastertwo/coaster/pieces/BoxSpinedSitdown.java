package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

public class BoxSpinedSitdown extends TrainModelBase {
  public BoxSpinedSitdown(Game game) {
    super(game, "bmsitdown", "Box-Spined Sitdown", true);
    hasBrakes = true;
    hasLaunch = false;
    trackColor = new float[]{0.2f, 1.15f, 1.15f};
    supportColor = new float[]{0.3f, 0.3f, 0.3f};
    // trackColor and supportColor must be set before buildRailMesh, which runs before
    // initPartEffects.
    buildRailMesh();
    initPartEffects();
  }

  @Override
  public void loadModels() {
    // Only lead and mid models load; modelC shares the same instance as modelB.
    modelA = ColoredModel.load(Gdx.files.internal("model/bmsitdown/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/bmsitdown/mid.obj"), context, false, hasShadows());
  }
}
