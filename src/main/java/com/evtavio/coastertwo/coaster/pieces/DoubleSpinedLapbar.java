/*
 * Configures a two-row double-spine style with lapbar car models. Colors are set before onLoad and
 * the row, seat and brace settings after it, then part effects are initialized. getVariant picks
 * the spine count per segment, and getBraceCount fixes the brace count.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class DoubleSpinedLapbar extends AbstractTrackStyle {
  public DoubleSpinedLapbar(Game game) {
    super(game, "intamin2spinelapbar", "Double Spined (Lapbar)");
    hasSpineType = true;
    trackColor = new float[]{1.48f, 1.38f, 1.38f};
    supportColor = new float[]{0.9f, 0.9f, 0.9f};
    onLoad();
    segmentsPerRow = 2;
    rowCount = 2;
    railOffset = 0.6f;
    railPositions = new float[]{-0.3f, -0.3f};
    offsets = new float[]{0.3f, -0.6f};
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    hasBraceThinness = true;
    reverseSeats = true;
    // lowerBraceY and lowestRailY are set after onLoad, so they affect only initPartEffects
    // and later use.
    lowerBraceY = -0.45f;
    lowestRailY = -1.01f;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    // Reads the same intaminblitzlapbar model files that GirderBlitzLapbar loads.
    modelA = ColoredModel.load(Gdx.files.internal("model/intaminblitzlapbar/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/intaminblitzlapbar/mid.obj"), context, false, hasShadows());
  }

  @Override
  protected int getVariant(TrackSegment segment) {
    if (!segment.visualUseDefaults) {
      return segment.visualDoubleSpineSpines;
    }
    switch (segment.type) {
      case 2:
      case 1:
        return 4;
      case 4:
        return 2;
      default:
        return 6;
    }
  }

  @Override
  public int getBraceCount(int carriageSize) {
    return 1;
  }
}
