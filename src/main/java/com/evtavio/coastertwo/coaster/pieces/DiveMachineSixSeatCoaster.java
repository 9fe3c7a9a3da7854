/*
 * Configures a six-seat train with narrower railSpacing and a shorter trackRadius. It leaves
 * halfWidth, tabDepth, lowerSpineDepth, extrasWidth and brakeBaseY at their inherited values, then
 * loads a lead model and a middle model that modelC reuses.
 */
package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

import app.Game;
import app.camera.ColoredModel;

public class DiveMachineSixSeatCoaster extends TrainModelBase {
  public DiveMachineSixSeatCoaster(Game game) {
    super(game, "bmdive6", "Dive Machine (6 Seats)");
    hasBrakes = true;
    railSpacing = 0.7f;
    floorY = -1.4f;
    hasLaunch = true;
    trackColor = new float[] {0.8f, 1.15f, 1.15f};
    supportColor = new float[] {0.3f, 0.3f, 0.3f};
    trackRadius = 2.9f;
    seatHeight = 2.4f;
    segmentsPerRow = 6;
    // 2.9 - 1.65 = 1.25 gives this front offset, and seatHeight is 2.9 - 0.5 = 2.4, matching the
    // eight-seat pattern.
    railPositions = new float[] {-1.25f};
    // buildRailMesh() has to run after railSpacing and floorY are set, because it uses those
    // values.
    buildRailMesh();
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel
        .load(Gdx.files.internal("model/bmdive6/lead.obj"), context, false, hasShadows());
    modelB = ColoredModel
        .load(Gdx.files.internal("model/bmdive6/mid.obj"), context, false, hasShadows());
    modelC = modelB;
  }
}
