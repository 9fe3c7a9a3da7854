/*
 * Drives a spinning-car style. The lead angle blends a scripted roll, interpolated between
 * adjacent segments, with the wheel's physics target according to how free the segments are. The
 * middle angle adds a swing speed stored in each Wheel's sampleX, which onWheel seeds from the
 * change in contact direction and computeSpin then damps or decays every frame. onSegmentSet draws
 * a cyan line showing the scripted roll on a segment, and getVariant picks the girder tube count.
 */
package com.evtavio.coastertwo.coaster.pieces;

import app.Game;
import app.camera.ColoredModel;
import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.f.i.trains.AbstractTrackStyle;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.wheels.Wheel;

public class GirderSpinner extends AbstractTrackStyle {
  private boolean useTwoPieces;

  public GirderSpinner(Game game) {
    super(game, "xtremespinner", "Girder Spinner");
    this.seatUpOffset = 0.10f;
    this.trackColor = new float[] {1.95f, 1.95f, 1.95f};
    this.supportColor = new float[] {1.5f, 1.95f, 1.5f};
    this.halfWidth = 0.60f;
    // onLoad runs after halfWidth is set but before the geometry below, so it sees inherited
    // values for those later fields.
    this.onLoad();
    // Geometry.
    this.segmentsPerRow = 2;
    this.rowCount = 2;
    this.railOffset = 0.6f;
    // railPositions, offsets and sectionFlags each hold two entries, one per row of rowCount 2.
    this.railPositions = new float[] {-0.3f, -0.3f};
    this.offsets = new float[] {0.3f, 0.3f};
    this.seatHeight = 2.4f;
    this.bodyHeight = 1.50f;
    this.useTwoPieces = true;
    this.loweredAngle = 0f;
    this.hubUpOffset = 1.95f;
    this.hubForwardOffset = -0.40f;
    this.rollOffset = 0.10f;
    this.swapChannels = false;
    this.frontHasHub = true;
    this.rearHasHub = true;
    this.sectionFlags = new boolean[] {false, true};

    this.angleSpeed = 2000f;
    // Geometry.
    this.bogieOffset = 0.07f;
    this.sideRailHeight = 0.08f;
    this.initPartEffects();
  }

  private float computeRollAngle(TrackSegment seg) {
    // Relative segments use their end angle as is. Otherwise it adds the bearing of the start
    // point's x and z from the origin, which stays 0 when x and y are both zero.
    if (seg.rotationRelative) {
      return seg.endRotationAngle;
    } else {
      float roll = 0;
      Vector3 globalStart = VectorPool.Vector3Pool.obtain().set(seg.getStartPoint());
      Vector3 globalEnd = seg.getEndDerivative(VectorPool.Vector3Pool.obtain());

      if (globalStart.x != 0f || globalStart.y != 0f) {
        roll = GeoUtils.bearingDegFloat(
            0, 0, globalStart.x, globalStart.z);
      }
      roll = GeoUtils.normalizeDegrees(roll);
      roll += seg.endRotationAngle;

      // Both pooled vectors are returned before the method exits.
      VectorPool.Vector3Pool.free(globalEnd);
      VectorPool.Vector3Pool.free(globalStart);
      return roll;
    }
  }

  /**
   * Returns NaN on free-rotation segments so callers fall back to physics. At the start of the
   * track, after a free segment, or on a zero-length segment, it holds this segment's own target.
   */
  private float interpolateHeight(Coaster coaster, float pos) {
    TrackSegment seg = coaster.segmentAt(pos);
    if (seg.rotationFree) {
      return Float.NaN;
    }
    TrackSegment prevSeg = seg.getPreviousSegment();
    if (prevSeg == null) {
      return computeRollAngle(seg);
    }
    if (prevSeg.rotationFree) {
      return computeRollAngle(seg);
    }
    float segLen = seg.getLength();
    if (segLen == 0) {
      return computeRollAngle(seg);
    }
    // For example, pos 12 on a segment at offset 10 with length 4 gives t 0.5.
    float t = ((pos - seg.getOffset()) / segLen);
    float aEnd = computeRollAngle(prevSeg);

    float aStart = computeRollAngle(seg);
    float diff = aStart - aEnd;
    // Without this flag the raw difference is used, so a difference of 720 makes the car turn
    // through two full revolutions.
    if (seg.rotationReduceSpinning) {
      diff = GeoUtils.normalizeDegrees(diff);
    }
    // Linear from the previous segment's angle at t = 0 to this one's at t = 1; with 30 and 90, t
    // 0.5 gives 60.
    float s = t * diff + aEnd;
    return s;
  }

  /**
   * 1 means a fully scripted angle and 0 means fully free. Coming out of a free segment ramps up
   * linearly with t.
   */
  private float getBlendWeight(Coaster coaster, float pos) {
    TrackSegment seg = coaster.segmentAt(pos);
    TrackSegment prevSeg = seg.getPreviousSegment();
    if (prevSeg == null) {
      return 1f;
    }
    float segLen = seg.getLength();
    if (segLen == 0) {
      return 1f;
    }
    float t = ((pos - seg.getOffset()) / segLen);
    boolean prevSegIsFree = prevSeg.rotationFree;
    boolean segIsFree = seg.rotationFree;
    // Leaving a free segment gives t, so at t 0.25 the weight is 0.25. A free current segment
    // always gives 0, and two scripted segments give 1.
    if (prevSegIsFree) {
      return segIsFree ? 0f : t;
    } else {
      return segIsFree ? 0f : 1f;
    }
  }

  private float computeSpin(Coaster coaster, Wheel outermostWheel) {
    float centerAngle = outermostWheel.liftB;
    // a oscillates over time between 0.025 and 0.125, slightly varying how much of the turn
    // becomes swing.
    float a = MathUtils.sin(context.time * 0.3f) * 0.05f + 0.075f;
    Vector3 contactADirProjected = VectorPool.Vector3Pool.obtain();
    // Both forward vectors lose their component along up, so the angle between them is the heading
    // change since the previous frame.
    GeoUtils.rejectFrom(contactADirProjected, outermostWheel.getForward(), outermostWheel.getUp());

    Vector3 contactADirProjectedWas = VectorPool.Vector3Pool.obtain();
    GeoUtils.rejectFrom(contactADirProjectedWas, outermostWheel.getPrevForward(), outermostWheel.getUp());

    Vector3 diff = VectorPool.Vector3Pool.obtain().set(contactADirProjected).sub(contactADirProjectedWas);

    float degDiff = GeoUtils.angleBetweenDeg(contactADirProjected, contactADirProjectedWas);

    // Turning towards the right vector gives -1 and the other way gives +1.
    float degDiffDiff = diff.dot(outermostWheel.getRight()) > 0 ? -1f : 1f;

    // The result is in degrees per second; degDiff 0.5, a 0.075 and deltaTime 0.02 give 0.5 *
    // 0.925 / 0.02 = 23.125.
    float extraAngle = degDiff * degDiffDiff * (1f - a) / context.deltaTime;
    // A larger turn stores only 40 percent of itself, and only if that still beats the stored
    // swing. Otherwise the stored swing decays by 1 - 0.12 * deltaTime. Comparisons with a NaN
    // sampleX are false, so a NaN falls through to the decay branch.
    if (Math.abs(extraAngle) > Math.abs(outermostWheel.sampleX)) {
      float dampedAngle = 0.4f * extraAngle;
      if (Math.abs(dampedAngle) > Math.abs(outermostWheel.sampleX)) {
        outermostWheel.sampleX = dampedAngle;
      }
    } else {
      extraAngle = outermostWheel.sampleX * (1f - context.deltaTime * 0.12f);
      outermostWheel.sampleX = extraAngle;
    }
    VectorPool.Vector3Pool.free(diff);
    VectorPool.Vector3Pool.free(contactADirProjected);
    VectorPool.Vector3Pool.free(contactADirProjectedWas);

    // A NaN swing, as before onWheel seeds it, leaves the car at its centre angle.
    if (Float.isNaN(outermostWheel.sampleX)) {
      return centerAngle;
    }

    // Converts the speed back to degrees for this frame: 23.125 * 0.02 adds 0.4625 to the centre
    // angle.
    return centerAngle + extraAngle * context.deltaTime;
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel.load(
        Gdx.files.internal("model/xtremespinner/lead.obj"), context, false, hasShadows());
    modelC = modelB = ColoredModel.load(
        Gdx.files.internal("model/xtremespinner/mid.obj"), context, false, hasShadows());
    emptyModel = ColoredModel.load(
        Gdx.files.internal("model/xtremespinner/extra.obj"), context, false, hasShadows());
  }

  @Override
  public void onSegmentSet(Game game, TrackSegment seg) {
    if (seg.rotationFree) {
      return;
    }
    // The sampled distance d is segStart + segLen * t; t 0.5 on a segment at offset 10 with length
    // 4 samples 12.
    float t = GeoUtils.fraction(game.time / 2.0f);
    float segStart = seg.getOffset();
    float segLen = seg.getLength();
    Coaster coaster = seg.getTrack();
    float d = segStart + (segLen * t);
    float roll = interpolateHeight(coaster, d);
    if (Float.isNaN(roll)) {
      return;
    }

    Vector3 trackPos = coaster.getTrackPosition(VectorPool.Vector3Pool.obtain(), d);
    Vector3 fwd = coaster.getDirectionAt(VectorPool.Vector3Pool.obtain(), d);
    Vector3 up = coaster.getNormalAt(VectorPool.Vector3Pool.obtain(), d);
    // The line is four units along the track direction, rotated about the normal by the scripted
    // roll and then moved to the track point.
    Vector3 lineEnd = VectorPool.Vector3Pool.obtain().set(fwd).scl(4f);
    GeoUtils.rotateVectorAxis(lineEnd, up, roll);
    lineEnd.add(trackPos);

    game.getRenderer().getTextures().drawVectorGradientLine(
        trackPos, lineEnd, 4.0f, Color.BLACK, Color.CYAN);

    VectorPool.Vector3Pool.free(trackPos);
    VectorPool.Vector3Pool.free(lineEnd);
    VectorPool.Vector3Pool.free(fwd);
    VectorPool.Vector3Pool.free(up);
  }

  @Override
  protected int getVariant(TrackSegment seg) {
    // Overrides return the segment's tube count directly; by default, types 1 and 2 get 4, type 4
    // gets 2 and all others get 3.
    if (!seg.visualUseDefaults) {
      return seg.visualGirderTubes;
    }
    switch (seg.type) {
      case 2:
        return 4;
      case 1:
        return 4;
      case 4:
        return 2;
      default:
        return 3;
    }
  }

  @Override
  public float getLeadHeight(Coaster coaster, Wheel w) {
    // Without a segment the wheel keeps its current heightB.
    if (w.segment == null) {
      return w.heightB;
    }
    float blend = getBlendWeight(coaster, w.getDistance());
    float interp = interpolateHeight(coaster, w.getDistance());
    // Only a full weight with a defined scripted angle returns the script alone.
    if (blend == 1 && !Float.isNaN(interp)) {
      return interp;
    } else {
      float c = w.target;
      Vector3 rollDir1 = new Vector3(w.getForward());
      GeoUtils.rotateVectorAxis(rollDir1, w.getUp(), w.heightB);

      GeoUtils.bearingDegFloat(
          0, 1, rollDir1.x, rollDir1.z);
      // A zero weight or an undefined script falls back to the physics target c.
      if (blend == 0 || Float.isNaN(interp)) {
        return c;
      } else {
        // The exponent 1.8 slows the early take-over: a weight of 0.5 gives m about 0.287, so the
        // result is 0.287 of the script and 0.713 of c.
        float m = (float)Math.pow(blend, 1.8f);
        return interp * m + c * (1f - m);
      }
    }
  }

  @Override
  public void onWheel(Wheel w) {
    Vector3 contactADirProjected = VectorPool.Vector3Pool.obtain();
    GeoUtils.rejectFrom(contactADirProjected, w.getContactA(), w.getUp());

    Vector3 contactADirProjectedWas = VectorPool.Vector3Pool.obtain();
    GeoUtils.rejectFrom(contactADirProjectedWas, w.getPrevContactA(), w.getUp());

    Vector3 diff = VectorPool.Vector3Pool.obtain().set(contactADirProjected).sub(contactADirProjectedWas);
    Vector3 degDiffAxes = VectorPool.Vector3Pool.obtain().set(w.getContactA()).crs(w.getPrevContactA());
    // The sign of the cross product along up tells which way contact A turned.
    float sign = degDiffAxes.dot(w.getUp()) > 0 ? 1f : -1f;

    // The length of the projected difference, a chord, is taken through asin as the turn angle in
    // radians.
    float degDiff = (float)Math.asin(diff.len() * sign);
    // 57.295776 converts radians to degrees before the division by the frame time (deltaTime),
    // so the result is in degrees per second.
    w.initialPos = degDiff / context.deltaTime * 57.295776f;

    VectorPool.Vector3Pool.free(diff);
    VectorPool.Vector3Pool.free(degDiffAxes);
    VectorPool.Vector3Pool.free(contactADirProjected);
    VectorPool.Vector3Pool.free(contactADirProjectedWas);

    // Seeding happens only while sampleX is NaN; after that, computeSpin owns the value.
    if (Float.isNaN(w.sampleX)) {
      w.sampleX = w.initialPos;
    }
  }

  @Override
  public float getMidHeight(Coaster coaster, Wheel w) {
    // Without a segment the current liftB is kept.
    if (w.segment == null) {
      return w.liftB;
    }
    // computeSpin also updates w.sampleX, so each extra call in a frame damps or decays it again.
    float angle = computeSpin(coaster, w);
    return angle;
  }
}
