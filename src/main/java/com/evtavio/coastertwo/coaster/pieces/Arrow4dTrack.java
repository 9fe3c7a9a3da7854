/*
 * Configures a multidimensional track and train style with geometry fields, car models, four side
 * rings and a cross-section polygon, and adds a roll-based marker and lead-car value. The
 * constructor sets the fields, then calls onReady, buildProfile and initPartEffects in that order.
 * computeRoll gives each segment's end roll in degrees, and interpolateRoll blends it across a
 * segment's length. onSegmentSet and getLeadHeight both read that blended roll, and each method
 * frees the pooled vectors it obtains.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.f.i.trains.TrainCarBase;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.wheels.Wheel;

public class Arrow4dTrack extends TrainCarBase {

  /**
   * Horizontal and vertical shift of the outer pair of side rings in addSides, measured from the
   * inner rings.
   */
  private float wingOffsetX = 0.28f;
  private float wingOffsetY = -0.25f;
  private boolean hasStrut;
  private float rollSpan;
  private float bankOffset;
  private float wingSpread;
  private float wingTilt;
  private float wingLength;
  private boolean hasSleepers;

  public Arrow4dTrack(Game context) {
    super(context, "arrow4d", "Multidimensional");
    chainMaterial = "arrowchain";
    railSpacing = .7f;
    tilt = -.8f;
    railHeight = 0f;
    floorY = -1.4f;
    hasSupports = true;
    hasStrut = false;
    this.trackColor = new float[]{0.55f, 0.75f, 0.75f};
    this.supportColor = new float[]{1.45f, 1.45f, 0.25f};
    trackRadius = 3.4f;
    baseHeight = 0.1f;
    railWidth = 1.5f;
    rollSpan = 0.2f;
    seatHeight = 2.9f;
    bodyHeight = 1.4f;
    bankOffset = 0f;
    wingSpread = 0.45f;
    wingTilt = 0f;
    wingLength = 0.7f;
    catwalkAllowed = true;
    hasSleepers = true;
    hasTrackSides = false;
    sectionFlags = new boolean[]{true, true};
    angleSpeed = 8f;
    tubeOffset = -0.88f;
    tubeRadius = 0.19f;
    rowCount = 2;
    segmentsPerRow = 2;
    railPositions = new float[]{-1.95f, 1.45f};
    offsets = new float[]{0.37f, 0.37f};
    brakeBaseY = 0.3f;
    finOffset = tireOffset = troughOffset = chainOffset = 0.2f;
    wheelBase = 1.24f;
    // buildProfile reads tubeOffset and baseHeight, so those must be assigned before this call.
    onReady();
    buildProfile();
    initPartEffects();
  }

  /**
   * Relative segments return their stored angle directly. Absolute segments derive a base roll
   * from the pitch of the end direction and add the stored angle.
   */
  private float computeRoll(TrackSegment seg) {
    if (seg.rotationRelative)
      return seg.endRotationAngle;
    else {
      float roll;
      // Example: with an end direction whose y is 0.5, asin gives 30 degrees. If the end normal
      // points down (d.y < 0), this becomes 210 before normalizing, and the segment's stored angle
      // is added afterwards.
      Vector3 p = seg.getEndDerivative(VectorPool.Vector3Pool.obtain());
      Vector3 d = seg.getEndNormal(VectorPool.Vector3Pool.obtain());
      Vector3 w = VectorPool.Vector3Pool.obtain().set(d).crs(p);
      // radians to degrees
      roll = (float) Math.asin(p.y) * 57.295776f;
      // Adds 180 when the track ends upside down, so that case gets its own roll range; the
      // result is then normalized.
      if (d.y < 0)
        roll += 180f;

      roll = GeoUtils.normalizeDegrees(roll);

      roll = roll + seg.endRotationAngle;

      VectorPool.Vector3Pool.free(w);
      VectorPool.Vector3Pool.free(d);
      VectorPool.Vector3Pool.free(p);
      return roll;
    }
  }

  /**
   * Linear blend between the previous segment's roll and this segment's roll by fraction r. At
   * r = 0 it gives n (the previous segment's value) and at r = 1 it gives c. The first segment or
   * a zero-length segment returns its own roll without dividing.
   */
  private float interpolateRoll(Coaster track, float position) {
    TrackSegment seg = track.segmentAt(position);
    TrackSegment prev = seg.getPreviousSegment();
    if (prev == null) {
      return computeRoll(seg);
    }
    float len = seg.getLength();
    if (len == 0f) {
      return computeRoll(seg);
    }
    // Example: offset 10, length 20 and position 15 give r = 0.25; with n = 0 and c = 40 the
    // result is 10 degrees.
    float r = (position - seg.getOffset()) / len;
    float n = computeRoll(prev);
    float c = computeRoll(seg);
    float v = c - n;

    // With this flag set, the difference is wrapped by normalizeDegrees before blending rather
    // than used as the raw subtraction.
    if (seg.rotationReduceSpinning)
      v = GeoUtils.normalizeDegrees(v);

    return v * r + n;
  }

  @Override
  public void addSides(TrackMeshBuilder b, boolean hql) {
    // High-quality mode uses larger tiles and fewer ring segments (8 inner and 6 outer, against 12
    // and 10 otherwise).
    final float tileSize = hql ? 1f : .5f;
    b.getPart("track").setColor(GeoUtils.RED);
    int segCount = hql ? 8 : 12;
    b.addTiledRing("track", segCount, tileSize, -halfWidth, -baseHeight, wheelWidth, 0f);
    b.addTiledRing("track", segCount, tileSize, halfWidth, -baseHeight, wheelWidth, 0f);

    // The outer rings mirror each other at ±(halfWidth + wingOffsetX) and sit wingOffsetY lower
    // than the inner pair.
    segCount = hql ? 6 : 10;
    b.addTiledRing("track", segCount, tileSize, -halfWidth - wingOffsetX, -baseHeight + wingOffsetY, wheelWidth, 0f);
    b.addTiledRing("track", segCount, tileSize, halfWidth + wingOffsetX, -baseHeight + wingOffsetY, wheelWidth, 0f);
  }

  @Override
  public void loadModels() {
    // The first two car slots share the mid model; the trailing car and the empty slot load their
    // own files.
    modelA =
        modelB = ColoredModel.load(Gdx.files.internal("model/arrow4d/mid.obj"), context, false, hasShadows());
    modelC = ColoredModel.load(Gdx.files.internal("model/arrow4d/trail.obj"), context, false, hasShadows());
    emptyModel = ColoredModel.load(Gdx.files.internal("model/arrow4d/extra.obj"), context, false, hasShadows());
  }

  @Override
  public void onSegmentSet(Game g, TrackSegment s) {
    // The marker loops along the segment every 2 seconds of game time.
    float f = GeoUtils.fraction(g.time / 2.0f);
    // Example: at game time 5, fraction(2.5) is 0.5, so the marker sits at the segment's midpoint.
    float t = s.getOffset() + s.getLength() * f;
    Coaster c = s.getTrack();
    float r = interpolateRoll(c, t);
    Vector3 p = c.getTrackPosition(VectorPool.Vector3Pool.obtain(), t),
        d = c.getDirectionAt(VectorPool.Vector3Pool.obtain(), t),
        left = c.getLeftAt(VectorPool.Vector3Pool.obtain(), t),
        end = VectorPool.Vector3Pool.obtain().set(d).scl(-4f);
    GeoUtils.rotateVectorAxis(end, left, r);
    end.add(p);
    g.getRenderer().getTextures().drawVectorGradientLine(p, end, 4f, Color.BLACK, Color.CYAN);
    // The warning appears only for absolute rotation when the banking strategy is 1 or the end
    // banking exceeds 0.1 in magnitude.
    if (!s.rotationRelative) {
      if (s.endBankingStrategy == 1 ||
          Math.abs(s.endBanking) > 0.1f) {
        s.getTrack().getWorld().showToast("Absolute Rotation May Not Be Accurate For Banked Track", 4, 0.01f);
      }
    }

    VectorPool.Vector3Pool.free(p);
    VectorPool.Vector3Pool.free(end);
    VectorPool.Vector3Pool.free(d);
    VectorPool.Vector3Pool.free(left);
  }

  public void buildProfile() {
    // 17 (x, y) pairs listed from left to right and mirrored about x = 0, with the lowest point at
    // the center (0, -baseHeight + tubeOffset).
    float[] p = new float[]{
        -halfWidth - 0.0f,
        -baseHeight + tubeOffset + 0.21f + 0.08f,
        -halfWidth - 0.11f,
        -baseHeight - wheelWidth * braceLength - 0.1f,
        -halfWidth - 0.11f,
        -baseHeight - wheelWidth * braceLength,
        -halfWidth,
        -baseHeight + wheelWidth * braceLength,
        -halfWidth - 0.1f,
        -baseHeight + wheelWidth * braceLength,
        -halfWidth - 0.2f,
        -baseHeight + wheelWidth * braceLength - 0.07f,
        -halfWidth - 0.2f,
        -baseHeight + tubeOffset + 0.21f,
        -0.35f,
        -baseHeight + tubeOffset + 0.21f,
        0.0f,
        -baseHeight + tubeOffset,
        0.35f,
        -baseHeight + tubeOffset + 0.21f,
        halfWidth + 0.2f,
        -baseHeight + tubeOffset + 0.21f,
        halfWidth + 0.2f,
        -baseHeight + wheelWidth * braceLength - 0.07f,
        halfWidth + 0.1f,
        -baseHeight + wheelWidth * braceLength,
        halfWidth,
        -baseHeight + wheelWidth * braceLength,
        halfWidth + 0.11f,
        -baseHeight - wheelWidth * braceLength,
        halfWidth + 0.11f,
        -baseHeight - wheelWidth * braceLength - 0.1f,
        halfWidth + 0.0f,
        -baseHeight + tubeOffset + 0.21f + 0.08f
    };
    plainTrackMesh = new TrackMeshBuilder.PolygonShape(p, false);
  }

  @Override
  public float getLeadHeight(Coaster track, Wheel car) {
    // Without a segment, the car's targetB is returned unchanged; otherwise the result is the
    // interpolated roll at the car's distance.
    if (car.segment == null)
      return car.targetB;

    return interpolateRoll(track, car.getDistance());
  }
}
