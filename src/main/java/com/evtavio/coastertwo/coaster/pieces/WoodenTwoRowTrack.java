/*
 * Configures the wooden two-row style as a CoasterCarRenderer: colors, wood track and chain
 * materials, and a two-row seat layout. It then loads a lead model and one mid model that serves
 * both remaining slots.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.CoasterCarRenderer;

public class WoodenTwoRowTrack extends CoasterCarRenderer {
  public WoodenTwoRowTrack(Game context) {
    super(context, "ptc2", "Wooden (2 Rows)", true);
    trackColor = new float[]{1.0f, 1.0f, 1.0f};
    supportColor = new float[]{1.1f, 1.1f, 1.1f};
    trackMaterial = "wood";
    chainMaterial = "woodchain";
    rowCount = 2;
    segmentsPerRow = 2;
    railOffset = 0.6f;
    railPositions = new float[]{-0.3f,-0.3f};
    offsets = new float[]{0.375f,-0.375f};
    // Runs after the row layout fields change and before initPartEffects.
    clearCache();
    seatHeight=1.7f;
    bodyHeight=1.5f;
    initPartEffects();
  }

  @Override
  public void loadModels () {
    modelA = ColoredModel.load(Gdx.files.internal("model/ptc2/lead.obj"), context, false, hasShadows());
    modelC = modelB =
        ColoredModel.load(Gdx.files.internal("model/ptc2/mid.obj"), context, false, hasShadows());
  }
}
