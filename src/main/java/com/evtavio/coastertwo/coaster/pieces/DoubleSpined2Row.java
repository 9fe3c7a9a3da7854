/*
 * Configures a two-row double-spine style with two segments per row. The constructor sets colors
 * before onLoad and the row, seat and brace settings after it, then initializes part effects.
 * loadModels reuses one mid model for both modelB and modelC.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class DoubleSpined2Row extends AbstractTrackStyle {
  public DoubleSpined2Row(Game game) {
    super(game, "intamin2spine", "Double Spined (2 Row)");
    hasSpineType = true;
    trackColor = new float[]{0.2f, 1.45f, 1.45f};
    supportColor = new float[]{0.2f, 0.9f, 0.9f};
    onLoad();
    segmentsPerRow = 2;
    rowCount = 2;
    railOffset = 0.6f;
    hasLaunch = false;
    railPositions = new float[]{-0.3f, -0.3f};
    offsets = new float[]{0.3f, -0.6f};
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    hasBraceThinness = true;
    reverseSeats = true;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/intamin2spine/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/intamin2spine/mid.obj"), context, false, hasShadows());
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
}
