/*
 * Configures a two-row girder style with launch enabled and lapbar car models. Colors and
 * bogieOffset are set before onLoad and the row and seat settings after it, then part effects are
 * initialized. getVariant picks the girder tube count for each segment.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class GirderBlitzLapbar extends AbstractTrackStyle {
  public GirderBlitzLapbar(Game game) {
    super(game, "girderblitzlapbar", "Girder Blitz (Lapbar)");
    bogieOffset = 0.1f;
    trackColor = new float[]{1.48f, 1.38f, 1.38f};
    supportColor = new float[]{0.9f, 0.9f, 0.9f};
    // onLoad runs after bogieOffset, trackColor and supportColor are set and before the seat fields.
    onLoad();
    segmentsPerRow = 2;
    rowCount = 2;
    railOffset = 0.6f;
    hasLaunch = true;
    railPositions = new float[]{-0.3f, -0.3f};
    offsets = new float[]{0.3f, -0.6f};
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    hasGirderShape = true;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/intaminblitzlapbar/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/intaminblitzlapbar/mid.obj"), context, false, hasShadows());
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
