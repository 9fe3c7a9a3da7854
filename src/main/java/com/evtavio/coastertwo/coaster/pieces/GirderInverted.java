/*
 * Configures an inverted two-row girder style with launch. A negative baseHeight is set before
 * onLoad, and the layout, inverted flags and brace heights after it, then part effects are
 * initialized. onThresholdChanged rebuilds the station cross-section from the current fields.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.rig.TrackMeshBuilder.PolygonShape;

public class GirderInverted extends AbstractTrackStyle {
  private float tiltAmount;
  private boolean hasExtraRail;

  public GirderInverted(Game game) {
    super(game, "girderinvert", "Girder Inverted");
    baseHeight = -1.3f;
    trackColor = new float[]{1.15f, 1.15f, 1.15f};
    supportColor = new float[]{1.4f, 1.4f, 1.4f};
    // onLoad runs after baseHeight -1.3 is set. Fields assigned later, such as
    // halfWidth, are not seen by it.
    onLoad();
    segmentsPerRow = 2;
    rowCount = 2;
    railOffset = 0.6f;
    hasLaunch = true;
    railPositions = new float[]{-0.3f, -0.3f};
    offsets = new float[]{0.7f, -0.4f};
    halfWidth = 0.5f;
    railHeight = 0f;
    tiltAmount = 0.2f;
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    invertedTrack = true;
    spineHeight = 0.85f;
    braceDrop = 1.2f;
    lowerBraceY = 0.6f;
    lowestRailY = 1.12f;
    // Multiplies the inherited bogieSpacing by -1 to flip its sign, so for example 1.2 becomes
    // -1.2. Because it is a multiplication, it would flip the sign again if run a second time.
    bogieSpacing *= -1f;
    hasGirderShape = true;
    hasExtraRail = false;
    initPartEffects();
  }

  /**
   * Builds an 8-point outline symmetric about x = 0. At x ±(halfWidth + railSpacing) it steps from
   * railHeight down to the base line, widens by maxSpeedFactor, and then drops by threshold. With
   * halfWidth 0.5, the bottom slab is threshold deep and 2 × (0.5 + railSpacing + maxSpeedFactor)
   * wide.
   */
  @Override
  protected void onThresholdChanged() {
    // Cross-section outline as x,y pairs
    final float[] flat = new float[]{
        -halfWidth - railSpacing, baseHeight + tilt + railHeight,
        -halfWidth - railSpacing, baseHeight + tilt,
        -halfWidth - railSpacing - maxSpeedFactor, baseHeight + tilt,
        -halfWidth - railSpacing - maxSpeedFactor, baseHeight + tilt - threshold,
        halfWidth + railSpacing + maxSpeedFactor, baseHeight + tilt - threshold,
        halfWidth + railSpacing + maxSpeedFactor, baseHeight + tilt,
        halfWidth + railSpacing, baseHeight + tilt,
        halfWidth + railSpacing, baseHeight + tilt + railHeight
    };
    stationMesh = new PolygonShape(flat, false);
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/girderinvert/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/girderinvert/mid.obj"), context, false, hasShadows());
  }

  @Override
  protected int getVariant(TrackSegment segment) {
    if (!segment.visualUseDefaults) {
      return segment.visualGirderTubes;
    }
    switch (segment.type) {
      default:
         return 3;
    }
  }
}
