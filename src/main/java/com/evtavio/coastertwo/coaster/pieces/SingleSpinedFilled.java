/*
 * Sets up one train car type: the constructor fixes colours, row and segment counts, and rail,
 * tube, seat and body sizes, then builds the track cross-section from those sizes. loadModels
 * reads two OBJ meshes, one for modelA and one shared by modelB and modelC.
 */
package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;

import app.Game;
import app.camera.ColoredModel;

public class SingleSpinedFilled extends TrainCarBase {
  private boolean flatTop;

  public SingleSpinedFilled(Game context) {
    super(context, "newvekoma", "Single Spined (Filled)");
    trackColor = new float[]{0.2f, 1.45f, 1.45f};
    supportColor = new float[]{0.2f, 0.9f, 0.9f};
    // Called before the size fields below are assigned, so anything it reads from them still holds
    // their earlier values.
    onReady();

    segmentsPerRow = 2;
    rowCount = 2;
    railOffset = 0.6f;
    tubeRadius = 0.24f;
    flatTop = false;
    railPositions = new float[]{-0.30f, -0.30f};
    offsets = new float[]{0.30f, -0.60f};
    tubeOffset = -0.35f;
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    hasExtras = false;
    // Must follow the assignments of tubeOffset and tubeRadius, because the outline's centre point
    // is computed from them.
    buildOutline();
    initPartEffects();
  }

  // Cross-section outline of the track as (x, y) pairs.
  public void buildOutline() {
    // Seven points, flat on both sides, dipping to a centre point below the tube: with tubeOffset
    // -0.35 and tubeRadius 0.24 it sits 0.542 below -baseHeight.
    float[] plainTrackPoints = new float[]{
        -halfWidth, -baseHeight + wheelWidth * braceLength,
        -halfWidth, -baseHeight - wheelWidth * braceLength,
        -halfWidth + 0.16f, -baseHeight - wheelWidth * braceLength,
        0, -baseHeight + tubeOffset - tubeRadius * 0.8f,
        halfWidth - 0.16f, -baseHeight - wheelWidth * braceLength,
        halfWidth, -baseHeight - wheelWidth * braceLength,
        halfWidth, -baseHeight + wheelWidth * braceLength,
    };
    plainTrackMesh = new TrackMeshBuilder.PolygonShape(plainTrackPoints, false);
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/intamin2spine/lead.obj"), context, false, hasShadows());
    // Both fields hold the same loaded instance, so the mid mesh is read from disk once.
    modelC = modelB = ColoredModel.load(Gdx.files.internal("model/intamin2spine/mid.obj"), context, false, hasShadows());
  }
}
