/*
 * Configures a single-row, four-segment girder style, then overrides the tube count per segment
 * and the row spacing per seat count.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;

public class GirderInfinity4Seat extends AbstractTrackStyle {
  public GirderInfinity4Seat(Game game) {
    super(game, "gerstlauerinfinity", "Girder (4 Seats)");
    trackColor = new float[]{0.7f, 1.15f, 1.15f};
    supportColor = new float[]{0.3f, 0.3f, 0.3f};
    onLoad();
    segmentsPerRow = 4;
    rowCount = 1;
    halfWidth = 0.6f;
    railPositions = new float[]{-0.75f};
    offsets = new float[]{0f};
    // This is assigned after onLoad, so onLoad can only see the inherited bogieOffset;
    // GirderBlitzLapbar sets it before onLoad instead.
    bogieOffset = 0.1f;
    hasGirderShape = true;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/gerstlauerinfinity/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/gerstlauerinfinity/mid.obj"), context, false, hasShadows());
  }

  @Override
  protected int getVariant(TrackSegment segment) {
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
  public int getRowSpacing(int seatCount) {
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
