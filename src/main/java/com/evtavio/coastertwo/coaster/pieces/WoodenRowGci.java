package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.CoasterCarRenderer;

public class WoodenRowGci extends CoasterCarRenderer {
  public WoodenRowGci(Game game) {
    super(game, "gci", "Wooden (1 Row)");
    sizes = new float[]{1.2f, 0.9f, 0.9f};
    margins = new float[]{0.3f, 0.3f, 0.3f};
    trackMaterial = "wood";
    chainMaterial = "woodchain";
    seatsPerGroup = 2;
    groupCount = 1;
    spacing = 0.6f;
    seatOffsets = new float[]{-0.3f};
    seatHeights = new float[]{-0.3f};
    // initCarProfile runs after sizes and margins are set and before carLength and carWidth, so it
    // sees the default car size.
    initCarProfile();
    carLength = 1.7f;
    carWidth = 1.5f;
    finishSetup();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel.load(Gdx.files.internal("model/gci/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/gci/mid.obj"), context, false, getLoadOptions());
  }
}
