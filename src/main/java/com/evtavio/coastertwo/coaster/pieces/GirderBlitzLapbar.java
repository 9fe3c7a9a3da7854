package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class GirderBlitzLapbar extends AbstractTrackStyle {
  public GirderBlitzLapbar(Game game) {
    super(game, "girderblitzlapbar", "Girder Blitz (Lapbar)");
    bogieGap = 0.1f;
    sizes = new float[]{1.48f, 1.38f, 1.38f};
    margins = new float[]{0.9f, 0.9f, 0.9f};
    // initTrackProfile runs after bogieGap, sizes and margins are set and before the seat fields.
    initTrackProfile();
    seatsPerGroup = 2;
    groupCount = 2;
    spacing = 0.6f;
    lapbar = true;
    seatOffsets = new float[]{-0.3f, -0.3f};
    seatHeights = new float[]{0.3f, -0.6f};
    carLength = 1.65f;
    carWidth = 1.5f;
    girderStyle = true;
    finishSetup();
  }

  @Override
  public void loadModels() {
    // These model files sit under the intaminblitzlapbar folder, not under this style's id.
    leadModel = ColoredModel.load(Gdx.files.internal("model/intaminblitzlapbar/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/intaminblitzlapbar/mid.obj"), context, false, getLoadOptions());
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
