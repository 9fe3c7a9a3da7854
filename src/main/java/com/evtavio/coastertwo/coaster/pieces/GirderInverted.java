package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.rig.TrackMeshBuilder.PolygonShape;

public class GirderInverted extends AbstractTrackStyle {
  public GirderInverted(Game game) {
    super(game, "girderinvert", "Girder Inverted");
    baseHeight = -1.3f;
    sizes = new float[]{1.15f, 1.15f, 1.15f};
    margins = new float[]{1.4f, 1.4f, 1.4f};
    // initTrackProfile runs after baseHeight -1.3 is set. Fields assigned later, such as
    // halfWidth, are not seen by it.
    initTrackProfile();
    seatsPerGroup = 2;
    groupCount = 2;
    spacing = 0.6f;
    lapbar = true;
    seatOffsets = new float[]{-0.3f, -0.3f};
    seatHeights = new float[]{0.7f, -0.4f};
    halfWidth = 0.5f;
    peakOffset = 0f;
    tiltAmount = 0.2f;
    carLength = 1.65f;
    carWidth = 1.5f;
    hasBraces = true;
    spineHeight = 0.85f;
    braceLength = 1.2f;
    tubeOffset = 0.6f;
    lowestRailY = 1.12f;
    // This flips the sign of the inherited bogieSpacing in place, so it must run exactly once.
    bogieSpacing *= -1f;
    girderStyle = true;
    hasExtraRail = false;
    finishSetup();
  }

  @Override
  protected void buildProfileShape() {
    // Cross-section outline as x,y pairs
    final float[] flat = new float[]{
        -halfWidth - xOffset, baseHeight + yOffset + peakOffset,
        -halfWidth - xOffset, baseHeight + yOffset,
        -halfWidth - xOffset - innerOffset, baseHeight + yOffset,
        -halfWidth - xOffset - innerOffset, baseHeight + yOffset - innerDepth,
        halfWidth + xOffset + innerOffset, baseHeight + yOffset - innerDepth,
        halfWidth + xOffset + innerOffset, baseHeight + yOffset,
        halfWidth + xOffset, baseHeight + yOffset,
        halfWidth + xOffset, baseHeight + yOffset + peakOffset
    };
    plainTrackMesh = new PolygonShape(flat, false);
  }

  @Override
  public void loadModels() {
    leadModel = ColoredModel.load(Gdx.files.internal("model/girderinvert/lead.obj"), context, false, getLoadOptions());
    midModelAlt = midModel = ColoredModel.load(Gdx.files.internal("model/girderinvert/mid.obj"), context, false, getLoadOptions());
  }

  @Override
  protected int selectVisual(TrackSegment segment) {
    if (!segment.visualUseDefaults) {
      return segment.visualGirderTubes;
    }
    // Every segment type maps to 3 when defaults apply.
    switch (segment.type) {
      default:
         return 3;
    }
  }
}
