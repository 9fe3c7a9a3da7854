/*
 * Builds and drives a scrollable window of visual options for the track segment that the editor
 * has selected, with one row of arrow buttons or one check box per option. rebuildRows picks the
 * rows from the track type's capability flags and the segment's type. Each row's listeners write
 * straight into the selected segment's fields, cycling through a fixed range of codes. act runs
 * every frame: it rebuilds the rows when the selection changes, and overwrites the fields with the
 * track type's defaults while Use Defaults is on. It then invalidates the segment if its fields
 * changed and sets every built widget's text, check state, colour and enabled state from the
 * segment. A caller constructs the dialog with the editor and places it with showCentered.
 */
package com.evtavio.coastertwo.camera;

import app.ui.BaseDialog;
import app.ui.ContentTable;
import app.ui.PaddedCheckBox;
import app.ui.UiManager;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.evtavio.coastertwo.camera.editor.PieceEditor;
import com.evtavio.coastertwo.rig.TrackSegment;

public class SegmentOptionsDialog extends BaseDialog {
  /**
   * Row widgets below stay null until rebuildRows first builds their row, which is why act tests
   * each label for null before using it.
   */
  private PaddedCheckBox catwalkLeftCheck;
  private PaddedCheckBox catwalkRightCheck;
  private VisLabel supportLabel;
  private VisTextButton supportPrev;
  private VisTextButton supportNext;
  private VisLabel braceLabel;
  private VisTextButton bracePrev;
  private VisTextButton braceNext;
  private VisLabel braceThinnessLabel;
  private VisTextButton braceThinnessPrev;
  private VisTextButton braceThinnessNext;
  private VisLabel spineSizeLabel;
  private VisTextButton spineSizePrev;
  private VisTextButton spineSizeNext;
  private VisLabel spineTaperLabel;
  private VisTextButton spineTaperPrev;
  private VisTextButton spineTaperNext;
  private PaddedCheckBox tunnelCheck;
  private PaddedCheckBox useDefaultsCheck;
  private VisLabel supportTypeLabel;
  private VisTextButton supportTypePrev;
  private VisTextButton supportTypeNext;
  private VisLabel firstSegmentLabel;
  private VisTextButton firstSegmentPrev;
  private VisTextButton firstSegmentNext;
  private VisLabel colorSchemeLabel;
  private VisTextButton colorSchemePrev;
  private VisTextButton colorSchemeNext;
  /**
   * The segment the rows were last built for; act compares it by identity with the editor's
   * selection to decide when to rebuild.
   */
  private TrackSegment lastSettings;
  /** The selected segment's fields as act() last saw them (its save form). */
  private String lastState;
  private VisLabel spineTypeLabel;
  private VisTextButton spineTypePrev;
  private VisTextButton spineTypeNext;
  private VisLabel offsetLabel;
  private VisTextButton offsetPrev;
  private VisTextButton offsetNext;
  private VisLabel spacingLabel;
  private VisTextButton spacingPrev;
  private VisTextButton spacingNext;
  private VisLabel girderShapeLabel;
  private VisTextButton girderShapePrev;
  private VisTextButton girderShapeNext;
  private VisLabel lastSegmentLabel;
  private VisTextButton lastSegmentPrev;
  private VisTextButton lastSegmentNext;
  /**
   * Sizes in layout units scaled by UiManager.layoutUnit, set once in the constructor.
   */
  private float dialogWidth;
  private float dialogHeight;
  private float spacerWidth;
  private float spacerHeight;
  /**
   * Editor that supplies the selected segment and the track; every listener and act read the
   * selection through it at the moment they run, not when the row was built.
   */
  private final PieceEditor context;
  private ContentTable contentTable;
  private VisScrollPane scrollPane;

  public SegmentOptionsDialog(PieceEditor context) {
    // Not modal: act() follows the segment that the editor behind the window selects.
    super("Segment Visual Options", true, false);
    lastSettings = null;
    // The window is 650 by 450 units, rows use a 10-unit spacer between buttons and label, and
    // vertical gaps are 3 units.
    dialogWidth = 650f * UiManager.layoutUnit;
    dialogHeight = 450f * UiManager.layoutUnit;
    spacerWidth = 10f * UiManager.layoutUnit;
    spacerHeight = 3f * UiManager.layoutUnit;
    setWidth(dialogWidth);
    setHeight(dialogHeight);
    addCloseButton();

    this.context = context;

    contentTable = new ContentTable();
    scrollPane = new VisScrollPane(contentTable);
    // The scroll pane takes all free space, so rows beyond the window height scroll instead of
    // growing the dialog.
    add(scrollPane).left().top().expand().row();
    // Lays the pane out, snaps its visible position a quarter of the way down, then sets the
    // target back to the top, so with ScrollPane's smooth scrolling the view moves back up to the
    // top.
    scrollPane.layout();
    scrollPane.setScrollPercentY(.25f);
    scrollPane.updateVisualScroll();
    scrollPane.setScrollPercentY(0f);
    // With no selection this returns at once, and act builds the rows once a segment is selected.
    rebuildRows();
  }

  /**
   * Row that cycles a brake segment's front part type through the track type's frontTypes list.
   */
  private void addFirstSegmentRow() {
    firstSegmentLabel = new VisLabel();
    firstSegmentPrev = new VisTextButton("<");
    firstSegmentPrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            // Change events from descendants bubble through the button, so only events whose
            // target is this very button are handled; every listener in the class keeps this
            // guard.
            if (actor != firstSegmentPrev) {
              return;
            }
            TrackPiece piece = TrackPiece.byName(context.getTrack().type);
            // libGDX Array.indexOf with identity false matches by equals; a type not in the list
            // gives -1.
            int id = piece.frontTypes.indexOf(context.getSelected().getBrakeSetting().type, false);
            id--;
            // Wraps backwards: from the first entry, or from an unfound type (-1 becomes -2), it
            // moves to the last entry.
            if (id < 0) {
              id = piece.frontTypes.size - 1;
            }
            // Stores the chosen type's index, not the type itself; act reads the type back through
            // getBrakeSetting to name it.
            context.getSelected().visualSegmentBrakeExtra = piece.frontTypes.get(id).index;
          }
        });
    firstSegmentNext = new VisTextButton(">");
    firstSegmentNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != firstSegmentNext) {
              return;
            }
            TrackPiece piece = TrackPiece.byName(context.getTrack().type);
            int id = piece.frontTypes.indexOf(context.getSelected().getBrakeSetting().type, false);
            id++;
            // From the last entry it wraps to 0, and an unfound type (-1) also lands on 0, the
            // first entry.
            if (id >= piece.frontTypes.size) {
              id = 0;
            }
            context.getSelected().visualSegmentBrakeExtra = piece.frontTypes.get(id).index;
          }
        });
    {
      // Each row is its own table: previous button, spacer, a label 500 units wide, spacer, next
      // button, added left-aligned as one row of the content table.
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(firstSegmentPrev);
      table.add().width(spacerWidth);
      table.add(firstSegmentLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(firstSegmentNext);
    }
  }

  /**
   * Colour scheme row, built only when the track uses advanced colours and its type has schemes.
   */
  private void addColorSchemeRow() {
    colorSchemeLabel = new VisLabel();
    colorSchemePrev = new VisTextButton("<");
    colorSchemePrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != colorSchemePrev) {
              return;
            }
            // Schemes run 1 to 5 and wrap: 1 goes back to 5, and so does any value at or below 1.
            if (context.getSelected().colorScheme > 1) {
              context.getSelected().colorScheme--;
            } else {
              context.getSelected().colorScheme = 5;
            }
            // The segment is invalidated so the new scheme is applied. The other rows only set
            // fields, which act() picks up by comparing them with the state it last saw.
            context.getSelected().invalidate();
          }
        });
    colorSchemeNext = new VisTextButton(">");
    colorSchemeNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != colorSchemeNext) {
              return;
            }
            // Forward wrap: 5 becomes 1, while values under 5, including 0 or below, step up by
            // one.
            if (context.getSelected().colorScheme < 5) {
              context.getSelected().colorScheme++;
            } else {
              context.getSelected().colorScheme = 1;
            }
            context.getSelected().invalidate();
          }
        });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(colorSchemePrev);
      table.add().width(spacerWidth);
      table.add(colorSchemeLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(colorSchemeNext);
    }
  }

  /**
   * Spine type row, built when the track type has a spine type option.
   */
  private void addSpineTypeRow() {
    // Captured when the row is built; the listeners use these flags, not the segment's type at
    // click time.
    final boolean isChain = context.getSelected().type == 1;
    final boolean isLaunch = context.getSelected().type == 2;
    spineTypeLabel = new VisLabel();
    spineTypePrev = new VisTextButton("<");
    spineTypePrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != spineTypePrev) {
              return;
            }
            // Backward order for most segments is 8, 7, 6, 5, 2 and round again; for chain and
            // launch segments 4 sits between 2 and 8. Codes not listed leave the field unchanged.
            // Example: a launch segment at 2 goes to 4, then 8.
            switch (context.getSelected().visualDoubleSpineSpines) {
              case 2:
                if (isChain || isLaunch) {
                  context.getSelected().visualDoubleSpineSpines = 4;
                  break;
                }
                context.getSelected().visualDoubleSpineSpines = 8;
                break;
              case 4:
                context.getSelected().visualDoubleSpineSpines = 8;
                break;
              case 5:
                context.getSelected().visualDoubleSpineSpines = 2;
                break;
              case 6:
                context.getSelected().visualDoubleSpineSpines = 5;
                break;
              case 7:
                context.getSelected().visualDoubleSpineSpines = 6;
                break;
              case 8:
                context.getSelected().visualDoubleSpineSpines = 7;
                break;
            }
          }
        });
    spineTypeNext = new VisTextButton(">");
    spineTypeNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != spineTypeNext) {
              return;
            }
            // Forward order mirrors the previous button: 2, 5, 6, 7, 8, then back to 2, or through
            // 4 to 2 for chain and launch segments. Example: a chain segment at 8 goes to 4, then
            // 2.
            switch (context.getSelected().visualDoubleSpineSpines) {
              case 2:
                context.getSelected().visualDoubleSpineSpines = 5;
                break;
              case 4:
                context.getSelected().visualDoubleSpineSpines = 2;
                break;
              case 5:
                context.getSelected().visualDoubleSpineSpines = 6;
                break;
              case 6:
                context.getSelected().visualDoubleSpineSpines = 7;
                break;
              case 7:
                context.getSelected().visualDoubleSpineSpines = 8;
                break;
              case 8:
                if (isChain || isLaunch) {
                  context.getSelected().visualDoubleSpineSpines = 4;
                  break;
                }
                context.getSelected().visualDoubleSpineSpines = 2;
                break;
            }
          }
        });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(spineTypePrev);
      table.add().width(spacerWidth);
      table.add(spineTypeLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(spineTypeNext);
    }
  }

  /**
   * Offset row, built for chain, launch and brake segments alike.
   */
  private void addOffsetRow() {
    offsetLabel = new VisLabel();
    offsetPrev = new VisTextButton("<");
    offsetPrev.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != offsetPrev) {
          return;
        }
        // Offset codes run -3 to 3; stepping below -3 wraps to 3, so -3 becomes -4 and then 3.
        int offset = context.getSelected().visualSegmentExtraOffset;
        offset--;
        if (offset < -3) {
          offset = 3;
        }
        context.getSelected().visualSegmentExtraOffset = offset;
      }
    });
    offsetNext = new VisTextButton(">");
    offsetNext.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != offsetNext) {
          return;
        }
        int offset = context.getSelected().visualSegmentExtraOffset;
        offset++;
        // Stepping past 3 wraps to -3.
        if (offset > 3) {
          offset = -3;
        }
        context.getSelected().visualSegmentExtraOffset = offset;

      }
    });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(offsetPrev);
      table.add().width(spacerWidth);
      table.add(offsetLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(offsetNext);
    }
  }

  /**
   * Spacing row, built only for launch and brake segments.
   */
  private void addSpacingRow() {
    spacingLabel = new VisLabel();
    spacingPrev = new VisTextButton("<");
    spacingPrev.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != spacingPrev) {
          return;
        }
        // Spacing codes run 0 to 6 and wrap at both ends; act names them from All through 3 / 4.
        int spacing = context.getSelected().visualSegmentExtraSpacing;
        spacing--;
        if (spacing < 0) {
          spacing = 6;
        }
        context.getSelected().visualSegmentExtraSpacing = spacing;
      }
    });
    spacingNext = new VisTextButton(">");
    spacingNext.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != spacingNext) {
          return;
        }
        int spacing = context.getSelected().visualSegmentExtraSpacing;
        spacing++;
        if (spacing > 6) {
          spacing = 0;
        }
        context.getSelected().visualSegmentExtraSpacing = spacing;
      }
    });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(spacingPrev);
      table.add().width(spacerWidth);
      table.add(spacingLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(spacingNext);
    }
  }

  /**
   * Spine size row, built when the track type has a spine size option.
   */
  private void addSpineSizeRow() {
    spineSizeLabel = new VisLabel();
    spineSizePrev = new VisTextButton("<");
    spineSizePrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != spineSizePrev) {
              return;
            }
            // Spine size codes run 0 to 9; stepping back from 0 wraps to 9.
            if (context.getSelected().visualSpineThickness0123 > 0) {
              context.getSelected().visualSpineThickness0123--;
            } else {
              context.getSelected().visualSpineThickness0123 = 9;
            }
          }
        });
    spineSizeNext = new VisTextButton(">");
    spineSizeNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != spineSizeNext) {
              return;
            }
            // From 9 it wraps to 0.
            if (context.getSelected().visualSpineThickness0123 < 9) {
              context.getSelected().visualSpineThickness0123++;
            } else {
              context.getSelected().visualSpineThickness0123 = 0;
            }
          }
        });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(spineSizePrev);
      table.add().width(spacerWidth);
      table.add(spineSizeLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(spineSizeNext);
    }
  }

  /**
   * Spine taper row, built when the track type has a spine taper option.
   */
  private void addSpineTaperRow() {
    spineTaperLabel = new VisLabel();
    spineTaperPrev = new VisTextButton("<");
    spineTaperPrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != spineTaperPrev) {
              return;
            }
            // Taper codes run 0 to 8, one fewer than spine size, and wrap at both ends.
            if (context.getSelected().visualSpineThickness012 > 0) {
              context.getSelected().visualSpineThickness012--;
            } else {
              context.getSelected().visualSpineThickness012 = 8;
            }
          }
        });
    spineTaperNext = new VisTextButton(">");
    spineTaperNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != spineTaperNext) {
              return;
            }
            if (context.getSelected().visualSpineThickness012 < 8) {
              context.getSelected().visualSpineThickness012++;
            } else {
              context.getSelected().visualSpineThickness012 = 0;
            }
          }
        });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(spineTaperPrev);
      table.add().width(spacerWidth);
      table.add(spineTaperLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(spineTaperNext);
    }
  }

  /**
   * Adds the dialog to the stage first and then centres it; Align.center puts the dialog's centre,
   * using the size set in the constructor, on the stage's midpoint.
   */
  public static void showCentered(SegmentOptionsDialog dialog, Stage stage) {
    stage.addActor(dialog);
    dialog.setPosition(stage.getWidth() * .5f, stage.getHeight() * .5f, Align.center);
  }

  /**
   * Girder shape row, built when the track type has a girder shape option.
   */
  private void addGirderShapeRow() {
    girderShapeLabel = new VisLabel();
    girderShapePrev = new VisTextButton("<");
    girderShapePrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != girderShapePrev) {
              return;
            }
            // Girder tubes cycle 4, 3, 2 backwards and 2, 3, 4 forwards; any other value is left
            // as it is.
            switch (context.getSelected().visualGirderTubes) {
              case 2:
                context.getSelected().visualGirderTubes = 4;
                break;
              case 3:
                context.getSelected().visualGirderTubes = 2;
                break;
              case 4:
                context.getSelected().visualGirderTubes = 3;
                break;
            }
          }
        });
    girderShapeNext = new VisTextButton(">");
    girderShapeNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != girderShapeNext) {
              return;
            }
            switch (context.getSelected().visualGirderTubes) {
              case 2:
                context.getSelected().visualGirderTubes = 3;
                break;
              case 3:
                context.getSelected().visualGirderTubes = 4;
                break;
              case 4:
                context.getSelected().visualGirderTubes = 2;
                break;
            }
          }
        });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(girderShapePrev);
      table.add().width(spacerWidth);
      table.add(girderShapeLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(girderShapeNext);
    }
  }

  /**
   * Like the first-segment row, but cycles a launch segment's rear part type through rearTypes and
   * writes visualSegmentLaunchExtra.
   */
  private void addLastSegmentRow() {
    lastSegmentLabel = new VisLabel();
    lastSegmentPrev = new VisTextButton("<");
    lastSegmentPrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != lastSegmentPrev) {
              return;
            }
            TrackPiece piece = TrackPiece.byName(context.getTrack().type);
            // Identity true makes indexOf match with ==, so only the very same type object is
            // found; otherwise it gives -1 and the wrap below applies.
            int id = piece.rearTypes.indexOf(context.getSelected().getLaunchSetting().type, true);
            id--;
            if (id < 0) {
              id = piece.rearTypes.size - 1;
            }
            context.getSelected().visualSegmentLaunchExtra = piece.rearTypes.get(id).index;
          }
        });
    lastSegmentNext = new VisTextButton(">");
    lastSegmentNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != lastSegmentNext) {
              return;
            }
            TrackPiece piece = TrackPiece.byName(context.getTrack().type);
            int id = piece.rearTypes.indexOf(context.getSelected().getLaunchSetting().type, true);
            id++;
            if (id >= piece.rearTypes.size) {
              id = 0;
            }
            context.getSelected().visualSegmentLaunchExtra = piece.rearTypes.get(id).index;
          }
        });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(lastSegmentPrev);
      table.add().width(spacerWidth);
      table.add(lastSegmentLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(lastSegmentNext);
    }
  }

  /**
   * Metal support row, built when the track type has supports.
   */
  private void addSupportRow() {
    supportLabel = new VisLabel();
    supportPrev = new VisTextButton("<");
    supportPrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != supportPrev) {
              return;
            }
            // Metal supports toggle between -1 and 0: 0 steps down to -1, and -1 goes back to 0.
            if (context.getSelected().visualSupportOptionsMetal > -1) {
              context.getSelected().visualSupportOptionsMetal--;
            } else {
              context.getSelected().visualSupportOptionsMetal = 0;
            }
            // The whole track's model is invalidated here, not only the segment.
            context.getTrack().invalidateModel();
          }
        });
    supportNext = new VisTextButton(">");
    supportNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != supportNext) {
              return;
            }
            // -1 steps up to 0 and 0 wraps to -1, so both buttons toggle the same two codes.
            if (context.getSelected().visualSupportOptionsMetal < 0) {
              context.getSelected().visualSupportOptionsMetal++;
            } else {
              context.getSelected().visualSupportOptionsMetal = -1;
            }
            context.getTrack().invalidateModel();
          }
        });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(supportPrev);
      table.add().width(spacerWidth);
      table.add(supportLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(supportNext);
    }
  }

  /**
   * Empty full-width cell of spacerHeight between rows; the overload below scales it, so 2f gives
   * 6 layout units.
   */
  private void addGap() {
    contentTable.add().height(spacerHeight).row();
  }

  private void addGap(float multiplier) {
    contentTable.add().height(spacerHeight * multiplier).row();
  }

  /**
   * Wood support row, built when the track type offers truss supports.
   */
  private void addSupportTypeRow() {
    supportTypeLabel = new VisLabel();
    supportTypePrev = new VisTextButton("<");
    supportTypePrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != supportTypePrev) {
              return;
            }
            // Wood support codes run -1 to 1 and wrap: -1 goes to 1 backwards and 1 goes to -1
            // forwards; act names them No Supports, Standard Supports and Truss.
            if (context.getSelected().visualSupportOptionsWood > -1) {
              context.getSelected().visualSupportOptionsWood--;
            } else {
              context.getSelected().visualSupportOptionsWood = 1;
            }
            context.getTrack().invalidateModel();
          }
        });
    supportTypeNext = new VisTextButton(">");
    supportTypeNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != supportTypeNext) {
              return;
            }
            if (context.getSelected().visualSupportOptionsWood < 1) {
              context.getSelected().visualSupportOptionsWood++;
            } else {
              context.getSelected().visualSupportOptionsWood = -1;
            }
            context.getTrack().invalidateModel();
          }
        });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(supportTypePrev);
      table.add().width(spacerWidth);
      table.add(supportTypeLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(supportTypeNext);
    }
  }

  /**
   * Brace row, built when the track type has a brace option.
   */
  private void addBraceRow() {
    braceLabel = new VisLabel();
    bracePrev = new VisTextButton("<");
    bracePrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != bracePrev) {
              return;
            }
            // Brace codes run 0 to 2 and wrap at both ends.
            if (context.getSelected().visualSkyrocketBraceType > 0) {
              context.getSelected().visualSkyrocketBraceType--;
            } else {
              context.getSelected().visualSkyrocketBraceType = 2;
            }
          }
        });
    braceNext = new VisTextButton(">");
    braceNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != braceNext) {
              return;
            }
            if (context.getSelected().visualSkyrocketBraceType < 2) {
              context.getSelected().visualSkyrocketBraceType++;
            } else {
              context.getSelected().visualSkyrocketBraceType = 0;
            }
          }
        });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(bracePrev);
      table.add().width(spacerWidth);
      table.add(braceLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(braceNext);
    }
  }

  /**
   * Brace thinness row; act greys it out unless the spine type has a spine.
   */
  private void addBraceThinnessRow() {
    braceThinnessLabel = new VisLabel();
    braceThinnessPrev = new VisTextButton("<");
    braceThinnessPrev.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != braceThinnessPrev) {
              return;
            }
            // With only codes 0 and 1, both buttons simply toggle between them.
            if (context.getSelected().visualIntaminBraceType > 0) {
              context.getSelected().visualIntaminBraceType--;
            } else {
              context.getSelected().visualIntaminBraceType = 1;
            }
          }
        });
    braceThinnessNext = new VisTextButton(">");
    braceThinnessNext.addListener(
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            if (actor != braceThinnessNext) {
              return;
            }
            if (context.getSelected().visualIntaminBraceType < 1) {
              context.getSelected().visualIntaminBraceType++;
            } else {
              context.getSelected().visualIntaminBraceType = 0;
            }
          }
        });
    {
      Table table = new ContentTable();
      contentTable.add(table).left().row();
      table.add(braceThinnessPrev);
      table.add().width(spacerWidth);
      table.add(braceThinnessLabel).width(UiManager.layoutUnit * 500);
      table.add().width(spacerWidth);
      table.add(braceThinnessNext);
    }
  }

  /**
   * Clears and refills the content table for the selected segment. Which rows appear depends on
   * the track type's TrackPiece flags and on the segment's type, and the order of the calls here
   * is the order on screen.
   */
  private void rebuildRows() {
    // With no selection it returns before touching lastSettings or the table, so the old rows stay
    // in place.
    if (context.getSelected() == null) {
      return;
    }
    // Recorded before the rows are built, so act's identity test stops calling this on later
    // frames.
    lastSettings = context.getSelected();
    contentTable.clearChildren();
    final boolean useDefaults = context.getSelected().visualUseDefaults;

    {
      useDefaultsCheck = new PaddedCheckBox("Use Defaults");
      // Programmatic change events are off, so act's setChecked each frame does not fire this
      // listener and write the value back into the segment.
      useDefaultsCheck.setProgrammaticChangeEvents(false);
      useDefaultsCheck.addListener(new ChangeListener() {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
          if (actor != useDefaultsCheck) {
            return;
          }
          // From the next frame act applies, or stops applying, the track type's defaults
          // according to this field.
          context.getSelected().visualUseDefaults = useDefaultsCheck.isChecked();
        }
      });
      contentTable.add(useDefaultsCheck).left().row();
    }

    addGap(2f);

    // The colour row needs both the track's advanced-colours setting and a track type that has
    // colour schemes.
    if (context.getTrack().useAdvancedColors && TrackPiece.byName(context.getTrack().type).hasColorSchemes) {
      addColorSchemeRow();
      addGap();
    }

    {
      tunnelCheck = new PaddedCheckBox("Tunnel");
      tunnelCheck.setProgrammaticChangeEvents(false);
      tunnelCheck.addListener(new ChangeListener() {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
          if (actor != tunnelCheck) {
            return;
          }
          context.getSelected().visualTunnel = tunnelCheck.isChecked();
        }
      });
      contentTable.add(tunnelCheck).left().row();
    }

    addGap(2f);

    // Catwalks show when the track type allows them everywhere, or allows them in chains and this
    // segment's type is 1.
    if (TrackPiece.byName(context.getTrack().type).catwalkAllowed
        || (TrackPiece.byName(context.getTrack().type).catwalkAllowedInChain
        && (context.getSelected().type == 1))) {
      catwalkLeftCheck = new PaddedCheckBox("Catwalk Left");
      catwalkLeftCheck.setProgrammaticChangeEvents(false);
      catwalkLeftCheck.addListener(new ChangeListener() {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
          if (actor != catwalkLeftCheck) {
            return;
          }
          context.getSelected().visualLeftCatwalk = catwalkLeftCheck.isChecked();
        }
      });
      contentTable.add(catwalkLeftCheck).left().row();
      addGap();
      catwalkRightCheck = new PaddedCheckBox("Catwalk Right");
      catwalkRightCheck.setProgrammaticChangeEvents(false);
      catwalkRightCheck.addListener(new ChangeListener() {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
          if (actor != catwalkRightCheck) {
            return;
          }
          context.getSelected().visualRightCatwalk = catwalkRightCheck.isChecked();
        }
      });
      contentTable.add(catwalkRightCheck).left().row();
      addGap(2f);
    }

    // Each of these rows appears only when the track type's matching flag is set, and each is
    // followed by one gap.
    if (TrackPiece.byName(context.getTrack().type).hasSpineType) {
      addSpineTypeRow();
      addGap();
    }

    if (TrackPiece.byName(context.getTrack().type).hasGirderShape) {
      addGirderShapeRow();
      addGap();
    }

    if (TrackPiece.byName(context.getTrack().type).hasSpineTaper) {
      addSpineTaperRow();
      addGap();
    }

    if (TrackPiece.byName(context.getTrack().type).hasSpineSize) {
      addSpineSizeRow();
      addGap();
    }

    if (TrackPiece.byName(context.getTrack().type).hasBrace) {
      addBraceRow();
      addGap();
    }

    if (TrackPiece.byName(context.getTrack().type).hasBraceThinness) {
      addBraceThinnessRow();
      addGap();
    }

    // Segment type: 1 = chain, 2 = launch, 3 = brake.
    if (context.getSelected().type == 2) {
      addGap();
      addLastSegmentRow();
      addGap();
      addOffsetRow();
      addGap();
      addSpacingRow();
      addGap();
    }

    if (context.getSelected().type == 3) {
      addGap();
      addFirstSegmentRow();
      addGap();
      addOffsetRow();
      addGap();
      addSpacingRow();
      addGap();
    }

    if (context.getSelected().type == 1) {
      addGap();
      addOffsetRow();
      addGap();
    }

    // Support rows come last, each framed by gaps.
    if (TrackPiece.byName(context.getTrack().type).hasSupports) {
      addGap();
      addSupportRow();
      addGap();
    }

    if (TrackPiece.byName(context.getTrack().type).hasTrussSupportsOption) {
      addGap();
      addSupportTypeRow();
      addGap();
    }

    // Packs the table to its new size, then resets the scroll to the top in the same way as the
    // constructor.
    contentTable.pack();
    scrollPane.layout();
    scrollPane.setScrollPercentY(.25f);
    scrollPane.updateVisualScroll();
    scrollPane.setScrollPercentY(0f);
  }

  @Override
  public void act(float delta) {
    // Runs the dialog's own actions first, then syncs with the editor.
    super.act(delta);
    // Identity test: selecting another segment, even one with equal fields, rebuilds the rows.
    if (context.getSelected() != lastSettings) {
      rebuildRows();
    }
    // Checked after the rebuild because rebuildRows returns on no selection itself; nothing below
    // runs without a segment.
    if (context.getSelected() == null) {
      return;
    }
    // Called every frame on the selected segment before its fields are read.
    context.getSelected().refreshAll();

    final boolean useDefaults = context.getSelected().visualUseDefaults;

    TrackSegment p = context.getSelected();

    // While Use Defaults is on, the editable fields are overwritten every frame from the track
    // type's values for this segment type, so an edit lasts at most until the next frame; the
    // rows' buttons are disabled meanwhile. The support codes and the colour scheme are not reset
    // here.
    if (useDefaults) {
      p.visualGirderTubes = TrackPiece.byName(context.getTrack().type).getRowSpacing(p.type);
      p.visualDoubleSpineSpines = TrackPiece.byName(context.getTrack().type).getPartSpacing(p.type);
      // Catwalk defaults come from the segment type alone, not from the track type.
      p.visualLeftCatwalk = TrackPiece.isPoweredType(p.type);
      p.visualRightCatwalk = TrackPiece.isLimType(p.type);
      p.visualSkyrocketBraceType = TrackPiece.byName(context.getTrack().type).getLaunchSeats(p.type);
      p.visualIntaminBraceType = TrackPiece.byName(context.getTrack().type).getBraceCount(p.type);
      p.visualSpineThickness012 = TrackPiece.byName(context.getTrack().type).getTrainRows(p.type);
      p.visualSpineThickness0123 = TrackPiece.byName(context.getTrack().type).getTrackLayers(p.type);
      p.visualTunnel = false;
      p.visualSegmentBrakeExtra = TrackPiece.byName(context.getTrack().type).getPrimaryType().index;
      p.visualSegmentLaunchExtra = TrackPiece.byName(context.getTrack().type).getFinType().index;
      // Offset and spacing default to 0, which act names Center and All.
      p.visualSegmentExtraOffset = 0;
      p.visualSegmentExtraSpacing = 0;
    }

    // A field that differs from the state seen last frame rebuilds the segment, as the colour
    // scheme row does, so a row's change shows at once.
    String state = p.toString();
    // lastState starts null, so the first frame with a segment always invalidates it; with
    // defaults on, the overwrite above changes the string only when it alters a field.
    if (!state.equals(lastState)) {
      lastState = state;
      p.invalidate();
    }

    // Check boxes are set every frame from the segment without firing their listeners, since
    // programmatic change events are off.
    useDefaultsCheck.setChecked(useDefaults);

    // tunnelCheck and useDefaultsCheck are built for every segment, so they are used without null
    // tests; the other widgets belong to optional rows.
    tunnelCheck.setDisabled(useDefaults);
    tunnelCheck.setChecked(context.getSelected().visualTunnel);
    if (catwalkLeftCheck != null) {
      catwalkLeftCheck.setDisabled(useDefaults);
      catwalkLeftCheck.setChecked(context.getSelected().visualLeftCatwalk);
    }
    if (catwalkRightCheck != null) {
      catwalkRightCheck.setDisabled(useDefaults);
      catwalkRightCheck.setChecked(context.getSelected().visualRightCatwalk);
    }
    if (colorSchemeLabel != null) {
      int colorScheme = context.getSelected().colorScheme;
      // Scheme 1 is named Main Color Scheme and the others show their number, so 3 gives Color
      // Scheme 3.
      colorSchemeLabel.setText(colorScheme == 1 ? "Main Color Scheme" : "Color Scheme " + colorScheme);
    }
    if (spineTypeLabel != null) {
      // Under defaults the label reads the track type's value, which the defaults block above has
      // just written into the field.
      final int spineType = useDefaults
          ? TrackPiece.byName(context.getTrack().type).getPartSpacing(context.getSelected().type)
          : context.getSelected().visualDoubleSpineSpines;
      String label;
      switch (spineType) {
        case 2:
          label = "Spineless";
          break;
        case 5:
          label = "Single Spine";
          break;
        case 6:
          label = "Double Spine";
          break;
        case 7:
          label = "Single to Double Spine";
          break;
        case 8:
          label = "Double to Single Spine";
          break;
        // Any other code, such as 4, shows as a girder: Chain Girder for type 1, Launch Girder
        // otherwise.
        default:
          label = context.getSelected().type == 1 ? "Chain Girder" : "Launch Girder";
          break;
      }
      spineTypeLabel.setText(label);
      // Grey at .55 marks a row locked by Use Defaults and white an editable one; the other rows
      // use the same two colours.
      if (useDefaults) {
        spineTypeLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        spineTypeLabel.setColor(1f, 1f, 1f, 1f);
      }
      spineTypePrev.setDisabled(useDefaults);
      spineTypeNext.setDisabled(useDefaults);
    }

    if (girderShapeLabel != null) {
      final int girderShape = useDefaults
          ? TrackPiece.byName(context.getTrack().type).getRowSpacing(context.getSelected().type)
          : context.getSelected().visualGirderTubes;
      String label;
      // 4 is Quad, 3 is Tri, and every other value Flat.
      label = girderShape == 4 ? "Quad Girder" : girderShape == 3 ? "Tri Girder" : "Flat Girder";
      girderShapeLabel.setText(label);
      if (useDefaults) {
        girderShapeLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        girderShapeLabel.setColor(1f, 1f, 1f, 1f);
      }
      girderShapePrev.setDisabled(useDefaults);
      girderShapeNext.setDisabled(useDefaults);
    }

    {
      if (spineTaperLabel != null) {
        final int spineThicknessType = useDefaults
            ? TrackPiece.byName(context.getTrack().type).getTrainRows(context.getSelected().type)
            : context.getSelected().visualSpineThickness012;
        // Codes 0 to 8 each have a name; any other code leaves the previous text in place.
        switch (spineThicknessType) {
          case 0:
            spineTaperLabel.setText("Thin Spine");
            break;
          case 1:
            spineTaperLabel.setText("Medium Spine");
            break;
          case 2:
            spineTaperLabel.setText("Thick Spine");
            break;
          case 3:
            spineTaperLabel.setText("Thin To Medium Spine");
            break;
          case 4:
            spineTaperLabel.setText("Thin To Thick Spine");
            break;
          case 5:
            spineTaperLabel.setText("Medium To Thick Spine");
            break;
          case 6:
            spineTaperLabel.setText("Thick To Medium Spine");
            break;
          case 7:
            spineTaperLabel.setText("Thick To Thin Spine");
            break;
          case 8:
            spineTaperLabel.setText("Medium To Thin Spine");
            break;
        }

        if (useDefaults) {
          spineTaperLabel.setColor(.55f, .55f, .55f, 1f);
        } else {
          spineTaperLabel.setColor(1f, 1f, 1f, 1f);
        }
        spineTaperPrev.setDisabled(useDefaults);
        spineTaperNext.setDisabled(useDefaults);
      }
    }

    if (spineSizeLabel != null) {
      final int spineThicknessType = useDefaults
          ? TrackPiece.byName(context.getTrack().type).getTrackLayers(context.getSelected().type)
          : context.getSelected().visualSpineThickness0123;
      // Spine size puts code 0, No Spine, in front of the taper names, so each shared name sits
      // one code higher: 4 here is Thin To Medium, which is 3 in the taper row.
      switch (spineThicknessType) {
        case 0:
          spineSizeLabel.setText("No Spine");
          break;
        case 1:
          spineSizeLabel.setText("Thin Spine");
          break;
        case 2:
          spineSizeLabel.setText("Medium Spine");
          break;
        case 3:
          spineSizeLabel.setText("Thick Spine");
          break;
        case 4:
          spineSizeLabel.setText("Thin To Medium Spine");
          break;
        case 5:
          spineSizeLabel.setText("Thin To Thick Spine");
          break;
        case 6:
          spineSizeLabel.setText("Medium To Thick Spine");
          break;
        case 7:
          spineSizeLabel.setText("Thick To Medium Spine");
          break;
        case 8:
          spineSizeLabel.setText("Thick To Thin Spine");
          break;
        case 9:
          spineSizeLabel.setText("Medium To Thin Spine");
          break;
      }

      if (useDefaults) {
        spineSizeLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        spineSizeLabel.setColor(1f, 1f, 1f, 1f);
      }
      spineSizePrev.setDisabled(useDefaults);
      spineSizeNext.setDisabled(useDefaults);
    }

    if (braceLabel != null) {
      final int braceType = useDefaults
          ? TrackPiece.byName(context.getTrack().type).getLaunchSeats(context.getSelected().type)
          : context.getSelected().visualSkyrocketBraceType;
      String label;
      // 0 is Triangle, 1 is Concave, and any other value Simple.
      label = braceType == 0 ? "Triangle Brace" : braceType == 1 ? "Concave Brace" : "Simple Brace";
      braceLabel.setText(label);
      if (useDefaults) {
        braceLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        braceLabel.setColor(1f, 1f, 1f, 1f);
      }
      bracePrev.setDisabled(useDefaults);
      braceNext.setDisabled(useDefaults);
    }

    if (braceThinnessLabel != null) {
      final int braceThinness = useDefaults
          ? TrackPiece.byName(context.getTrack().type).getBraceCount(context.getSelected().type)
          : context.getSelected().visualIntaminBraceType;
      final int spineType = useDefaults
          ? TrackPiece.byName(context.getTrack().type).getPartSpacing(context.getSelected().type)
          : context.getSelected().visualDoubleSpineSpines;
      // Brace thinness is editable only with a spine, spine codes 5 to 8: Spineless (2) or a
      // girder (4) greys the row out even with defaults off.
      final boolean disabled = useDefaults || (!(spineType == 6 || spineType == 5 || spineType == 7 || spineType == 8));
      // 0 is Normal Brace and any other value Thin Brace.
      String label = braceThinness == 0 ? "Normal Brace" : "Thin Brace";
      braceThinnessLabel.setText(label);
      if (disabled) {
        braceThinnessLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        braceThinnessLabel.setColor(1f, 1f, 1f, 1f);
      }
      braceThinnessPrev.setDisabled(disabled);
      braceThinnessNext.setDisabled(disabled);
    }

    if (firstSegmentLabel != null) {
      // The label comes from the type behind getBrakeSetting, which the row's buttons set through
      // visualSegmentBrakeExtra.
      firstSegmentLabel.setText(context.getSelected().getBrakeSetting().type.label);
      if (useDefaults) {
        firstSegmentLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        firstSegmentLabel.setColor(1f, 1f, 1f, 1f);
      }
      firstSegmentPrev.setDisabled(useDefaults);
      firstSegmentNext.setDisabled(useDefaults);
    }
    if (lastSegmentLabel != null) {
      // The label comes from the type behind getLaunchSetting, which the row's buttons set through
      // visualSegmentLaunchExtra.
      lastSegmentLabel.setText(context.getSelected().getLaunchSetting().type.label);
      if (useDefaults) {
        lastSegmentLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        lastSegmentLabel.setColor(1f, 1f, 1f, 1f);
      }
      lastSegmentPrev.setDisabled(useDefaults);
      lastSegmentNext.setDisabled(useDefaults);
    }

    if (offsetLabel != null) {
      // Brake segments read the front extra and the others the rear extra; for chain segments the
      // value is not used, because the type test comes first.
      final int effectId = context.getSelected().type == 3 ? context.getSelected().visualSegmentBrakeExtra : context.getSelected().visualSegmentLaunchExtra;
      final boolean disabled = useDefaults || (context.getSelected().type != 1 && effectId == TrackPiece.PartEffect.PartType.NONE.index);
      // A disabled row shows Center whatever the stored offset is; the stored value itself is
      // kept.
      int offset = disabled ? 0 : context.getSelected().visualSegmentExtraOffset;
      // The prefix follows the segment type: 3 gives Brake, 1 gives Chain, anything else Launch.
      String prefix = context.getSelected().type == 3
          ? "Brake Offset: " : context.getSelected().type == 1
          ? "Chain Offset: " : "Launch Offset: ";
      switch (offset) {
        case -3:
          offsetLabel.setText(prefix + "Far Left");
          break;
        case -2:
          offsetLabel.setText(prefix + "Left");
          break;
        case -1:
          offsetLabel.setText(prefix + "Near Left");
          break;
        case 0:
          offsetLabel.setText(prefix + "Center");
          break;
        case 1:
          offsetLabel.setText(prefix + "Near Right");
          break;
        case 2:
          offsetLabel.setText(prefix + "Right");
          break;
        case 3:
          offsetLabel.setText(prefix + "Far Right");
          break;
      }
      if (disabled) {
        offsetLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        offsetLabel.setColor(1f, 1f, 1f, 1f);
      }
      offsetPrev.setDisabled(disabled);
      offsetNext.setDisabled(disabled);
    }

    if (spacingLabel != null) {
      final int offset = context.getSelected().type == 3 ? context.getSelected().visualSegmentBrakeExtra : context.getSelected().visualSegmentLaunchExtra;
      // Spacing is editable only when the part is neither NONE nor CHAIN; a launch segment whose
      // rear part is CHAIN greys the row out.
      final boolean disabled = useDefaults || !(offset != TrackPiece.PartEffect.PartType.NONE.index && offset != TrackPiece.PartEffect.PartType.CHAIN.index);
      // Only Use Defaults forces All; a row disabled for another reason still shows the stored
      // spacing.
      int spacing = useDefaults ? 0 : context.getSelected().visualSegmentExtraSpacing;
      String prefix = context.getSelected().type == 3
          ? "Brake Spacing: " : "Launch Spacing: ";
      switch (spacing) {
        case 0:
          spacingLabel.setText(prefix + "All");
          break;
        case 1:
          spacingLabel.setText(prefix + "1 / 2");
          break;
        case 2:
          spacingLabel.setText(prefix + "1 / 3");
          break;
        case 3:
          spacingLabel.setText(prefix + "2 / 3");
          break;
        case 4:
          spacingLabel.setText(prefix + "1 / 4");
          break;
        case 5:
          spacingLabel.setText(prefix + "2 / 4");
          break;
        case 6:
          spacingLabel.setText(prefix + "3 / 4");
          break;
      }
      if (disabled) {
        spacingLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        spacingLabel.setColor(1f, 1f, 1f, 1f);
      }
      spacingPrev.setDisabled(disabled);
      spacingNext.setDisabled(disabled);
    }

    if (supportLabel != null) {
      // Under defaults this shows Standard Supports; otherwise -1 is No Supports and any other
      // code Standard Supports.
      final int supportType = useDefaults ? 0 : context.getSelected().visualSupportOptionsMetal;
      String label;
      switch (supportType) {
        case -1:
          label = "No Supports";
          break;
        default:
          label = "Standard Supports";
          break;
      }
      supportLabel.setText(label);
      if (useDefaults) {
        supportLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        supportLabel.setColor(1f, 1f, 1f, 1f);
      }
      supportPrev.setDisabled(useDefaults);
      supportNext.setDisabled(useDefaults);
    }

    if (supportTypeLabel != null) {
      // Wood codes: 0 is Standard, 1 is Truss, -1 is No Supports; any other code leaves the text
      // as it was.
      final int supportType = useDefaults ? 0 : context.getSelected().visualSupportOptionsWood;
      switch (supportType) {
        case 0:
          supportTypeLabel.setText("Standard Supports");
          break;
        case 1:
          supportTypeLabel.setText("Truss");
          break;
        case -1:
          supportTypeLabel.setText("No Supports");
          break;
      }
      if (useDefaults) {
        supportTypeLabel.setColor(.55f, .55f, .55f, 1f);
      } else {
        supportTypeLabel.setColor(1f, 1f, 1f, 1f);
      }
      supportTypePrev.setDisabled(useDefaults);
      supportTypeNext.setDisabled(useDefaults);
    }
  }
}
