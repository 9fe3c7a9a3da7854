/*
 * Defines a train style whose constructor fixes brakes, colors and a four-row layout before
 * building the rail mesh and part effects; loadModels loads the lead model and one mid model
 * shared by modelB and modelC.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

public class BoxSpinedStaggered extends TrainModelBase {
  public BoxSpinedStaggered(Game game) {
    super(game, "bmstaggered", "Box-Spined Staggered");
    hasBrakes = true;
    hasLaunch = false;
    trackColor = new float[]{0.2f, 2.05f, 2.05f};
    supportColor = new float[]{0.3f, 0.3f, 0.3f};
    segmentsPerRow = 1;
    rowCount = 4;
    // There are four entries, one per row: the inner pair at ±0.25 gets offset 1 and the outer
    // pair at ±0.75 gets offset 0.
    railPositions = new float[]{-0.25f, 0.25f, -0.75f, 0.75f};
    offsets = new float[]{1f, 1f, 0f, 0f};
    buildRailMesh();
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/bmstaggered/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/bmstaggered/mid.obj"), context, false, hasShadows());
  }
}
