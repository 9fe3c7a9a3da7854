/*
 * Adds optional geometry along a track piece when the piece's effects are applied. apply first
 * draws black crossbars under the track at each step without a spine, then draws every queued
 * Shape in insertion order. Callers queue shapes with the chained add methods before apply runs.
 * Each Shape is a cylinder, a per-step box or a continuous capped beam, and can be shifted by the
 * piece's brake force.
 */
package com.evtavio.coastertwo.track.supports;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;

import java.util.ArrayList;
import java.util.List;

import app.camera.TubeBuilder;
import app.geometry.GeoUtils;
import app.pool.VectorPool;

public class ExtraShapes extends TrackPiece.PartEffect {
  /**
   * Vertical level of the crossbars; NaN turns the crossbars off while shapes are still drawn.
   */
  private final float baseY;
  private List<Shape> shapes;

  public ExtraShapes(PartType partType, float baseY) {
    super(partType);
    this.shapes = new ArrayList<>();
    this.baseY = baseY;
  }

  @Override
  public void apply(TrackPiece trackPieceBase, TrackMeshBuilder trackMeshBuilder, TrackSegment trackSegment, float totalLength) {
    float stepSize = GeoUtils.stepSizeFor(trackPieceBase.stepLength, totalLength);
    if (!Float.isNaN(baseY)) {
      if (trackPieceBase.hasExtras) {
        trackMeshBuilder.getPart("extras").setColor(GeoUtils.BLACK);
        int t = 0;
        // The half-step margin keeps float error from adding an extra step at the end: with
        // stepSize 2.5 and totalLength 10, ii takes 0, 2.5, 5 and 7.5. t counts steps for
        // hasSpineAt.
        for (float ii = 0; ii < totalLength - 0.5f * stepSize; ii += stepSize, t++) {
          if (!trackSegment.hasSpineAt(t)) {
            // The first step also gets a bar at 0, so a bar sits at both ends of the step instead
            // of only its far end.
            if (ii == 0) {
              trackMeshBuilder.addSupport("extras",
                  -trackPieceBase.halfWidth * trackPieceBase.sideScale,
                  -baseY - 0.07f,
                  trackPieceBase.halfWidth * trackPieceBase.sideScale,
                  -baseY, 0, 0.07f);
            }
            trackMeshBuilder.addSupport("extras",
                -trackPieceBase.halfWidth * trackPieceBase.sideScale,
                -baseY - 0.07f,
                trackPieceBase.halfWidth * trackPieceBase.sideScale,
                -baseY, ii + stepSize, 0.07f);
          }
        }
      }
    }

    // Shapes draw after the crossbars and in the order they were added.
    for (int i = 0; i < shapes.size(); i++) {
      shapes.get(i).drawShape(trackPieceBase, trackMeshBuilder, trackSegment, totalLength);
    }
  }

  /**
   * Arguments are repacked: position holds (trackPosition, position, extentY), size holds (length,
   * size, extentZ) and extent holds (radius, radiusY, radiusZ). trackPosition and length are both
   * fractions of a step, and length marks the end point, not a span.
   */
  public ExtraShapes addCylinder(String partName, boolean relativeYToBrakeForce, Color color, float position, float size, float extentY, float extentZ, float radiusY, float radiusZ, float trackPosition, float length, float radius, boolean stretch) {
    Shape s = new Shape(Shape.ShapeKind.CYLINDER, partName, relativeYToBrakeForce);
    s.color.set(color);
    s.position.set(trackPosition, position, extentY);
    s.size.set(length, size, extentZ);
    s.extent.set(radius, radiusY, radiusZ);
    s.tiled = stretch;
    shapes.add(s);
    return this;
  }

  public ExtraShapes addRectPrism(String partName, boolean relativeYToBrakeForce, Color color, float position, float trackPosition, float offset, float length, float width, boolean tiled) {
    Shape s = new Shape(Shape.ShapeKind.RECT_PRISM_CENTERED, partName, relativeYToBrakeForce);
    s.color.set(color);
    s.position.set(position, trackPosition, offset);
    s.size.set(length, width, 0f);
    s.tiled = tiled;
    shapes.add(s);
    return this;
  }

  public ExtraShapes addSmoothRectPrism(String partName, boolean relativeYToBrakeForce, Color color, float position, float trackPosition, float offset, float length) {
    Shape s = new Shape(Shape.ShapeKind.SMOOTH_RECT_PRISM, partName, relativeYToBrakeForce);
    s.color.set(color);
    s.position.set(position, trackPosition, offset);
    s.size.set(length, 0, 0f);
    shapes.add(s);
    return this;
  }

  /**
   * Only built through the add methods, which fill its mutable vectors in place; the meaning of
   * each component depends on kind.
   */
  public static class Shape {
    public final ShapeKind kind;
    public final Color color;
    public final Vector3 position;
    public final Vector3 size;
    public final Vector3 extent;
    public final String label;
    public final boolean relative;
    public boolean tiled = false;

    private Shape(ShapeKind shapeKind, String partName, boolean relativeYToBrakeForce) {
      this.color = new Color();
      this.position = new Vector3();
      this.size = new Vector3();
      this.extent = new Vector3();
      this.kind = shapeKind;
      this.label = partName;
      this.relative = relativeYToBrakeForce;
    }

    private void drawShape(TrackPiece trackPieceBase, TrackMeshBuilder trackMeshBuilder, TrackSegment trackSegment, float totalLength) {
      // With relative set, the brake force is subtracted from both the x and y offsets of every
      // kind.
      float currentBrakeHeight = relative ? trackPieceBase.getBrakeForce(trackSegment) : 0f;
      trackMeshBuilder.getPart(label).setColor(color);
      if (kind == ShapeKind.SMOOTH_RECT_PRISM) {
        // Beams use their own segment length derived from 0.5, not the piece's stepLength.
        float boxSize = GeoUtils.stepSizeFor(0.5f, totalLength);
        for (float ii = 0; ii < totalLength - boxSize * 0.5f; ii += boxSize) {
          // Caps are added only at the ends: with totalLength 2 and boxSize 0.5, ii runs 0, 0.5,
          // 1, 1.5, the start cap is on 0 and the end cap only on 1.5, since 1.5 > 1.45 while 1.0
          // is not.
          trackMeshBuilder.addBeamWithCaps(label,
              position.x - currentBrakeHeight,
              position.z,
              position.y - currentBrakeHeight,
              size.x,
              ii,
              ii + boxSize,
              color,
              color, false, ii == 0, ii > totalLength - 1.1f * boxSize);
        }
      } else if (kind == ShapeKind.RECT_PRISM_CENTERED) {
        float stepSize = GeoUtils.stepSizeFor(trackPieceBase.stepLength, totalLength);
        int t = 0;
        for (float ii = 0; ii < totalLength - 0.5f * stepSize; ii += stepSize, t++) {
          if (!trackSegment.hasSpineAt(t)) {
            // Each box is centred mid-step; when tiled, its width size.y is multiplied by
            // stepSize, so 0.5 becomes 1 at step 2.
            trackMeshBuilder.addSupport(label,
                position.x - currentBrakeHeight,
                position.z,
                position.y - currentBrakeHeight,
                size.x,
                ii + stepSize * 0.5f,
                size.y * (tiled ? stepSize : 1));
          }
        }
      } else if (kind == ShapeKind.CYLINDER) {
        float stepSize = GeoUtils.stepSizeFor(trackPieceBase.stepLength, totalLength);
        // All five pooled vectors are freed after the loop, once per draw call rather than per
        // step.
        Vector3 normal = VectorPool.Vector3Pool.obtain();
        Vector3 tangent = VectorPool.Vector3Pool.obtain();
        // This local shadows the field, so the field is reached as this.position below; it
        // actually holds the left vector.
        Vector3 position = VectorPool.Vector3Pool.obtain();
        Vector3 v1 = VectorPool.Vector3Pool.obtain();
        Vector3 v2 = VectorPool.Vector3Pool.obtain();
        int t = 0;
        for (float ii = 0; ii < totalLength - 0.5f * stepSize; ii += stepSize, t++) {
          if (!trackSegment.hasSpineAt(t)) {
            // Start and end are step fractions: at ii 4 with stepSize 2, trackPosition 0.25 and
            // length 0.75 give 4.5 and 5.5.
            float start = this.position.x * stepSize + ii;
            float end = this.size.x * stepSize + ii;
            trackSegment.getDirectionAt(normal, start);
            trackSegment.getNormalAt(tangent, start);
            trackSegment.getLeftAt(position, start);
            trackSegment.getPositionAt(v1, start);
            // normal holds the direction, so extent.y shifts the start point along the track,
            // scaled by stepSize when tiled.
            v1.mulAdd(normal, tiled ? (extent.y * stepSize) : extent.y);
            // Offset along the track normal from the base, with the sign of position.z flipped on
            // mirrored pieces.
            v1.mulAdd(tangent, -trackPieceBase.baseHeight + (trackPieceBase.mirrored ? -1 : 1) * this.position.z);
            v1.mulAdd(position, this.position.y - currentBrakeHeight);

            trackSegment.getDirectionAt(normal, end);
            trackSegment.getNormalAt(tangent, end);
            trackSegment.getLeftAt(position, end);
            trackSegment.getPositionAt(v2, end);
            v2.mulAdd(normal, tiled ? (extent.z * stepSize) : extent.z);
            v2.mulAdd(tangent, -trackPieceBase.baseHeight + (trackPieceBase.mirrored ? -1 : 1) * size.z);
            v2.mulAdd(position, size.y - currentBrakeHeight);

            // extent.x is the tube radius at both ends, with 8 sides around.
            TubeBuilder.buildLine(trackMeshBuilder, label, v1, v2, extent.x, extent.x, 8, true, 0);
          }
        }
        VectorPool.Vector3Pool.free(normal);
        VectorPool.Vector3Pool.free(tangent);
        VectorPool.Vector3Pool.free(position);
        VectorPool.Vector3Pool.free(v1);
        VectorPool.Vector3Pool.free(v2);
      }
    }

    enum ShapeKind {
      SMOOTH_RECT_PRISM,
      RECT_PRISM_CENTERED,
      CYLINDER
    }
  }
}
