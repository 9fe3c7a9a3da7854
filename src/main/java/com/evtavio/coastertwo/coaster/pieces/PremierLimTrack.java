/*
 * Configures the LIM launched style: geometry fields, a symmetric cross-section polygon, lead and
 * mid car models, and black trough shapes used as its fin part effect. The constructor assigns
 * halfWidth, tubeOffset and tubeRadius before buildBounds reads them. It adds LIM_TROUGH to the
 * front and rear type lists before initPartEffects runs. initPartEffects first runs the base
 * version, then stores its trough shapes under the LIM_TROUGH index.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import app.geometry.GeoUtils;
import com.badlogic.gdx.Gdx;
import com.evtavio.coastertwo.camera.TrackPiece.PartEffect;
import com.evtavio.coastertwo.track.supports.ExtraShapes;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;

public class PremierLimTrack extends TrainCarBase {

  public PremierLimTrack(Game context) {
    super(context, "premierlim", "LIM Launched");
    baseHeight = 1.35f;
    railHeight= -1.1f;
    this.trackColor=new float[]{1.48f, 1.38f, 1.38f};
    this.supportColor=new float[]{0.9f, 0.9f, 0.9f};
    onReady();
    rowCount=2;
    segmentsPerRow=2;
    railOffset=0.6f;
    railPositions=new float[]{-0.3f,-0.3f};
    offsets=new float[]{0.3f,-0.6f};
    brakeBaseY=0.2f;
    finOffset=tireOffset=troughOffset=chainOffset=0.1f;
    wheelBase=0.84f;
    onReady();
    halfWidth=0.6f;
    tubeOffset = -0.48f;
    tubeRadius = 0.23f;
    trackThickness = 0.075f;
    // Must follow the assignments to halfWidth, tubeOffset and tubeRadius, because the polygon is
    // built from their current values.
    buildBounds();
    seatHeight = 1.65f;
    bodyHeight = 1.5f;
    mirrorTrack = true;
    frontTypes.add(PartEffect.PartType.LIM_TROUGH);
    rearTypes.add(PartEffect.PartType.LIM_TROUGH);
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(Gdx.files.internal("model/premierlim/lead.obj"), context, false, hasShadows());
    // The middle and trailing cars share one loaded mid model; only the lead car differs.
    modelC = modelB =
        ColoredModel.load(Gdx.files.internal("model/premierlim/mid.obj"), context, false, hasShadows());
  }

  @Override
  public void initPartEffects() {
    super.initPartEffects();

    PartEffect.PartType type = PartEffect.PartType.LIM_TROUGH;
    ExtraShapes shapes = new ExtraShapes(type, Float.NaN);
    // The first two prisms mirror the next two across x = 0 (0.92/0.84 against -0.84/-0.92), and
    // the fifth spans the center from 0.84 to -0.84.
    shapes.addRectPrism("extras", true, GeoUtils.BLACK, 0.91999996f, .84f, .58f, -0.45999998f, .95f, true);
    shapes.addRectPrism("extras", true, GeoUtils.BLACK, 1.04f, .74f, .68f, .43f, .93f, true);
    shapes.addRectPrism("extras", true, GeoUtils.BLACK, -.84f, -0.91999996f, .58f, -0.45999998f, .95f, true);
    shapes.addRectPrism("extras", true, GeoUtils.BLACK, -.74f, -1.04f, .68f, .43f, .93f, true);
    shapes.addRectPrism("extras", true, GeoUtils.BLACK, .84f, -.84f, -0.35999998f, -0.45999998f, .30f, true);
    // Stored under the trough's index, replacing any entry the base initPartEffects put there.
    partEffects.put(type.index, shapes);
  }

  public void buildBounds() {
    // 12 (x, y) pairs mirrored about x = 0, running from the upper center across the left wheel
    // edge, under the tube, and back up the right side.
    float[] p = new float[]{
        -0.16f,
        -baseHeight + tubeOffset + tubeRadius + 0.14f,
        -halfWidth + 0.1f,
        -baseHeight + wheelWidth - 0.01f,
        -halfWidth,
        -baseHeight + wheelWidth - 0.01f,
        -halfWidth,
        -baseHeight - wheelWidth + 0.01f,
        -halfWidth + 0.13f,
        -baseHeight - wheelWidth + 0.01f,
        -tubeRadius + 0.02f,
        -baseHeight + tubeOffset,
        tubeRadius - 0.02f,
        -baseHeight + tubeOffset,
        halfWidth - 0.13f,
        -baseHeight - wheelWidth + 0.01f,
        halfWidth,
        -baseHeight - wheelWidth + 0.01f,
        halfWidth,
        -baseHeight + wheelWidth - 0.01f,
        halfWidth - 0.1f,
        -baseHeight + wheelWidth - 0.01f,
        0.16f,
        -baseHeight + tubeOffset + tubeRadius + 0.14f
    };
    plainTrackMesh = new TrackMeshBuilder.PolygonShape(p, false);
  }

  @Override
  public PartEffect.PartType getFinType() {
    return PartEffect.PartType.LIM_TROUGH;
  }
}
