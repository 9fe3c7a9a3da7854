/*
 * Configures a one-row wooden style on CoasterCarRenderer. Colors, wood materials and the row
 * layout are set, clearCache runs, and then the seat sizes and part effects follow. loadModels
 * loads the lead model and one mid model shared by modelB and modelC.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.CoasterCarRenderer;

public class WoodenRowGci extends CoasterCarRenderer {
  public WoodenRowGci(Game game) {
    super(game, "gci", "Wooden (1 Row)");
    trackColor = new float[]{1.2f, 0.9f, 0.9f};
    supportColor = new float[]{0.3f, 0.3f, 0.3f};
    trackMaterial = "wood";
    chainMaterial = "woodchain";
    segmentsPerRow = 2;
    rowCount = 1;
    railOffset = 0.6f;
    railPositions = new float[]{-0.3f};
    // Uses the same single value as railPositions, with one entry in each, which matches rowCount
    // 1.
    offsets = new float[]{-0.3f};
    // clearCache runs after trackColor and supportColor are set and before seatHeight and bodyHeight, so it
    // sees the default car size.
    clearCache();
    seatHeight = 1.7f;
    bodyHeight = 1.5f;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/gci/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/gci/mid.obj"), context, false, hasShadows());
  }
}
