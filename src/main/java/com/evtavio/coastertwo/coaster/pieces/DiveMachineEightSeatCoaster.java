/*
 * Configures an eight-seat train by assigning inherited fields, builds the rail mesh once those
 * are set, and loads a lead model plus one middle model that modelC reuses.
 */
package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

import app.Game;
import app.camera.ColoredModel;

public class DiveMachineEightSeatCoaster extends TrainModelBase {

  public DiveMachineEightSeatCoaster(Game game) {
    super(game, "bmdive8", "Dive Machine (8 Seats)");
    hasBrakes = true;
    halfWidth = 0.92f;
    tabDepth = 0.03f;
    railSpacing = 1.02f;
    lowerSpineDepth = 0.45f;
    floorY = -1.4f;
    extrasWidth = 1.5f;
    hasLaunch = true;
    trackColor = new float[] {0.8f, 1.25f, 1.25f};
    supportColor = new float[] {0.3f, 0.3f, 0.3f};
    trackRadius = 3.4f;
    brakeBaseY = -0.02f;
    seatHeight = 2.9f;
    segmentsPerRow = 8;
    // The front offset is 1.65 less than trackRadius: 3.4 - 1.65 = 1.75. seatHeight is trackRadius
    // - 0.5 = 2.9. The six- and ten-seat cars keep both relations.
    railPositions = new float[] {-1.75f};
    buildRailMesh();
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel
        .load(Gdx.files.internal("model/bmdive8/lead.obj"), context, false, hasShadows());
    modelB = ColoredModel
        .load(Gdx.files.internal("model/bmdive8/mid.obj"), context, false, hasShadows());
    modelC = modelB;
  }
}
