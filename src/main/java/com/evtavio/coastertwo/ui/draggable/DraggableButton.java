package com.evtavio.coastertwo.ui.draggable;

import app.Game;
import app.camera.Renderer;
import app.input.PointerState;
import app.ui.ChoiceDialog;
import app.ui.InputDialog;
import app.ui.UiManager;
import app.geometry.GeoUtils;
import game.common.core.layout.SafeInsets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Align;

/**
 * Screen-space control tied to a world position. Each drag mode maps pointer movement either to a
 * new target position or to a scaled delta, and onDrag receives the result. pressed means
 * inactive: it blocks hit tests and touch-downs, and it drops any held pointer on each update.
 */
public abstract class DraggableButton {
  private String primaryKey;
  private String secondaryKey;

  public enum DragMode {
    HORIZONTAL,
    VERTICAL,
    MOUSE_MOVE,
    HOLD,
    NONE,
  }

  private String label;
  private String[] items;
  private int selectedIndex;
  private float centerX;
  private float centerY;
  private float anchorX;
  private float anchorY;
  private float touchStartX;
  private float touchStartY;
  private final Vector3 targetPosition = new Vector3();
  private final Vector3 scratchVector = new Vector3();
  private float width = 70, height = 70;
  private float touchRadius = 40;
  private float dragOffsetX = 0;
  private float dragOffsetY = 0;

  private float lastTapTime = -1;

  private float holdTimer = 0;
  private float scale = 1f;
  // Non-zero while a pointer holds the button
  private int pressState = 0;
  private int pointerIndex = -1;

  private float offsetX;
  private float offsetY;

  private String text = null;
  private boolean drawText = false;
  private boolean wrapText = false;

  private DragMode dragMode = DragMode.HORIZONTAL;

  private boolean enabled = true;
  private boolean pressed = false;

  private Color normalColor = Color.WHITE;
  private Color pressedColor = new Color(0.54901963f, 0.54901963f, 0.54901963f, 1f);
  private String caption;
  private InputDialog.Validator assetLoader;
  public Vector2 dragDelta = new Vector2();
  private static final Plane groundPlane = new Plane(new Vector3(0, 1, 0), 0f);
  private final Plane dragPlane = new Plane();
  private boolean hasCustomPosition = false;

  private boolean dragLocked = false;
  private boolean highlighted = false;

  private InputDialog popup = null;
  private ChoiceDialog menuActor = null;
  private int iconIndex = -1;
  private float iconScale = 0;
  private int labelAlign = Align.center;
  private int value = 0;

  private final static Color shadowColor = new Color(100f / 255f, 100f / 255f, 100f / 255f, 1);

  /**
   * @param dragMode Drag mode for the button
   */
  public DraggableButton(DragMode dragMode) {
    this.dragMode = dragMode;
    // Runs before init(), so subclasses that override init see the default size and touch radius.
    setSize(70);
    init();
  }

  private void updateDrag(Game game, int index) {
    if (!enabled) return;
    // dragOffset holds the grab point relative to the button centre, so the button does not jump
    // to the finger. Y uses + because getRawY and getY are not shown to share an axis direction,
    // and the sign must stay as written.
    float px = PointerState.getRawX(index) - this.dragOffsetX - this.offsetX * UiManager.zoom;
    float py = PointerState.getRawY(index) + this.dragOffsetY + this.offsetY * UiManager.zoom;
    Vector3 tp = this.targetPosition;
    float ox = tp.x, oy = tp.y, oz = tp.z;
    // dragDelta adds up the global pointer delta in unzoomed units for the whole press. update()
    // resets it to zero only once no pointer is held.
    dragDelta.add(PointerState.getDeltaX() / UiManager.zoom, PointerState.getDeltaY() / UiManager.zoom);
    switch (this.dragMode) {
      case HORIZONTAL:
        Ray ray = game.getRenderer().getCamera().getPickRay(px, py);
        // The return value is ignored. If the ray misses the y=0 plane, scratchVector keeps
        // whatever it held and that value still becomes the target.
        Intersector.intersectRayPlane(ray, groundPlane, this.scratchVector);
        this.setTargetPosition(this.scratchVector);
        break;
      case VERTICAL:
        // Flattening the camera direction gives a vertical plane through the target that faces the
        // camera. Only its y intersection is kept, so x and z do not move.
        this.scratchVector.set(game.getRenderer().getCamera().direction);
        this.scratchVector.y = 0;
        this.dragPlane.set(this.targetPosition, this.scratchVector);
        Ray ray2 = game.getRenderer().getCamera().getPickRay(px, py);
        Intersector.intersectRayPlane(ray2, this.dragPlane, this.scratchVector);
        this.targetPosition.y = this.scratchVector.y;
        break;
      case MOUSE_MOVE:
        if (PointerState.hasMoved(index) && !this.dragLocked) {
          // The setting defaults to 4, which gives 0.2 + 0.8 = 1.0. A setting of 0 still leaves
          // 0.2.
          float sensitivity = 0.2f + 0.2f * game.getSettings().getInt("buttonsensitivity", 4);
          // The delta is divided by the screen size, so onDrag gets a fraction of the screen here,
          // not a world position.
          this.onDrag(PointerState.getDeltaX(index) / game.getRenderer().getViewportWidth() * sensitivity,
                      PointerState.getDeltaY(index) / game.getRenderer().getViewportHeight() * sensitivity, 0);
        }
        break;
      case HOLD:
        if (!this.dragLocked) {
          this.onDrag(PointerState.getDeltaX(index) / game.getRenderer().getViewportWidth(),
                      PointerState.getDeltaY(index) / game.getRenderer().getViewportHeight(), 0);
        }
        break;
      case NONE:
        break;
    }
    // Moving the target is the only way HORIZONTAL and VERTICAL report anything. This fires only
    // when the target actually changed and the drag is not locked by a double tap. MOUSE_MOVE and
    // HOLD leave the target alone, so for them it never fires.
    if (!(ox == this.targetPosition.x && oy == this.targetPosition.y && oz == this.targetPosition.z) && !this.dragLocked) {
      this.onDrag(this.targetPosition.x, this.targetPosition.y, this.targetPosition.z);
    }
  }

  /**
   * Sets the caption text shown below the button.
   *
   * @param caption Caption string
   */
  public DraggableButton setCaption(String caption) {
    this.caption = caption;
    return this;
  }

  /**
   * Sets custom colors for normal and pressed states.
   *
   * @param normal  Normal state color
   * @param pressed Pressed state color
   */
  public void setColors(Color normal, Color pressed) {
    this.normalColor = normal;
    this.pressedColor = pressed;
  }

  /**
   * Sets text drawn inside the button.
   *
   * @param text Text string
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Sets text drawn inside the button with style options.
   *
   * @param text     Text string
   * @param drawText Whether to also draw the background behind the text
   * @param wrap     Whether to wrap the text
   */
  public void setTextStyled(String text, boolean drawText, boolean wrap) {
    this.text = text;
    this.drawText = drawText;
    this.wrapText = wrap;
  }

  /**
   * Enables or disables the button.
   *
   * @param enabled True to enable, false to disable
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Per-frame update: animates scale and checks for long-press.
   *
   * @param game Game instance
   */
  public void update(Game game) {
    // Dialogs that are closed elsewhere are detected by losing their parent. They are cleared here
    // so another one can open, since openPopup and onTouchDown only create a dialog when the field
    // is null.
    if (this.menuActor != null && !this.menuActor.hasParent()) {
      this.menuActor = null;
    }
    if (this.popup != null && !this.popup.hasParent()) {
      this.popup = null;
    }
    if (!this.enabled) return;
    // An inactive button releases its pointer every frame, even one captured before it became
    // inactive.
    if (pressed) {
      this.pointerIndex = -1;
      this.pressState = 0;
    }
    boolean hasPointer = this.pointerIndex >= 0;
    if (hasPointer) {
      if (PointerState.isDown(this.pointerIndex)) {
        this.updateDrag(game, this.pointerIndex);
        // holdTimer counts down from 1 second, set on touch-down. When it reaches zero the input
        // dialog opens once. It drops to 0 and stays there if the pointer moves more than 20 units
        // from the touch start on either axis.
        if (this.holdTimer > 0) {
          this.holdTimer -= game.deltaTime;
          if (this.holdTimer <= 0) {
            this.holdTimer = 0;
            this.openPopup(game);
          }
          if (Math.abs(PointerState.getX(this.pointerIndex) - this.touchStartX) > 20 || Math.abs(
            PointerState.getY(this.pointerIndex) - this.touchStartY) > 20) {
            this.holdTimer = 0;
          }
        }
      } else {
        this.pointerIndex = -1;
        this.pressState = 0;
      }
    } else {
      this.dragLocked = false;
      this.dragDelta.set(0, 0);
    }
    // The ease factor is deltaTime*20, so at 60 fps each frame closes about a third of the gap to
    // the target scale. It is capped at 1, so a frame longer than 0.05 s lands on the target.
    float targetScale = hasPointer ? 1.12f : 1f;
    this.scale += Math.min(game.deltaTime * 20f, 1f) * (targetScale - this.scale);
  }

  /**
   * Computes the button's screen position, projecting its 3D position unless a fixed position is set.
   *
   * @param game Game instance
   */
  public void updatePosition(Game game) {
    if (!enabled) return;
    if (hasCustomPosition) {
      SafeInsets margins = game.getScreenInsets();
      float adjustmentX = 0f;
      float adjustmentY = 0f;
      // A fixed anchor inside a margin band is pushed inward by that margin. An anchor in both the
      // left and right bands gets both adjustments.
      if (anchorX < margins.left) {
        adjustmentX += margins.left;
      }
      if (anchorX > game.getRenderer().getViewportWidth() - margins.right) {
        adjustmentX -= margins.right;
      }
      if (anchorY < margins.bottom) {
        adjustmentY += margins.bottom;
      }
      if (anchorY > game.getRenderer().getViewportHeight() - margins.top) {
        adjustmentY -= margins.top;
      }
      centerX = anchorX + offsetX * UiManager.zoom + adjustmentX;
      centerY = anchorY + offsetY * UiManager.zoom + adjustmentY;
    } else {
      scratchVector.set(targetPosition);
      // project() overwrites scratchVector, which is why the target is copied into it first and
      // not projected in place.
      game.getRenderer().project(scratchVector);
      centerX = scratchVector.x + offsetX * UiManager.zoom;
      centerY = scratchVector.y + offsetY * UiManager.zoom;
    }
  }

  /** Empty hook for subclasses, called from onRefresh. */
  public void onLayout() {}

  /**
   * Refreshes the button's layout.
   *
   * @param game Game instance
   */
  public void onRefresh(Game game) {
    this.onLayout();
  }

  /** Empty hook for subclasses. */
  public void onRelease() {}

  /**
   * Returns the distance to a touch point if it hits this button.
   *
   * @param game         Game instance
   * @param pointerIndex Pointer index
   * @return Distance if hit, -1 otherwise
   */
  public float hitTest(Game game, int pointerIndex) {
    // A touchRadius of 0 (set by setFixedSize) switches to a rectangle test. Otherwise the hit
    // area is a circle of diameter touchRadius*zoom. Either way the result is the distance to the
    // centre, so callers can choose the nearest button.
    if (!this.enabled || this.pressed) return -1;
    float distance = GeoUtils.distance(PointerState.getX(pointerIndex), PointerState.getY(pointerIndex), this.centerX, this.centerY);
    if (this.touchRadius != 0) {
      return distance < this.touchRadius * UiManager.zoom * 0.5f ? distance : -1;
    }
    return GeoUtils.isPointInRect(PointerState.getX(pointerIndex), PointerState.getY(pointerIndex), this.centerX - this.width * UiManager.zoom * 0.5f,
                 this.centerY - this.height * UiManager.zoom * 0.5f, this.width * UiManager.zoom, this.height * UiManager.zoom) ?
      distance : -1;
  }

  /**
   * Opens the input dialog if its keys and validator are set and none is open yet.
   */
  public void openPopup(Game game) {
    if (this.primaryKey == null || this.assetLoader == null || this.secondaryKey == null) return;
    if (this.popup == null) {
      this.popup = new InputDialog(this.primaryKey, this.secondaryKey, this.assetLoader);
      InputDialog.show(this.popup, game.getUiManager().getStage());
    }
  }

  /**
   * Handles touch down: starts drag or triggers double-tap.
   *
   * @param game         Game instance
   * @param pointerIndex Pointer index
   * @return True if the touch was consumed
   */
  public boolean onTouchDown(Game game, int pointerIndex) {
    if (!this.enabled) return false;
    // pressState is 2 while a pointer holds the button, so a second pointer cannot take it over.
    if (this.pressState > 0) return false;
    if (this.pressed) return false;
    float distance = this.hitTest(game, pointerIndex);
    if (distance == -1) return false;
    this.pressState = 2;
    this.touchStartX = PointerState.getX(pointerIndex);
    this.touchStartY = PointerState.getY(pointerIndex);
    this.dragOffsetX = PointerState.getX(pointerIndex) - this.centerX;
    this.dragOffsetY = PointerState.getY(pointerIndex) - this.centerY;
    this.pointerIndex = pointerIndex;
    // NONE buttons fire a single onDrag(0,0,0) as a tap signal and may open the item menu. They
    // skip the double-tap and long-press logic.
    if (this.dragMode == DragMode.NONE) {
      this.onDrag(0, 0, 0);
      if (this.items != null && this.menuActor == null) {
        final DraggableButton self = this;
        this.menuActor = new ChoiceDialog(this.primaryKey, this.secondaryKey, this.items, this.selectedIndex, ChoiceDialog.ChoiceMode.LIST) {
          @Override
          public void onChoice(int index, String selected) {
            self.selectItem(index, true);
          }
        };
        ChoiceDialog.show(this.menuActor, game.getUiManager().getStage());
      }
      return true;
    }
    // Two taps less than 0.5 s apart lock dragging until release. lastTapTime is reset to 0 rather
    // than game.time, so a third quick tap does not count as another double tap, at least once
    // game.time is past 0.5.
    if (game.time - this.lastTapTime < 0.5f) {
      this.onDoubleTap();
      this.dragLocked = true;
      this.lastTapTime = 0;
    } else {
      this.lastTapTime = game.time;
    }
    // This arms the long-press timer that update() counts down.
    this.holdTimer = 1f;
    this.onPress();
    return true;
  }

  /** Called when the button is pressed. */
  public void onPress() {}

  /** Called on double-tap; the drag is locked afterwards. */
  public void onDoubleTap() {}

  /** Called with the new target position or the pointer movement, depending on the drag mode. */
  public abstract void onDrag(float x, float y, float z);

  /** Called when the button is initialized. */
  public void init() {}

  /**
   * Called when an item is selected from the choice dialog.
   *
   * @param index Selected index
   * @param item  Selected item string
   */
  public void onItemSelected(int index, String item) {}

  /**
   * Renders the draggable button.
   *
   * @param r Renderer instance
   */
  public void draw(Renderer r) {
    if (!this.enabled) return;
    float vScale = this.scale;
    Color diskColor = this.pressed ? this.pressedColor : this.normalColor;
    Color startColor = Color.WHITE;
    if (this.pressed) {
      diskColor = this.pressedColor;
      startColor = Color.LIGHT_GRAY;
    } else if (this.highlighted) {
      // The highlight blinks: the time is split into quarter-second steps and every third step
      // shows gray.
      diskColor = ((int) (r.getContext().time * 4) % 3 == 1) ? Color.GRAY : this.normalColor;
      startColor = ((int) (r.getContext().time * 4) % 3 == 1) ? Color.GRAY : Color.WHITE;
    }
    // The gradient bar is drawn behind the button unless a text is set without drawText.
    if (this.text == null || this.drawText) {
      r.getTextures()
        .drawGradientLine(this.centerX - this.width * vScale * UiManager.zoom * 0.5f, this.centerY,
                          this.centerX + this.width * vScale * UiManager.zoom * 0.5f, this.centerY, this.height * vScale * UiManager.zoom, DraggableButton.shadowColor,
                          DraggableButton.shadowColor);
    }
    if (this.text != null) {
      r.drawNamedRegion(this.text, this.centerX - this.width * 0.5f * vScale * UiManager.zoom,
                        this.centerY - this.height * 0.5f * vScale * UiManager.zoom, this.width * vScale * UiManager.zoom,
                        height * vScale * UiManager.zoom, this.wrapText, startColor);
    }
    if (this.iconIndex != -1) {
      // An icon takes the place of the label. It is drawn at the right edge, not the centre.
      r.getTextures()
        .drawTextPerChar(this.iconScale, null, this.iconIndex, this.centerX + this.width * vScale * 0.5f * UiManager.zoom, this.centerY,
                         vScale * UiManager.zoom, diskColor);
    } else if (this.label != null) {
      switch (this.labelAlign) {
        case Align.center:
          r.getTextures().drawTextCentered(this.label, this.centerX, this.centerY, vScale * UiManager.zoom, diskColor);
          break;

        case Align.right:
          r.getTextures().drawTextRight(this.label, this.centerX, this.centerY, vScale * UiManager.zoom, diskColor);

          break;

        case Align.left:
          r.getTextures().drawTextLeft(this.label, this.centerX, this.centerY, vScale * UiManager.zoom, diskColor);

          break;
      }

    }
    if (this.caption != null) {
      r.getTextures()
        .drawTextCentered(this.caption, this.centerX, this.centerY - (this.height * vScale * 0.5f + 4) * UiManager.zoom,
                          vScale * UiManager.zoom * 0.45f, diskColor);
    }
    // The highlight lasts one draw only. Callers must call markHighlighted before every frame.
    this.highlighted = false;
  }

  /** Sets the pressed (inactive) state. @param value Pressed state @return This button */
  public DraggableButton setInactive(boolean value) {
    this.pressed = value;
    return this;
  }

  /**
   * Sets the keys and validator for the input dialog.
   *
   * @param primaryKey   First dialog key
   * @param secondaryKey Second dialog key
   * @param loader       Input validator
   */
  public void setAssets(String primaryKey, String secondaryKey, InputDialog.Validator loader) {
    this.secondaryKey = secondaryKey;
    this.assetLoader = loader;
    this.primaryKey = primaryKey;
  }

  /** Sets the label text. @param label Label string @return This button */
  public DraggableButton setLabel(String label) {
    this.label = label;
    return this;
  }

  /** Sets an integer value associated with this button. @param value Integer value @return This button */
  public DraggableButton setValue(int value) {
    this.value = value;
    return this;
  }

  /** Sets the fixed screen position. @param x X position @param y Y position @return This button */
  public DraggableButton setPosition(float x, float y) {
    this.hasCustomPosition = true;
    this.centerX = x;
    this.centerY = y;
    this.anchorX = x;
    this.anchorY = y;
    return this;
  }

  /** Sets the 3D target position. @param x X @param y Y @param z Z @return This button */
  public DraggableButton setTargetPosition(float x, float y, float z) {
    this.targetPosition.set(x, y, z);
    return this;
  }

  /** Sets the 3D target position from a vector. @param position Target position vector @return This button */
  public DraggableButton setTargetPosition(Vector3 position) {
    this.targetPosition.set(position);
    return this;
  }

  /** Disables the button if the given flag is true. @param flag True to disable */
  public void disable(boolean flag) {
    // Only ever disables. Passing false leaves the current state unchanged; setEnabled re-enables.
    if (flag) this.enabled = false;
  }

  /** String representation of the button. @return String description */
  @Override
  public String toString() {
    return "DraggableButton[" + this.label + "]";
  }

  /** Sets the screen pixel offset. @param x X offset @param y Y offset @return This button */
  public DraggableButton setOffset(float x, float y) {
    this.offsetX = x;
    this.offsetY = y;
    return this;
  }

  /**
   * Sets the button size and recalculates touch radius.
   *
   * @param size Button size in pixels
   */
  public void setSize(float size) {
    this.width = size;
    this.height = size;
    // The touch diameter is 1.2 times the size, so the circle's radius is 0.6*size*zoom, slightly
    // larger than the visible button.
    this.touchRadius = size * 1.2f;
  }

  /**
   * Sets the icon index and scale.
   *
   * @param index Icon index
   * @param scale Icon scale
   */
  public void setIcon(int index, float scale) {
    this.iconScale = scale;
    this.iconIndex = index;
  }

  /**
   * Selects an item by index and optionally fires the callback.
   *
   * @param index  Item index
   * @param raiseEvent Whether to fire onItemSelected
   * @return This button
   */
  public DraggableButton selectItem(int index, boolean raiseEvent) {
    this.selectedIndex = index;
    // selectedIndex is stored even when out of range or when there are no items. In that case the
    // label and callback stay untouched.
    if (this.items != null && this.items.length > index && index >= 0) {
      this.setLabel(this.items[index]);
      if (raiseEvent) {
        this.onItemSelected(index, this.items[index]);
      }
    }
    return this;
  }

  /**
   * Sets the items list for choice menu.
   *
   * @param items        Items array
   * @param primaryKey   Choice dialog key
   * @param secondaryKey Choice dialog caption
   * @return This button
   */
  public DraggableButton setItems(String[] items, String primaryKey, String secondaryKey) {
    this.items = items;
    // These keys are shared with setAssets, so whichever call comes last decides the keys for both
    // the input dialog and the choice dialog.
    this.primaryKey = primaryKey;
    this.secondaryKey = secondaryKey;
    // This shows the first item as the label without calling onItemSelected. On an empty array it
    // only sets selectedIndex to 0.
    this.selectItem(0, false);
    return this;
  }

  /** Returns true if the button is enabled. @return True if enabled */
  public boolean isEnabled() {
    return this.enabled;
  }

  /** Marks the button as highlighted for the next draw. */
  public void markHighlighted() {
    this.highlighted = true;
  }

  /** Returns the current integer value. @return Value */
  public int getValue() {
    return this.value;
  }

  /**
   * Sets a fixed size with no touch radius.
   *
   * @param width  Width
   * @param height Height
   */
  public void setFixedSize(float width, float height) {
    this.width = width;
    this.height = height;
    this.touchRadius = 0;
  }
}
