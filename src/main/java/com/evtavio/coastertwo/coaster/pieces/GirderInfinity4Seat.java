package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class GirderInfinity4Seat extends AbstractTrackStyle {
  public GirderInfinity4Seat(Game game) {
    super(game, "gerstlauerinfinity", "Girder (4 Seats)");
    sizes = new float[]{0.7f, 1.15f, 1.15f};
    margins = new float[]{0.3f, 0.3f, 0.3f};
    initTrackProfile();
    seatsPerGroup = 4;
    groupCount = 1;
    halfWidth = 0.6f;
    seatOffsets = new float[]{-0.75f};
    seatHeights = new float[]{0f};
    bogieGap = 0.1f;
    girderStyle = true;
    finishSetup();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel.load(Gdx.files.internal("model/gerstlauerinfinity/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/gerstlauerinfinity/mid.obj"), context, false, getLoadOptions());
  }

  @Override
  protected int selectVisual(TrackSegment segment) {
    if (!segment.visualUseDefaults) {
      return segment.visualGirderTubes;
    }
    switch (segment.type) {
      case 2:
      case 1:
        return 2;
      case 4:
        return 2;
      default:
        return 3;
    }
  }

  @Override
  public int getSeatRowCount(int seatCount) {
    switch (seatCount) {
      case 1:
      case 2:
       return 2;
      case 4:
        return 2;
      default:
        return 3;
    }
  }
}
