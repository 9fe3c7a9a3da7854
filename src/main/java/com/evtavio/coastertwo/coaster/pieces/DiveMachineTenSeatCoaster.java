package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

import app.Game;
import app.camera.ColoredModel;

/**
 * Ten-car train. The car length of 3.9 and the front offset of -2.25 are both 0.5 larger than on
 * the eight-seat version, and trainSpacing grows the same way.
 */
public class DiveMachineTenSeatCoaster extends TrainModelBase {
  public DiveMachineTenSeatCoaster(Game game) {
    super(game, "bmdive10", "Dive Machine (10 Seats)");
    hasBrakes = true;
    halfWidth = 0.92f;
    tabDepth = 0.03f;
    cornerInset = 1.02f;
    seatDepth = 0.45f;
    floorY = -1.4f;
    extrasWidth = 2.5f;
    hasLaunch = true;
    rowSpacings = new float[] {0.8f, 1.25f, 1.25f};
    rowHeights = new float[] {0.3f, 0.3f, 0.3f};
    carLength = 3.9f;
    sideOffset = -0.02f;
    trainSpacing = 3.4f;
    carCount = 10;
    frontOffsets = new float[] {-2.25f};
    // buildRailMesh() runs after the width, inset, depth and offset fields are set, so the mesh
    // uses these values.
    buildRailMesh();
    initPartEffects();
    // initPartEffects() is called a second time here, which rebuilds the part effects again.
    initPartEffects();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel
        .load(Gdx.files.internal("model/bmdive10/lead.obj"), context, false, hasShadows());
    midModel = ColoredModel
        .load(Gdx.files.internal("model/bmdive10/mid.obj"), context, false, hasShadows());
    trailModel = midModel;
  }
}
