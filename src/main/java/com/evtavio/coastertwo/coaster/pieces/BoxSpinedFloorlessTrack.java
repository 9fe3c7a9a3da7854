/*
 * Defines a track style created with the id "bmfloorless", whose constructor sets its floorless
 * and spine flags and both colors before building the rail mesh and part effects from the
 * inherited state. loadModels loads a lead-car model and one mid-car model that fills both the B
 * and C slots.
 */
package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;
import app.Game;
import app.camera.ColoredModel;

public class BoxSpinedFloorlessTrack extends TrainModelBase {
  private boolean floorless;
  private boolean showSpine;

  public BoxSpinedFloorlessTrack(final Game context_) {
    super(context_, "bmfloorless", "Box-Spined Floorless");
    this.floorless = true;
    this.showSpine = true;
    this.trackColor = new float[]{0.5f, 1.15f, 1.15f};
    this.supportColor = new float[]{0.3f, 0.3f, 0.3f};
    this.buildRailMesh();
    this.initPartEffects();
  }

  @Override
  public void loadModels() {
    this.modelA = ColoredModel.load(Gdx.files.internal("model/bmfloorless/lead.obj"), this.context,
        false, this.hasShadows());
    this.modelB = this.modelC = ColoredModel.load(Gdx.files.internal("model/bmfloorless/mid.obj"), this.context,
        false, this.hasShadows());
  }
}
