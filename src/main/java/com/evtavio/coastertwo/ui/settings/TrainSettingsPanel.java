/*
 * Builds a scrollable settings list that edits the coaster held by the given world: train length
 * and count, friction, gravity, station wait, optional lift-spine and support toggles, and one
 * color button per coaster part. Each control writes straight into trainEditor.coaster and then
 * asks it to refresh. It calls requestStats for values that affect statistics, rebuildTrains when
 * the train setup changes, and invalidateModel or rebuildMaterials for geometry and color. All
 * rows go into contentTable, which init clears and refills, so the panel can rebuild itself when
 * the advanced-colors mode flips. The TrackPiece found by the coaster's type name decides which
 * optional rows appear.
 */
package com.evtavio.coastertwo.ui.settings;

import app.Game;
import app.util.Pair;
import app.ui.ColorButton;
import app.ui.ContentTable;
import app.ui.InputDialog;
import app.ui.PaddedCheckBox;
import app.ui.UiManager;
import app.geometry.GeoUtils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.ui.ExpandablePanel;

import java.util.List;

public class TrainSettingsPanel extends ContentTable {
  protected final Game game;
  protected final com.evtavio.coastertwo.scenery.World trainEditor;
  /**
   * Holds every settings row. It is the scroll pane's content, and init rebuilds it in place.
   */
  private final ContentTable contentTable;

  public TrainSettingsPanel(final Game game,
                            com.evtavio.coastertwo.scenery.World trainEditor,
                            ExpandablePanel expandablePanel) {
    this.game = game;
    this.trainEditor = trainEditor;
    this.contentTable = new ContentTable();
    // init fills contentTable first, so the layout call below measures the finished rows.
    init();
    ScrollPane scrollPane = new VisScrollPane(this.contentTable);
    // With smooth scrolling, ScrollPane eases its visible position toward its target. Setting 25%,
    // snapping the visual position there and then setting the target back to 0 makes the list
    // start partly scrolled and slide to the top.
    scrollPane.layout();
    scrollPane.setScrollPercentY(0.25f);
    scrollPane.updateVisualScroll();
    scrollPane.setScrollPercentY(0);
    this.add().height(UiManager.layoutUnit * 20).row();
    this.add(scrollPane).top().expand();
  }


  /**
   * Adds a two-state toggle for the coaster's hyperThickSpine flag. Since there are only two
   * states, both arrows simply flip the flag. Each flip updates the caption and then calls
   * invalidateModel on the coaster.
   */
  private void addThickSpineRow() {
    final VisLabel label = new VisLabel(this.trainEditor.coaster.hyperThickSpine ? "Thick Lift Spine" : "Normal Lift Spine");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(30 * UiManager.layoutUnit);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        // Change events bubble up from child actors, so the listener acts only when the event
        // comes from this button itself.
        if (actor != prevButton) return;
        trainEditor.coaster.hyperThickSpine = !trainEditor.coaster.hyperThickSpine;
        label.setText(trainEditor.coaster.hyperThickSpine ? "Thick Lift Spine" : "Normal Lift Spine");
        trainEditor.coaster.invalidateModel();
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(30 * UiManager.layoutUnit);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) return;
        trainEditor.coaster.hyperThickSpine = !trainEditor.coaster.hyperThickSpine;
        label.setText(trainEditor.coaster.hyperThickSpine ? "Thick Lift Spine" : "Normal Lift Spine");
        trainEditor.coaster.invalidateModel();
      }
    });
    Table table = new ContentTable();
    table.add(prevButton);
    table.add().width(10 * UiManager.layoutUnit);
    // The label cell has a fixed width of 300 units, so the arrows stay in place when the caption
    // switches between its two texts.
    table.add(label).width(300 * UiManager.layoutUnit);
    table.add().width(10 * UiManager.layoutUnit);
    table.add(nextButton);
    this.contentTable.add(table).row();
    this.contentTable.add().height(10 * UiManager.layoutUnit).row();
  }


  /**
   * Adds a row whose button shows the friction to one decimal and opens an input dialog to edit
   * it.
   */
  private void addFrictionRow() {
    Table frictionTable = new ContentTable();
    frictionTable.add("Friction").width(275 * UiManager.layoutUnit);
    final VisTextButton frictionButton = new VisTextButton(GeoUtils.formatOneDecimal(this.trainEditor.coaster.friction));
    // The validator drives the dialog. getInitialValue prefills the current friction. checkFloat
    // returns an error message for values outside 1 to 10000 and null to accept. onFloatValue
    // stores the accepted value, requests new stats and refreshes the button text.
    InputDialog.Validator frictionValidator = new InputDialog.Validator() {
      @Override
      public String getDefaultValue() {
        return "10";
      }

      @Override
      public String getInitialValue() {
        return GeoUtils.formatOneDecimal(trainEditor.coaster.friction);
      }

      @Override
      public void onFloatValue(float f) {
        trainEditor.coaster.friction = f;
        trainEditor.coaster.requestStats();
        frictionButton.setText(GeoUtils.formatOneDecimal(trainEditor.coaster.friction));
      }

      @Override
      public String checkFloat(float value) {
        if (value < 1 || value > 10000) {
          return "Must be between 1 and 10000";
        }
        return null;
      }
    };
    frictionButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != frictionButton) return;
        // Only one InputDialog is opened per stage; clicks while one is showing are ignored.
        if (InputDialog.isShowing(getStage())) {
          return;
        }
        InputDialog.show(new InputDialog("Friction", "Must be between 1 and 10000", frictionValidator),
                         getStage());
      }
    });
    frictionTable.add().width(UiManager.layoutUnit * 10);
    frictionTable.add(frictionButton).width(140 * UiManager.layoutUnit);
    this.contentTable.add(frictionTable).row();
  }


  /**
   * Works like the friction row, but shows three decimals, and its checkFloat accepts every value,
   * so no range is enforced for gravity here.
   */
  private void addGravityRow() {
    Table gravityTable = new ContentTable();
    gravityTable.add("Gravity").width(275 * UiManager.layoutUnit);
    final VisTextButton gravityButton = new VisTextButton(GeoUtils.formatThreeDecimals(this.trainEditor.coaster.gravity));
    InputDialog.Validator gravityValidator = new InputDialog.Validator() {
      @Override
      public String getDefaultValue() {
        return "9.81";
      }

      @Override
      public String getInitialValue() {
        return GeoUtils.formatThreeDecimals(trainEditor.coaster.gravity);
      }

      @Override
      public void onFloatValue(float f) {
        trainEditor.coaster.gravity = f;
        trainEditor.coaster.requestStats();
        gravityButton.setText(GeoUtils.formatThreeDecimals(trainEditor.coaster.gravity));
      }

      @Override
      public String checkFloat(float value) {
        return null;
      }
    };
    gravityButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != gravityButton) return;
        if (InputDialog.isShowing(getStage())) {
          return;
        }
        InputDialog.show(new InputDialog("Gravity", "", gravityValidator), getStage());
      }
    });
    gravityTable.add().width(UiManager.layoutUnit * 10);
    gravityTable.add(gravityButton).width(140 * UiManager.layoutUnit);
    this.contentTable.add(gravityTable).row();
  }


  /**
   * Same two-state toggle as the spine row, applied to sparseSupports, with invalidateModel after
   * each flip.
   */
  private void addSparseSupportsRow() {
    final VisLabel label = new VisLabel(this.trainEditor.coaster.sparseSupports ? "Sparse Lift Supports" :
                                        "Normal Lift Supports");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(30 * UiManager.layoutUnit);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) return;
        trainEditor.coaster.sparseSupports = !trainEditor.coaster.sparseSupports;
        label.setText(trainEditor.coaster.sparseSupports ? "Sparse Lift Supports" : "Normal Lift Supports");
        trainEditor.coaster.invalidateModel();
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(30 * UiManager.layoutUnit);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) return;
        trainEditor.coaster.sparseSupports = !trainEditor.coaster.sparseSupports;
        label.setText(trainEditor.coaster.sparseSupports ? "Sparse Lift Supports" : "Normal Lift Supports");
        trainEditor.coaster.invalidateModel();
      }
    });
    Table table = new ContentTable();
    table.add(prevButton);
    table.add().width(10 * UiManager.layoutUnit);
    table.add(label).width(300 * UiManager.layoutUnit);
    table.add().width(10 * UiManager.layoutUnit);
    table.add(nextButton);
    this.contentTable.add(table).row();
    this.contentTable.add().height(10 * UiManager.layoutUnit).row();
  }


  /**
   * Same two-state toggle again, applied to trussSupports.
   */
  private void addTrussSupportsRow() {
    final VisLabel label = new VisLabel(this.trainEditor.coaster.trussSupports ? "Truss Lift Supports" :
                                        "Normal Lift Supports");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(30 * UiManager.layoutUnit);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) return;
        trainEditor.coaster.trussSupports = !trainEditor.coaster.trussSupports;
        label.setText(trainEditor.coaster.trussSupports ? "Truss Lift Supports" : "Normal Lift Supports");
        trainEditor.coaster.invalidateModel();
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(30 * UiManager.layoutUnit);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) return;
        trainEditor.coaster.trussSupports = !trainEditor.coaster.trussSupports;
        label.setText(trainEditor.coaster.trussSupports ? "Truss Lift Supports" : "Normal Lift Supports");
        trainEditor.coaster.invalidateModel();
      }
    });
    Table table = new ContentTable();
    table.add(prevButton);
    table.add().width(10 * UiManager.layoutUnit);
    table.add(label).width(300 * UiManager.layoutUnit);
    table.add().width(10 * UiManager.layoutUnit);
    table.add(nextButton);
    this.contentTable.add(table).row();
    this.contentTable.add().height(10 * UiManager.layoutUnit).row();
  }


  /**
   * Station wait row: it accepts 0 to 1000 and shows one decimal with a " sec" suffix on the
   * button, while the dialog is prefilled with the bare number.
   */
  private void addStationWaitRow() {
    Table gravityTable = new ContentTable();
    gravityTable.add("Station Wait Min").width(275 * UiManager.layoutUnit);
    final VisTextButton waitButton = new VisTextButton(GeoUtils.formatOneDecimal(this.trainEditor.coaster.stationWaitTime) + " sec");
    InputDialog.Validator validator = new InputDialog.Validator() {
      @Override
      public String getDefaultValue() {
        return "2.0 sec";
      }

      @Override
      public String getInitialValue() {
        return GeoUtils.formatOneDecimal(trainEditor.coaster.stationWaitTime);
      }

      @Override
      public void onFloatValue(float f) {
        trainEditor.coaster.stationWaitTime = f;
        trainEditor.coaster.requestStats();
        waitButton.setText(GeoUtils.formatOneDecimal(trainEditor.coaster.stationWaitTime) + " sec");
      }

      @Override
      public String checkFloat(float value) {
        if (value < 0 || value > 1000) {
          return "Must be between 0 and 1000";
        }
        return null;
      }
    };
    waitButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != waitButton) return;
        if (InputDialog.isShowing(getStage())) {
          return;
        }
        InputDialog.show(new InputDialog("Station Wait Minimum", "", validator), getStage());
      }
    });
    gravityTable.add().width(UiManager.layoutUnit * 10);
    gravityTable.add(waitButton).width(140 * UiManager.layoutUnit);
    this.contentTable.add(gravityTable).row();
  }

  /**
   * Steps goalNumTrains through 0 to 99 with wraparound, where 0 means no limit. "<" from 0 goes
   * to 99, and ">" from 99 goes to 0. The caption reads "Max 1 train" for 1 and "Max 5 trains" for
   * 5.
   */
  private void addTrainCountRow() {
    final VisLabel countLabel = new VisLabel(this.trainEditor.coaster.goalNumTrains == 0 ? "No Train Count Limit" :
                                             "Max " + this.trainEditor.coaster.goalNumTrains + (this.trainEditor.coaster
                                                 .goalNumTrains == 1 ? " train" : " trains"));
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) return;
        trainEditor.coaster.goalNumTrains = trainEditor.coaster.goalNumTrains == 0 ? 99 :
                                            trainEditor.coaster.goalNumTrains - 1;
        // After each step the coaster requests fresh stats and rebuilds its trains before the
        // caption is updated.
        trainEditor.coaster.requestStats();
        trainEditor.coaster.rebuildTrains();
        countLabel.setText(trainEditor.coaster.goalNumTrains == 0 ? "No Train Count Limit" :
                           "Max " + trainEditor.coaster.goalNumTrains + (trainEditor.coaster.goalNumTrains == 1 ?
                                                                         " train" : " trains"));
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) return;
        trainEditor.coaster.goalNumTrains = trainEditor.coaster.goalNumTrains == 99 ? 0 : trainEditor.coaster.goalNumTrains + 1;
        trainEditor.coaster.requestStats();
        trainEditor.coaster.rebuildTrains();
        countLabel.setText(trainEditor.coaster.goalNumTrains == 0 ? "No Train Count Limit" :
                           "Max " + trainEditor.coaster.goalNumTrains + (trainEditor.coaster.goalNumTrains == 1 ?
                                                                         " train" : " trains"));
      }
    });
    Table table = new ContentTable();
    table.add(prevButton);
    table.add().width(UiManager.layoutUnit * 10);
    table.add(countLabel).width(300 * UiManager.layoutUnit);
    table.add().width(UiManager.layoutUnit * 10);
    table.add(nextButton);
    this.contentTable.add(table).row();
    this.contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Clears contentTable first, so calling init again, as the advanced-colors checkbox does,
   * replaces every row instead of appending a second copy. Rows go top to bottom: stats button,
   * train length, train count, friction, gravity, station wait, then the optional toggles, the
   * checkbox and the color rows.
   */
  private void init() {
    this.contentTable.clear();
    final VisTextButton showStatsButton = new VisTextButton("Show Stats");
    showStatsButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != showStatsButton) return;
        trainEditor.coaster.stats.showStats(game.getUiManager().getStage(), game);
      }
    });
    this.contentTable.add(showStatsButton).width(UiManager.layoutUnit * 300).row();
    this.contentTable.add().height(UiManager.layoutUnit * 10).row();
    final VisLabel trainLengthLabel = new VisLabel("Train length: " + this.trainEditor.coaster.numCars);
    final VisTextButton prevLengthButton = new VisTextButton("<");
    prevLengthButton.setWidth(UiManager.layoutUnit * 30);
    prevLengthButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevLengthButton) return;
        // Train length never drops below one car.
        if (trainEditor.coaster.numCars == 1) return;
        trainEditor.coaster.numCars--;
        trainLengthLabel.setText("Train Length: " + trainEditor.coaster.numCars);
        trainEditor.coaster.rebuildTrains();
        trainEditor.coaster.requestStats();
      }
    });
    final VisTextButton nextLengthButton = new VisTextButton(">");
    nextLengthButton.setWidth(UiManager.layoutUnit * 30);
    nextLengthButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextLengthButton) return;
        // Stops below 20 cars. At 19, 19 + 1 >= 20 returns early, so 19 is the largest length
        // these buttons reach.
        if (trainEditor.coaster.numCars + 1 >= 20) return;
        trainEditor.coaster.numCars++;
        trainLengthLabel.setText("Train Length: " + trainEditor.coaster.numCars);
        trainEditor.coaster.rebuildTrains();
        trainEditor.coaster.requestStats();
      }
    });
    Table table = new ContentTable();
    table.add(prevLengthButton);
    table.add().width(UiManager.layoutUnit * 10);
    table.add(trainLengthLabel).width(UiManager.layoutUnit * 300);
    table.add().width(UiManager.layoutUnit * 10);
    table.add(nextLengthButton);
    this.contentTable.add(table).row();
    this.contentTable.add().height(UiManager.layoutUnit * 10).row();
    addTrainCountRow();
    addFrictionRow();
    addGravityRow();
    addStationWaitRow();
    this.contentTable.add().height(UiManager.layoutUnit * 10).row();
    // Each optional row is shown only when the coaster's track piece type offers that option.
    if (TrackPiece.byName(trainEditor.coaster.type).hasThickSpineOption) {
      addThickSpineRow();
    }
    if (TrackPiece.byName(trainEditor.coaster.type).hasSparseSupportsOption) {
      addSparseSupportsRow();
    }
    if (TrackPiece.byName(trainEditor.coaster.type).hasTrussSupportsOption) {
      addTrussSupportsRow();
    }
    if (TrackPiece.byName(trainEditor.coaster.type).hasAdvancedColors) {
      final PaddedCheckBox checkBox = new PaddedCheckBox("Advanced Colors");
      // With programmatic change events off, setChecked below sets the initial state without
      // firing the listener, which would otherwise call init again while it is still running.
      checkBox.setProgrammaticChangeEvents(false);
      checkBox.addListener(new ChangeListener() {
                             @Override
                             public void changed(ChangeEvent event, Actor actor) {
                               if (actor != checkBox) return;
                               // Turning the mode on seeds each per-part color from its base
                               // color. Turning it off leaves the part colors as they are and only
                               // rebuilds.
                               trainEditor.coaster.useAdvancedColors = checkBox.isChecked();
                               if (trainEditor.coaster.useAdvancedColors) {
                                 // Seed every track_/supports_ part with the current base track/supports color
                                 List<Pair<String, Pair<String, Color>>> colors = TrackPiece.byName(trainEditor.coaster.type)
                                     .getPartColors(trainEditor.coaster);
                                 // If no part has the key "track" or "supports", the matching seed
                                 // stays a new Color, which is all zeros.
                                 Color trackColor = new Color();
                                 Color supportsColor = new Color();
                                 for (Pair<String, Pair<String, Color>> colorPair : colors) {
                                   if ("track".equals(colorPair.getSecond().getFirst())) {
                                     trackColor.set(colorPair.getSecond().getSecond());
                                   }
                                   if ("supports".equals(colorPair.getSecond().getFirst())) {
                                     supportsColor.set(colorPair.getSecond().getSecond());
                                   }
                                 }
                                 for (Pair<String, Pair<String, Color>> colorPair : colors) {
                                   if (colorPair.getSecond().getFirst().startsWith("track_")) {
                                     // Each part gets its own Color copy, so a later edit to one
                                     // part changes neither the others nor the seed.
                                     colorPair.getSecond().setSecond(new Color(trackColor));
                                     trainEditor.coaster.applyColor(colorPair.getSecond().getFirst(), new Color(trackColor));
                                   }
                                   if (colorPair.getSecond().getFirst().startsWith("supports_")) {
                                     colorPair.getSecond().setSecond(new Color(supportsColor));
                                     trainEditor.coaster.applyColor(colorPair.getSecond().getFirst(), new Color(supportsColor));
                                   }
                                 }
                               }
                               // Rebuilds the materials and then the whole panel through init,
                               // since the mode changes which color rows are listed.
                               trainEditor.coaster.rebuildMaterials();
                               init();
                             }
                           }
      );
      checkBox.setProgrammaticChangeEvents(false);
      checkBox.setChecked(trainEditor.coaster.useAdvancedColors);
      this.contentTable.add(checkBox).left().row();
      this.contentTable.add().height(UiManager.layoutUnit * 10).row();
    }
    // Holds the group index of the last "track_" row ending in a colon and digit. It starts at -1,
    // so the first such group always gets a spacer.
    int lastTrackIndex = -1;
    // Each entry pairs a display label with a part key and that part's current color.
    for (final Pair<String, Pair<String, Color>> entry : TrackPiece.byName(trainEditor.coaster.type)
        .getPartColors(trainEditor.coaster)) {
      // Skips parts with no label. For pieces with advanced colors it also hides the rows that
      // don't apply: in advanced mode the base "track" row, otherwise every "track_" and
      // "supports_" row.
      if (entry.getFirst() == null ||
          (TrackPiece.byName(trainEditor.coaster.type).hasAdvancedColors && (trainEditor.coaster.useAdvancedColors
                                                                             ? "track".equals(entry.getSecond().getFirst())
                                                                             : entry.getSecond().getFirst().startsWith("track_") || entry.getSecond().getFirst()
                                                                                 .startsWith("supports_")))) {
        continue;
      }
      if (entry.getSecond().getFirst().startsWith("track_")) {
        // Names ending in ":<digit>" are grouped by that digit, with a spacer before each new group
        int trackIndex = entry.getSecond().getFirst().charAt(entry.getSecond().getFirst().length() - 1) - '0';
        // For a key ending in ":2", '2' - '0' gives 2. The index is used only when the character
        // before the digit is a colon.
        if (entry.getSecond().getFirst().charAt(entry.getSecond().getFirst().length() - 2) == ':') {
          if (trackIndex != lastTrackIndex) {
            this.contentTable.addSpacer(UiManager.layoutUnit * 4);
            lastTrackIndex = trackIndex;
          }
        } else if ("track_rails".equals(entry.getSecond().getFirst())) {
          this.contentTable.addSpacer(UiManager.layoutUnit * 4);
        }
      }
      // In advanced mode, a spacer sets the base supports row apart from the rows before it.
      if ("supports".equals(entry.getSecond().getFirst()) && TrackPiece.byName(trainEditor.coaster.type).hasAdvancedColors &&
          trainEditor.coaster.useAdvancedColors) {
        this.contentTable.addSpacer(UiManager.layoutUnit * 4);
      }
      Table subTable = new ContentTable();
      VisLabel label = new VisLabel(entry.getFirst());
      subTable.add(label).width(UiManager.layoutUnit * 345);
      // Picking a color stores it in the entry's pair and applies it to the coaster at once. entry
      // is final so the listener can capture it.
      ColorButton colorButton = new ColorButton(entry.getFirst(),
                                                entry.getSecond().getSecond(),
                                                "Shine",
                                                new ColorButton.ColorListener() {
                                                  @Override
                                                  public void onColorChanged(Color color) {
                                                    entry.getSecond().setSecond(color);
                                                    trainEditor.coaster.applyColor(entry.getSecond().getFirst(), color);
                                                  }
                                                }
      );
      subTable.add().width(UiManager.layoutUnit * 10);
      subTable.add(colorButton).width(UiManager.layoutUnit * 70);
      this.contentTable.add(subTable).row();
    }
  }
}
