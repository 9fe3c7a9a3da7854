package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class DoubleSpined1Row extends AbstractTrackStyle {
  public DoubleSpined1Row(Game game) {
    super(game, "intamin4", "Double Spined (1 Row)");
    doubleSpine = true;
    sizes = new float[]{0.2f, 1.15f, 1.15f};
    margins = new float[]{0.3f, 0.3f, 0.3f};
    initTrackProfile();
    seatsPerGroup = 4;
    groupCount = 1;
    halfWidth = 0.6f;
    // A single group of four seats, so the offset and height arrays each hold one entry.
    seatOffsets = new float[]{-0.9f};
    spacing = 0.6f;
    lapbar = false;
    seatHeights = new float[]{0f};
    flippedSpine = true;
    reverseSeats = true;
    finishSetup();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel.load(Gdx.files.internal("model/intamin4/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/intamin4/mid.obj"), context, false, getLoadOptions());
  }

  @Override
  protected int selectVisual(TrackSegment segment) {
    // A custom setting returns visualDoubleSpineSpines. With defaults, the mapping is the same as
    // for the other double-spined styles.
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
}
