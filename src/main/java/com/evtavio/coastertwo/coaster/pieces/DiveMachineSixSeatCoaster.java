package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

import app.Game;
import app.camera.ColoredModel;

/**
 * Six-car train. It overrides only the inset, the floor and the length, and keeps the base width
 * and depth.
 */
public class DiveMachineSixSeatCoaster extends TrainModelBase {
  public DiveMachineSixSeatCoaster(Game game) {
    super(game, "bmdive6", "Dive Machine (6 Seats)");
    hasBrakes = true;
    cornerInset = 0.7f;
    floorY = -1.4f;
    hasLaunch = true;
    rowSpacings = new float[] {0.8f, 1.15f, 1.15f};
    rowHeights = new float[] {0.3f, 0.3f, 0.3f};
    carLength = 2.9f;
    trainSpacing = 2.4f;
    carCount = 6;
    frontOffsets = new float[] {-1.25f};
    // buildRailMesh() has to run after cornerInset and floorY are set, because it uses those
    // values.
    buildRailMesh();
    initPartEffects();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel
        .load(Gdx.files.internal("model/bmdive6/lead.obj"), context, false, hasShadows());
    midModel = ColoredModel
        .load(Gdx.files.internal("model/bmdive6/mid.obj"), context, false, hasShadows());
    // The trailing car reuses the middle-car model.
    trailModel = midModel;
  }
}
