package com.evtavio.coastertwo.camera;

import app.Game;
import app.geometry.GeoUtils;
import app.pool.VectorPool;
import app.ui.InputDialog;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.editor.PieceEditor;
import com.evtavio.coastertwo.editor.TerrainBrushTool;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.ExpandablePanel;
import com.evtavio.coastertwo.ui.draggable.DraggableButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-game HUD. It owns every DraggableButton, its own and the ones the terrain menu adds, and
 * runs their lifecycle each frame. It builds the "..." menu panel, the mode buttons and the track
 * edit buttons, registers the tutorial's buttons, and routes touches and Back.
 */
public class TrackEditHud {
  /**
   * Labels of the segment types; the Type button cycles 0 to 3, and 4 is the station.
   */
  private static final String[] typeNames = new String[] {"Normal", "Chain", "Launch", "Brake", "Station"};

  public final GestureController gestureController = new GestureController();
  /**
   * Buttons update and draw in the order they were added, so a later button draws over an earlier
   * one. In handleTouch an earlier button wins a tie.
   */
  private final List<DraggableButton> buttons = new ArrayList<>();
  private final World world;
  private final Game game;
  private ExpandablePanel menu;
  private Tutorial tutorial;
  private PieceEditor pieceEditor;
  private TerrainBrushTool brush;
  private SegmentOptionsDialog optionsDialog;

  public TrackEditHud(World world, Game game) {
    this.world = world;
    this.game = game;
  }

  public void addButton(DraggableButton button) {
    buttons.add(button);
  }

  /**
   * Builds the menu panel and the HUD's own buttons. Each button adds itself in init and sets its
   * own enabled state and label in onRelease from the world mode and the selected segment.
   */
  public void bindButtons(Game game, PieceEditor pieceEditor, Tutorial tutorial) {
    this.pieceEditor = pieceEditor;
    this.tutorial = tutorial;
    // The panel adds itself and its "..." toggle to the stage; it is the only way to the toolbars
    // and screens.
    menu = new ExpandablePanel(game, world, tutorial);

    // Anchored at the top-right corner. An offset of -102.5 is half the 200 width plus 2.5, and
    // the rows below step by 55: the 50 height plus 5.
    tutorial.addElement("track", new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onRefresh(final Game gm) {
        setPosition(gm.getRenderer().getViewportWidth(), gm.getRenderer().getViewportHeight());
      }

      @Override public void onRelease() {
        // Enabled only outside any mode or in edit mode, so a tap cannot jump straight from
        // another mode into editing.
        setEnabled(world.getMode() == World.Mode.NONE || world.getMode() == World.Mode.EDIT);
        setInactive(false);
        setLabel(world.getMode() == World.Mode.EDIT ? "Back" : "Track");
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        if (world.getMode() == World.Mode.EDIT) {
          world.finishEdit();
        } else {
          world.startEditing();
        }
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(200, 50);
        setOffset(-102.5f, -27.5f);
      }
    });

    tutorial.addElement("ride", new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onRefresh(final Game gm) {
        setPosition(gm.getRenderer().getViewportWidth(), gm.getRenderer().getViewportHeight());
      }

      @Override public void onRelease() {
        // As with Track, this is reachable only from no mode, and in ride mode it becomes Back.
        setEnabled(world.getMode() == World.Mode.NONE || world.getMode() == World.Mode.RIDE);
        setInactive(false);
        setLabel(world.getMode() == World.Mode.RIDE ? "Back" : "Ride");
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        if (world.getMode() == World.Mode.RIDE) {
          world.stopRide();
        } else {
          world.startRide();
        }
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(200, 50);
        setOffset(-102.5f, -82.5f);
      }
    });

    tutorial.addElement("restart", new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onRefresh(final Game gm) {
        setPosition(gm.getRenderer().getViewportWidth(), gm.getRenderer().getViewportHeight());
      }

      @Override public void onRelease() {
        // Restart works outside any mode and while riding, but not while editing.
        setEnabled(world.getMode() == World.Mode.NONE || world.getMode() == World.Mode.RIDE);
        setInactive(false);
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // Puts every train back at its start.
        world.coaster.rebuildTrains();
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(200, 50);
        setOffset(-102.5f, -137.5f);
        setLabel("Restart");
      }
    });

    // Left of Track in the top row: below Restart, the terrain menu's Pitch and Roll stand.
    new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onRefresh(final Game gm) {
        setPosition(gm.getRenderer().getViewportWidth(), gm.getRenderer().getViewportHeight());
      }

      @Override public void onRelease() {
        setEnabled(world.getMode() == World.Mode.NONE || world.getMode() == World.Mode.TERRAIN);
        setLabel(world.getMode() == World.Mode.TERRAIN ? "Back" : "Terrain");
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        if (world.getMode() == World.Mode.TERRAIN) {
          world.finishTerrain();
        } else {
          world.startTerrain();
        }
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(200, 50);
        // -307.5 is -102.5 moved one more column left: a 200 width plus a 5 gap.
        setOffset(-307.5f, -27.5f);
      }
    };

    new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onRefresh(final Game gm) {
        setPosition(gm.getRenderer().getViewportWidth(), gm.getRenderer().getViewportHeight());
      }

      @Override public void onRelease() {
        setEnabled(world.getMode() == World.Mode.RIDE);
        int view = world.getCameraController().rideIndex;
        // Below -2 the index picks camera mode -view-3, and modeNames lists mode 2 (fly-by) first,
        // then mode 0 (lead) and mode 1 (chase).
        setLabel(view >= 0 ? "Seat " + (view + 1) : view == -1 ? "Front View" : view == -2 ? "Rear View"
            : CameraModes.modeNames[(-view - 3 + 1) % CameraModes.modeNames.length]);
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // Cycles the seats, then the front and rear views, then the camera modes, and back to the
        // first seat. Coaster.advanceTrain falls back to seat 0 for a seat it cannot place.
        int view = world.getCameraController().rideIndex;
        // With 4 seats and three mode names, views run 0, 1, 2, 3, -1, -2, -3, -4, -5 and then
        // back to 0. View -3 shows modeNames[1].
        if (view >= 0) {
          view = view + 1 < world.coaster.getMaxPassengers() ? view + 1 : -1;
        } else {
          view = view - 1 >= -2 - CameraModes.modeNames.length ? view - 1 : 0;
        }
        world.getCameraController().rideIndex = view;
      }

      @Override public void init() {
        addButton(this);
        // The button is 260 wide, so -132.5 is half the width plus 2.5.
        setFixedSize(260, 50);
        setOffset(-132.5f, -192.5f);
        setCaption("View");
      }
    };

    tutorial.addElement("addSegmentButton", new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onRefresh(final Game gm) {
        // Anchored at the bottom-right corner, with rows at offsets 27.5, 82.5, 137.5 and 192.5,
        // 55 apart.
        setPosition(gm.getRenderer().getViewportWidth(), 0);
      }

      @Override public void onRelease() {
        setEnabled(world.getMode() == World.Mode.EDIT);
        setInactive(false);
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // Moves to the next segment, appending one after the last.
        pieceEditor.selectDefault();
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(200, 50);
        setOffset(-102.5f, 27.5f);
        setLabel("Confirm");
      }
    });

    tutorial.addElement("backSegmentButton", new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onRefresh(final Game gm) {
        setPosition(gm.getRenderer().getViewportWidth(), 0);
      }

      @Override public void onRelease() {
        // Prev needs a second segment to move to.
        setEnabled(world.getMode() == World.Mode.EDIT && pieceEditor.getTrack().getSegmentCount() > 1);
        setInactive(false);
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // Selects the previous segment, or the last one from the station.
        pieceEditor.selectNext();
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(200, 50);
        setOffset(-102.5f, 82.5f);
        setLabel("Prev");
      }
    });

    tutorial.addElement("deleteSegmentButton", new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onRefresh(final Game gm) {
        setPosition(gm.getRenderer().getViewportWidth(), 0);
      }

      @Override public void onRelease() {
        // A closed circuit is opened with the Attach button, which drops the closing segment.
        setEnabled(world.getMode() == World.Mode.EDIT && pieceEditor.getTrack().getSegmentCount() > 1
            && !pieceEditor.getTrack().closedCircuit);
        setInactive(false);
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        pieceEditor.removeLast();
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(200, 50);
        setOffset(-102.5f, 137.5f);
        setLabel("Delete");
      }
    });

    tutorial.addElement("closeCircuitButton", new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onRefresh(final Game gm) {
        setPosition(gm.getRenderer().getViewportWidth(), 0);
      }

      @Override public void onRelease() {
        Coaster track = pieceEditor.getTrack();
        // Attaching bends the last segment onto the station, so it is offered only while the last
        // segment is selected and ends within 30 units of the station's start.
        Vector3 end = VectorPool.Vector3Pool.obtain();
        boolean near = track.getSegmentCount() > 2 && pieceEditor.isLastSelected()
            && track.getLastSegment().getEndPoint(end).dst(track.getSegment(0).getStartPoint()) < 30;
        // end is needed only for the distance test and goes back to the pool at once.
        VectorPool.Vector3Pool.free(end);
        setEnabled(world.getMode() == World.Mode.EDIT && (track.closedCircuit || near));
        setInactive(false);
        setLabel(track.closedCircuit ? "Detach" : "Attach");
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        if (pieceEditor.getTrack().closedCircuit) {
          pieceEditor.cancelAlign();
        } else {
          pieceEditor.alignHandles();
        }
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(200, 50);
        setOffset(-102.5f, 192.5f);
      }
    });

    tutorial.addElement("changeSegmentType", new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onRefresh(final Game gm) {
        setPosition(gm.getRenderer().getViewportWidth(), 0);
      }

      @Override public void onRelease() {
        // A station's type is fixed, so the button stays disabled on it while still showing
        // "Station".
        setEnabled(world.getMode() == World.Mode.EDIT && pieceEditor.getSelected().type != 4);
        setInactive(false);
        setLabel(typeNames[pieceEditor.getSelected().type]);
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        TrackSegment selected = pieceEditor.getSelected();
        // Cycles 0, 1, 2, 3, 0, so the station type 4 is never reached from here.
        selected.type = (selected.type + 1) % 4;
        selected.refresh();
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(200, 50);
        setOffset(-102.5f, 262.5f);
        setCaption("Type");
      }
    });

    new DraggableButton(DraggableButton.DragMode.NONE) {
      @Override public void onLayout() {
        // Anchored at the bottom-left corner. The options column is 220 wide, so 112.5 is half
        // that plus 2.5, and its rows step by 60.
        setPosition(0, 0);
      }

      @Override public void onRelease() {
        setEnabled(world.getMode() == World.Mode.EDIT);
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // One options window at a time; a closed one has lost its parent.
        if (optionsDialog == null || !optionsDialog.hasParent()) {
          optionsDialog = new SegmentOptionsDialog(pieceEditor);
          SegmentOptionsDialog.showCentered(optionsDialog, game.getUiManager().getStage());
        }
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(220, 50);
        setOffset(112.5f, 27.5f);
        setLabel("Options");
      }
    };

    tutorial.addElement("straightLenButton", new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE) {
      @Override public void onLayout() {
        setPosition(0, 0);
      }

      @Override public void onRelease() {
        TrackSegment selected = pieceEditor.getSelected();
        setEnabled(world.getMode() == World.Mode.EDIT && (selected.shape == 0 || selected.shape == -1));
        setInactive(false);
        setCaption(GeoUtils.formatOneDecimal(selected.straightLength));
      }

      @Override public void onDoubleTap() {
        // This is the same value as the dialog default of "22".
        pieceEditor.getSelected().straightLength = 22;
        pieceEditor.getSelected().refresh();
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // Dragging up over the whole screen height lengthens the straight by 40; applyScale keeps
        // it within 1 to 40.
        pieceEditor.getSelected().straightLength += y * 40;
        pieceEditor.getSelected().refresh();
        pieceEditor.applyScale();
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(220, 50);
        // Length and Scale share the slot at 112.5, 87.5. Length needs shape 0 or -1 and Scale
        // needs shape 2, so at most one is enabled.
        setOffset(112.5f, 87.5f);
        setLabel("Length");
        // The dialog starts from the current length and offers 22 as its default. A typed value is
        // clamped through applyScale, as a drag is.
        setAssets("Length", "", new InputDialog.Validator() {
          @Override public String getDefaultValue() {
            return "22";
          }

          @Override public String getInitialValue() {
            return GeoUtils.formatOneDecimal(pieceEditor.getSelected().straightLength);
          }

          @Override public void onFloatValue(final float f) {
            pieceEditor.getSelected().straightLength = f;
            pieceEditor.getSelected().refresh();
            pieceEditor.applyScale();
          }
        });
      }
    });

    tutorial.addElement("vertMoveButton", new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE) {
      @Override public void onLayout() {
        setPosition(0, 0);
      }

      @Override public void onRelease() {
        // Only the first segment's start height can change; see setStartHeight.
        setEnabled(world.getMode() == World.Mode.EDIT && pieceEditor.isFirstSelected());
        setInactive(false);
        setCaption(GeoUtils.formatOneDecimal(pieceEditor.getSelected().getStartPoint().y));
      }

      @Override public void onDoubleTap() {
        // Matches the dialog default of "5".
        setStartHeight(5);
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // A drag over the whole screen height raises the start by 40.
        setStartHeight(pieceEditor.getSelected().getStartPoint().y + y * 40);
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(220, 50);
        setOffset(112.5f, 147.5f);
        setLabel("Height");
        setAssets("Height", "", new InputDialog.Validator() {
          @Override public String getDefaultValue() {
            return "5";
          }

          @Override public String getInitialValue() {
            return GeoUtils.formatOneDecimal(pieceEditor.getSelected().getStartPoint().y);
          }

          @Override public void onFloatValue(final float f) {
            setStartHeight(f);
          }
        });
      }
    });

    tutorial.addElement("classicLenMoveButton", new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE) {
      @Override public void onLayout() {
        setPosition(0, 0);
      }

      @Override public void onRelease() {
        setEnabled(world.getMode() == World.Mode.EDIT && pieceEditor.getSelected().shape == 2);
        setInactive(false);
        setCaption(GeoUtils.formatOneDecimal(pieceEditor.getSelected().classicLength));
      }

      @Override public void onDoubleTap() {
        // Exactly 1/0.3, about 3.333. The dialog's default is the same value shown to one decimal,
        // "3.3".
        pieceEditor.getSelected().classicLength = 1f / 0.3f;
        pieceEditor.getSelected().refresh();
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // applyRotationEdits keeps the scale within 1 to 32, and pitch and yaw within -90 to 90.
        pieceEditor.getSelected().classicLength += y * 16;
        pieceEditor.getSelected().refresh();
        pieceEditor.applyRotationEdits();
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(220, 50);
        setOffset(112.5f, 87.5f);
        setLabel("Scale");
        setAssets("Scale", "", new InputDialog.Validator() {
          @Override public String getDefaultValue() {
            return GeoUtils.formatOneDecimal(1f / 0.3f);
          }

          @Override public String getInitialValue() {
            return GeoUtils.formatOneDecimal(pieceEditor.getSelected().classicLength);
          }

          @Override public void onFloatValue(final float f) {
            pieceEditor.getSelected().classicLength = f;
            pieceEditor.getSelected().refresh();
            pieceEditor.applyRotationEdits();
          }
        });
      }
    });

    tutorial.addElement("classicPitchMoveButton", new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE) {
      @Override public void onLayout() {
        setPosition(0, 0);
      }

      @Override public void onRelease() {
        setEnabled(world.getMode() == World.Mode.EDIT && pieceEditor.getSelected().shape == 2);
        setInactive(false);
        setCaption(GeoUtils.formatOneDecimal(pieceEditor.getSelected().classicPitch));
      }

      @Override public void onDoubleTap() {
        pieceEditor.getSelected().classicPitch = 0;
        pieceEditor.getSelected().refresh();
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // A full-height drag turns the pitch by 180 before applyRotationEdits clamps it.
        pieceEditor.getSelected().classicPitch += y * 180;
        pieceEditor.getSelected().refresh();
        pieceEditor.applyRotationEdits();
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(220, 50);
        setOffset(112.5f, 207.5f);
        setLabel("Pitch");
        setAssets("Pitch", "", new InputDialog.Validator() {
          @Override public String getDefaultValue() {
            return "0";
          }

          @Override public String getInitialValue() {
            return GeoUtils.formatOneDecimal(pieceEditor.getSelected().classicPitch);
          }

          @Override public void onFloatValue(final float f) {
            pieceEditor.getSelected().classicPitch = f;
            pieceEditor.getSelected().refresh();
            pieceEditor.applyRotationEdits();
          }
        });
      }
    });

    tutorial.addElement("classicYawMoveButton", new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE) {
      @Override public void onLayout() {
        setPosition(0, 0);
      }

      @Override public void onRelease() {
        setEnabled(world.getMode() == World.Mode.EDIT && pieceEditor.getSelected().shape == 2);
        setInactive(false);
        setCaption(GeoUtils.formatOneDecimal(pieceEditor.getSelected().classicYaw));
      }

      @Override public void onDoubleTap() {
        pieceEditor.getSelected().classicYaw = 0;
        pieceEditor.getSelected().refresh();
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // Yaw follows horizontal drags, while pitch and scale follow vertical ones.
        pieceEditor.getSelected().classicYaw += x * 180;
        pieceEditor.getSelected().refresh();
        pieceEditor.applyRotationEdits();
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(220, 50);
        setOffset(112.5f, 267.5f);
        setLabel("Yaw");
        setAssets("Yaw", "", new InputDialog.Validator() {
          @Override public String getDefaultValue() {
            return "0";
          }

          @Override public String getInitialValue() {
            return GeoUtils.formatOneDecimal(pieceEditor.getSelected().classicYaw);
          }

          @Override public void onFloatValue(final float f) {
            pieceEditor.getSelected().classicYaw = f;
            pieceEditor.getSelected().refresh();
            pieceEditor.applyRotationEdits();
          }
        });
      }
    });

    tutorial.addElement("bankMoveButton", new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE) {
      @Override public void onLayout() {
        setPosition(0, 0);
      }

      @Override public void onRelease() {
        // Bank is fixed on a station segment, as its type is.
        setEnabled(world.getMode() == World.Mode.EDIT && pieceEditor.getSelected().type != 4);
        setInactive(false);
        setCaption(GeoUtils.formatOneDecimal(pieceEditor.getSelected().endBanking));
      }

      @Override public void onDoubleTap() {
        pieceEditor.getSelected().setEndBanking(0);
        pieceEditor.getSelected().refresh();
      }

      @Override public void onDrag(final float x, final float y, final float z) {
        // Bank follows horizontal drags, 180 for a full-width drag, and is written through
        // setEndBanking.
        pieceEditor.getSelected().setEndBanking(pieceEditor.getSelected().endBanking + x * 180);
        pieceEditor.getSelected().refresh();
      }

      @Override public void init() {
        addButton(this);
        setFixedSize(220, 50);
        setOffset(112.5f, 327.5f);
        setLabel("Bank");
        setAssets("Bank", "", new InputDialog.Validator() {
          @Override public String getDefaultValue() {
            return "0";
          }

          @Override public String getInitialValue() {
            return GeoUtils.formatOneDecimal(pieceEditor.getSelected().endBanking);
          }

          @Override public void onFloatValue(final float f) {
            pieceEditor.getSelected().setEndBanking(f);
            pieceEditor.getSelected().refresh();
          }
        });
      }
    });
  }

  /**
   * Moves the selected segment's start to the given height and keeps its heading. Only the first
   * segment's start is free; every later one starts where the one before it ends.
   */
  private void setStartHeight(float height) {
    TrackSegment selected = pieceEditor.getSelected();
    // The new height goes on a pooled copy, and setStartFrame is the only write to the segment.
    Vector3 start = VectorPool.Vector3Pool.obtain().set(selected.getStartPoint());
    start.y = height;
    // Passing the old derivative and normal keeps the start direction and normal unchanged.
    selected.setStartFrame(start, selected.getStartDerivative(), selected.getStartNormal());
    VectorPool.Vector3Pool.free(start);
    selected.refresh();
  }

  /**
   * Runs after world.update. A disabled button returns early from all but onRelease, so the buttons
   * of other modes drop out by themselves.
   */
  public void update(Game game, PieceEditor pieceEditor, TerrainBrushTool brush) {
    // Kept for handleTouch. Until the first update it is null, and a touch off the buttons is
    // never consumed.
    this.brush = brush;
    // Each button recomputes its enabled state and label before it is placed and updated. The
    // indexed loop also reaches buttons added while it runs, where an iterator over the list would
    // throw.
    for (int i = 0; i < buttons.size(); i++) {
      DraggableButton b = buttons.get(i);
      b.onRelease();
      b.onRefresh(game);
      b.updatePosition(game);
      b.update(game);
    }
    if (world.getMode() == World.Mode.EDIT) {
      // Each of these clamps only its own shape's parameters and returns early for the others.
      pieceEditor.applyScale();
      pieceEditor.applyRotationEdits();
      pieceEditor.applyCurveEdits();
      pieceEditor.applyStartWeight();
      pieceEditor.applyLengthEdits();
      pieceEditor.applyBoxEdits();
      pieceEditor.applyShapeEdits();
    }
    if (world.getMode() == World.Mode.TERRAIN) {
      // Writes the tool's settings back to the selected scenery object.
      brush.commitSelectedObject();
    }
    // Runs after onRelease, so the buttons the tutorial sets inactive stay inactive for the next
    // frame's touches.
    tutorial.update(buttons, world);
  }

  public void render(Game game) {
    if (world.getMode() == World.Mode.EDIT) {
      // The editor draws first so the buttons draw over it.
      pieceEditor.render(game);
    }
    for (int i = 0; i < buttons.size(); i++) {
      buttons.get(i).draw(game.getRenderer());
    }
  }

  public void onResize(int width, int height) {
    for (int i = 0; i < buttons.size(); i++) {
      // Buttons re-anchor from the renderer's viewport, and width and height are not read.
      buttons.get(i).onRefresh(game);
    }
  }

  /**
   * Gives a new touch to the nearest enabled button under it; in scenery select mode a touch off
   * the buttons picks the nearest object. While the menu is open every touch is taken, so nothing
   * behind it moves.
   *
   * @return true if the touch was consumed; otherwise the camera takes it.
   */
  public boolean handleTouch(Game game, int pointer) {
    if (menu.isOpen()) {
      return true;
    }
    DraggableButton nearest = null;
    float nearestDistance = 0;
    for (int i = 0; i < buttons.size(); i++) {
      float distance = buttons.get(i).hitTest(game, pointer);
      // A negative distance is a miss. The strict comparison keeps the earlier button on a tie.
      if (distance >= 0 && (nearest == null || distance < nearestDistance)) {
        nearest = buttons.get(i);
        nearestDistance = distance;
      }
    }
    if (nearest != null) {
      nearest.onTouchDown(game, pointer);
      return true;
    }
    return brush != null && brush.selectNearestObject(game, pointer);
  }

  /**
   * Back: closes the open menu, or else leaves the current mode.
   *
   * @return false when there was nothing to back out of, which lets the app exit.
   */
  public boolean cancelGesture() {
    // Back closes the menu first, without leaving the mode under it.
    if (menu.collapseIfOpen()) {
      return true;
    }
    switch (world.getMode()) {
      case EDIT:
        world.finishEdit();
        return true;
      case RIDE:
        world.stopRide();
        return true;
      case TERRAIN:
        world.finishTerrain();
        return true;
      default:
        return false;
    }
  }

  /**
   * Hidden UI. Nothing in the program hides the UI other than turning the UI manager off, so the
   * controller is active exactly while the UI manager is not, and it never reports a gesture.
   */
  public class GestureController {
    /** True while the UI is hidden. */
    public boolean isActive() {
      return !game.getUiManager().isActive();
    }

    /** True in the middle of a hide or unhide gesture. */
    public boolean isGesturing() {
      return false;
    }
  }
}
