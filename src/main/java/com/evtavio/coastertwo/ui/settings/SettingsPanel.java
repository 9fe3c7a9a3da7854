/*
 * Builds a settings screen: a logo above a scrolling list of rows. Each row reads one value from
 * the game's settings store, shows it, and writes it back when the player presses the row's
 * buttons. init creates the scroll pane and its inner table, sizes the logo, and then calls one
 * add*Row method per setting; each of those methods appends its own row table plus a spacer to the
 * shared contentTable. Stepper rows cycle through an index or flip a 0/1 flag, while float rows
 * open an InputDialog whose validator checks the range and stores the value. The activeDialog
 * field is set when a dialog opens and cleared in act once that dialog leaves the stage, and while
 * it is set no second dialog opens.
 */
package com.evtavio.coastertwo.ui.settings;

import app.Game;
import app.geometry.GeoUtils;
import app.ui.ButtonDialog;
import app.ui.ContentTable;
import app.ui.InputDialog;
import app.ui.UiManager;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.ExpandablePanel;

/**
 * Extends ContentTable, so the panel itself is the outer table holding the top spacer, the logo
 * and the scroll pane.
 */
public class SettingsPanel extends ContentTable {

  /**
   * Dialog currently open from one of the float rows, or null; each float-row listener returns
   * early while it is non-null, and act resets it to null once the dialog has no parent.
   */
  private InputDialog activeDialog = null;
  /**
   * Inner table holding every settings row; it is wrapped by scrollPane and has to exist before
   * any add*Row call, since each of those appends to it.
   */
  private ContentTable contentTable;
  protected final Game game;
  protected final World screen;
  private VisScrollPane scrollPane;

  /**
   * Stores game and screen before init runs, because init and every row listener read them.
   */
  public SettingsPanel(Game game, World screen, ExpandablePanel expandablePanel) {
    this.game = game;
    this.screen = screen;
    init();
  }

  /**
   * Adds a stepper row for autosave, whose stored value is an index into choices rather than a
   * time.
   */
  private void addAutosaveRow() {
    final String[] choices = new String[]{"Never",//
                                          "Infrequent",//
                                          "Normal",//
                                          "Often"};
    // With nothing stored, the label reads choices[2], so it shows "Normal".
    final VisLabel valueLabel = new VisLabel("Autosave: " + choices[game.getSettings().getInt("autosave", 2)]);
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        // Change events fired by children of the button bubble up to this listener too; only
        // events whose target is the button itself are handled.
        if (actor != prevButton) {
          return;
        }
        // Steps the stored index down by one through modPositive with a modulus of 4 and truncates
        // the result to int; the label below indexes choices with the stored value, so that value
        // has to stay within 0..3.
        game.getSettings().setInt("autosave", (int) GeoUtils.modPositive(game.getSettings().getInt("autosave", 1) - 1, 4f));
        // Re-reads the value from settings rather than reusing the computed one, so the label
        // shows exactly what was stored.
        valueLabel.setText("Autosave: " + choices[game.getSettings().getInt("autosave", 2)]);
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        // Same as the previous button, but steps up by one.
        game.getSettings().setInt("autosave", (int) GeoUtils.modPositive(game.getSettings().getInt("autosave", 1) + 1, 4f));
        valueLabel.setText("Autosave: " + choices[game.getSettings().getInt("autosave", 2)]);
      }
    });
    // Row layout: previous button, 10-unit gap, 450-unit label, 10-unit gap, next button; every
    // width scales with UiManager.layoutUnit.
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    // An empty cell 10 units tall separates this row from the next one in contentTable.
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Stepper over nine sensitivity levels; the stored value is a 0-based index, so the default 4
   * displays as "5 (Default)".
   */
  private void addButtonSensitivityRow() {
    final String[] choices = new String[]{"1",//
                                          "2",//
                                          "3",//
                                          "4",//
                                          "5 (Default)",//
                                          "6",//
                                          "7",//
                                          "8",//
                                          "9"};
    final VisLabel valueLabel = new VisLabel("Button Sensitivity: " + choices[game.getSettings().getInt("buttonsensitivity",
                                                                                         4)]);
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) {
          return;
        }
        // Steps modulo 9, which keeps the index among the nine entries of choices.
        game.getSettings().setInt("buttonsensitivity",
                   (int) GeoUtils.modPositive(game.getSettings().getInt("buttonsensitivity", 4) - 1, 9f));
        // The label uses the stored index; for example, stepping down from index 4 stores 3 and
        // shows "4".
        valueLabel.setText("Button Sensitivity: " + choices[game.getSettings().getInt("buttonsensitivity", 4)]);
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        game.getSettings().setInt("buttonsensitivity",
                   (int) GeoUtils.modPositive(game.getSettings().getInt("buttonsensitivity", 4) + 1, 9f));
        valueLabel.setText("Button Sensitivity: " + choices[game.getSettings().getInt("buttonsensitivity", 4)]);
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Adds a label plus a button that shows the camera FOV with two decimals; pressing the button
   * opens an input dialog instead of stepping a value.
   */
  private void addFovRow() {
    final VisLabel label = new VisLabel("FOV");
    final VisTextButton fovButton = new VisTextButton(GeoUtils.formatTwoDecimals(game.getSettings()
                                                                                     .getCameraFov()));
    fovButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != fovButton) {
          return;
        }
        // Get a user-input value.
        if (activeDialog != null) {
          // Another dialog is still open, so this press does nothing; act clears activeDialog when
          // that dialog leaves the stage.
          return;
        }
        // The validator drives the dialog: getDefaultValue and getInitialValue supply text,
        // checkFloat returns an error message or null for an accepted value, and onFloatValue
        // applies the value.
        final InputDialog.Validator validator = new InputDialog.Validator() {
          @Override
          public String getDefaultValue() {
            return "67.0";
          }

          @Override
          public String getInitialValue() {
            // Prefills the dialog with the stored FOV at two decimals, while getDefaultValue
            // offers 67.0.
            return GeoUtils.formatTwoDecimals(game.getSettings().getCameraFov());
          }

          @Override
          public void onFloatValue(float f) {
            // Writes the new FOV and pushes it straight to the renderer, so the camera changes
            // without a restart; the getter is re-read so the renderer and the button both use the
            // stored value.
            game.getSettings().setFloat("camera_fov", f);
            game.getRenderer().setFieldOfView(game.getSettings().getCameraFov());
            fovButton.getLabel().setText(GeoUtils.formatTwoDecimals(game.getSettings().getCameraFov()));
          }

          @Override
          public String checkFloat(float f) {
            // Accepts 1 to 150 inclusive; for example, 0.5 and 151 get the message, while 1 and
            // 150 pass.
            if (f < 1 || f > 150) {
              return "Must be between 1 and 150";
            }
            return null;
          }
        };
        final InputDialog dialog = new InputDialog("Set Camera FOV", "", validator);
        // Recorded before the dialog is shown, so a second press while this dialog is open returns
        // early.
        activeDialog = dialog;
        InputDialog.show(dialog, getStage());
      }
    });
    // Label in a 340-unit cell, value button in a 200-unit left-aligned cell.
    final Table rowTable = new ContentTable();
    rowTable.add(label).width(UiManager.layoutUnit * 340);
    rowTable.add(fovButton).width(UiManager.layoutUnit * 200).left().row();
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Toggle row for a 0/1 flag that defaults to 0 (no shadows); both arrow buttons flip the same
   * flag.
   */
  private void addShadowsOnCoastersRow() {
    final VisLabel valueLabel = new VisLabel(game.getSettings()
                                                 .getInt("shadows_on_coasters", 0) == 1 ? "Shadows On Coasters" : "No Shadows On Coasters");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) {
          return;
        }
        // 1 - value swaps 0 and 1, so a stored 0 becomes 1; any other stored number n would become
        // 1 - n.
        game.getSettings().setInt("shadows_on_coasters", 1 - game.getSettings().getInt("shadows_on_coasters", 0));
        valueLabel.setText(game.getSettings().getInt("shadows_on_coasters", 0) == 1 ? "Shadows On Coasters" : "No Shadows On Coasters");
        // After the flag is stored, the restart notice is shown and the coaster's materials are
        // rebuilt through screen.coaster.
        showRestartNotice();
        screen.coaster.rebuildMaterials();
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        game.getSettings().setInt("shadows_on_coasters", 1 - game.getSettings().getInt("shadows_on_coasters", 0));
        valueLabel.setText(game.getSettings().getInt("shadows_on_coasters", 0) == 1 ? "Shadows On Coasters" : "No Shadows On Coasters");
        showRestartNotice();
        screen.coaster.rebuildMaterials();
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Stepper over four draw distance levels stored as an index; it shows "Medium" when nothing is
   * stored.
   */
  private void addDrawDistanceRow() {
    final String[] choices = new String[]{"Low",//
                                          "Medium",//
                                          "High",//
                                          "Full"};
    final VisLabel valueLabel = new VisLabel("Draw Dist: " + choices[game.getSettings().getInt("drawdistance", 1)]);
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) {
          return;
        }
        // Wraps with modulus 4, matching the four entries in choices.
        game.getSettings().setInt("drawdistance", (int) GeoUtils.modPositive(game.getSettings().getInt("drawdistance", 1) - 1, 4f));
        valueLabel.setText("Draw Dist: " + choices[game.getSettings().getInt("drawdistance", 1)]);
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        game.getSettings().setInt("drawdistance", (int) GeoUtils.modPositive(game.getSettings().getInt("drawdistance", 1) + 1, 4f));
        valueLabel.setText("Draw Dist: " + choices[game.getSettings().getInt("drawdistance", 1)]);
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Builds the panel top to bottom: spacer, logo, scroll pane, then fills the scroll pane's table
   * with rows in on-screen order.
   */
  private void init() {
    // Created first because every add*Row call below appends to it.
    contentTable = new ContentTable();
    // The scroll pane wraps contentTable, so rows added later scroll together while the logo stays
    // fixed.
    scrollPane = new VisScrollPane(contentTable);

    TextureRegion tr = game.getAssets().regions.get("Coollogo");
    Image i = new Image(new TextureRegionDrawable(tr));

    // The logo box is a third of UiManager's world height tall and the world width less 200 wide.
    float maxHeight = game.getUiManager().getWorldHeight2() / 3f;
    float maxWidth = game.getUiManager().getWorldWidth2() - 200;
    // Width that keeps the region's aspect ratio at the full maxHeight; for example, a 400x200
    // region with maxHeight 300 gives 600.
    float imageWidth = (float) tr.getRegionWidth() / tr.getRegionHeight() * maxHeight;
    float imageHeight = maxHeight;
    // If the logo is too wide, both sides shrink by the same factor; with maxWidth 500, the
    // 600x300 example becomes 500x250.
    if (imageWidth > maxWidth) {
      // Scale down by width.
      imageHeight *= maxWidth / imageWidth;
      imageWidth = maxWidth;
    }
    if (imageHeight > maxHeight) {
      // Scale down by height.
      imageWidth *= maxHeight / imageHeight;
      imageHeight = maxHeight;
    }
    // The actor is given the fitted size as well as the cell below.
    i.setHeight(imageHeight);
    i.setWidth(imageWidth);

    // Empty cell 100 tall above the logo, not scaled by layoutUnit.
    add().height(100).top().row();
    // The cell takes the fitted size, and center with expandX keeps the logo horizontally
    // centered.
    add(i).center().width(imageWidth).height(imageHeight).expandX().top().row();
    // The scroll pane expands to take all the space left under the logo.
    add(scrollPane).expand().top().row();

    // Rows appear in contentTable in the order these calls run, so reordering the calls reorders
    // the screen.
    addImperialUnitsRow();
    addAudioRow();
    addShadowQualityRow();
    addShadowsOnCoastersRow();
    addTutorialRow();
    addDrawDistanceRow();
    addAutosaveRow();
    addButtonSensitivityRow();
    addTunnelsRow();
    addHideUiTipRow();
    addUnhideUiGestureRow();
    addFovRow();
    addOnrideFovRow();
    addRideCamLookaheadRow();
    addRideCamSmoothingRow();

    // Aligns the panel's contents to the top of its area.
    top();
    // Layout runs first so the pane knows its scroll range before a percentage is applied.
    scrollPane.layout();
    // Sets the visual scroll to a quarter, then sets the target back to 0; ScrollPane's smooth
    // scrolling then moves the content from there to the top over the following frames.
    scrollPane.setScrollPercentY(.25f);
    scrollPane.updateVisualScroll();
    scrollPane.setScrollPercentY(0);
  }

  /**
   * Toggle row for units; the flag defaults to 1, which shows "Imperial Units", and 0 shows
   * "Metric Units".
   */
  private void addImperialUnitsRow() {
    final VisLabel valueLabel = new VisLabel(game.getSettings()
                                                 .getInt("use_imperial", 1) == 1 ? "Imperial Units" : "Metric Units");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) {
          return;
        }
        game.getSettings().setInt("use_imperial", 1 - game.getSettings().getInt("use_imperial", 1));
        valueLabel.setText(game.getSettings().getInt("use_imperial", 1) == 1 ? "Imperial Units" : "Metric Units");
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        game.getSettings().setInt("use_imperial", 1 - game.getSettings().getInt("use_imperial", 1));
        valueLabel.setText(game.getSettings().getInt("use_imperial", 1) == 1 ? "Imperial Units" : "Metric Units");
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  private void addAudioRow() {
    // Default 1 means audio is enabled; 0 shows "Mute Audio".
    final VisLabel valueLabel = new VisLabel(game.getSettings().getInt("audioenabled", 1) == 1 ? "Audio Enabled" : "Mute Audio");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) {
          return;
        }
        game.getSettings().setInt("audioenabled", 1 - game.getSettings().getInt("audioenabled", 1));
        valueLabel.setText(game.getSettings().getInt("audioenabled", 1) == 1 ? "Audio Enabled" : "Mute Audio");
        // Notifies the game's settings observer once the new flag has been stored.
        game.getSettingsObserver().onSettingsChanged();
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        game.getSettings().setInt("audioenabled", 1 - game.getSettings().getInt("audioenabled", 1));
        valueLabel.setText(game.getSettings().getInt("audioenabled", 1) == 1 ? "Audio Enabled" : "Mute Audio");
        game.getSettingsObserver().onSettingsChanged();
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Like the FOV row but for the on-ride camera; the value is only stored, and no renderer call is
   * made here.
   */
  private void addOnrideFovRow() {
    final VisLabel label = new VisLabel("On-ride FOV");
    final VisTextButton fovButton = new VisTextButton(GeoUtils.formatTwoDecimals(game.getSettings()
                                                                                     .getOnrideCameraFov()));
    fovButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != fovButton) {
          return;
        }
        // Get a user-input value.
        if (activeDialog != null) {
          return;
        }
        final InputDialog.Validator validator = new InputDialog.Validator() {
          @Override
          public String getDefaultValue() {
            return "67.0";
          }

          @Override
          public String getInitialValue() {
            return GeoUtils.formatTwoDecimals(game.getSettings().getOnrideCameraFov());
          }

          @Override
          public void onFloatValue(float f) {
            // Stored under onride_camera_fov; the button label is refreshed from the getter.
            game.getSettings().setFloat("onride_camera_fov", f);
            fovButton.getLabel().setText(GeoUtils.formatTwoDecimals(game.getSettings().getOnrideCameraFov()));
          }

          @Override
          public String checkFloat(float f) {
            if (f < 1 || f > 150) {
              return "Must be between 1 and 150";
            }
            return null;
          }
        };
        final InputDialog dialog = new InputDialog("Set On-ride Camera FOV", "", validator);
        activeDialog = dialog;
        InputDialog.show(dialog, getStage());
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(label).width(UiManager.layoutUnit * 340);
    rowTable.add(fovButton).width(UiManager.layoutUnit * 200).left().row();
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Float row for ride camera lookahead, with 3.0 as the default text and a range of 0.1 to 10.
   */
  private void addRideCamLookaheadRow() {
    final VisLabel label = new VisLabel("Ride Cam Lookahead");
    final VisTextButton lookaheadButton = new VisTextButton(GeoUtils.formatTwoDecimals(game
                                                                                           .getSettings()
                                                                                           .getCameraLookahead()));
    lookaheadButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != lookaheadButton) {
          return;
        }
        // Get a user-input value.
        if (activeDialog != null) {
          return;
        }
        final InputDialog.Validator validator = new InputDialog.Validator() {
          @Override
          public String getDefaultValue() {
            return "3.0";
          }

          @Override
          public String getInitialValue() {
            return GeoUtils.formatTwoDecimals(game.getSettings().getCameraLookahead());
          }

          @Override
          public void onFloatValue(float f) {
            // Stores the lookahead and refreshes the button; no other object is updated here.
            game.getSettings().setFloat("camera_lookahead", f);
            lookaheadButton.getLabel().setText(GeoUtils.formatTwoDecimals(game.getSettings().getCameraLookahead()));
          }

          @Override
          public String checkFloat(float f) {
            // Bounds are inclusive: 0.1 and 10 pass, while 0.05 is rejected.
            if (f < .1f || f > 10) {
              return "Must be between .1 and 10";
            }
            return null;
          }
        };
        final InputDialog dialog = new InputDialog("Set On-ride Camera Lookahead", "", validator);
        activeDialog = dialog;
        InputDialog.show(dialog, getStage());
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(label).width(UiManager.layoutUnit * 340);
    rowTable.add(lookaheadButton).width(UiManager.layoutUnit * 200).left().row();
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Float row for ride camera smoothing; unlike lookahead, its lower bound is 0, so 0 is accepted.
   */
  private void addRideCamSmoothingRow() {
    final VisLabel label = new VisLabel("Ride Cam Smoothing");
    final VisTextButton smoothingButton = new VisTextButton(GeoUtils.formatTwoDecimals(game
                                                                                           .getSettings()
                                                                                           .getCameraSmoothing()));
    smoothingButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != smoothingButton) {
          return;
        }
        // Get a user-input value.
        if (activeDialog != null) {
          return;
        }
        final InputDialog.Validator validator = new InputDialog.Validator() {
          @Override
          public String getDefaultValue() {
            return "1.0";
          }

          @Override
          public String getInitialValue() {
            return GeoUtils.formatTwoDecimals(game.getSettings().getCameraSmoothing());
          }

          @Override
          public void onFloatValue(float f) {
            game.getSettings().setFloat("camera_smoothing", f);
            smoothingButton.getLabel().setText(GeoUtils.formatTwoDecimals(game.getSettings().getCameraSmoothing()));
          }

          @Override
          public String checkFloat(float f) {
            // Inclusive 0 to 10; any negative value gets the message.
            if (f < 0 || f > 10) {
              return "Must be between 0 and 10";
            }
            return null;
          }
        };
        final InputDialog dialog = new InputDialog("Set On-ride Camera Smoothing", "", validator);
        activeDialog = dialog;
        InputDialog.show(dialog, getStage());
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(label).width(UiManager.layoutUnit * 340);
    rowTable.add(smoothingButton).width(UiManager.layoutUnit * 200).left().row();
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Toggle stored under "shadowquality" but handled as on/off: 1, the default, shows "Shadows On",
   * and 0 shows "Shadows Off".
   */
  private void addShadowQualityRow() {
    final VisLabel valueLabel = new VisLabel(game.getSettings()
                                                 .getInt("shadowquality", 1) == 1 ? "Shadows On" : "Shadows Off");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) {
          return;
        }
        game.getSettings().setInt("shadowquality", 1 - game.getSettings().getInt("shadowquality", 1));
        valueLabel.setText(game.getSettings().getInt("shadowquality", 1) == 1 ? "Shadows On" : "Shadows Off");
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        game.getSettings().setInt("shadowquality", 1 - game.getSettings().getInt("shadowquality", 1));
        valueLabel.setText(game.getSettings().getInt("shadowquality", 1) == 1 ? "Shadows On" : "Shadows Off");
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Toggle for the tip shown when hiding the UI; the default 1 shows the tip.
   */
  private void addHideUiTipRow() {
    final VisLabel valueLabel = new VisLabel(game.getSettings()
                                                 .getInt("showhideuihint",
                                                    1) == 1 ? "Show Tip When Hiding UI" : "Don't Show Tip When Hiding UI");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) {
          return;
        }
        game.getSettings().setInt("showhideuihint", 1 - game.getSettings().getInt("showhideuihint", 1));
        valueLabel.setText(game.getSettings().getInt("showhideuihint", 1) == 1 ? "Show Tip When Hiding UI" : "Don't Show Tip When Hiding UI");
        game.getSettingsObserver().onSettingsChanged();
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        game.getSettings().setInt("showhideuihint", 1 - game.getSettings().getInt("showhideuihint", 1));
        valueLabel.setText(game.getSettings().getInt("showhideuihint", 1) == 1 ? "Show Tip When Hiding UI" : "Don't Show Tip When Hiding UI");
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Toggle between two- and three-finger unhide; here 0, the default, means two fingers, the
   * reverse of the other rows, where 1 is the shown-on state.
   */
  private void addUnhideUiGestureRow() {
    final VisLabel valueLabel = new VisLabel(game.getSettings()
                                                 .getInt("threefingerunhideui",
                                                    0) == 0 ? "Unhide UI w/ 2 fingers" : "Unhide UI w/ 3 fingers");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) {
          return;
        }
        game.getSettings().setInt("threefingerunhideui", 1 - game.getSettings().getInt("threefingerunhideui", 0));
        valueLabel.setText(game.getSettings().getInt("threefingerunhideui", 0) == 0 ? "Unhide UI w/ 2 fingers" : "Unhide UI w/ 3 fingers");
        game.getSettingsObserver().onSettingsChanged();
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        game.getSettings().setInt("threefingerunhideui", 1 - game.getSettings().getInt("threefingerunhideui", 0));
        valueLabel.setText(game.getSettings().getInt("threefingerunhideui", 0) == 0 ? "Unhide UI w/ 2 fingers" : "Unhide UI w/ 3 fingers");
        game.getSettingsObserver().onSettingsChanged();
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  private void addTunnelsRow() {
    // Tunnels default to on (1).
    final VisLabel valueLabel = new VisLabel(game.getSettings().getInt("tunnels", 1) == 1 ? "Tunnels On" : "Tunnels Off");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) {
          return;
        }
        game.getSettings().setInt("tunnels", 1 - game.getSettings().getInt("tunnels", 1));
        valueLabel.setText(game.getSettings().getInt("tunnels", 1) == 1 ? "Tunnels On" : "Tunnels Off");
        // Called after the setting is written, passing the current coaster from screen to the
        // terrain.
        screen.terrain.bindTo(screen.coaster);
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        game.getSettings().setInt("tunnels", 1 - game.getSettings().getInt("tunnels", 1));
        valueLabel.setText(game.getSettings().getInt("tunnels", 1) == 1 ? "Tunnels On" : "Tunnels Off");
        screen.terrain.bindTo(screen.coaster);
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Toggle for showing the tutorial on start, default 1 (shown).
   */
  private void addTutorialRow() {
    final VisLabel valueLabel = new VisLabel(game.getSettings()
                                                 .getInt("tutorial_on_start", 1) == 1 ? "Show Tutorial" : "No Tutorial");
    final VisTextButton prevButton = new VisTextButton("<");
    prevButton.setWidth(UiManager.layoutUnit * 30);
    prevButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != prevButton) {
          return;
        }
        game.getSettings().setInt("tutorial_on_start", 1 - game.getSettings().getInt("tutorial_on_start", 1));
        valueLabel.setText(game.getSettings().getInt("tutorial_on_start", 1) == 1 ? "Show Tutorial" : "No Tutorial");
      }
    });
    final VisTextButton nextButton = new VisTextButton(">");
    nextButton.setWidth(UiManager.layoutUnit * 30);
    nextButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != nextButton) {
          return;
        }
        game.getSettings().setInt("tutorial_on_start", 1 - game.getSettings().getInt("tutorial_on_start", 1));
        valueLabel.setText(game.getSettings().getInt("tutorial_on_start", 1) == 1 ? "Show Tutorial" : "No Tutorial");
      }
    });
    final Table rowTable = new ContentTable();
    rowTable.add(prevButton);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(valueLabel).width(UiManager.layoutUnit * 450);
    rowTable.add().width(UiManager.layoutUnit * 10);
    rowTable.add(nextButton);
    contentTable.add(rowTable).row();
    contentTable.add().height(UiManager.layoutUnit * 10).row();
  }

  /**
   * Shows a one-button dialog on UiManager's stage saying the change takes effect after a restart;
   * only the shadows-on-coasters row calls it.
   */
  private void showRestartNotice() {
    ButtonDialog.show(new ButtonDialog("Shadows on Coasters", "Settings will be applied after you restart the " + "app.", new String[]{"Okay"}) {
      // Pressing "Okay" runs no code here.
      @Override
      public void onButtonPressed(int index) {
      }
    }, game.getUiManager().getStage());
  }

  @Override
  public void act(float delta) {
    // Calls super first so children and actions update before the dialog check.
    super.act(delta);

    // A dialog with no parent has been removed from the stage, for example by closing it; clearing
    // the field lets the float rows open a new dialog.
    if (activeDialog != null && !activeDialog.hasParent()) {
      activeDialog = null;
    }
  }
}
