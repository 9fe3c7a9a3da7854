/*
 * Grid screen listing the local saves, each shown by its PNG thumbnail after a leading "New" slot,
 * with Save, Load and Delete buttons for the selected slot. init scans the save directory for
 * thumbnails, newest first, and fills parallel lists that buildGrid turns into the grid. onSelect
 * then rebuilds the detail buttons for the chosen name. Saving captures a screenshot first and
 * writes the thumbnail and the save together in the capture callback, while loading and deleting
 * go through confirmation dialogs. Textures created for thumbnails are kept so dispose can release
 * them.
 */
package com.evtavio.coastertwo.ui.settings;

import app.ui.ButtonDialog;
import app.ui.InputDialog;
import app.ui.UiManager;

import app.Game;
import app.engine.core.util.Sample;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.evtavio.coastertwo.camera.SaveFormat;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.ExpandablePanel;
import com.evtavio.coastertwo.ui.ItemGridBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SaveLoadScreen extends ItemGridBase {

    /**
     * Package-private so SaveOverwriteListener can check which button fired; onSelect replaces it
     * on each selection, so it refers to the latest Save button.
     */
    VisTextButton saveButton;
    private VisTextButton loadButton;
    private VisTextButton deleteButton;

    /**
     * drawables and entries3 stay index-aligned: slot 0 is "New" and slot i+1 is the i-th
     * thumbnail file.
     */
    private List<TextureRegionDrawable> drawables;
    private List<Texture> textures;
    private List<Sample<String, String, Color>> entries3;
    /**
     * Passed to the input dialog together with its "A file already exists" message, so it holds
     * every listed save name plus "New".
     */
    private List<String> names;
    private float buttonWidth;

    public SaveLoadScreen(Game game, World session, ExpandablePanel panel) {
        super(game, session, panel);

        this.drawables = new ArrayList<>();
        this.textures = new ArrayList<>();
        this.entries3 = new ArrayList<>();
        this.names = new ArrayList<>();
        // Width in layout units; the buttons multiply it by UiManager.layoutUnit.
        this.buttonWidth = 250.0f;
        init();
    }

    final void saveTo(String name) {
        this.session.name = name;
        // The button stays disabled until the capture callback has written both files, so a second
        // save cannot start in the meantime.
        saveButton.setDisabled(true);

        // a screenshot is stored next to the save as its thumbnail
        game.requestScreenshot(new Game.PixmapCallback() {
            @Override
            public void onCapture(Pixmap pixmap) {
                // -1 selects the default deflate compression and true flips the image vertically.
                // The thumbnail and the .sav share the base name, which Load and Delete rely on.
                PixmapIO.writePNG(SaveFormat.localFile(name + ".png"), pixmap, -1, true);
                SaveFormat.save(session, name);
                saveButton.setDisabled(false);
            }
        });
    }

    private void init() {
        entries3.clear();
        names.clear();
        drawables.clear();

        // Only .png thumbnails are listed, so a save without a thumbnail does not appear in the
        // grid.
        FileHandle[] files = Gdx.files.local(SaveFormat.saveDirectory).list(".png");
        Arrays.sort(files, new Comparator<FileHandle>() {
            @Override
            public int compare(FileHandle a, FileHandle b) {
                // Compares rather than subtracts, so large long timestamps cannot overflow an int;
                // newer files sort first, e.g. files modified at 200 and 100 put 200 first.
                return a.lastModified() == b.lastModified() ? 0 : (a.lastModified() > b.lastModified() ? -1 : 1);
            }
        });


        entries3.add(new Sample<>("New", "New", Color.WHITE));
        names.add("New");
        drawables.add(new TextureRegionDrawable(game.getAssets().regions.get("FloppyDisk_New")));


        for (int i = 0; i < files.length; i++) {
            entries3.add(new Sample<>(files[i].nameWithoutExtension(), files[i].nameWithoutExtension(), Color.WHITE));
            names.add(files[i].nameWithoutExtension());
            Texture t = new Texture(files[i]);
            drawables.add(new TextureRegionDrawable(t));
            textures.add(t);
        }

        names.add("New");

        super.buildGrid(buttonWidth, 3, entries3, drawables, 16.0f / 9.0f, session.name);
    }

    @Override
    public void dispose() {
        // Only thumbnails read from files are disposed; the "New" image is an asset region that
        // this screen does not own.
        for (int i = 0; i < textures.size(); i++) {
            textures.get(i).dispose();
        }
    }

    @Override
    public void onSelect(final String name) {
        float pad = UiManager.layoutUnit * 8.0f;

        saveButton = new VisTextButton("Save");
        saveButton.setWidth(buttonWidth * UiManager.layoutUnit);
        saveButton.setHeight(100.0f * UiManager.layoutUnit);
        // Save is disabled while session.changed is set, whichever slot is selected.
        if (session.changed)
            saveButton.setDisabled(true);
        if (!"New".equals(name)) {
            saveButton.addListener(new SaveOverwriteListener(this, name));
        } else {
            saveButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    if (actor != saveButton)
                        return;

                    // Returns if an input dialog is already on the stage, so repeated clicks do
                    // not stack prompts.
                    if (InputDialog.isShowing(game.getUiManager().getStage())) {
                        return;
                    }

                    InputDialog.showInput("Save", "Please name your coaster:", "", new InputDialog.ValueCallback() {
                        @Override
                        public void accept(String value) {
                            saveTo(value);
                            SaveLoadScreen.this.panel.collapseIfOpen();
                        }
                    }, game.getUiManager().getStage(), names, null, "A file already exists with this name.", null
                    );
                }
            });
        }
        detailContainer.add(saveButton).width(buttonWidth * UiManager.layoutUnit).height(100.0f * UiManager.layoutUnit).row();
        detailContainer.addSpacer(pad);


        loadButton = new VisTextButton("Load");
        loadButton.setWidth(buttonWidth * UiManager.layoutUnit);
        loadButton.setHeight(100.0f * UiManager.layoutUnit);
        // The "New" slot has no file behind it, so Load and Delete start disabled for it.
        if ("New".equals(name)) {
            loadButton.setDisabled(true);
        }
        loadButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != loadButton)
                    return;

                if (ButtonDialog.isShowing(game.getUiManager().getStage())) {
                    return;
                }

                ButtonDialog.show(new ButtonDialog("Load", "Load this file? Unsaved changes will be lost.", new String[]{"Load", "Cancel"}) {

                    @Override
                    public void onButtonPressed(int button) {
                        if (button == 0) {
                            // reload from file
                            session.load(SaveFormat.localFile(name + ".sav").readString(), name);
                            session.changed = false;
                            session.loading = false;
                            SaveLoadScreen.this.panel.collapseIfOpen();
                        }
                    }
                }, game.getUiManager().getStage());
            }
        });
        detailContainer.add(loadButton).width(buttonWidth * UiManager.layoutUnit).height(100.0f * UiManager.layoutUnit).row();
        detailContainer.addSpacer(pad);
        deleteButton = new VisTextButton("Delete");
        deleteButton.setWidth(buttonWidth * UiManager.layoutUnit);
        deleteButton.setHeight(100.0f * UiManager.layoutUnit);
        if ("New".equals(name)) {
            deleteButton.setDisabled(true);
        }
        deleteButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != deleteButton)
                    return;

                if (ButtonDialog.isShowing(game.getUiManager().getStage())) {
                    return;
                }

                ButtonDialog.show(new ButtonDialog("Delete", "Delete this file? This cannot be undone.", new String[]{"Delete", "Cancel"}) {
                    @Override
                    public void onButtonPressed(int button) {
                        if (button == 0) {
                            SaveFormat.localFile(name + ".sav").delete();
                            SaveFormat.localFile(name + ".png").delete();
                            // Rebuilds the lists from disk so the deleted entry disappears from
                            // the grid.
                            SaveLoadScreen.this.init();
                        }
                    }
                }, game.getUiManager().getStage());
            }
        });
        detailContainer.add(deleteButton).width(buttonWidth * UiManager.layoutUnit).height(100.0f * UiManager.layoutUnit).row();


    }
}
