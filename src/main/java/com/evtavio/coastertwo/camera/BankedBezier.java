/*
 * Samples a Bezier track curve into position, tangent, normal and binormal arrays, and serves
 * values along it by fraction of arc length. recompute runs computeSamples, computeUpVectors and
 * computeRolls in that order. getRollRate carries the start up vector along the samples and works
 * out the total roll. computeRolls then spreads that roll over the length with a cubic roll curve
 * shaped by the neighbouring segments' roll rates. Neighbours are found through the owning
 * TrackSegment, and setters clear upToDate so the public getters rebuild lazily.
 */
package com.evtavio.coastertwo.camera;

import app.camera.Renderer;
import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.rig.TrackSegment;

public class BankedBezier {
  /**
   * Sampled curve points, sampleCount long; entry i is at Bezier parameter i / (sampleCount - 1),
   * not at even arc length.
   */
  private Vector3[] positions;
  /**
   * Unit tangents from the Bezier derivative at the same parameters as positions.
   */
  private Vector3[] tangents;
  /**
   * Up vectors carried from startUp along the samples by getRollRate, then turned about the
   * tangents by computeRolls.
   */
  private Vector3[] normals;
  /**
   * Each is normal crossed with tangent; debugDraw offsets the rails along it.
   */
  private Vector3[] binormals;
  /**
   * Cumulative chord distance to each sample, starting at 0; the last entry is set to length
   * instead of the chord sum.
   */
  private float[] arcLengths;
  /**
   * Roll in degrees added from start to end of this segment, cached by getRollRate.
   */
  private float totalRoll;
  /**
   * Owning segment, used to find neighbours; null means no neighbours and no end banking.
   */
  private TrackSegment track;

  /**
   * Bounding box of the sampled positions, not of the control points, refreshed by computeSamples.
   */
  private float minX, minY, minZ;
  private float maxX, maxY, maxZ;

  public float getMinX() {
    return minX;
  }

  public float getMinY() {
    return minY;
  }

  public float getMinZ() {
    return minZ;
  }

  public float getMaxX() {
    return maxX;
  }

  public float getMaxY() {
    return maxY;
  }

  public float getMaxZ() {
    return maxZ;
  }

  /**
   * Fills positions, tangents, arc lengths, the bounding box, length and horizontalLength from the
   * current Bezier. Arrays are reused while their size still equals sampleCount, and entries are
   * allocated lazily.
   */
  private void computeSamples() {
    if (positions == null || positions.length != sampleCount) {
      positions = new Vector3[sampleCount];
    }
    if (tangents == null || tangents.length != sampleCount) {
      tangents = new Vector3[sampleCount];
    }
    if (arcLengths == null || arcLengths.length != sampleCount) {
      arcLengths = new float[sampleCount];
    }

    // Save values of the min or max of a dimension.

    minX = Float.MAX_VALUE;
    minY = Float.MAX_VALUE;
    minZ = Float.MAX_VALUE;
    maxX = -Float.MAX_VALUE;
    maxY = -Float.MAX_VALUE;
    maxZ = -Float.MAX_VALUE;

    // length comes from the Bezier's own approximation with sampleCount steps, which is why the
    // final arc-length entry is pinned to it.
    length = bezier.approxLength(sampleCount);
    horizontalLength = 0;

    for (int i = 0; i < sampleCount; i++) {
      // Even steps in parameter from 0 to 1 inclusive; with 80 samples, sample 40 sits at 40/79,
      // about 0.506. Needs sampleCount of at least 2.
      float alpha = (i * 1f) / (sampleCount - 1);
      if (positions[i] == null) {
        positions[i] = new Vector3();
      }
      if (tangents[i] == null) {
        tangents[i] = new Vector3();
      }
      positions[i].set(bezier.valueAt(positions[i], alpha));
      minX = Math.min(positions[i].x, minX);
      minY = Math.min(positions[i].y, minY);
      minZ = Math.min(positions[i].z, minZ);
      maxX = Math.max(positions[i].x, maxX);
      maxY = Math.max(positions[i].y, maxY);
      maxZ = Math.max(positions[i].z, maxZ);

      tangents[i].set(bezier.derivativeAt(tangents[i], alpha)).nor();
      if (i > 0) {
        // Only x and z count, so a sample pair 3 apart horizontally and 4 vertically adds 3 here
        // but 5 to the arc length.
        horizontalLength += GeoUtils.distance(positions[i].x, positions[i].z, positions[i - 1].x, positions[i - 1].z);
      }

      if (i == 0) {
        arcLengths[i] = 0;
      } else if (i == sampleCount - 1) {
        arcLengths[i] = length;
      } else {
        arcLengths[i] = arcLengths[i - 1] + (positions[i].dst(positions[i - 1]));
      }
    }
  }

  /**
   * Sets endUp to world up with its part along the last tangent removed (unnormalized): for a
   * tangent along x, (1,0,0) × (0,1,0) = (0,0,1), then × (1,0,0) gives (0,1,0).
   */
  private void computeUpVectors() {
    endUp.set(tangents[tangents.length - 1]).crs(0f, 1f, 0f).crs(tangents[tangents.length - 1]);
  }

  /**
   * Relies on getRollRate, called first while upToDate is false, to carry the normals and set
   * totalRoll. It then turns each normal about its tangent by a cubic roll. With no rolling
   * neighbours the control y values are 0, 0, totalRoll, totalRoll, giving roll = totalRoll·(3t² −
   * 2t³), which is half of totalRoll at t = 0.5.
   */
  private void computeRolls() {
    // Compute normals and binormals.
    getRollRate();

    float invTension = 1 - tension;
    BankedBezier prev = getPreviousSegment();
    BankedBezier next = getNextSegment();

    // Only the y values shape the roll: valueAt is evaluated by parameter t, so the x values set
    // here do not remap t.
    rollCurve.points.get(1).set(length * tension, 0);
    rollCurve.points.get(2).set(length * invTension, totalRoll);
    // With a rolling previous segment, the start y becomes the average of the two rates times
    // tension and length; for example rates 2 and 4, length 10 and tension 0.25 give 7.5.
    // prev.getRollRate may recarry that segment's normals if it is stale.
    if (prev != null && prev.rollEnabled) {
      float prevRate = prev.getRollRate();
      float rate = getRollRate();
      float avg = (prevRate + rate) / 2f;
      rollCurve.points.get(1).y = avg * tension * length;
    }
    // The end y is pulled back from totalRoll the same way using the following segment's rate.
    // This depends only on this segment's rollEnabled, which is why invalidatePrevious checks that
    // flag.
    if (next != null && this.rollEnabled) {
      float nextRate = next.getRollRate();
      float rate = getRollRate();
      float avg = (nextRate + rate) / 2f;
      rollCurve.points.get(2).y = totalRoll - (tension * avg * length);
    }
    // The last sample has t = 1, so it gets exactly totalRoll.
    rollCurve.points.get(3).set(length, totalRoll);

    // Sample 0 keeps startUp, since the roll there is 0.
    for (int i = 1; i < sampleCount; i++) {
      // Maps each sample's arc length to the roll parameter, so roll grows with distance rather
      // than with Bezier parameter; a length of 0 makes this NaN.
      float t = arcLengths[i] / length;

      Vector2 rollScratch = VectorPool.vector2Pool.obtain();
      float roll = rollCurve.valueAt(rollScratch, t).y;
      GeoUtils.rotateVectorAxis(normals[i], tangents[i], roll);
      VectorPool.vector2Pool.free(rollScratch);
    }

    for (int i = 0; i < sampleCount; i++) {
      if (binormals[i] == null) {
        binormals[i] = new Vector3();
      }
      // Built only after every normal is rolled, so the binormals match the final normals.
      binormals[i].set(normals[i]).crs(tangents[i]);
    }
  }

  /**
   * Fills null control-point slots with zero vectors and keeps existing ones.
   */
  private void allocateControlPoints() {
    for (int i = 0; i < controlPoints.length; i++) {
      if (controlPoints[i] == null) {
        controlPoints[i] = new Vector3();
      }
    }
  }

  /**
   * Builds a segment from SaveFormat text whose controlPoints section holds a size and one Vector3
   * per index, keyed "0", "1" and so on. The result has no track and is not yet computed.
   */
  public static BankedBezier fromJson(String s) {
    SaveFormat.Reader json = new SaveFormat.Reader(s);
    BankedBezier ret = new BankedBezier();
    SaveFormat.Reader jsonControlPoints = json.getSection("controlPoints");
    ret.controlPoints = new Vector3[jsonControlPoints.getInt("size")];
    for (int x = 0; x < jsonControlPoints.getInt("size"); x++) {
      ret.controlPoints[x] = jsonControlPoints.getVector3(x + "");
    }
    ret.bezier.set(ret.controlPoints, 0, ret.controlPoints.length);
    return ret;
  }

  // Interpolates the sampled values by arc length; t is the fraction of the total length.
  private Vector3 interpolate(Vector3 out, Vector3[] points, float t) {
    // A null array, meaning nothing has been computed yet, leaves out unchanged.
    if (points == null) {
      return out;
    }
    int index = 0;
    // Linear scan for the last sample whose arc length is at or below length * t.
    while (index < points.length - 1 && length * t >= arcLengths[index + 1]) {
      index++;
    }
    // Clamping keeps index + 1 in range for t of 1 or more.
    index = GeoUtils.clampInt(index, 0, arcLengths.length - 2);
    // Linear blend inside the interval; a zero-width interval returns its first point. Example:
    // arcLengths 0, 2, 5 with length 5 and t = 0.3 give distance 1.5, index 0 and blend 0.75 from
    // point 0 to point 1.
    return (arcLengths[index + 1] - arcLengths[index]) == 0 ? out.set(points[index]) : GeoUtils.lerpVectorInto(out,
        (length * t - arcLengths[index]) / (arcLengths[index + 1] - arcLengths[index]), points[index], points[index +
            1]);
  }

  /**
   * Each getter rebuilds on demand, so the first call after any change pays for a full recompute.
   */
  public Vector3 getPosition(Vector3 out, float t) {
    if (!upToDate) {
      ensureComputed();
    }
    return interpolate(out, positions, t);
  }

  /**
   * Draws each control-polygon edge, its copy on y = 0 and a drop line from each point. It then
   * walks the curve in steps of one length unit, drawing both rails, a crossbar at each step end,
   * a ground shadow and optional start and end posts. Needs a track set. Example: length 2.5 gives
   * steps 0–1, 1–2 and 2–2.5.
   */
  public void debugDraw(Renderer r, Color c, boolean drawStart, boolean drawEnd) {
    for (int i = 1; i < controlPoints.length; i++) {
      r.getTextures().drawWorldLineOffset(controlPoints[i - 1].x, controlPoints[i - 1].y, controlPoints[i - 1].z,
          controlPoints[i].x, controlPoints[i].y, controlPoints[i].z, 4, Color.NAVY, Color.NAVY);
      r.getTextures().drawWorldLineOffset(controlPoints[i - 1].x, 0, controlPoints[i - 1].z, controlPoints[i].x, 0,
          controlPoints[i].z, 4, Color.NAVY, Color.NAVY);
      r.getTextures().drawWorldLineOffset(controlPoints[i].x, controlPoints[i].y, controlPoints[i].z,
          controlPoints[i].x, 0, controlPoints[i].z, 4, Color.NAVY, Color.NAVY);
    }
    for (float t = 0; t < getLength(); t += 1) {
      float t2 = t + 1;
      if (t2 > getLength()) {
        t2 = getLength();
      }
      float a = t / getLength();
      float b = t2 / getLength();
      // Rails sit halfWidth to each side along the binormal and baseHeight below along the normal.
      float width = TrackPiece.byName(track.getTrack().type).halfWidth;
      float height = TrackPiece.byName(track.getTrack().type).baseHeight;

      // Six pooled vectors per step, all freed at the step's end.
      Vector3 hold = VectorPool.Vector3Pool.obtain();
      Vector3 holdNext = VectorPool.Vector3Pool.obtain();
      Vector3 tangent = VectorPool.Vector3Pool.obtain();
      Vector3 tangentNext = VectorPool.Vector3Pool.obtain();
      Vector3 normal = VectorPool.Vector3Pool.obtain();
      Vector3 normalNext = VectorPool.Vector3Pool.obtain();

      getPosition(hold, a);
      getPosition(holdNext, b);
      getBinormal(tangent, a);
      getBinormal(tangentNext, b);
      getNormal(normal, a);
      getNormal(normalNext, b);

      // Left range
      r.getTextures().drawWorldLineOffset(hold.x - width * tangent.x - height * normal.x, hold.y - width * tangent.y
          - height * normal.y, hold.z - width * tangent.z - height * normal.z, holdNext.x - width * tangentNext.x -
          height * normalNext.x, holdNext.y - width * tangentNext.y - height * normalNext.y, holdNext.z - width *
          tangentNext.z - height * normalNext.z, 4, c, c);

      // Right range
      r.getTextures().drawWorldLineOffset(hold.x + width * tangent.x - height * normal.x, hold.y + width * tangent.y
          - height * normal.y, hold.z + width * tangent.z - height * normal.z, holdNext.x + width * tangentNext.x -
          height * normalNext.x, holdNext.y + width * tangentNext.y - height * normalNext.y, holdNext.z + width *
          tangentNext.z - height * normalNext.z, 4, c, c);

      // End crossbar
      r.getTextures().drawWorldLineOffset(holdNext.x - width * tangentNext.x - height * normalNext.x, holdNext.y
          - width * tangentNext.y - height * normalNext.y, holdNext.z - width * tangentNext.z - height * normalNext.z,
          holdNext.x + width * tangentNext.x - height * normalNext.x, holdNext.y + width * tangentNext.y - height *
          normalNext.y, holdNext.z + width * tangentNext.z - height * normalNext.z, 4, c, c);

      // Only the first step draws a start crossbar; later steps share the previous step's end
      // crossbar.
      if (t == 0) {
        // Start crossbar
        r.getTextures().drawWorldLineOffset(hold.x - width * tangent.x - height * normal.x, hold.y - width * tangent.y
            - height * normal.y, hold.z - width * tangent.z - height * normal.z, hold.x + width * tangent.x - height *
            normal.x, hold.y + width * tangent.y - height * normal.y, hold.z + width * tangent.z - height * normal.z,
            4, c, c);
      }

      // Shadow
      r.getTextures().drawWorldLineOffset(hold.x, 0, hold.z, holdNext.x, 0, holdNext.z, 4, Color.DARK_GRAY, Color
          .DARK_GRAY);

      if (drawStart && t == 0) {
        r.getTextures().drawWorldLineOffset(hold.x, hold.y, hold.z, hold.x, 0, hold.z, 4, Color.LIGHT_GRAY, Color
            .LIGHT_GRAY);
      }
      // Only the last step has its end clamped to the length, so this post is drawn once.
      if (drawEnd && t2 == getLength()) {
        r.getTextures().drawWorldLineOffset(holdNext.x, holdNext.y, holdNext.z, holdNext.x, 0, holdNext.z, 4, Color
            .LIGHT_GRAY, Color.LIGHT_GRAY);
      }

      VectorPool.Vector3Pool.free(hold);
      VectorPool.Vector3Pool.free(holdNext);
      VectorPool.Vector3Pool.free(tangent);
      VectorPool.Vector3Pool.free(tangentNext);
      VectorPool.Vector3Pool.free(normal);
      VectorPool.Vector3Pool.free(normalNext);
    }
  }

  public Vector3 getTangent(Vector3 out, float t) {
    if (!upToDate) {
      ensureComputed();
    }
    return interpolate(out, tangents, t);
  }

  /**
   * Signed angle in degrees between b and the horizontal side direction a × (0,−1,0) = (a.z, 0,
   * −a.x); a b with no horizontal part gives 90. The sign follows b.y, so the result lies in −180
   * to 180. Example: a = (1,0,0) and b = (0,0,−1) give side (0,0,−1) and angle 0.
   */
  public float angleBetween(Vector3 a, Vector3 b, Vector3 ref) {
    Vector3 scratch = VectorPool.Vector3Pool.obtain();
    Vector3 scratch2 = scratch.set(b);
    scratch2.y = 0;
    float angle;
    if (scratch2.x == 0 && scratch2.z == 0) {
      angle = 90;
    } else {
      // The dot product is clamped to [−1, 1] so rounding cannot push acos outside its domain.
      angle = (float) Math.acos(
          Math.min(1, Math.max(-1, b.cpy().nor().dot(a.cpy().crs(0, -1, 0).nor())))) * 180 / 3.1415f;
    }
    VectorPool.Vector3Pool.free(scratch2);
    if (b.y < 0) {
      angle *= -1;
    }
    while (angle > 180) {
      angle -= 360;
    }
    while (angle < -180) {
      angle += 360;
    }
    return angle;
  }

  /**
   * Wraps the index around the point count; with 4 points, −1 reads point 3 and 5 reads point 1.
   * With no points, the vector is returned unchanged.
   */
  public Vector3 getControlPoint(Vector3 vector3, int i) {
    if (controlPoints.length == 0) {
      return vector3;
    }
    while (i < 0) {
      i += controlPoints.length;
    }
    while (i >= controlPoints.length) {
      i -= controlPoints.length;
    }
    return vector3.set(controlPoints[i]);
  }

  public Vector3 getEndNormal(Vector3 vector3) {
    if (!upToDate) {
      ensureComputed();
    }
    return vector3.set(normals[normals.length - 1]);
  }

  public float getHorizontalLength() {
    if (!upToDate) {
      ensureComputed();
    }
    return horizontalLength;
  }

  public float getLength() {
    if (!upToDate) {
      ensureComputed();
    }
    return length;
  }

  /**
   * Walks the primary bezier and then the sub beziers in list order; after the last one it moves
   * to the primary bezier of the track's next segment.
   */
  public BankedBezier getNextSegment() {
    // Without a track there are no neighbours.
    if (track == null) {
      return null;
    } else if (this == track.getPrimaryBezier()) {
      if (track.getSubBeziers().size() > 0) {
        return track.getSubBeziers().get(0);
      }
    } else {
      int index = track.getSubBeziers().indexOf(this);
      if (index + 1 < track.getSubBeziers().size()) {
        return track.getSubBeziers().get(index + 1);
      }
    }
    // Reached when this is the primary with no subs, or when it is the last sub.
    if (track.getNextSegment() != null) {
      return track.getNextSegment().getPrimaryBezier();
    }
    return null;
  }

  /**
   * Returns totalRoll / length in degrees per length unit, or 0 for zero length. When stale, it
   * first carries startUp along the samples and recomputes totalRoll; otherwise it uses the cached
   * value.
   */
  public float getRollRate() {
    if (!upToDate) {
      // Only this method sizes normals and binormals, so it must run before computeRolls reads
      // them.
      if (normals == null || normals.length != sampleCount) {
        normals = new Vector3[sampleCount];
      }
      if (binormals == null || binormals.length != sampleCount) {
        binormals = new Vector3[sampleCount];
      }
  
      if (normals[0] == null) {
        normals[0] = new Vector3();
      }
      normals[0].set(startUp);
      // Samples are computed on demand, so this also works when a neighbour calls it first.
      if (tangents == null) {
        computeSamples();
      }
      if (tangents[0] == null) {
        computeSamples();
      }
      for (int i = 1; i < sampleCount; i++) {
        if (normals[i] == null) {
          normals[i] = new Vector3();
        }
        if (tangents[i] == null) {
          computeSamples();
        }
        // Projects the previous normal onto the plane across the current tangent via (t × n) × t
        // and normalizes, carrying up along the curve without adding roll.
        normals[i].set(tangents[i]).crs(normals[i - 1]).crs(tangents[i]).nor();
      }
      // Unless the end banking strategy is 0, totalRoll is just startRoll.
      float totalRoll = startRoll;
      if (track != null && track.endBankingStrategy == 0) {
        Vector3 endTangentDirection = VectorPool.Vector3Pool.obtain();
        Vector3 scratch = VectorPool.Vector3Pool.obtain();
        Vector3 scratch2 = VectorPool.Vector3Pool.obtain();
        // Measures how far the carried end binormal, normal × tangent, is tilted from horizontal.
        float endAngle = angleBetween(endTangentDirection.set(tangents[sampleCount - 1]),
            scratch.set(normals[sampleCount - 1]).crs(tangents[sampleCount - 1]),
            scratch2.set(normals[sampleCount - 1]));
        VectorPool.Vector3Pool.free(endTangentDirection);
        VectorPool.Vector3Pool.free(scratch);
        VectorPool.Vector3Pool.free(scratch2);
        float toApply = endAngle;
        BankedBezier prevSegment = getPreviousSegment();
        if (prevSegment != null) {
          float prevPrevStartRoll = prevSegment.startRoll;
          // Near ±180 the angle's sign is ambiguous, so it is flipped to match the previous
          // segment's start roll. Example: a previous start roll of 180 and a toApply of −179.6
          // give 180.4.
          if (Math.abs(prevPrevStartRoll - 180) < 1 && Math.abs(toApply + 180) < 1) {
            toApply += 360;
          } else if (Math.abs(prevPrevStartRoll + 180) < 1 && Math.abs(toApply - 180) < 1) {
            toApply -= 360;
          }
        }
        // For example, a startRoll of 30 and an end tilt of 10 give a totalRoll of 20.
        totalRoll = startRoll - toApply;
        // With rolls disabled the total is wrapped into −180 to 180, so 250 becomes −110.
        if (this.disableRolls) {
          while (totalRoll > 180) {
            totalRoll -= 360;
          }
          while (totalRoll < -180) {
            totalRoll += 360;
          }
        }
      }
      this.totalRoll = totalRoll;
    }
    if (this.length == 0) {
      return 0;
    } else {
      return this.totalRoll / this.length;
    }
  }

  public BankedBezier getPreviousSegment() {
    if (track == null) {
      return null;
    } else if (this == track.getPrimaryBezier()) {
      if (track.getPreviousSegment() != null) {
        return track.getPreviousSegment().getLastBezier();
      } else {
        return null;
      }
    }
    // indexOf gives −1 for a bezier not in the list, so this becomes −2 and the primary is
    // returned.
    int index = track.getSubBeziers().indexOf(this) - 1;
    if (index >= 0) {
      return track.getSubBeziers().get(index);
    } else {
      return track.getPrimaryBezier();
    }
  }

  /**
   * Linear only if each control-point step is proportional to the first, checked with exact float
   * equality and with the ratio taken from x, and only if the roll rate is 0. Needs at least two
   * points. getRollRate may recarry the normals when stale.
   */
  public boolean isLinear() {
    float xChange = controlPoints[1].x - controlPoints[0].x;
    float yChange = controlPoints[1].y - controlPoints[0].y;
    float zChange = controlPoints[1].z - controlPoints[0].z;
    for (int i = 2; i < controlPoints.length; i++) {
      float ratio = (controlPoints[i].x - controlPoints[i - 1].x) / xChange;
      if (controlPoints[i].y - controlPoints[i - 1].y != ratio * yChange
          || controlPoints[i].z - controlPoints[i - 1].z != ratio * zChange) {
        return false;
      }
    }
    if (getRollRate() != 0) {
      return false;
    }
    return true;
  }

  /**
   * An unchanged point returns false and keeps the segment valid; otherwise both the control point
   * and the Bezier point are updated and upToDate is cleared. Neighbours are not invalidated here.
   */
  public boolean setControlPointXyz(int i, float x, float y, float z) {
    if (controlPoints[i].x == x && controlPoints[i].y == y && controlPoints[i].z == z) {
      return false;
    }
    controlPoints[i].set(x, y, z);
    bezier.points.get(i).set(x, y, z);
    upToDate = false;
    return true;
  }

  public boolean isUpToDate() {
    return upToDate;
  }

  /**
   * Allocates pointCount zero control points and hands them to the Bezier.
   */
  public BankedBezier(int pointCount) {
    controlPoints = new Vector3[pointCount];
    allocateControlPoints();
    bezier.set(controlPoints);
    upToDate = false;
  }

  /**
   * Leaves controlPoints null; fromJson fills them.
   */
  public BankedBezier() {
    upToDate = false;
  }

  public Vector3 getBinormal(Vector3 out, float t) {
    if (!upToDate) {
      ensureComputed();
    }
    return interpolate(out, binormals, t);
  }

  public boolean setControlPoint(int i, Vector3 v) {
    return setControlPointXyz(i, v.x, v.y, v.z);
  }

  @Override
  public String toString() {
    StringBuilder s = SaveFormat.beginObject("bankedbezier");
    SaveFormat.appendValue(s, "controlPoints", controlPoints);
    SaveFormat.appendBoolean(s, "disableRolls", disableRolls);
    return SaveFormat.finish(s);
  }

  /**
   * rebuilding is set by recompute and cleared only by endRebuild, so this stays true after a
   * rebuild until a caller ends it.
   */
  public boolean isComputing() {
    return rebuilding;
  }

  public void endRebuild() {
    rebuilding = false;
  }

  /**
   * Returns whether the flag changed, and clears upToDate only then.
   */
  public boolean setRollEnabled(boolean b) {
    boolean ret = rollEnabled != b;
    rollEnabled = b;
    if (ret) {
      upToDate = false;
    }
    return ret;
  }

  public Vector3 getNormal(Vector3 out, float t) {
    if (!upToDate) {
      ensureComputed();
    }
    return interpolate(out, normals, t);
  }

  /**
   * The next segment is marked stale whatever the flags.
   */
  public void invalidateNext() {
    BankedBezier next = getNextSegment();
    if (next != null) {
      next.upToDate = false;
    }
  }

  /**
   * The previous segment reads this one's rate only when its own roll is enabled, so only then is
   * it marked stale.
   */
  public void invalidatePrevious() {
    BankedBezier prev = getPreviousSegment();
    if (prev != null) {
      if (prev.rollEnabled) {
        prev.upToDate = false;
      }
    }
  }

  public BankedBezier setDisableRolls(boolean disableRolls) {
    if (disableRolls != this.disableRolls) {
      upToDate = false;
    }
    this.disableRolls = disableRolls;
    return this;
  }

  public int getControlPointCount() {
    return controlPoints.length;
  }

  public void setStartRoll(float startRoll) {
    if (startRoll != this.startRoll) {
      upToDate = false;
    }
    this.startRoll = startRoll;
  }

  public BankedBezier setTrack(TrackSegment trackSegment) {
    track = trackSegment;
    return this;
  }

  /**
   * Copies the components into startUp; equal vectors return false and change nothing.
   */
  public boolean setStartUp(Vector3 startUp) {
    if (startUp.equals(this.startUp)) {
      return false;
    }
    this.startUp.set(startUp);
    upToDate = false;
    return true;
  }

  /**
   * Must be at least 2; a new value resizes the sample arrays on the next compute.
   */
  private int sampleCount = 80; // Num samples.
  private Vector3[] controlPoints;
  private Bezier<Vector3> bezier = new Bezier<>();

  /**
   * Fraction of the length at which the roll curve's inner control points sit: 0.25 puts them at
   * one quarter and three quarters.
   */
  private float tension = 0.25f;
  /**
   * Cubic curve whose y gives the roll; computeRolls overwrites points 1 to 3, and point 0 stays
   * (0, 0).
   */
  private Bezier<Vector2> rollCurve = new Bezier<>(new Vector2(0, 0), new Vector2(tension, 0), new
      Vector2(1 - tension, 1), new Vector2(1, 1));

  /**
   * Up vector at sample 0, which getRollRate carries along the curve.
   */
  private Vector3 startUp = new Vector3(0, 1, 0);
  private Vector3 endUp = new Vector3(0, 1, 0);
  private float length = 0;
  private float horizontalLength = 0;
  /**
   * False after any change, so the getters call ensureComputed.
   */
  private boolean upToDate = false;
  private boolean rebuilding = false;
  /**
   * When set, computeRolls blends this segment's end slope with the next segment's rate.
   */
  private boolean rollEnabled = false;

  private float startRoll = 0;

  private boolean disableRolls = false;

  public void ensureComputed() {
    recompute(false);
  }

  /**
   * Synchronized so two threads cannot rebuild this segment's arrays at once; force rebuilds even
   * when up to date.
   */
  public synchronized void recompute(boolean force) {
    if (upToDate && !force) {
      return;
    }
    rebuilding = true;
    // upToDate must stay false during the steps so that getRollRate, called by computeRolls,
    // carries the normals instead of returning the cached rate.
    upToDate = false;
    // Order matters: the samples supply tangents, arc lengths and length to the later steps.
    computeSamples();
    computeUpVectors();
    computeRolls();
    upToDate = true;
  }
}
