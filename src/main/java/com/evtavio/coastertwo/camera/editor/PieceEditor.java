/*
 * Edits one selected segment of a coaster track, holding the track, the selected segment and a
 * scenery listener that shows toast messages. Each apply method acts only when the selected
 * segment's shape code matches its own. It clamps that shape's parameters into fixed ranges,
 * toasts the clamped values and refreshes the segment only when something changed. The selection
 * methods move the editing flag from the old segment to the new one. alignHandles closes the
 * circuit by reshaping the last segment and cancelAlign reopens it; render draws a box and height
 * and pitch labels around the selected segment. setTrack must come before most calls, and
 * setListener before any apply method that toasts.
 */
package com.evtavio.coastertwo.camera.editor;

import app.Game;
import app.pool.VectorPool;

import app.camera.Renderer;
import app.geometry.GeoUtils;
import app.ui.UiManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackEditHud;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.scenery.World;

public class PieceEditor {
  /**
   * Each colour marks box edges parallel to one axis in render: red along forward, blue along up,
   * green along right.
   */
  private static final Color colorRed = new Color(0.8f, 0.2f, 0.1f, 0.7f);
  private static final Color colorGreen = new Color(0.4f, 0.8f, 0.2f, 0.7f);
  private static final Color colorBlue = new Color(0.2f, 0.1f, 0.8f, 0.7f);
  private static final Color colorWhite = new Color(0.92f, 0.92f, 0.92f, 0.9f);
  /**
   * Scratch vector for applyStartWeight; because it is shared, that method must not run
   * concurrently on one editor.
   */
  private final Vector3 dragOffset = new Vector3();
  private final Game screen;
  private Coaster track;
  private TrackSegment selected;
  private World listener;

  public PieceEditor(Game screen) {
    new Vector3();
    new Vector3();
    new Vector3();
    this.screen = screen;
  }

  /**
   * Bends the last segment so it ends at the first segment's start and marks the track closed.
   * Handle 1 sits 30% of the gap along the last segment's start direction, and handle 2 sits 30%
   * back from the first start along the first segment's start direction, so the join follows both
   * tangents. With a gap of 20 each handle is 6 units out. It returns at once if the track is
   * already closed.
   */
  public void alignHandles() {
    final Coaster track = this.track;
    if (track.closedCircuit) {
      return;
    }
    TrackSegment last = track.getLastSegment();
    // Both start points are copied into pooled vectors, which are returned to the pool at the end.
    Vector3 lastStart = VectorPool.Vector3Pool.obtain().set(last.getStartPoint());
    Vector3 firstStart = VectorPool.Vector3Pool.obtain().set(this.track.getSegment(0).getStartPoint());
    float dist = lastStart.dst(firstStart);
    last.getPrimaryBezier().setControlPoint(1, GeoUtils.addScaledVector(lastStart, last.getStartDerivative(), dist * .3f));
    last.getPrimaryBezier().setControlPoint(3, firstStart);
    last.getPrimaryBezier().setControlPoint(2, GeoUtils.addScaledVector(firstStart, this.track.getSegment(0).getStartDerivative(), -dist * .3f));
    last.setEndBanking(0f);

    last.shape = -2;
    last.refresh();
    // Setting the flag makes later calls return early and lets cancelAlign undo the closure.
    this.track.closedCircuit = true;
    VectorPool.Vector3Pool.free(lastStart);
    VectorPool.Vector3Pool.free(firstStart);
  }

  public Coaster getTrack() {
    return track;
  }

  /**
   * Keeps at least one segment. The removed segment loses its editing flag, and if it was
   * selected, the selection moves to the new last segment.
   */
  public void removeLast() {
    if (track.getSegmentCount() <= 1) {
      return;
    }
    TrackSegment last = track.getSegment(track.getSegmentCount() - 1);
    track.removeSegment(last);
    last.setEditing(false);
    if (selected == last) {
      setSelected(track.getLastSegment());
    }
  }

  /**
   * Shape 2 only: clamps length to 1..32 and yaw and pitch to -90..90, with one toast per clamped
   * value. For example, a classicYaw of 120 becomes 90 and is toasted as the yaw.
   */
  public void applyRotationEdits() {
    if (selected.shape != 2) {
      return;
    }
    float length = GeoUtils.clamp(selected.classicLength, 1, 32);
    float yaw = GeoUtils.clamp(selected.classicYaw, -90, 90);
    float pitch = GeoUtils.clamp(selected.classicPitch, -90, 90);
    if (length != selected.classicLength) {
      listener.showToast("<Scale: " + GeoUtils.formatOneDecimal(length) + ">", 0, 3.0f);
    }
    if (yaw != selected.classicYaw) {
      listener.showToast("<Yaw: " + GeoUtils.formatOneDecimal(yaw) + ">", 0, 3.0f);
    }
    if (pitch != selected.classicPitch) {
      listener.showToast("<Pitch: " + GeoUtils.formatOneDecimal(pitch) + ">", 0, 3.0f);
    }
    // Writing back and refreshing only on change means repeated calls with in-range values rebuild
    // nothing.
    if (length != selected.classicLength || pitch != selected.classicPitch || yaw != selected.classicYaw) {
      selected.classicLength = length;
      selected.classicYaw = yaw;
      selected.classicPitch = pitch;
      selected.refresh();
    }
  }

  /**
   * Shape 7 only: clamps the cobra roll length to 1..16, horizontal shift to -5..5 and top
   * wideness to 0..1.5.
   */
  public void applyShapeEdits() {
    if (selected.shape != 7) {
      return;
    }
    float scale = GeoUtils.clamp(selected.cobraRollLength, 1, 16);
    float hShift = GeoUtils.clamp(selected.cobraRollHorizontalShift, -5, 5);
    float shape = GeoUtils.clamp(selected.cobraRollTopWideness, 0, 1.5f);
    if (scale != selected.cobraRollLength) {
      listener.showToast("<Scale: " + GeoUtils.formatOneDecimal(scale) + ">", 0, 3.0f);
    }
    if (hShift != selected.cobraRollHorizontalShift) {
      listener.showToast("<Horizontal Shift: " + GeoUtils.formatOneDecimal(hShift) + ">",
                             0, 3.0f);
    }
    if (shape != selected.cobraRollTopWideness) {
      listener.showToast("<Shape: " + GeoUtils.formatOneDecimal(shape) + ">", 0, 3.0f);
    }
    if (scale != selected.cobraRollLength || hShift != selected.cobraRollHorizontalShift ||
        shape != selected.cobraRollTopWideness) {
      selected.cobraRollLength = scale;
      selected.cobraRollHorizontalShift = hShift;
      selected.cobraRollTopWideness = shape;
      selected.refresh();
    }
  }

  /**
   * Shape 6 only: clamps the corkscrew length to 1..16, horizontal shift to -5..5, and
   * longitudinal shift and height to 0..5. For example, a height of -1 becomes 0 and shows a
   * Height toast.
   */
  public void applyBoxEdits() {
    if (selected.shape != 6) {
      return;
    }
    float scale = GeoUtils.clamp(selected.corkscrewLength, 1, 16);
    float shift = GeoUtils.clamp(selected.corkscrewHorizontalShift, -5, 5);
    float length = GeoUtils.clamp(selected.corkscrewLongitudinalShift, 0.0f, 5);
    float height = GeoUtils.clamp(selected.corkscrewHeight, 0.0f, 5);
    if (scale != selected.corkscrewLength) {
      listener.showToast("<Scale: " + GeoUtils.formatOneDecimal(scale) + ">", 0, 3.0f);
    }
    if (shift != selected.corkscrewHorizontalShift) {
      listener.showToast("<Shift: " + GeoUtils.formatOneDecimal(shift) + ">", 0, 3.0f);
    }
    if (length != selected.corkscrewLongitudinalShift) {
      listener.showToast("<Length: " + GeoUtils.formatOneDecimal(length) + ">", 0, 3.0f);
    }
    if (height != selected.corkscrewHeight) {
      listener.showToast("<Height: " + GeoUtils.formatOneDecimal(height) + ">", 0, 3.0f);
    }
    if (scale != selected.corkscrewLength || length != selected.corkscrewLongitudinalShift || height != selected.corkscrewHeight || shift != selected.corkscrewHorizontalShift) {
      selected.corkscrewLength = scale;
      selected.corkscrewHorizontalShift = shift;
      selected.corkscrewLongitudinalShift = length;
      selected.corkscrewHeight = height;
      selected.refresh();
    }
  }

  /**
   * Shape 1 only: keeps the end point within 80 units of the start horizontally and 80 vertically,
   * clamped separately. For example, an offset of (60, 100, 80) has a horizontal length of 100, so
   * it scales to (48, _, 64), while y is capped to 80. It also clamps the start weight to
   * 0.5..100.
   */
  public void applyStartWeight() {
    if (selected.shape != 1) {
      return;
    }
    // Here dragOffset is only scratch space; the end point is read into it before the start point
    // is subtracted.
    selected.getEndPoint(dragOffset);
    dragOffset.sub(selected.getStartPoint());
    float yOffset = dragOffset.y;
    dragOffset.y = 0;
    // Limit the horizontal reach and the height of the end point separately.
    if (dragOffset.len() > 80.0f) {
      dragOffset.setLength(80.0f);
    }
    dragOffset.y = GeoUtils.clamp(yOffset, -80, 80);
    float startWeight = GeoUtils.clamp(selected.freeformStartAngleWeight, 0.5f, 100);
    // The last control point receives the clamped offset plus the start, and its return value
    // becomes the change flag that decides whether to refresh.
    boolean changed = selected.getPrimaryBezier().setControlPoint(selected.getPrimaryBezier().getControlPointCount() - 1, dragOffset.add(selected.getStartPoint()));
    if (startWeight != selected.freeformStartAngleWeight) {
      listener.showToast("<Start Weight: " + GeoUtils.formatOneDecimal(startWeight) + ">", 0, 3.0f);
    }
    if (startWeight != selected.freeformStartAngleWeight || changed) {
      selected.freeformStartAngleWeight = startWeight;
      selected.refresh();
    }
  }

  /**
   * Shape 3 only: clamps classicMaxSpeed to 1..16 and the start and end speeds to -90..90, under
   * the local names scale, yaw and pitch. Unlike the other apply methods it shows no toast.
   */
  public void applyCurveEdits() {
    if (selected.shape != 3) {
      return;
    }
    float scale = GeoUtils.clamp(selected.classicMaxSpeed, 1, 16);
    float yaw = GeoUtils.clamp(selected.classicStartSpeed, -90, 90);
    float pitch = GeoUtils.clamp(selected.classicEndSpeed, -90, 90);
    if (scale != selected.classicMaxSpeed || pitch != selected.classicEndSpeed ||
        yaw != selected.classicStartSpeed) {
      selected.classicMaxSpeed = scale;
      selected.classicStartSpeed = yaw;
      selected.classicEndSpeed = pitch;
      selected.refresh();
    }
  }

  /**
   * Shapes 0 and -1 only: clamps straightLength to 1..40 without a toast.
   */
  public void applyScale() {
    if (selected.shape != 0 && selected.shape != -1) {
      return;
    }
    float scale = GeoUtils.clamp(selected.straightLength, 1, 40);
    if (scale != selected.straightLength) {
      selected.straightLength = scale;
      selected.refresh();
    }
  }

  /**
   * Shape 5 only: clamps the vertical loop length to 1..16 and horizontal shift to -5..5.
   */
  public void applyLengthEdits() {
    if (selected.shape != 5) {
      return;
    }
    float length = GeoUtils.clamp(selected.verticalLoopLength, 1, 16);
    float shift = GeoUtils.clamp(selected.verticalLoopHorizontalShift, -5, 5);
    if (length != selected.verticalLoopLength) {
      listener.showToast("<Length: " + GeoUtils.formatOneDecimal(length) + ">", 0, 3.0f);
    }
    if (shift != selected.verticalLoopHorizontalShift) {
      listener.showToast("<Horizontal Shift: " + GeoUtils.formatOneDecimal(shift) + ">",
                             0, 3.0f);
    }
    if (length != selected.verticalLoopLength ||
        shift != selected.verticalLoopHorizontalShift) {
      selected.verticalLoopLength = length;
      selected.verticalLoopHorizontalShift = shift;
      selected.refresh();
    }
  }

  public Game getScreen() {
    return screen;
  }

  /**
   * Compares by reference, not by equality.
   */
  public boolean isFirstSelected() {
    return selected == track.getSegment(0);
  }

  public boolean isLastSelected() {
    return selected == track.getLastSegment();
  }

  /**
   * Only acts on a closed track; it clears the flag and then drops the last segment, which is kept
   * if it is the only one.
   */
  public void cancelAlign() {
    if (!track.closedCircuit) {
      return;
    }
    track.closedCircuit = false;
    removeLast();
  }

  /**
   * Builds a frame at the selected start. Forward is the start derivative flattened to horizontal
   * and normalised, up is world Y, and right is up × forward. If the derivative is vertical,
   * forward comes out zero, so forward and up both take the start normal and right becomes the
   * zero vector.
   */
  public void render(Game game) {
    Renderer renderer = game.getRenderer();
    Vector3 forward = VectorPool.Vector3Pool.obtain();
    Vector3 up = VectorPool.Vector3Pool.obtain();
    Vector3 right = VectorPool.Vector3Pool.obtain();
    Vector3 start = VectorPool.Vector3Pool.obtain();
    Vector3 lastPoint = VectorPool.Vector3Pool.obtain();
    Vector3 endPointLocation = VectorPool.Vector3Pool.obtain();
    Vector3 textPos = VectorPool.Vector3Pool.obtain();

    start.set(selected.getStartPoint());
    forward.set(selected.getStartDerivative());
    up.set(selected.getStartNormal());
    forward.y = 0;
    forward.nor();
    up.set(0, 1, 0);
    if (forward.isZero()) {
      forward.set(selected.getStartNormal());
      up.set(forward);
    }
    right.set(up).crs(forward);
    // The control point at index -1 of the last bezier is the far corner the box is drawn to.
    selected.getLastBezier().getControlPoint(lastPoint, -1);

    // Box spanned by the start point and the last control point along the start frame's axes.
    Vector3 toFwd = VectorPool.Vector3Pool.obtain();
    // The offset to lastPoint is projected on each axis to place six box corners. For example,
    // with start at the origin, forward (1,0,0), up (0,1,0) and right (0,0,-1), a lastPoint of
    // (4,2,-3) gives dotF 4, dotU 2 and dotR 3. That places pFwd at (4,0,0), pUp at (0,2,0),
    // pRight at (0,0,-3) and pRightUp at (0,2,-3).
    toFwd.set(lastPoint).sub(start);
    float dotF = toFwd.dot(forward);
    float dotU = toFwd.dot(up);
    float dotR = toFwd.dot(right);
    Vector3 pFwd = GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(start), forward, dotF);
    Vector3 pUp = GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(start), up, dotU);
    Vector3 pRight = GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(start), right, dotR);
    Vector3 pRightFwd = GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(pRight), forward, dotF);
    Vector3 pFwdUp = GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(pFwd), up, dotU);
    Vector3 pRightUp = GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(pRight), up, dotU);

    // Draws twelve edges in all: three from the start, three from lastPoint, then two for each
    // axis colour.
    renderer.getTextures().drawVectorGradientLine(start, pFwd, 1.0f, colorRed, colorRed);
    renderer.getTextures().drawVectorGradientLine(start, pUp, 1.0f, colorBlue, colorBlue);
    renderer.getTextures().drawVectorGradientLine(start, pRight, 1.0f, colorGreen, colorGreen);

    renderer.getTextures().drawVectorGradientLine(lastPoint, pRightUp, 1.0f, colorRed, colorRed);
    renderer.getTextures().drawVectorGradientLine(lastPoint, pRightFwd, 1.0f, colorBlue, colorBlue);
    renderer.getTextures().drawVectorGradientLine(lastPoint, pFwdUp, 1.0f, colorGreen, colorGreen);

    renderer.getTextures().drawVectorGradientLine(pFwd, pFwdUp, 1, colorBlue, colorBlue);
    renderer.getTextures().drawVectorGradientLine(pRight, pRightUp, 1, colorBlue, colorBlue);

    renderer.getTextures().drawVectorGradientLine(pFwd, pRightFwd, 1, colorGreen, colorGreen);
    renderer.getTextures().drawVectorGradientLine(pUp, pRightUp, 1, colorGreen, colorGreen);

    renderer.getTextures().drawVectorGradientLine(pUp, pFwdUp, 1, colorRed, colorRed);
    renderer.getTextures().drawVectorGradientLine(pRight, pRightFwd, 1, colorRed, colorRed);


    selected.getEndDerivative(endPointLocation);
    // White guide lines at lastPoint, scaled by UiManager.zoom, followed by a height label built
    // from lastPoint.y using the use_imperial setting, which defaults to 1.
    renderer.getTextures()
            .drawVectorLine(lastPoint, 0, 0, lastPoint, UiManager.zoom * 130, 0, (1.0f), colorWhite,
                            colorWhite);
    renderer.getTextures()
            .drawWorldLine(lastPoint.x, 0, lastPoint.z, 0, 0, lastPoint.x, 0, lastPoint.z,
                           UiManager.zoom * 130, 0, (1.0f), colorWhite, colorWhite);
    renderer.getTextures()
            .drawLabeledLine(textPos, lastPoint.x, lastPoint.y, lastPoint.z, UiManager.zoom * 110, 0,
                             lastPoint.x, 0, lastPoint.z, UiManager.zoom * 110, 0, (1.0f),
                             colorWhite, colorWhite);
    renderer.getTextures()
            .drawTextCentered(GeoUtils.formatDistance(lastPoint.y,
                                                      game.getSettings()
                                                          .getInt(
                                                              "use_imperial",
                                                              1)),
                              textPos.x + UiManager.zoom * 30, textPos.y, UiManager.zoom * .55f,
                              colorWhite);

    // textPos is reused here: it first receives the end derivative, whose y gives the pitch
    // through asin, and is then passed to drawLabeledLine and used to anchor the text. For
    // example, a y of 0.5 gives 30 degrees.
    float pitch = (float) Math.asin(selected.getEndDerivative(textPos).y);
    renderer.getTextures()
            .drawLabeledLine(textPos, lastPoint.x, lastPoint.y, lastPoint.z, UiManager.zoom * 110, 0,
                             lastPoint.x, lastPoint.y, lastPoint.z,
                             UiManager.zoom * 110 + GeoUtils.horizontalComponentRad(UiManager.zoom * 20, pitch),
                             GeoUtils.verticalComponentRad(UiManager.zoom * 20, pitch), (1.0f),
                             colorWhite, colorWhite);
    renderer.getTextures()
            .drawTextCentered(GeoUtils.formatOneDecimal(GeoUtils.toDegrees(pitch)) + "deg",
                              textPos.x + UiManager.zoom * 30, textPos.y + UiManager.zoom * 10,
                              UiManager.zoom * .55f, colorWhite);
    VectorPool.Vector3Pool.free(forward);
    VectorPool.Vector3Pool.free(endPointLocation);
    VectorPool.Vector3Pool.free(up);
    VectorPool.Vector3Pool.free(right);
    VectorPool.Vector3Pool.free(start);
    VectorPool.Vector3Pool.free(lastPoint);
    VectorPool.Vector3Pool.free(pFwd);
    VectorPool.Vector3Pool.free(pUp);
    VectorPool.Vector3Pool.free(pRight);
    VectorPool.Vector3Pool.free(pFwdUp);
    VectorPool.Vector3Pool.free(pRightFwd);
    VectorPool.Vector3Pool.free(pRightUp);
    VectorPool.Vector3Pool.free(textPos);
    VectorPool.Vector3Pool.free(toFwd);

    // After drawing, passes the selected segment to the TrackPiece looked up by the track's type
    // name.
    TrackPiece.byName(track.type).onSegmentSet(game, selected);
  }

  public TrackSegment getSelected() {
    return selected;
  }

  /**
   * Moves to the following segment. At the end it wraps to the first segment when the track is
   * closed, and otherwise appends a new segment and selects it.
   */
  public void selectDefault() {
    TrackSegment next = track.getNextSegment(selected);
    if (next == null) {
      if (track.closedCircuit) {
        next = track.getSegment(0);
      } else {
        next = track.addSegment();
      }
    }
    setSelected(next);
  }

  /**
   * Selects the previous segment, or the last segment when the selected type is 4. A null result
   * leaves the selection unchanged, because setSelected ignores null.
   */
  public void selectNext() {
    setSelected(
        selected.type == 4 ? track.getLastSegment() : track.getPreviousSegment(selected));
  }

  /**
   * Null is ignored. Otherwise the old segment's editing flag is cleared before the new one's is
   * set.
   */
  public void setSelected(TrackSegment selected) {
    if (selected == null) {
      return;
    }
    if (this.selected != null) {
      this.selected.setEditing(false);
    }
    this.selected = selected;
    if (selected != null) {
      selected.setEditing(true);
    }
  }

  /**
   * Selects the new track's last segment, which also clears the editing flag on any segment
   * selected before.
   */
  public void setTrack(Coaster track) {
    this.track = track;
    setSelected(track.getLastSegment());
  }

  public void onDeselect(TrackEditHud hud) {
  }

  /**
   * Supplies the toasts used by the apply methods; applyCurveEdits and applyScale do not use it.
   */
  public void setListener(World scenery) {
    listener = scenery;
  }
}
