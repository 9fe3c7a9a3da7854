/*
 * A window for editing a shared TerrainBrushTool: up to four layer colors, the surface texture
 * variant and the texture scale (`strength`). `show` adds it to a stage, centres it and calls
 * `rebuild`. `rebuild` chooses a scenery item from `settings.actionIndex` and builds color rows
 * whose buttons write straight into `settings.layerColor1..4`, followed by the texture rows. Every
 * frame, `act` copies the settings back into those widgets. When `actionIndex` is 2 and
 * `settings.enabled` is set, `act` also forces the item's defaults and greys out the controls.
 */
package com.evtavio.coastertwo.editor;

import app.ui.BaseDialog;
import app.ui.ColorButton;
import app.ui.ContentTable;
import app.ui.InputDialog;
import app.ui.PaddedCheckBox;
import app.ui.UiManager;
import app.geometry.GeoUtils;
import com.evtavio.coastertwo.scenery.SceneryCatalog;
import com.evtavio.coastertwo.scenery.World;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;
import java.util.List;

public class SceneryColorWindow
    extends BaseDialog {
  private PaddedCheckBox useDefaultsCheckbox;
  private VisTextButton  resetDefaultsButton;
  private VisTextButton textureIncreaseButton;
  private VisTextButton textureDecreaseButton;
  private VisTextButton textureScaleButton;
  private VisLabel textureLabel;
  private ContentTable contentTable;

  private float padding;
  private float windowWidth;
  /**
   * The item whose `defaultColors` and `colorNames` drive the rows; when `rebuild` finds no item
   * this stays null and `act` does nothing.
   */
  private       SceneryCatalog.SceneryItem palette          = null;
  /**
   * Kept parallel to `colorSliders`, so index i in both lists belongs to the same row, and `act`
   * indexes them together.
   */
  private final List<VisLabel>             colorLabels      = new ArrayList<VisLabel>();
  private final List<ColorButton>          colorSliders     = new ArrayList<ColorButton>();
  private final TerrainBrushTool           settings;
  private final Color                      enabledColor     = new Color(1f, 1f, 1f, 1f);
  private final Color                      disabledColor    = new Color(0.55f, 0.55f, 0.55f, 1f);
  /**
   * Holds the open scale dialog so a second click does not open another; `act` clears it once the
   * dialog has no parent.
   */
  private transient       InputDialog      scaleDialog      = null;

  public SceneryColorWindow(TerrainBrushTool settings) {
    super("Scenery Color Options", true);
    windowWidth = UiManager.layoutUnit * 600f;
    padding = UiManager.layoutUnit * 10f;
    setWidth(windowWidth);
    addCloseButton();
    this.settings = settings;
  }

  /**
   * The button starts out showing `colorToDisplay`, the item default, but its listener writes into
   * `colorToSet`, a settings color. `act` then resets its base color from that settings color
   * every frame.
   */
  private ColorButton addColorRow(final String labelText, Color colorToDisplay, final Color colorToSet) {
    ContentTable row = new ContentTable();
    VisLabel colorLabel = new VisLabel(labelText);
    row.add(colorLabel).width(UiManager.layoutUnit * 395f);
    ColorButton cb =
        new ColorButton(labelText, colorToDisplay, "Shine", new ColorButton.ColorListener() {
          @Override
          public void onColorChanged(Color c) {
            colorToSet.set(c);
          }
        });
    cb.setColor(Color.WHITE);
    row.add().width(UiManager.layoutUnit * 10f);
    row.add(cb).width(UiManager.layoutUnit * 70f);
    contentTable.add(row).row();
    colorLabels.add(colorLabel);
    colorSliders.add(cb);
    return cb;
  }

  private void buildTextureControls() {
    textureLabel = new VisLabel();
    textureDecreaseButton = new VisTextButton("<");
    textureDecreaseButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        // Change events bubble, so this ignores events fired by any actor other than the button
        // itself.
        if (actor != textureDecreaseButton) {
          return;
        }
        // Wraps backwards: with 4 surface types, a variant of 0 becomes 3.
        if (settings.variant > 0) {
          settings.variant--;
        } else {
          settings.variant = SceneryCatalog.surfaceTypes.length - 1;
        }
      }
    });
    textureIncreaseButton = new VisTextButton(">");
    textureIncreaseButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != textureIncreaseButton) {
          return;
        }
        // Wraps forwards: with 4 surface types, a variant of 3 becomes 0.
        if (settings.variant >= SceneryCatalog.surfaceTypes.length - 1) {
          settings.variant = 0;
        } else {
          settings.variant += 1;
        }
      }
    });

    ContentTable row = new ContentTable();
    contentTable.add(row).left().row();
    row.add(textureDecreaseButton);
    row.add().width(padding);
    // Empty here; `act` fills in the texture name every frame.
    row.add(textureLabel).width(UiManager.layoutUnit * 400f);
    row.add().width(padding);
    row.add(textureIncreaseButton);
  }

  private void buildTextureScaleRow() {
    textureScaleButton = new VisTextButton("Texture Scale");
    textureScaleButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != textureScaleButton) {
          return;
        }
        if (scaleDialog == null) {
          InputDialog.Validator validator = new InputDialog.Validator() {
            @Override
            public String getDefaultValue() {
              return "1.0";
            }

            @Override
            public String getInitialValue() {
              return GeoUtils.formatTwoDecimals(settings.strength);
            }

            @Override
            public void onFloatValue(float v) {
              settings.strength = v;
            }

            @Override
            public String checkFloat(float v) {
              // Returns an error message for values outside .001 to 10000 and null otherwise; for
              // example 0.0005 is rejected.
              if (v < .001f || v > 10000f) {
                return "Must be between .001 and 10000";
              }
              return null;
            }
          };

          scaleDialog = new InputDialog("Set Texture Scale", "Higher Scale = Denser Texture", validator);
          InputDialog.show(scaleDialog, getStage());
        }
      }
    });
    contentTable.add(textureScaleButton).width(UiManager.layoutUnit * 300f).left().row();
  }

  public static void show(SceneryColorWindow w, Stage s) {
    s.addActor(w);
    // Centres on the stage using the window's size as it is before `rebuild` packs the new
    // content.
    w.setPosition(s.getWidth() / 2f, s.getHeight() / 2f, Align.center);
    w.rebuild();
  }

  /**
   * Clears the row lists first so `act` never touches rows from an earlier build. The early
   * returns below leave those lists empty and keep the existing content table attached.
   */
  private void rebuild() {
    colorLabels.clear();
    colorSliders.clear();

    // actionIndex 0: nothing selected, 1: the selected object's item, 2: the chosen object type
    if(settings.actionIndex == 0) {
      return;
    }
    
    SceneryCatalog.SceneryItem s = null;
    if (settings.actionIndex == 1) {
      SceneryCatalog.SceneryItem.ItemInstance obj = settings.selectedObject;
      if (obj != null) {
        s = obj.getItem();
      }
    }
    // If `objectTypeId` is negative the item stays null and the window shows nothing new.
    if (settings.actionIndex == 2 && settings.objectTypeId >= 0) {
      World w = settings.world;
      if (w != null) {
        s = w.getScenery().getItem(settings.objectTypeId);
      }
    }
    palette = s;
    if (palette == null) {
      return;
    }
    if (contentTable != null) {
      // Removes the previous table so repeated `rebuild` calls replace the content instead of
      // stacking it.
      removeActor(contentTable);
    }

    contentTable = new ContentTable();
    boolean enabled = settings.enabled;

    // Type mode (2) gets a "Use Defaults" checkbox bound to `settings.enabled`; the other mode
    // gets a button that copies the defaults once.
    if (settings.actionIndex == 2) {
      useDefaultsCheckbox = new PaddedCheckBox("Use Defaults");
      // Keeps the `setChecked` call that `act` makes every frame from firing this listener and
      // writing back into `settings.enabled`.
      useDefaultsCheckbox.setProgrammaticChangeEvents(false);
      useDefaultsCheckbox.addListener(new ChangeListener() {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
          if (actor != useDefaultsCheckbox) {
            return;
          }
          settings.enabled = useDefaultsCheckbox.isChecked();
        }
      });
      contentTable.add(useDefaultsCheckbox).left().row();
    } else {
      resetDefaultsButton = new VisTextButton("Reset Defaults");
      resetDefaultsButton.addListener(new ChangeListener() {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
          if (actor != resetDefaultsButton) {
            return;
          }
          // Copies only the defaults that exist, up to four; an item with 2 defaults resets only
          // `layerColor1` and `layerColor2`.
          if (palette.defaultColors.length >= 1) {
            settings.layerColor1.set(palette.defaultColors[0]);
          }
          if (palette.defaultColors.length >= 2) {
            settings.layerColor2.set(palette.defaultColors[1]);
          }
          if (palette.defaultColors.length >= 3) {
            settings.layerColor3.set(palette.defaultColors[2]);
          }
          if (palette.defaultColors.length >= 4) {
            settings.layerColor4.set(palette.defaultColors[3]);
          }
        }
      });
      contentTable.add(resetDefaultsButton).width(UiManager.layoutUnit * 300f).left().row();
    }
    contentTable.add().height(padding).row();
    // Adds one row per default color, up to four; `colorNames` is read at the same indices, so it
    // needs at least as many entries.
    if (palette.defaultColors.length >= 1) {
      addColorRow(palette.colorNames[0], palette.defaultColors[0], settings.layerColor1);
    }
    if (palette.defaultColors.length >= 2) {
      addColorRow(palette.colorNames[1], palette.defaultColors[1], settings.layerColor2);
    }
    if (palette.defaultColors.length >= 3) {
      addColorRow(palette.colorNames[2], palette.defaultColors[2], settings.layerColor3);
    }
    if (palette.defaultColors.length >= 4) {
      addColorRow(palette.colorNames[3], palette.defaultColors[3], settings.layerColor4);
    }
    buildTextureControls();
    buildTextureScaleRow();
    contentTable.pack();

    add(contentTable).left().top().expand().row();
    pack();
  }

  @Override
  public void act(float delta) {
    // Runs the base dialog's per-frame behaviour first; the return checks below match the ones in
    // `rebuild`.
    super.act(delta);
    if(settings.actionIndex == 0) {
      return;
    }
    if(palette == null) {
      return;
    }
    if (scaleDialog != null) {
      // Once the dialog is closed, the reference is dropped so the scale button can open a fresh
      // one.
      if (!scaleDialog.hasParent()) {
        scaleDialog = null;
      }
    }
    // True only in type mode with "Use Defaults" checked; in that state the user's choices are
    // overwritten every frame.
    boolean isProps = settings.actionIndex == 2 && settings.enabled;
    if (isProps) {
      if (palette.defaultColors.length >= 1) {
        settings.layerColor1.set(palette.defaultColors[0]);
      }
      if (palette.defaultColors.length >= 2) {
        settings.layerColor2.set(palette.defaultColors[1]);
      }
      if (palette.defaultColors.length >= 3) {
        settings.layerColor3.set(palette.defaultColors[2]);
      }
      if (palette.defaultColors.length >= 4) {
        settings.layerColor4.set(palette.defaultColors[3]);
      }
      // Also pins the texture to the item's surface type and the scale to 1 while defaults are in
      // use.
      settings.variant = palette.surfaceType;
      settings.strength = 1;
    }

    // Each existing row is disabled and greyed while defaults are forced, and always shows the
    // current settings color.
    if (colorSliders.size() >= 1) {
      colorSliders.get(0).setDisabled(isProps);
      colorLabels.get(0).setColor(isProps ? disabledColor : enabledColor);
      colorSliders.get(0).setBaseColor(settings.layerColor1);
    }
    if (colorSliders.size() >= 2) {
      colorSliders.get(1).setDisabled(isProps);
      colorLabels.get(1).setColor(isProps ? disabledColor : enabledColor);
      colorSliders.get(1).setBaseColor(settings.layerColor2);
    }
    if (colorSliders.size() >= 3) {
      colorSliders.get(2).setDisabled(isProps);
      colorLabels.get(2).setColor(isProps ? disabledColor : enabledColor);
      colorSliders.get(2).setBaseColor(settings.layerColor3);
    }
    if (colorSliders.size() >= 4) {
      colorSliders.get(3).setDisabled(isProps);
      colorLabels.get(3).setColor(isProps ? disabledColor : enabledColor);
      colorSliders.get(3).setBaseColor(settings.layerColor4);
    }

    // `settings.variant` indexes `surfaceTypes` directly; the arrow buttons keep it inside the
    // array by wrapping.
    textureLabel.setText("Texture: " + SceneryCatalog.surfaceTypes[settings.variant]);
    Actor a = textureLabel;
    if (isProps) {
      a.setColor(.55f, .55f, .55f, 1f);
    } else {
      a.setColor(1f, 1f, 1f, 1f);
    }
    textureDecreaseButton.setDisabled(isProps);
    textureIncreaseButton.setDisabled(isProps);
    // Scale can't be edited while defaults are forced or while variant 0 is selected.
    textureScaleButton.setDisabled(isProps || settings.variant == 0);

    textureScaleButton.getLabel().setText("Texture Scale: " + GeoUtils.formatTwoDecimals(settings.strength));

    // The checkbox exists only after a type-mode build; this keeps its check mark in step with
    // `isProps`.
    if (useDefaultsCheckbox != null) {
      useDefaultsCheckbox.setChecked(isProps);
    }
  }
}
