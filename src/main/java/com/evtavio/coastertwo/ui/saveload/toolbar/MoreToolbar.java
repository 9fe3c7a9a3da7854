/*
 * Secondary toolbar reached from MainToolbar's More button, holding export, import and, when the
 * anchor tracker is ready, AR Mode, plus its own More button leading back. Export writes the
 * world's text form to a file. Import confirms, opens a file picker and applies the chosen file on
 * the render thread. AR Mode runs a chain of dialogs that ends in resetting tracking. Empty cells
 * fill unused slots, so the grid keeps six cells and More lands in the same place as on the main
 * toolbar.
 */
package com.evtavio.coastertwo.ui.saveload.toolbar;

import app.ui.ButtonDialog;

import app.Game;
import game.common.core.platform.FilePicker;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.ExpandablePanel;
import com.evtavio.coastertwo.ui.settings.ThumbnailGridPanel;

public class MoreToolbar extends ThumbnailGridPanel {

    private final Game game;
    private final World world;
    private final ExpandablePanel expandablePanel;
    private Button exportButton, importButton, arButton;
    private Button moreButton;

    public MoreToolbar(Game game, World world, ExpandablePanel expandablePanel) {
        super(game);
        this.game = game;
        this.world = world;
        this.expandablePanel = expandablePanel;
        init();
    }

    @Override
    protected void init() {
        super.init();


        exportButton = addButton("Export", "Export Track", true);
        exportButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != exportButton) {
                    return;
                }

                // The file name falls back to "untitled" while the world has no name or is still
                // loading; a world named Loop exports as Loop.uc2sav. The content is
                // world.toString(), so that method defines the export format.
                game.getFileIo().save((
                        (world.name != null && !world.loading)
                                ? world.name
                                : "untitled") + ".uc2sav", world.toString());
            }
        });


        importButton = addButton("Import", "Import Track", true);
        importButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != importButton) {
                    return;
                }
                // Importing replaces the current track, so the user confirms first; only button 0,
                // "Import", opens the picker.
                ButtonDialog.show(new ButtonDialog("Import Track", "You will lose any unsaved changes.", new String[]{"Import", "Cancel",}) {
                    @Override
                    public void onButtonPressed(int button) {
                        if (button == 0) {
                            // The picker reports through a callback that may not run on the render
                            // thread, which is why both branches below hand their work to
                            // Gdx.app.postRunnable.
                            game.getFileIo().openFilePicker("com.evtavio.coastertwo.uc2sav", new FilePicker.Callback() {
                                @Override
                                public void onResult(final String result, final Exception exception) {
                                    if (exception != null) {
                                        // Like the import below, the error is shown on the render thread.
                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                ButtonDialog.show(new ButtonDialog("Import Track", "Error: " + exception.getMessage(), new String[]{"Okay",}) {
                                                    @Override
                                                    public void onButtonPressed(int button) {
                                                    }
                                                }, game.getUiManager().getStage());
                                            }
                                        });
                                    } else {
                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                // importTrack reports success as a boolean; the
                                                // panel collapses only on success, so a failed
                                                // import leaves this toolbar open.
                                                if (world.importTrack(result)) {
                                                    expandablePanel.collapseIfOpen();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }, game.getUiManager().getStage());
            }
        });

        // The AR button exists only when the anchor tracker reports ready; otherwise an empty cell
        // takes its slot so the cells after it keep their positions.
        if (game.getAnchorTracker().isReady()) {
            arButton = addButton("Ar", "AR Mode", true);
            arButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    if (actor != arButton) {
                        return;
                    }
                    // If tracking is already running, pressing only shows a notice; otherwise two
                    // dialogs must be passed before tracking is reset.
                    if (game.getAnchorTracker().isTracking()) {
                        ButtonDialog.show(new ButtonDialog("AR Mode", "You are already in AR Mode.", new String[]{"Okay",}) {
                            @Override
                            public void onButtonPressed(int button) {

                            }
                        }, game.getUiManager().getStage());
                    } else {
                        ButtonDialog.show(new ButtonDialog("Warning", "AR Mode is experimental.\nYou may want to save your work first.", new String[]{"Proceed", "Cancel",}) {
                            @Override
                            public void onButtonPressed(int button) {
                                if (button == 0) {
                                    ButtonDialog.show(new ButtonDialog("[#FFFF22]Safety Warning[]", "AR Mode involves interacting with the real environment.\n- [#FF2222]Ensure you are in a safe location.[]\n- [#FF2222]Always be aware of your surroundings.[]\n- [#FF2222]Be mindful of other people in your area.[]\n- [#FF2222]Younger children should seek parental supervision.[]",
                                            new String[]{"Okay",}) {
                                        @Override
                                        public void onButtonPressed(int button) {
                                            // The safety dialog has a single button, so any press
                                            // counts as acknowledgement and the button index is
                                            // ignored.
                                            world.resetTracking();
                                            expandablePanel.collapseIfOpen();
                                        }
                                    }, game.getUiManager().getStage());
                                }
                            }
                        }, game.getUiManager().getStage());

                    }
                }
            });
        } else {
            addEmptyCell();
        }


        // Two padding cells: export, import, AR (or its empty cell) and these two make five, which
        // puts More in the sixth slot, matching its position on MainToolbar.
        addEmptyCell();
        addEmptyCell();


        moreButton = addButton("More", "More...", true);
        moreButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != moreButton) {
                    return;
                }

                // Builds a new MainToolbar rather than returning to an earlier instance.
                expandablePanel.setContent(new MainToolbar(game, world, expandablePanel));
            }
        });

    }
}
