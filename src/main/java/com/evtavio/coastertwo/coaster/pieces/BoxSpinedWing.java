package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

public class BoxSpinedWing extends TrainModelBase {
  private float tiltAmount;

  public BoxSpinedWing(Game game) {
    // The three-argument super call, unlike the sitdown variant, leaves the fourth constructor
    // flag unset.
    super(game, "bmwing", "Box-Spined Wing");
    hasBrakes = true;
    railSpacing = 0.7f;
    tilt = -0.8f;
    railHeight = 0f;
    floorY = -1.4f;
    hasLaunch = true;
    railRadius = 0.1f;
    trackColor = new float[]{0.8f, 1.25f, 1.25f};
    supportColor = new float[]{0.45f, 0.45f, 0.45f};
    trackRadius = 3.4f;
    baseHeight = 0.1f;
    extrasWidth = 1.5f;
    tiltAmount = 0.2f;
    seatHeight = 2.7f;
    bodyHeight = 1.2f;
    segmentsPerRow = 2;
    rowCount = 2;
    // Two groups with two offsets and two heights; the arrays stay as long as rowCount.
    railPositions = new float[]{-1.95f, 1.45f};
    offsets = new float[]{0f, 0f};
    // Every geometry field above is assigned before buildRailMesh so that it reads the final
    // values.
    buildRailMesh();
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/bmwing/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/bmwing/mid.obj"), context, false, hasShadows());
  }
}
