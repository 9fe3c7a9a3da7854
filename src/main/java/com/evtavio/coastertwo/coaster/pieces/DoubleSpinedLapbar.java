package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class DoubleSpinedLapbar extends AbstractTrackStyle {
  public DoubleSpinedLapbar(Game game) {
    super(game, "intamin2spinelapbar", "Double Spined (Lapbar)");
    doubleSpine = true;
    sizes = new float[]{1.48f, 1.38f, 1.38f};
    margins = new float[]{0.9f, 0.9f, 0.9f};
    initTrackProfile();
    seatsPerGroup = 2;
    groupCount = 2;
    spacing = 0.6f;
    seatOffsets = new float[]{-0.3f, -0.3f};
    seatHeights = new float[]{0.3f, -0.6f};
    carLength = 1.65f;
    carWidth = 1.5f;
    flippedSpine = true;
    reverseSeats = true;
    // tubeOffset and lowestRailY are set after initTrackProfile, so they affect only finishSetup
    // and later use.
    tubeOffset = -0.45f;
    lowestRailY = -1.01f;
    finishSetup();
  }

  @Override
  public void loadModels() {
    // This style loads the intaminblitzlapbar models, the same files the girder lapbar style
    // loads.
    leadModel = ColoredModel.load(Gdx.files.internal("model/intaminblitzlapbar/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/intaminblitzlapbar/mid.obj"), context, false, getLoadOptions());
  }

  @Override
  protected int selectVisual(TrackSegment segment) {
    // A custom setting returns visualDoubleSpineSpines. With defaults, types 1 and 2 give 4, type
    // 4 gives 2, and other types give 6.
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
  public int getSeatGroupCount(int carriageSize) {
    return 1;
  }
}
