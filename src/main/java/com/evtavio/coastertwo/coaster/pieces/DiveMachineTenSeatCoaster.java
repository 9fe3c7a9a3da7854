package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

import app.Game;
import app.camera.ColoredModel;

/**
 * Ten-car train. The car length of 3.9 and the front offset of -2.25 are both 0.5 larger than on
 * the eight-seat version, and seatHeight grows the same way.
 */
public class DiveMachineTenSeatCoaster extends TrainModelBase {
  public DiveMachineTenSeatCoaster(Game game) {
    super(game, "bmdive10", "Dive Machine (10 Seats)");
    hasBrakes = true;
    halfWidth = 0.92f;
    tabDepth = 0.03f;
    railSpacing = 1.02f;
    lowerSpineDepth = 0.45f;
    floorY = -1.4f;
    extrasWidth = 2.5f;
    hasLaunch = true;
    trackColor = new float[] {0.8f, 1.25f, 1.25f};
    supportColor = new float[] {0.3f, 0.3f, 0.3f};
    trackRadius = 3.9f;
    brakeBaseY = -0.02f;
    seatHeight = 3.4f;
    segmentsPerRow = 10;
    railPositions = new float[] {-2.25f};
    // buildRailMesh() runs after the width, inset, depth and offset fields are set, so the mesh
    // uses these values.
    buildRailMesh();
    initPartEffects();
    // initPartEffects() is called a second time here, which rebuilds the part effects again.
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel
        .load(Gdx.files.internal("model/bmdive10/lead.obj"), context, false, hasShadows());
    modelB = ColoredModel
        .load(Gdx.files.internal("model/bmdive10/mid.obj"), context, false, hasShadows());
    modelC = modelB;
  }
}
