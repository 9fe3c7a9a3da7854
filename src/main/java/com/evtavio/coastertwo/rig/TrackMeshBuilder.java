/*
 * Generates the geometry of one track segment by sampling the segment at curve parameters for a
 * position and three direction vectors (from getNormalAt, getLeftAt and getDirectionAt), then
 * placing quads, triangles, extruded outlines and tube rings into named parts of the
 * ModelBuilderBase. buildParts first registers six named parts with their materials and then calls
 * buildMeshes, which passes this builder to the add methods of the TrackPiece named by the track
 * type. The box, ramp, platform, support and beam helpers turn cross-section x and y values into
 * offsets along the getNormalAt and getLeftAt vectors, negating and swapping the x range when the
 * piece is mirrored and subtracting its baseHeight. Tube helpers carry a ring of position and
 * normal pairs from one sample to the next in a shared array, so rings must be built in order
 * along the track. Methods that take scratch vectors from VectorPool free them before returning,
 * and mesh building for every instance runs under one static lock.
 */
package com.evtavio.coastertwo.rig;

import app.Game;
import app.geometry.GeoUtils;
import app.camera.ModelBuilderBase;
import render.attribute.PhonyFogAttribute;
import render.attribute.ProjectShadowAttribute;
import render.attribute.WaterAttribute;
import app.pool.VectorPool;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ShortArray;

/*
    Builds the meshes of a track segment.
 */
public class TrackMeshBuilder extends ModelBuilderBase {
  /**
   * A 2D outline stored as a flat array of x,y pairs, triangulated once when it is built. The
   * clockwise flag picks the winding of the front and back faces in addExtrudedPolygon, and the
   * flipped flag picks the winding of the side walls, so the two can be set apart when walls and
   * caps need different orientation.
   */
  public static class PolygonShape {
    /**
     * Overwritten by both constructors, so the false default never survives construction.
     */
    private boolean flipped = false;
    private final float[] vertices;
    /**
     * Triangle indices, three per triangle; an index v refers to the point at vertices[2v] and
     * vertices[2v + 1], which is how addExtrudedPolygon reads them.
     */
    private final ShortArray triangles;
    private boolean clockwise;
    /**
     * With this constructor the side-wall flag simply follows the clockwise flag, so walls and
     * front faces share one winding choice.
     */
    public PolygonShape(float[] vertices, boolean clockwise) {
      this.vertices = vertices;
      this.clockwise = clockwise;
      this.flipped = clockwise;

      // Calculate triangles.
      EarClippingTriangulator triangulator = new EarClippingTriangulator();
      // A new triangulator per shape matters because libGDX's computeTriangles returns an array
      // owned by the triangulator and refilled on its next call; a shared triangulator would let a
      // later shape overwrite this shape's triangles.
      this.triangles = triangulator.computeTriangles(
          vertices
      );
    }
    /**
     * Lets the caller choose the side-wall winding independently of the front-face winding.
     */
    public PolygonShape(float[] vertices, boolean clockwise, boolean flipped) {
      this.vertices = vertices;
      this.clockwise = clockwise;
      this.flipped = flipped;

      // Calculate triangles.
      EarClippingTriangulator triangulator = new EarClippingTriangulator();
      this.triangles = triangulator.computeTriangles(
          vertices
      );
    }
    public boolean isFlipped() {
      return flipped;
    }
    public ShortArray getTriangles() {
      return triangles;
    }
    /**
     * Returns the array passed to the constructor, not a copy; changing its values moves the
     * outline but the triangles computed at construction stay as they were.
     */
    public float[] getVertices() {
      return vertices;
    }
    public boolean isClockwise() {
      return this.clockwise;
    }
  }

  /**
   * Class-wide monitor used by buildMeshes, so builders on different threads take turns rather
   * than running their TrackPiece calls at the same time.
   */
  private static String lock = "";

  /**
   * Returns a horizontal side direction for a tangent: the tangent's y is dropped, the rest
   * normalised and crossed with (0, -1, 0). For tangent (1, 0, 0) this gives (1, 0, 0) crossed
   * with (0, -1, 0) = (0, 0, -1). When GeoUtils.isVertical reports the tangent as vertical, the
   * horizontal part would be near zero and give no usable direction, so worldSide is copied into
   * out instead. The result is written into out and out is returned.
   */
  public static Vector3 computeSideNormal(Vector3 out, Vector3 tangent, Vector3 worldSide) {
    out = (
        GeoUtils.isVertical(tangent)
            ? out.set(worldSide)
            : out.set(tangent.x, 0, tangent.z).nor().crs(0, -1, 0)
    );
    return out;
  }

  /**
   * Same rule as computeSideNormal but reads the direction from the coaster at s, falling back to
   * the coaster's getLeftAt vector for vertical stretches. The temporary direction vector is
   * returned to the pool before out is returned.
   */
  public static Vector3 computeNormalAt(Vector3 out, Coaster c, float s) {
    Vector3 tan = VectorPool.Vector3Pool.obtain();
    c.getDirectionAt(tan, s);
    if (GeoUtils.isVertical(tan)) {
      c.getLeftAt(out, s);
    } else {
      out.set(tan.x, 0, tan.z).nor().crs(0, -1, 0);
    }
    VectorPool.Vector3Pool.free(tan);
    return out;
  }

  /**
   * Adds four long faces of a box running from sStart to sEnd on segment s: the low-x face, the
   * bottom at yLowT, the top at yHighT and the high-x face; no end faces are added. At each end
   * the corners come from that end's position, with x applied along the getNormalAt vector and y
   * along the getLeftAt vector, so the box follows the curve's frame at both ends. The part named
   * partName must already exist in mbb.
   */
  public static void addBox(TrackSegment s, ModelBuilderBase mbb, String partName, float yLowT, float xLow, float yHighT, float xHigh, float sStart, float sEnd, Color topColor, Color sideColor) {
    Vector3 side1 = VectorPool.Vector3Pool.obtain();
    Vector3 tangent1 = VectorPool.Vector3Pool.obtain();
    Vector3 point1 = VectorPool.Vector3Pool.obtain();
    Vector3 side2 = VectorPool.Vector3Pool.obtain();
    Vector3 tangent2 = VectorPool.Vector3Pool.obtain();
    Vector3 point2 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp1 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp2 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp3 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp4 = VectorPool.Vector3Pool.obtain();

    // Working copies so mirroring can swap the range without losing the originals, which are both
    // needed for the swap.
    float workingXLow = xLow;
    float workingXHigh = xHigh;
    // Mirroring negates and swaps the pair so low stays below high: xLow 0.2 and xHigh 0.5 become
    // -0.5 and -0.2. Swapping rather than only negating keeps the low-x and high-x faces on their
    // intended sides.
    if (TrackPiece.byName(s.getTrack().type).mirrored) {
      workingXLow = -xHigh;
      workingXHigh = -xLow;
    }
    // The piece's baseHeight is subtracted from both x bounds after mirroring; with bounds -0.5
    // and -0.2 and baseHeight 0.1 the box spans -0.6 to -0.3.
    float thisOffset = TrackPiece.byName(s.getTrack().type).baseHeight;
    workingXLow = workingXLow - thisOffset;
    workingXHigh = workingXHigh - thisOffset;

    // Two frames are sampled, one at each end; side holds the position, tangent the getNormalAt
    // vector and point the getLeftAt vector, despite the names.
    s.getPositionAt(side1, sStart);
    s.getNormalAt(tangent1, sStart);
    s.getLeftAt(point1, sStart);
    s.getPositionAt(side2, sEnd);
    s.getNormalAt(tangent2, sEnd);
    s.getLeftAt(point2, sEnd);

    // Colour is set on the part before adding faces, so it applies to the three faces that follow
    // until it is changed again.
    mbb.getPart(partName).setColor(topColor);

    // Every corner restarts from tmpN.set(side) because addScaledVector changes its first
    // argument; reusing a tmp without the set would stack offsets from the previous corner. The
    // final flag is true for the low-x and bottom faces and false for the top and high-x faces, so
    // opposite faces get opposite flags.
    mbb.getPart(partName).addQuadFace(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yHighT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXLow), point1, yLowT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXLow), point2, yLowT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXLow), point2, yHighT), true);
    mbb.getPart(partName).addQuadFace(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yLowT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXHigh), point1, yLowT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHigh), point2, yLowT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXLow), point2, yLowT), true);
    mbb.getPart(partName).addQuadFace(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yHighT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXHigh), point1, yHighT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHigh), point2, yHighT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXLow), point2, yHighT), false);

    // Only the high-x face takes sideColor; the part is left with sideColor set when the method
    // returns.
    mbb.getPart(partName).setColor(sideColor);
    mbb.getPart(partName).addQuadFace(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXHigh), point1, yHighT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXHigh), point1, yLowT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHigh), point2, yLowT), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXHigh), point2, yHighT), false);

    // Free stuff
    VectorPool.Vector3Pool.free(side1);
    VectorPool.Vector3Pool.free(tangent1);
    VectorPool.Vector3Pool.free(point1);
    VectorPool.Vector3Pool.free(side2);
    VectorPool.Vector3Pool.free(tangent2);
    VectorPool.Vector3Pool.free(point2);
    VectorPool.Vector3Pool.free(tmp1);
    VectorPool.Vector3Pool.free(tmp2);
    VectorPool.Vector3Pool.free(tmp3);
    VectorPool.Vector3Pool.free(tmp4);
  }

  /**
   * Adds a six-faced block whose cross-section comes from the frame at sStart only, stretched
   * along the getDirectionAt vector by length instead of following the curve. Four long faces are
   * followed by two end faces, one at each end. Mirroring and baseHeight are applied to the x pair
   * the same way as in addBox.
   */
  public static void addRamp(TrackSegment s, ModelBuilderBase mbb, String partName, float yLow, float xLeft, float yHigh, float xRight, float sStart, float length, Color topColor, Color sideColor) {
    final int spike = length < 0 ? -1 : length == 0 ? 0 : 1;
    Vector3 side1 = VectorPool.Vector3Pool.obtain();
    Vector3 side2 = VectorPool.Vector3Pool.obtain();
    Vector3 tangent = VectorPool.Vector3Pool.obtain();
    Vector3 point = VectorPool.Vector3Pool.obtain();
    Vector3 normal = VectorPool.Vector3Pool.obtain();
    Vector3 tmp1 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp2 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp3 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp4 = VectorPool.Vector3Pool.obtain();

    float workingXLeft = xLeft;
    float workingXRight = xRight;
    if (TrackPiece.byName(s.getTrack().type).mirrored) {
      workingXLeft = -xRight;
      workingXRight = -xLeft;
    }
    float thisOffset = TrackPiece.byName(s.getTrack().type).baseHeight;
    workingXLeft = workingXLeft - thisOffset;
    workingXRight = workingXRight - thisOffset;

    // All vectors are read at the single parameter sStart; side2 starts as a copy of the position
    // and is moved below.
    s.getPositionAt(side1, sStart);
    s.getNormalAt(tangent, sStart);
    s.getLeftAt(point, sStart);
    s.getDirectionAt(normal, sStart);
    side2.set(side1);
    // side1 is always the rearmost end: for length 3, side1 stays at the position and side2 moves
    // 3 along the direction; for length -2, side1 moves 2 back and side2 stays. A length of zero
    // leaves both ends at one point, so every face collapses.
    if (length > 0) {
      GeoUtils.addScaledVector(side1, normal, 0);
      GeoUtils.addScaledVector(side2, normal, length);
    } else {
      GeoUtils.addScaledVector(side1, normal, length);
      GeoUtils.addScaledVector(side2, normal, 0);
    }

    // The four long faces use the same corner pattern and flags as addBox, but with one frame
    // shared by both ends.
    mbb.getPart(partName).setColor(topColor);

    mbb.getPart(partName).addQuadFace(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent, workingXLeft), point, yHigh), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent, workingXLeft), point, yLow), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent, workingXLeft), point, yLow), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent, workingXLeft), point, yHigh), true);
    mbb.getPart(partName).addQuadFace(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent, workingXLeft), point, yLow), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent, workingXRight), point, yLow), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent, workingXRight), point, yLow), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent, workingXLeft), point, yLow), true);
    mbb.getPart(partName).addQuadFace(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent, workingXLeft), point, yHigh), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent, workingXRight), point, yHigh), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent, workingXRight), point, yHigh), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent, workingXLeft), point, yHigh), false);

    mbb.getPart(partName).setColor(sideColor);
    mbb.getPart(partName).addQuadFace(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent, workingXRight), point, yHigh), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent, workingXRight), point, yLow), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent, workingXRight), point, yLow), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent, workingXRight), point, yHigh), false);

    // The two end faces go back to topColor, so the part is left with topColor set on return.
    mbb.getPart(partName).setColor(topColor);
    mbb.getPart(partName).addQuadFace(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent, workingXLeft), point, yLow), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent, workingXRight), point, yLow), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side1), tangent, workingXRight), point, yHigh), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side1), tangent, workingXLeft), point, yHigh), false);
    mbb.getPart(partName).addQuadFace(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side2), tangent, workingXLeft), point, yHigh), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side2), tangent, workingXRight), point, yHigh), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent, workingXRight), point, yLow), GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent, workingXLeft), point, yLow), false);

    // Free stuff
    VectorPool.Vector3Pool.free(side1);
    VectorPool.Vector3Pool.free(tangent);
    VectorPool.Vector3Pool.free(point);
    VectorPool.Vector3Pool.free(side2);
    VectorPool.Vector3Pool.free(normal);
    VectorPool.Vector3Pool.free(tmp1);
    VectorPool.Vector3Pool.free(tmp2);
    VectorPool.Vector3Pool.free(tmp3);
    VectorPool.Vector3Pool.free(tmp4);
  }

  /**
   * Records the track type used for the last build; stays null until buildMeshes gets past its
   * coaster check.
   */
  private String trackId = null;
  /**
   * Passed through to the TrackPiece calls in buildMeshes; the add helpers here read mirroring
   * from the TrackPiece instead of this field.
   */
  private boolean mirrored = false;
  private final TrackSegment track;

  /**
   * Only stores the segment and flag; no parts or meshes exist until buildParts is called.
   */
  public TrackMeshBuilder(TrackSegment t, boolean mirrored) {
    super(20 * 2);
    this.track = t;
    this.mirrored = mirrored;
  }

  /**
   * Builds nothing unless the segment's track is the same object as its world's coaster (a
   * reference comparison); in that case trackId also stays unset. Otherwise it calls the
   * TrackPiece steps in a fixed order: sides, sleepers, meshes, the threshold update, then
   * details. It relies on buildParts having registered the named parts first.
   */
  private void buildMeshes() {
    synchronized (lock) {
      if (this.track.getTrack() != this.track.getTrack().getWorld().coaster) {
        return;
      }
      // Records trackId from the track type and looks up the matching TrackPiece in one
      // expression.
      TrackPiece trackPiece = TrackPiece.byName(this.trackId = this.track.getTrack().type);
      trackPiece.addSides(this, mirrored);
      trackPiece.addSleepers(this, mirrored);
      trackPiece.addMeshes(this, mirrored);
      // Only segments whose type field is 4 touch the threshold: it is set to the start point's y
      // when the track has no secondary trains and reset otherwise. This happens after addMeshes
      // and before addDetails.
      if (this.track.type == 4) {
        if (this.track.getTrack().getSecondaryTrainCount() == 0) {
          trackPiece.setThreshold(this.track.getStartPoint().y);
        } else {
          trackPiece.resetThreshold();
        }
      }
      trackPiece.addDetails(this, mirrored);
    }
  }

  /**
   * Builds a tube along the segment from rings of sides / 2 position/normal pairs. The first
   * fillRing at t = 0 only seeds s0, because buildRing emits no faces for an unfilled array; each
   * later ring is joined to the one before it. A segment made of a single bezier gets one more
   * ring at the full length, with both cap flags passed through. Otherwise rings are placed every
   * tileSize, which must be above zero or t never advances.
   */
  public void addTiledSegments(String partName, int sides, float tileSize, float sideFunctionMult, float sideFunctionC, float right, float up, boolean wrapStart, boolean wrapEnd) {
    float t = 0;
    float part = tileSize;
    float len = this.track.getLength();
    Vector3[] s0 = new Vector3[sides];
    fillRing(partName, s0, t, sideFunctionMult, sideFunctionC, right, up);
    if (this.track.isSingleBezier()) {
      buildRing(partName, s0, len, sideFunctionMult, sideFunctionC, right, up, wrapStart, wrapEnd);
    } else {
      // The loop runs until len is reached, and the last step is clamped to len;
      // for example, with len 10 and tile 4 the rings fall at 4, 8 and 10.
      while (t < len) {
        float newT = (t + part > len ? len : t + part);
        // The start cap is only requested on the first step, where t is still 0 and so below half
        // a tile; the end cap only on the step that reaches len. Each step's ring is joined to the
        // previous one through the shared s0 array.
        buildRing(partName, s0, newT, sideFunctionMult, sideFunctionC, right, up, wrapStart && t < 0.5f * tileSize, wrapEnd && newT >= len);
        t = newT;
      }
    }
  }

  /**
   * Lays rings every tileSize like addTiledRing but alternates between two side offsets, passed to
   * fillRing as its sideFunctionC. The seed ring at t = 0 uses the even value when startEven is
   * true and the odd value otherwise; no cap triangles are ever added.
   */
  public void addAlternatingTiles(String partName, int sides, float tileSize, float sideFunctionMult, float sideFunctionCEven, float right, float up, boolean startEven, float sideFunctionCOdd) {
    float t = 0;
    float part = tileSize;
    float len = this.track.getLength();
    Vector3[] s0 = new Vector3[sides];
    fillRing(partName, s0, t, sideFunctionMult, startEven ? sideFunctionCEven : sideFunctionCOdd, right, up);
    // Within the length every ring uses the even value. If a step passes len, the last ring is
    // clamped to len and uses the odd value when startEven is true, the even value otherwise. With
    // len 10 and tile 4, rings fall at 4 and 8 with the even value and at 10 with the clamped
    // choice; with len 8, the ring at 8 uses the even value and no clamped ring is added.
    while (t < len) {
      t = t + part;
      float sg;
      float gs;
      if (t > len) {
        sg = startEven ? sideFunctionCOdd : sideFunctionCEven;
        gs = len;
      } else {
        sg = sideFunctionCEven;
        gs = t;
      }
      fillRing(partName, s0, gs, sideFunctionMult, sg, right, up);
    }
  }

  /**
   * Null until buildMeshes has run past its coaster check at least once.
   */
  public String getTrackId() {
    return trackId;
  }

  public TrackSegment getTrack() {
    return track;
  }

  /**
   * Emits one triangle, not a quad: each of the three points is the position at trackT plus trackX
   * times the getNormalAt vector, worldX times the getLeftAt vector and worldY times the
   * getDirectionAt vector. Mirroring and baseHeight are not applied here. With poscol set the
   * triangle is textured using u = worldX + trackX and v = trackX + worldY, so worldX 0.5, trackX
   * 0.25, worldY -0.1 gives u 0.75 and v 0.15; otherwise a flat triangle is added.
   */
  public void addQuad(String partName, float worldX1, float trackX1, float worldY1, float worldX2, float trackX2, float worldY2, float worldX3, float trackX3, float worldY3, float trackT, boolean reverse, boolean poscol) {
    Vector3 side = VectorPool.Vector3Pool.obtain();
    Vector3 tangent = VectorPool.Vector3Pool.obtain();
    Vector3 point = VectorPool.Vector3Pool.obtain();
    Vector3 normal = VectorPool.Vector3Pool.obtain();
    Vector3 tmp1 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp2 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp3 = VectorPool.Vector3Pool.obtain();

    // One frame at trackT is shared by all three points, so the triangle is placed rigidly in that
    // frame rather than following the curve.
    this.track.getPositionAt(side, trackT);
    this.track.getNormalAt(tangent, trackT);
    this.track.getLeftAt(point, trackT);
    this.track.getDirectionAt(normal, trackT);
    if (poscol) {
      this.getPart(partName).addTexturedTriangle(
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side), tangent, trackX1), point, worldX1), normal, worldY1),
          (worldX1 + trackX1) * 1,
          (trackX1 + worldY1) * 1,
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side), tangent, trackX2), point, worldX2), normal, worldY2),
          (worldX2 + trackX2) * 1,
          (trackX2 + worldY2) * 1,
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side), tangent, trackX3), point, worldX3), normal, worldY3),
          (worldX3 + trackX3) * 1,
          (trackX3 + worldY3) * 1,
          reverse
      );
    } else {
      this.getPart(partName).addFlatTriangle(
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side), tangent, trackX1), point, worldX1), normal, worldY1),
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side), tangent, trackX2), point, worldX2), normal, worldY2),
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side), tangent, trackX3), point, worldX3), normal, worldY3),
          reverse
      );
    }
    VectorPool.Vector3Pool.free(side);
    VectorPool.Vector3Pool.free(tangent);
    VectorPool.Vector3Pool.free(point);
    VectorPool.Vector3Pool.free(normal);
    VectorPool.Vector3Pool.free(tmp1);
    VectorPool.Vector3Pool.free(tmp2);
    VectorPool.Vector3Pool.free(tmp3);
  }

  /**
   * Like addQuad, places three points in the frame at trackT and emits one triangle, but with a
   * caller-supplied normal for each point. The normals are passed through as given, so callers
   * must provide them already oriented and scaled. With poscol set it uses the same u = worldX +
   * trackX and v = trackX + worldY texture coordinates as addQuad; otherwise it adds an untextured
   * triangle with the given normals.
   */
  public void addTexturedQuad(String partName, float worldX1, float trackX1, float worldY1, Vector3 normal1, float worldX2, float trackX2, float worldY2, Vector3 normal2, float worldX3, float trackX3, float worldY3, Vector3 normal3, float trackT, boolean reverse, boolean poscol) {
    Vector3 side = VectorPool.Vector3Pool.obtain();
    Vector3 tangent = VectorPool.Vector3Pool.obtain();
    Vector3 point = VectorPool.Vector3Pool.obtain();
    Vector3 normal = VectorPool.Vector3Pool.obtain();
    Vector3 tmp1 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp2 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp3 = VectorPool.Vector3Pool.obtain();

    // The frame is read once at trackT and shared by all three points.
    this.track.getPositionAt(side, trackT);
    this.track.getNormalAt(tangent, trackT);
    this.track.getLeftAt(point, trackT);
    this.track.getDirectionAt(normal, trackT);
    if (poscol) {
      this.getPart(partName).addTexturedQuad(
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side), tangent, trackX1), point, worldX1), normal, worldY1),
          normal1,
          (worldX1 + trackX1) * 1,
          (trackX1 + worldY1) * 1,
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side), tangent, trackX2), point, worldX2), normal, worldY2),
          normal2,
          (worldX2 + trackX2) * 1,
          (trackX2 + worldY2) * 1,
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side), tangent, trackX3), point, worldX3), normal, worldY3),
          normal3,
          (worldX3 + trackX3) * 1,
          (trackX3 + worldY3) * 1,
          reverse
      );
    } else {
      this.getPart(partName).addQuadNoTexture(
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side), tangent, trackX1), point, worldX1), normal, worldY1),
          normal1,
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side), tangent, trackX2), point, worldX2), normal, worldY2),
          normal2,
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side), tangent, trackX3), point, worldX3), normal, worldY3),
          normal3,
          reverse
      );
    }
    VectorPool.Vector3Pool.free(side);
    VectorPool.Vector3Pool.free(tangent);
    VectorPool.Vector3Pool.free(point);
    VectorPool.Vector3Pool.free(normal);
    VectorPool.Vector3Pool.free(tmp1);
    VectorPool.Vector3Pool.free(tmp2);
    VectorPool.Vector3Pool.free(tmp3);
  }

  /**
   * Registers the six parts every add helper looks up by name (track, extras, extras2, station,
   * supports, tunnel) and only then calls buildMeshes, since the helpers fetch parts with getPart
   * and need them to exist first. Every part except station takes its material from the track by
   * name; station gets a terrain material built here.
   */
  @Override
  public void buildParts(Game game) {
    this.addPartWithCapacity(
        this.track.getTrack().getMaterial("track"),
        "track",
        13,
        30
    );
    this.addPartWithCapacity(
        this.track.getTrack().getMaterial("extras"),
        "extras",
        13,
        50
    );
    this.addPartWithCapacity(
        this.track.getTrack().getMaterial("extras2"),
        "extras2",
        13,
        50
    );

    // A new Material is built on each call from the "terrain" texture plus water and fog
    // attributes, rather than taken from the track's material lookup.
    Material terrainMaterial = new Material(
        TextureAttribute.createDiffuse(game.getAssets().textures.get("terrain")),
        WaterAttribute.create(),
        PhonyFogAttribute.create()
    );
    // The shadow-projection attribute is added only when the track reports shadows enabled, so the
    // station material differs between those two settings.
    if (this.track.getTrack().shadowsEnabled()) {
      terrainMaterial.set(
          ProjectShadowAttribute.create()
      );
    }
    this.addPartWithCapacity(
        terrainMaterial,
        "station",
        25,
        15
    );
    this.addPartWithCapacity(
        this.track.getTrack().getMaterial("supports"),
        "supports",
        25,
        30
    );
    this.addPartWithCapacity(
        this.track.getTrack().getMaterial("tunnel"),
        "tunnel",
        9,
        50
    );
    // Must stay last: buildMeshes fills the parts registered above.
    this.buildMeshes();
  }

  /**
   * Extrudes the polygon with flat-shaded side walls; a depth of zero gives only a flat polygon
   * facing both ways.
   */
  public void addPolygon(String partName, PolygonShape polygonShape, float trackT, float depth, boolean reverse, boolean poscol) {
    addExtrudedPolygon(partName, polygonShape, trackT, depth, reverse, poscol, false);
  }

  /**
   * Places a 2D outline in the frame at trackT, mapping outline x to the getLeftAt vector, outline
   * y to the getNormalAt vector and depth to the getDirectionAt vector. Front and back caps come
   * from the shape's triangles at -depth/2 and +depth/2. When depth is non-zero, side walls are
   * added for every outline edge: with interpolated normals if sneakyBuilding is set, flat through
   * addQuad otherwise. reverse mirrors the outline's y and flips every winding flag to match.
   */
  public void addExtrudedPolygon(String partName, PolygonShape polygonShape, float trackT, float depth, boolean reverse, boolean poscol, boolean sneakyBuilding) {
    float[] vertices = polygonShape.getVertices();
    ShortArray triangles = polygonShape.getTriangles();
    // Negating one axis mirrors the shape and reverses the winding of every triangle, which is why
    // every winding flag below is XORed with reverse.
    final int multiplier = reverse ? -1 : 1;

    // Front and back faces.
    for (int i = 0; i + 2 < triangles.size; i = i + 3) {
      short v1 = triangles.get(i);
      short v2 = triangles.get(i + 1);
      short v3 = triangles.get(i + 2);

      // Caps sit half the depth either side of the frame: depth 0.4 puts them at -0.2 and +0.2.
      // With depth 0 both caps land in one plane with opposite windings, giving a polygon visible
      // from both sides.
      float offset2 = -depth / 2f;

      this.addQuad(
          partName,
          vertices[v1 * 2], vertices[v1 * 2 + 1] * multiplier, offset2,
          vertices[v2 * 2], vertices[v2 * 2 + 1] * multiplier, offset2,
          vertices[v3 * 2], vertices[v3 * 2 + 1] * multiplier, offset2,
          trackT,
          polygonShape.isClockwise() ^ reverse,
          poscol
      );

      // The back cap uses the negated clockwise flag (the ! applies before the XOR), so it faces
      // the opposite way from the front cap.
      offset2 = depth / 2f;
      this.addQuad(
          partName,
          vertices[v1 * 2], vertices[v1 * 2 + 1] * multiplier, offset2,
          vertices[v2 * 2], vertices[v2 * 2 + 1] * multiplier, offset2,
          vertices[v3 * 2], vertices[v3 * 2 + 1] * multiplier, offset2,
          trackT,
          !polygonShape.isClockwise() ^ reverse,
          poscol
      );
    }

    // With depth zero the walls would have no height, so they are skipped.
    if (depth != 0) {
      // Side walls of the extrusion.
      if (sneakyBuilding) {
        // Smooth-shaded walls: a normal is computed at each outline point from its two
        // neighbouring edges, and each wall's normals are interpolated between its two end points.
        Vector3 n1 = VectorPool.Vector3Pool.obtain();
        Vector3 n2 = VectorPool.Vector3Pool.obtain();

        // Only the frame's directions are read here; the corners below are built from zero rather
        // than from the position, because they are used only to derive normals.
        Vector3 tmpNormal = this.track.getDirectionAt(VectorPool.Vector3Pool.obtain(), trackT);
        Vector3 tmpTangent = this.track.getNormalAt(VectorPool.Vector3Pool.obtain(), trackT);
        Vector3 tmpPoint = this.track.getLeftAt(VectorPool.Vector3Pool.obtain(), trackT);

        Vector3 cornerA = VectorPool.Vector3Pool.obtain();
        Vector3 cornerB = VectorPool.Vector3Pool.obtain();
        Vector3 cornerC = VectorPool.Vector3Pool.obtain();
        Vector3 cornerD = VectorPool.Vector3Pool.obtain();
        Vector3 edge1 = VectorPool.Vector3Pool.obtain();
        Vector3 edge2 = VectorPool.Vector3Pool.obtain();

        // For each point A at index j, the wall is built for the edge from the next point B to the
        // one after, C; D is the third point ahead, needed for C's normal. As j covers every
        // point, B does too, so each outline edge gets exactly one wall.
        for (int j = 0; j < vertices.length; j = j + 2) {
          // Indices of the next three outline points, wrapping around.
          int edgeBIndex = j + 2;
          // Repeated subtraction rather than a single one handles very short outlines: with two
          // points (array length 4) and j = 2, index j + 6 = 8 becomes 4 and then 0.
          while (edgeBIndex >= vertices.length) {
            edgeBIndex = edgeBIndex - vertices.length;
          }
          int edgeCIndex = j + 4;
          while (edgeCIndex >= vertices.length) {
            edgeCIndex = edgeCIndex - vertices.length;
          }
          int edgeDIndex = j + 6;
          while (edgeDIndex >= vertices.length) {
            edgeDIndex = edgeDIndex - vertices.length;
          }

          // Outline x scales the getLeftAt vector and outline y the getNormalAt vector, as in the
          // caps; the multiplier is applied to the normals afterwards instead.
          Vector3 edgeA1 = GeoUtils.addScaledVector(cornerA.setZero(), tmpPoint, vertices[j]);
          GeoUtils.addScaledVector(edgeA1, tmpTangent, vertices[j + 1]);
          Vector3 edgeB1 = GeoUtils.addScaledVector(cornerB.setZero(), tmpPoint, vertices[edgeBIndex]);
          GeoUtils.addScaledVector(edgeB1, tmpTangent, vertices[edgeBIndex + 1]);
          Vector3 edgeC1 = GeoUtils.addScaledVector(cornerC.setZero(), tmpPoint, vertices[edgeCIndex]);
          GeoUtils.addScaledVector(edgeC1, tmpTangent, vertices[edgeCIndex + 1]);
          Vector3 edgeD1 = GeoUtils.addScaledVector(cornerD.setZero(), tmpPoint, vertices[edgeDIndex]);
          GeoUtils.addScaledVector(edgeD1, tmpTangent, vertices[edgeDIndex + 1]);

          // Smoothed normal at B, weighted by the lengths of the adjacent edges.
          edge1.set(cornerB).sub(cornerA).crs(tmpNormal);
          edge2.set(cornerC).sub(cornerB).crs(tmpNormal);
          // n1_1 is the same object as n1; scaling it by the multiplier turns the normal round
          // when reverse mirrors the outline.
          Vector3 n1_1 = GeoUtils.setWeighted(n1, edge1, edge1.len(), edge2, edge2.len()).nor();
          n1_1.scl(multiplier);

          // Smoothed normal at C.
          edge1.set(cornerC).sub(cornerB).crs(tmpNormal);
          edge2.set(cornerD).sub(cornerC).crs(tmpNormal);
          // Same construction for C from edges B to C and C to D, written into n2 and flipped by
          // the multiplier in the same way.
          GeoUtils.setWeighted(n2, edge1, edge1.len(), edge2, edge2.len()).nor().scl(multiplier);

          // The wall for edge B to C is split into two triangles: (B back, C back, B front) and
          // then (C back, C front, B front), with n1 at B and n2 at C. Both use the shape's
          // flipped flag XORed with reverse, so wall orientation is set apart from the cap
          // orientation.
          float offset2 = -depth / 2f;
          this.addTexturedQuad(
              partName,
              vertices[edgeBIndex], vertices[edgeBIndex + 1] * multiplier, offset2,
              n1,
              vertices[edgeCIndex], vertices[edgeCIndex + 1] * multiplier, offset2,
              n2,
              vertices[edgeBIndex], vertices[edgeBIndex + 1] * multiplier, depth / 2f,
              n1,
              trackT,
              polygonShape.isFlipped() ^ reverse,
              poscol
          );

          this.addTexturedQuad(
              partName,
              vertices[edgeCIndex], vertices[edgeCIndex + 1] * multiplier, offset2,
              n2,
              vertices[edgeCIndex], vertices[edgeCIndex + 1] * multiplier, depth / 2f,
              n2,
              vertices[edgeBIndex], vertices[edgeBIndex + 1] * multiplier, depth / 2f,
              n1,
              trackT,
              polygonShape.isFlipped() ^ reverse,
              poscol
          );
        }

        // Every vector taken in this branch, including the three frame vectors obtained inline
        // above, is returned here.
        VectorPool.Vector3Pool.free(n1);
        VectorPool.Vector3Pool.free(n2);
        VectorPool.Vector3Pool.free(tmpNormal);
        VectorPool.Vector3Pool.free(tmpTangent);
        VectorPool.Vector3Pool.free(tmpPoint);

        VectorPool.Vector3Pool.free(cornerA);
        VectorPool.Vector3Pool.free(cornerB);
        VectorPool.Vector3Pool.free(cornerC);
        VectorPool.Vector3Pool.free(cornerD);
        VectorPool.Vector3Pool.free(edge1);
        VectorPool.Vector3Pool.free(edge2);
      } else {
        // Flat walls: j is the x index and j + 1 the y index of the current point, while
        // edgeCIndex is the x index of the next point. A single wrap is enough because j + 2 can
        // exceed the last index only on the final point, where it returns to 0.
        for (int j = 0; j < vertices.length; j = j + 2) {
          int edgeA = j;
          int edgeBIndex = j + 1;
          int edgeCIndex = j + 2;
          if (edgeCIndex >= vertices.length) {
            edgeCIndex = edgeCIndex - vertices.length;
          }
          float offset2 = -depth / 2f;
          // The two triangles (point back, next back, point front) and (next back, next front,
          // point front) cover the wall quad; addQuad computes one normal per triangle, so
          // adjacent walls meet with a hard edge.
          this.addQuad(
              partName,
              vertices[edgeA], vertices[edgeBIndex] * multiplier, offset2,
              vertices[edgeCIndex], vertices[edgeCIndex + 1] * multiplier, offset2,
              vertices[edgeA], vertices[edgeBIndex] * multiplier, depth / 2f,
              trackT,
              polygonShape.isFlipped() ^ reverse,
              poscol
          );

          this.addQuad(
              partName,
              vertices[edgeCIndex], vertices[edgeCIndex + 1] * multiplier, offset2,
              vertices[edgeCIndex], vertices[edgeCIndex + 1] * multiplier, depth / 2f,
              vertices[edgeA], vertices[edgeBIndex] * multiplier, depth / 2f,
              trackT,
              polygonShape.isFlipped() ^ reverse,
              poscol
          );
        }
      }
    }
  }

  /**
   * Adds a block from sStart to sEnd whose cross-section can change along its length: the start
   * end uses the left x and y values and the end uses the right ones, so the block can taper or
   * tilt. End faces at sStart and sEnd are added only when leftEdge and rightEdge are set.
   * Mirroring and baseHeight are applied to all four x values as in addBox.
   */
  public void addPlatform(String partName, float yLowLeftT, float xLowLeft, float yHighLeftT, float xHighLeft, float sStart, float yLowRightT, float xLowRight, float yHighRightT, float xHighRight, float sEnd, Color topColor, Color sideColor, boolean twoTop, boolean leftEdge, boolean rightEdge) {
    Vector3 side1 = VectorPool.Vector3Pool.obtain();
    Vector3 tangent1 = VectorPool.Vector3Pool.obtain();
    Vector3 point1 = VectorPool.Vector3Pool.obtain();
    Vector3 side2 = VectorPool.Vector3Pool.obtain();
    Vector3 tangent2 = VectorPool.Vector3Pool.obtain();
    Vector3 point2 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp1 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp2 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp3 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp4 = VectorPool.Vector3Pool.obtain();

    float workingXLowLeft = xLowLeft;
    float workingXHighLeft = xHighLeft;
    float workingXLowRight = xLowRight;
    float workingXHighRight = xHighRight;
    // Each end's pair is negated and swapped independently, so xLowLeft 0.1 and xHighLeft 0.4
    // become -0.4 and -0.1 while the right pair is handled the same way.
    if (TrackPiece.byName(this.track.getTrack().type).mirrored) {
      workingXLowLeft = -xHighLeft;
      workingXHighLeft = -xLowLeft;
      workingXLowRight = -xHighRight;
      workingXHighRight = -xLowRight;
    }
    float thisOffset = TrackPiece.byName(this.track.getTrack().type).baseHeight;
    workingXLowLeft = workingXLowLeft - thisOffset;
    workingXHighLeft = workingXHighLeft - thisOffset;
    workingXLowRight = workingXLowRight - thisOffset;
    workingXHighRight = workingXHighRight - thisOffset;

    this.track.getPositionAt(side1, sStart);
    this.track.getNormalAt(tangent1, sStart);
    this.track.getLeftAt(point1, sStart);
    this.track.getPositionAt(side2, sEnd);
    this.track.getNormalAt(tangent2, sEnd);
    this.track.getLeftAt(point2, sEnd);
    // twoTop only changes which long x face takes sideColor. Tracing the colour calls: by default
    // the low-x face, bottom, top and end faces get topColor and the high-x face sideColor; with
    // twoTop the low-x face gets sideColor and every later face keeps topColor.
    this.getPart(partName).setColor(topColor);
    if (twoTop) {
      this.getPart(partName).setColor(sideColor);
    }

    // Low-x face; its corners at the two ends use their own x and y values, which is what lets the
    // face slant when the left and right values differ.
    this.getPart(partName).addQuadFace(
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLowLeft), point1, yHighLeftT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXLowLeft), point1, yLowLeftT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXLowRight), point2, yLowRightT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXLowRight), point2, yHighRightT),
        true
    );

    this.getPart(partName).setColor(topColor);
    this.getPart(partName).addQuadFace(
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLowLeft), point1, yLowLeftT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXHighLeft), point1, yLowLeftT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHighRight), point2, yLowRightT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXLowRight), point2, yLowRightT),
        true
    );

    this.getPart(partName).addQuadFace(
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLowLeft), point1, yHighLeftT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXHighLeft), point1, yHighLeftT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHighRight), point2, yHighRightT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXLowRight), point2, yHighRightT),
        false
    );

    // End caps.
    if (leftEdge) {
      this.getPart(partName).addQuadFace(
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXHighLeft), point1, yHighLeftT),
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXHighLeft), point1, yLowLeftT),
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side1), tangent1, workingXLowLeft), point1, yLowLeftT),
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side1), tangent1, workingXLowLeft), point1, yHighLeftT),
          true
      );
    }
    if (rightEdge) {
      this.getPart(partName).addQuadFace(
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side2), tangent2, workingXHighRight), point2, yHighRightT),
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side2), tangent2, workingXHighRight), point2, yLowRightT),
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXLowRight), point2, yLowRightT),
          GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXLowRight), point2, yHighRightT),
          false
      );
    }

    // Reached with topColor still set; it switches to sideColor only when twoTop is off, and the
    // part keeps whichever colour is current on return.
    if (!twoTop) {
      this.getPart(partName).setColor(sideColor);
    }
    this.getPart(partName).addQuadFace(
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXHighLeft), point1, yHighLeftT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXHighLeft), point1, yLowLeftT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHighRight), point2, yLowRightT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXHighRight), point2, yHighRightT),
        false
    );

    VectorPool.Vector3Pool.free(side1);
    VectorPool.Vector3Pool.free(tangent1);
    VectorPool.Vector3Pool.free(point1);
    VectorPool.Vector3Pool.free(side2);
    VectorPool.Vector3Pool.free(tangent2);
    VectorPool.Vector3Pool.free(point2);
    VectorPool.Vector3Pool.free(tmp1);
    VectorPool.Vector3Pool.free(tmp2);
    VectorPool.Vector3Pool.free(tmp3);
    VectorPool.Vector3Pool.free(tmp4);
  }

  /**
   * Adds a closed six-faced block at a single parameter t, centred on the frame and strutWidth
   * thick along the getDirectionAt vector, using the part named str. No colour is set, so the
   * block takes whatever colour the part currently holds. Mirroring and baseHeight are applied to
   * the x pair as in addBox.
   */
  public void addSupport(String str, float yLowT, float xLow, float yHighT, float xHigh, float t, float strutWidth) {
    Vector3 side1 = VectorPool.Vector3Pool.obtain();
    Vector3 side2 = VectorPool.Vector3Pool.obtain();
    Vector3 tangent = VectorPool.Vector3Pool.obtain();
    Vector3 point = VectorPool.Vector3Pool.obtain();
    Vector3 normal = VectorPool.Vector3Pool.obtain();
    Vector3 tmp1 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp2 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp3 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp4 = VectorPool.Vector3Pool.obtain();

    float workingXLow = xLow;
    float workingXHigh = xHigh;
    if (TrackPiece.byName(this.track.getTrack().type).mirrored) {
      workingXLow = -xHigh;
      workingXHigh = -xLow;
    }
    float thisOffset = TrackPiece.byName(this.track.getTrack().type).baseHeight;
    workingXLow = workingXLow - thisOffset;
    workingXHigh = workingXHigh - thisOffset;

    this.track.getPositionAt(side1, t);
    this.track.getNormalAt(tangent, t);
    this.track.getLeftAt(point, t);
    this.track.getDirectionAt(normal, t);

    side2.set(side1);

    // Spread the strut along the normal by its width.
    GeoUtils.addScaledVector(side1, normal, -strutWidth / 2f);
    GeoUtils.addScaledVector(side2, normal, strutWidth / 2f);

    // Faces in order: low-x, high-x, bottom, top, then the two faces at each strut end; opposite
    // faces use opposite flags so each pair faces apart.
    this.getPart(str).addQuadFace(
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent, workingXLow), point, yHighT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent, workingXLow), point, yLowT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent, workingXLow), point, yLowT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent, workingXLow), point, yHighT),
        true
    );
    this.getPart(str).addQuadFace(
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent, workingXHigh), point, yHighT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent, workingXHigh), point, yLowT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent, workingXHigh), point, yLowT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent, workingXHigh), point, yHighT),
        false
    );
    this.getPart(str).addQuadFace(
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent, workingXLow), point, yLowT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent, workingXHigh), point, yLowT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent, workingXHigh), point, yLowT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent, workingXLow), point, yLowT),
        true
    );
    this.getPart(str).addQuadFace(
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent, workingXLow), point, yHighT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent, workingXHigh), point, yHighT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent, workingXHigh), point, yHighT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent, workingXLow), point, yHighT),
        false
    );
    this.getPart(str).addQuadFace(
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent, workingXLow), point, yLowT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent, workingXHigh), point, yLowT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side1), tangent, workingXHigh), point, yHighT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side1), tangent, workingXLow), point, yHighT),
        false
    );
    this.getPart(str).addQuadFace(
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side2), tangent, workingXLow), point, yHighT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side2), tangent, workingXHigh), point, yHighT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent, workingXHigh), point, yLowT),
        GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent, workingXLow), point, yLowT),
        false
    );

    VectorPool.Vector3Pool.free(side1);
    VectorPool.Vector3Pool.free(tangent);
    VectorPool.Vector3Pool.free(point);
    VectorPool.Vector3Pool.free(side2);
    VectorPool.Vector3Pool.free(normal);
    VectorPool.Vector3Pool.free(tmp1);
    VectorPool.Vector3Pool.free(tmp2);
    VectorPool.Vector3Pool.free(tmp3);
    VectorPool.Vector3Pool.free(tmp4);
  }

  /**
   * The overhang value is passed as the end parameter of the beam, so the rail runs from tStart to
   * the parameter overhang, and no end faces are added.
   */
  public void addRail(String partName, float yLowT, float xLow, float yHighT, float xHigh, float tStart, float overhang, Color topColor, Color sideColor, boolean twoTop) {
    addBeamWithCaps(partName, yLowT, xLow, yHighT, xHigh, tStart, overhang, topColor, sideColor, twoTop, false, false);
  }

  /**
   * Adds a beam from tStart to tEnd whose long faces are each split into two triangles with
   * explicit per-vertex normals, so shading follows the frame at each end. The low-x face uses the
   * getNormalAt vectors as normals, the bottom the getLeftAt vectors, the top the negated
   * getLeftAt vectors and the high-x face the negated getNormalAt vectors. Colours follow the same
   * twoTop rule as addPlatform, and end faces are added at tStart and tEnd when leftEdge and
   * rightEdge are set.
   */
  public void addBeamWithCaps(String partName, float yLowT, float xLow, float yHighT, float xHigh, float tStart, float tEnd, Color topColor, Color sideColor, boolean twoTop, boolean leftEdge, boolean rightEdge) {
    Vector3 side1 = VectorPool.Vector3Pool.obtain();
    Vector3 tangent1 = VectorPool.Vector3Pool.obtain();
    Vector3 point1 = VectorPool.Vector3Pool.obtain();
    Vector3 side2 = VectorPool.Vector3Pool.obtain();
    Vector3 tangent2 = VectorPool.Vector3Pool.obtain();
    Vector3 point2 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp1 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp2 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp3 = VectorPool.Vector3Pool.obtain();
    Vector3 tmp4 = VectorPool.Vector3Pool.obtain();

    float workingXLow = xLow;
    float workingXHigh = xHigh;
    if (TrackPiece.byName(this.track.getTrack().type).mirrored) {
      workingXLow = -xHigh;
      workingXHigh = -xLow;
    }
    float thisOffset = TrackPiece.byName(this.track.getTrack().type).baseHeight;
    workingXLow = workingXLow - thisOffset;
    workingXHigh = workingXHigh - thisOffset;

    this.track.getPositionAt(side1, tStart);
    this.track.getNormalAt(tangent1, tStart);
    this.track.getLeftAt(point1, tStart);
    this.track.getPositionAt(side2, tEnd);
    this.track.getNormalAt(tangent2, tEnd);
    this.track.getLeftAt(point2, tEnd);
    // Negated copies for the top and high-x normals come from the pool so the frame vectors stay
    // unchanged for corner building; all four are freed at the end.
    Vector3 mNormalTan1 = VectorPool.Vector3Pool.obtain().set(tangent1).scl(-1);
    Vector3 mNormalPoint1 = VectorPool.Vector3Pool.obtain().set(point1).scl(-1);
    Vector3 mNormalTan2 = VectorPool.Vector3Pool.obtain().set(tangent2).scl(-1);
    Vector3 mNormalPoint2 = VectorPool.Vector3Pool.obtain().set(point2).scl(-1);
    this.getPart(partName).setColor(topColor);
    if (twoTop) {
      this.getPart(partName).setColor(sideColor);
    }

    // Low-x face as two triangles: (top-start, bottom-start, bottom-end) and (top-start,
    // bottom-end, top-end). Each vertex takes the normal of the end it sits at.
    this.getPart(partName).addQuadNoTexture(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yHighT), tangent1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXLow), point1, yLowT), tangent1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXLow), point2, yLowT), tangent2, true);
    this.getPart(partName).addQuadNoTexture(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yHighT), tangent1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXLow), point2, yLowT), tangent2, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXLow), point2, yHighT), tangent2, true);

    // Colour is reset to topColor here because twoTop may have left sideColor in place for the
    // low-x face.
    this.getPart(partName).setColor(topColor);
    this.getPart(partName).addQuadNoTexture(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yLowT), point1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXHigh), point1, yLowT), point1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHigh), point2, yLowT), point2, true);
    this.getPart(partName).addQuadNoTexture(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yLowT), point1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side2), tangent2, workingXHigh), point2, yLowT), point2, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXLow), point2, yLowT), point2, true);
    this.getPart(partName).addQuadNoTexture(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yHighT), mNormalPoint1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXHigh), point1, yHighT), mNormalPoint1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHigh), point2, yHighT), mNormalPoint2, false);
    this.getPart(partName).addQuadNoTexture(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yHighT), mNormalPoint1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHigh), point2, yHighT), mNormalPoint2, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXLow), point2, yHighT), mNormalPoint2, false);

    if (!twoTop) {
      this.getPart(partName).setColor(sideColor);
    }
    this.getPart(partName).addQuadNoTexture(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXHigh), point1, yHighT), mNormalTan1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXHigh), point1, yLowT), mNormalTan1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHigh), point2, yLowT), mNormalTan2, false);
    this.getPart(partName).addQuadNoTexture(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXHigh), point1, yHighT), mNormalTan1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHigh), point2, yLowT), mNormalTan2, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXHigh), point2, yHighT), mNormalTan2, false);

    // End caps.
    if (leftEdge) {
      this.getPart(partName).setColor(topColor);
      Vector3 tmpNormal1 = this.track.getPositionAt(VectorPool.Vector3Pool.obtain(), tStart).scl(1);
      ModelBuilderBase.MeshPartBuilder leftPart = this.getPart(partName);
      Vector3 v3_a0 = GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yHighT);
      Vector3 v3_b0 = GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side1), tangent1, workingXLow), point1, yLowT);
      Vector3 v3_c0 = GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side1), tangent1, workingXHigh), point1, yLowT);
      Vector3 v3_n0 = tmpNormal1;
      Vector3 v3_n1 = tmpNormal1;
      Vector3 v3_n2 = tmpNormal1;
      boolean flip = false;
      leftPart.addQuadNoTexture(v3_a0, v3_n0, v3_b0, v3_n1, v3_c0, v3_n2, flip);
      this.getPart(partName).addQuadNoTexture(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side1), tangent1, workingXLow), point1, yHighT), tmpNormal1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side1), tangent1, workingXHigh), point1, yLowT), tmpNormal1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side1), tangent1, workingXHigh), point1, yHighT), tmpNormal1, false);
      VectorPool.Vector3Pool.free(tmpNormal1);
    }
    if (rightEdge) {
      this.getPart(partName).setColor(topColor);
      Vector3 tmpNormal1 = this.track.getPositionAt(VectorPool.Vector3Pool.obtain(), tEnd).scl(1);
      ModelBuilderBase.MeshPartBuilder rightPart = this.getPart(partName);
      Vector3 v3_a1 = GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side2), tangent2, workingXLow), point2, yHighT);
      Vector3 v3_b1 = GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp2.set(side2), tangent2, workingXLow), point2, yLowT);
      Vector3 v3_c1 = GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHigh), point2, yLowT);
      Vector3 v3_n0 = tmpNormal1;
      Vector3 v3_n1 = tmpNormal1;
      Vector3 v3_n2 = tmpNormal1;
      boolean flip = true;
      rightPart.addQuadNoTexture(v3_a1, v3_n0, v3_b1, v3_n1, v3_c1, v3_n2, flip);
      this.getPart(partName).addQuadNoTexture(GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp1.set(side2), tangent2, workingXLow), point2, yHighT), tmpNormal1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp3.set(side2), tangent2, workingXHigh), point2, yLowT), tmpNormal1, GeoUtils.addScaledVector(GeoUtils.addScaledVector(tmp4.set(side2), tangent2, workingXHigh), point2, yHighT), tmpNormal1, true);
      VectorPool.Vector3Pool.free(tmpNormal1);
    }

    VectorPool.Vector3Pool.free(side1);
    VectorPool.Vector3Pool.free(tangent1);
    VectorPool.Vector3Pool.free(point1);
    VectorPool.Vector3Pool.free(side2);
    VectorPool.Vector3Pool.free(tangent2);
    VectorPool.Vector3Pool.free(point2);
    VectorPool.Vector3Pool.free(mNormalTan1);
    VectorPool.Vector3Pool.free(mNormalPoint1);
    VectorPool.Vector3Pool.free(mNormalTan2);
    VectorPool.Vector3Pool.free(mNormalPoint2);
    VectorPool.Vector3Pool.free(tmp1);
    VectorPool.Vector3Pool.free(tmp2);
    VectorPool.Vector3Pool.free(tmp3);
    VectorPool.Vector3Pool.free(tmp4);
  }

  // Builds the next ring of points around the track at s, without end caps.
  public Vector3[] fillRing(String partName, Vector3[] s0, float s, float sideFunctionMult, float sideFunctionC, float right, float up) {
    // Passes false for both cap flags, so no fan triangles are added. Called on an array whose
    // first slot is null, it only allocates and fills the ring without adding faces.
    buildRing(partName, s0, s, sideFunctionMult, sideFunctionC, right, up, false, false);
    return s0;
  }

  // s0 holds position/normal pairs of the previous ring; faces are only emitted once it is filled.
  public Vector3[] buildRing(String partName, Vector3[] s0, float s, float sideFunctionMult, float sideFunctionC, float right, float up, boolean wrapS, boolean wrapE) {
    // Builds one ring at parameter s, joins it to the ring already stored in s0 and then stores
    // the new ring in s0 for the next call. The array holds sides / 2 pairs of ring point and
    // outward vector; its length must be even and at least 4 so that there is at least one step.
    Vector3 tangent = VectorPool.Vector3Pool.obtain();
    Vector3 tangentRight = VectorPool.Vector3Pool.obtain();
    Vector3 tangentf1 = VectorPool.Vector3Pool.obtain();
    Vector3 normal = VectorPool.Vector3Pool.obtain();
    Vector3 point = VectorPool.Vector3Pool.obtain();
    Vector3 side = VectorPool.Vector3Pool.obtain();
    Vector3 useVector = VectorPool.Vector3Pool.obtain();
    Vector3 tmpP1 = VectorPool.Vector3Pool.obtain();
    Vector3 tmpP2 = VectorPool.Vector3Pool.obtain();
    Vector3 endFirst = VectorPool.Vector3Pool.obtain();
    Vector3 endPrev = VectorPool.Vector3Pool.obtain();
    Vector3 startFirst = VectorPool.Vector3Pool.obtain();
    Vector3 startPrev = VectorPool.Vector3Pool.obtain();
    this.track.getNormalAt(tangent, s);
    // The radius vector is taken from the getNormalAt vector scaled by right before the next line
    // changes tangent in place; reversing these two lines would scale the radius by sideFunctionC
    // as well.
    tangentRight.set(tangent).scl(right);
    this.track.getDirectionAt(normal, s);
    this.track.getLeftAt(point, s);
    // The ring centre is the position plus the getLeftAt vector scaled by sideFunctionMult and the
    // getNormalAt vector scaled by sideFunctionC, then raised by up on world y. The scl calls
    // change point and tangent in place.
    this.track.getPositionAt(side, s).add(point.scl(sideFunctionMult)).add(tangent.scl(sideFunctionC));
    side.y += up;

    // Number of segments around the ring; integer division happens first, so an array of 10 gives
    // 10 / 2 - 1 = 4 segments of 90 degrees, with the fifth pair closing the seam.
    float fullSteps = (s0.length / 2 - 1);
    // A null first slot marks an unused array; its vectors are allocated once, and that first call
    // adds no faces since there is no earlier ring to join.
    boolean initial = s0[0] == null;
    if (initial) {
      for (int i = 0; i < s0.length; i++) {
        s0[i] = new Vector3();
      }
    }

    // For each segment, useVector keeps the radius before rotation and tangentRight is turned by
    // 360 / fullSteps around the getDirectionAt vector, giving the segment's two points tmpP1 and
    // tmpP2. Two triangles join that edge to pairs i and i + 1 of the previous ring, with the
    // radius vectors as vertex normals.
    for (int i = 0; i < fullSteps; i++) {
      useVector.set(tangentRight);
      GeoUtils.rotateVectorAxis(tangentRight, normal, 360f / fullSteps);
      tmpP1.set(side).add(useVector);
      tmpP2.set(side).add(tangentRight);
      if (!initial) {
        this.getPart(partName).addQuadNoTexture(tmpP2, tangentRight, tmpP1, useVector, s0[2 * i], s0[2 * i + 1], false);
        this.getPart(partName).addQuadNoTexture(tmpP2, tangentRight, s0[2 * i], s0[2 * i + 1], s0[2 * i + 2], s0[2 * i + 3], false);
      }
      // Fan triangles closing the start and end of the tube.
      if (wrapS && i >= 2) {
        this.getPart(partName).addFlatTriangle(s0[2 * i], startPrev, startFirst, false);
      }
      if (wrapE && i >= 2) {
        this.getPart(partName).addFlatTriangle(tmpP2, endPrev, endFirst, true);
      }
      startPrev.set(s0[2 * i]);
      endPrev.set(tmpP2);
      if (i == 0) {
        startFirst.set(s0[2 * i]);
        endFirst.set(tmpP2);
      }
      s0[2 * i].set(tmpP1);
      s0[2 * i + 1].set(useVector);
    }
    // After the last rotation the radius has turned a full circle, so the final pair repeats the
    // first point (up to rounding) and closes the seam for the next ring's faces.
    s0[s0.length - 2].set(tmpP2);
    s0[s0.length - 1].set(tangentRight);

    VectorPool.Vector3Pool.free(tangent);
    VectorPool.Vector3Pool.free(tangentRight);
    VectorPool.Vector3Pool.free(tangentf1);
    VectorPool.Vector3Pool.free(normal);
    VectorPool.Vector3Pool.free(point);
    VectorPool.Vector3Pool.free(side);
    VectorPool.Vector3Pool.free(useVector);
    VectorPool.Vector3Pool.free(tmpP1);
    VectorPool.Vector3Pool.free(tmpP2);
    VectorPool.Vector3Pool.free(endFirst);
    VectorPool.Vector3Pool.free(endPrev);
    VectorPool.Vector3Pool.free(startFirst);
    VectorPool.Vector3Pool.free(startPrev);
    return s0;
  }

  /**
   * Same tube as addTiledSegments but through fillRing, so no end caps. After the seed ring at 0,
   * a single-bezier segment gets one ring at the full length; otherwise rings fall every tileSize,
   * clamped to len, so len 10 and tile 4 gives rings at 4, 8 and 10. tileSize must be above zero
   * or the loop never ends.
   */
  public void addTiledRing(String partName, int sides, float tileSize, float sideFunctionMult, float sideFunctionC, float right, float up) {
    float t = 0;
    float part = tileSize;
    float len = this.track.getLength();
    Vector3[] s0 = new Vector3[sides];
    fillRing(partName, s0, t, sideFunctionMult, sideFunctionC, right, up);
    if (this.track.isSingleBezier()) {
      fillRing(partName, s0, len, sideFunctionMult, sideFunctionC, right, up);
    } else {
      while (t < len) {
        t = t + part;
        fillRing(partName, s0, (t > len ? len : t), sideFunctionMult, sideFunctionC, right, up);
      }
    }
  }
}
