/*
 * Configures a two-row girder style without launch, using OTSR car models. Colors go in before
 * onLoad and the row and seat settings after it, then part effects are initialized. getVariant
 * picks girder tubes per segment, and loadModels shares one mid model between modelB and modelC.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class GirderBlitzOtsr extends AbstractTrackStyle {
  public GirderBlitzOtsr(Game game) {
    super(game, "girderblitzotsr", "Girder Blitz (OTSR)");
    trackColor = new float[]{0.2f, 1.45f, 1.45f};
    supportColor = new float[]{0.3f, 0.9f, 0.9f};
    onLoad();
    segmentsPerRow = 2;
    rowCount = 2;
    railOffset = 0.6f;
    // This variant differs from the lapbar one in having hasLaunch false, smaller trackColor, and a
    // different first margin.
    hasLaunch = false;
    railPositions = new float[]{-0.3f, -0.3f};
    offsets = new float[]{0.3f, -0.6f};
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    hasGirderShape = true;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/intaminblitzotsr/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/intaminblitzotsr/mid.obj"), context, false, hasShadows());
  }

  @Override
  protected int getVariant(TrackSegment segment) {
    if (!segment.visualUseDefaults) {
      return segment.visualGirderTubes;
    }
    switch (segment.type) {
      case 2:
      case 1:
        return 4;
      case 4:
        return 2;
      default:
        return 3;
    }
  }
}
