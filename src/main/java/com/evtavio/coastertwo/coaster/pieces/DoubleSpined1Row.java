/*
 * Configures a one-row, four-segment double-spine style. Colors are set before onLoad, the layout
 * after it, then initPartEffects runs. loadModels shares one mid model between modelB and modelC,
 * and getVariant chooses the spine count for each track segment.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class DoubleSpined1Row extends AbstractTrackStyle {
  public DoubleSpined1Row(Game game) {
    super(game, "intamin4", "Double Spined (1 Row)");
    hasSpineType = true;
    trackColor = new float[]{0.2f, 1.15f, 1.15f};
    supportColor = new float[]{0.3f, 0.3f, 0.3f};
    onLoad();
    segmentsPerRow = 4;
    rowCount = 1;
    halfWidth = 0.6f;
    railPositions = new float[]{-0.9f};
    railOffset = 0.6f;
    hasLaunch = false;
    offsets = new float[]{0f};
    hasBraceThinness = true;
    reverseSeats = true;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/intamin4/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/intamin4/mid.obj"), context, false, hasShadows());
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
