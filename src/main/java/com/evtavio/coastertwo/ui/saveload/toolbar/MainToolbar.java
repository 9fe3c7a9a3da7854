/*
 * Top-level toolbar grid shown inside an expandable panel, with six buttons: New, Save / Load,
 * Track Type, Ride Options, Game Settings and More. Each button except New swaps the panel's
 * content for a newly built screen that shares the same game, world and panel, so moving between
 * screens replaces content rather than stacking it. New asks for confirmation first and then
 * resets the world. The More button builds a MoreToolbar, whose own More button builds a new
 * MainToolbar, so the two toolbars take turns in the same panel.
 */
package com.evtavio.coastertwo.ui.saveload.toolbar;

import app.ui.ButtonDialog;

import app.Game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.ExpandablePanel;
import com.evtavio.coastertwo.ui.settings.SaveLoadScreen;
import com.evtavio.coastertwo.ui.settings.SettingsPanel;
import com.evtavio.coastertwo.ui.settings.ThumbnailGridPanel;
import com.evtavio.coastertwo.ui.settings.TrackShopPanel;
import com.evtavio.coastertwo.ui.settings.TrainSettingsPanel;

public class MainToolbar extends ThumbnailGridPanel {

    private final Game game;
    private final World world;
    private final ExpandablePanel expandablePanel;
    private Button saveLoadButton, rideOptionsButton, trackTypeButton, settingsButton, moreButton, newButton;

    public MainToolbar(Game game, World world, ExpandablePanel expandablePanel) {
        super(game);
        this.game = game;
        this.world = world;
        this.expandablePanel = expandablePanel;
        // init runs only after the fields are assigned, because the listeners it creates capture
        // game, world and expandablePanel.
        init();
    }

    @Override
    protected void init() {
        super.init();

        newButton = addButton("New", "New Coaster", true);
        newButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // ChangeEvents bubble up from child actors, so this guard makes the listener act
                // only when the button itself changed.
                if (actor != newButton) {
                    return;
                }
                ButtonDialog.show(new ButtonDialog("New", "You will lose any unsaved changes.", new String[]{"Okay", "Cancel",}) {
                    @Override
                    public void onButtonPressed(int button) {
                        // Only the first choice, "Okay", resets the world; Cancel just closes the
                        // dialog. Collapsing afterwards closes the panel over the cleared world.
                        if (button == 0) {
                            world.reset();
                            world.finishEdit();
                            expandablePanel.collapseIfOpen();
                        }
                    }
                }, game.getUiManager().getStage());
            }
        });

        saveLoadButton = addButton("FloppyDisk", "Save / Load", true);
        saveLoadButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != saveLoadButton) {
                    return;
                }

                expandablePanel.setContent(new SaveLoadScreen(game, world, expandablePanel));
            }
        });


        trackTypeButton = addButton("Track", "Track Type", true);
        trackTypeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != trackTypeButton) {
                    return;
                }

                expandablePanel.setContent(new TrackShopPanel(game, world, expandablePanel));
            }
        });

        // Unlike the other buttons, the third argument here is not fixed: it is true only while
        // world.changed is false.
        rideOptionsButton = addButton("Paintbrush", "Ride Options", !world.changed);
        rideOptionsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != rideOptionsButton) {
                    return;
                }

                expandablePanel.setContent(new TrainSettingsPanel(game, world, expandablePanel));
            }
        });

        settingsButton = addButton("Wrench", "Game Settings", true);
        settingsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != settingsButton) {
                    return;
                }

                expandablePanel.setContent(new SettingsPanel(game, world, expandablePanel));
            }
        });

        moreButton = addButton("More", "More...", true);
        moreButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != moreButton) {
                    return;
                }

                // A new MoreToolbar is built on every press; the current toolbar instance is not
                // reused.
                expandablePanel.setContent(new MoreToolbar(game, world, expandablePanel));
            }
        });
    }
}
