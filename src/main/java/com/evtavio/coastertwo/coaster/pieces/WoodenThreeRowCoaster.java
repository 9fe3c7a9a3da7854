/*
 * Configures a three-row wooden car renderer by assigning inherited colour, material, row and
 * offset fields. It then loads a lead and a middle model from the ptc3 folder, reusing the middle
 * one as modelC.
 */
package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.CoasterCarRenderer;

import app.Game;
import app.camera.ColoredModel;

public class WoodenThreeRowCoaster extends CoasterCarRenderer {
  public WoodenThreeRowCoaster(Game game) {
    super(game, "ptc3", "Wooden (3 Rows)");
    trackColor = new float[] {1.5f, 1.5f, 1.5f};
    supportColor = new float[] {1.6f, 1.6f, 1.6f};
    trackMaterial = "wood";
    chainMaterial = "woodchain";
    segmentsPerRow = 2;
    rowCount = 3;
    railOffset = 0.6f;
    railPositions = new float[] {-0.3f, -0.3f, -0.3f};
    // One offset per row to match rowCount = 3: 0.7, -0.05 and -0.8.
    offsets = new float[] {0.7f, -0.05f, -0.8f};
    clearCache();
    seatHeight = 1.7f;
    bodyHeight = 1.5f;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel
        .load(Gdx.files.internal("model/ptc3/lead.obj"), context, false, hasShadows());
    modelB = ColoredModel
        .load(Gdx.files.internal("model/ptc3/mid.obj"), context, false, hasShadows());
    modelC = modelB;
  }
}
