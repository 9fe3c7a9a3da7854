package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.CoasterCarRenderer;

import app.Game;
import app.camera.ColoredModel;

/**
 * Wooden three-row train that sets only car layout and materials and keeps the inherited track
 * shape.
 */
public class WoodenThreeRowCoaster extends CoasterCarRenderer {
  public WoodenThreeRowCoaster(Game game) {
    super(game, "ptc3", "Wooden (3 Rows)");
    rowSpacings = new float[] {1.5f, 1.5f, 1.5f};
    rowHeights = new float[] {1.6f, 1.6f, 1.6f};
    materialName = "wood";
    chainModelName = "woodchain";
    carCount = 2;
    seatsPerCar = 3;
    carGap = 0.6f;
    frontOffsets = new float[] {-0.3f, -0.3f, -0.3f};
    backOffsets = new float[] {0.7f, -0.05f, -0.8f};
    // clearCache() comes after the row and car fields are assigned, before the spacing values that
    // follow it.
    clearCache();
    trainSpacing = 1.7f;
    railSpacing = 1.5f;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel
        .load(Gdx.files.internal("model/ptc3/lead.obj"), context, false, hasShadows());
    midModel = ColoredModel
        .load(Gdx.files.internal("model/ptc3/mid.obj"), context, false, hasShadows());
    // The trailing car shares the middle-car model.
    trailModel = midModel;
  }
}
