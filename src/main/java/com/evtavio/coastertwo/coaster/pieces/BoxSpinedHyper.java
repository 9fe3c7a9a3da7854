/*
 * Sets up a box-spined hyper style that keeps TrainModelBase's mesh and support behaviour,
 * changing colour scales, hiding supports and enabling the thick-spine option; it loads lead and
 * middle car models.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.TrainModelBase;

public class BoxSpinedHyper extends TrainModelBase {

  public BoxSpinedHyper(Game game) {
    super(game, "bmhyper", "Box-Spined Hyper");
    this.showSupports = false;
    this.hasThickSpineOption = true;

    // Scales.
    this.trackColor = new float[] {0.20f, 1.15f, 1.15f};
    this.supportColor = new float[] {0.30f, 0.30f, 0.30f};
    this.buildRailMesh();
    this.initPartEffects();
  }

  @Override
  public void loadModels() {
    this.modelA = ColoredModel.load(Gdx.files.internal("model/bmhyper/lead.obj"), context, false, hasShadows());
    // Both middle slots share one loaded model.
    this.modelC = this.modelB = ColoredModel.load(Gdx.files.internal("model/bmhyper/mid.obj"), context, false, hasShadows());
  }
}
