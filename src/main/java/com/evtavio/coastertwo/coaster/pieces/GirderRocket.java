package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class GirderRocket extends AbstractTrackStyle {
  public GirderRocket(Game game) {
    super(game, "intaminrocket", "Girder Rocket");
    sizes = new float[]{1.2f, 1.45f, 1.45f};
    margins = new float[]{0.9f, 0.9f, 0.9f};
    // initTrackProfile runs after sizes and margins are set and before the seat and car fields.
    initTrackProfile();
    seatsPerGroup = 2;
    groupCount = 2;
    spacing = 0.6f;
    carLength = 1.65f;
    carWidth = 1.5f;
    seatOffsets = new float[]{-0.3f, -0.3f};
    seatHeights = new float[]{0.3f, -0.6f};
    girderStyle = true;
    finishSetup();
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel.load(Gdx.files.internal("model/intaminrocket/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/intaminrocket/mid.obj"), context, false, getLoadOptions());
  }

  @Override
  protected int selectVisual(TrackSegment segment) {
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
