/*
 * Shop for coaster track types built on the item grid. It lists every TrackPiece name, owned types
 * first in white and the rest after them in grey, in two columns with 16:9 previews, and
 * preselects the coaster's current type. Choosing a type fills the detail column with Select or
 * Purchase, a Demo button when a matching save exists under demo/, and Restore Purchases. Select,
 * a completed purchase and a demo load each change the world and then close the panel through
 * panel.toggle, which disposes this grid and frees the textures it loaded from files.
 */
package com.evtavio.coastertwo.ui.settings;

import app.Game;
import app.iap.IapManager;
import app.ui.ButtonDialog;
import app.ui.UiManager;
import app.engine.core.util.Sample;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.ExpandablePanel;
import com.evtavio.coastertwo.ui.ItemGridBase;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;
import java.util.List;

public class TrackShopPanel extends ItemGridBase {

    /**
     * Width of the detail column and its buttons in layout units; also passed to buildGrid as
     * actionBarWidth.
     */
    private float cell_width = 270f;
    private VisTextButton actionButton;
    private VisTextButton restoreButton;
    private List<TextureRegionDrawable> previews;
    private List<Sample<String, String, Color>> names;
    /**
     * Only textures read straight from files, kept so dispose can release them; atlas regions are
     * not listed.
     */
    private List<Texture> loadedTextures = new ArrayList<>();
    VisTextButton demoButton;

    public TrackShopPanel(Game game, World session, ExpandablePanel panel) {
        super(game, session, panel);
        previews = new ArrayList<>();
        names = new ArrayList<>();
        init();
    }

    /**
     * Adds exactly one label tuple and one preview per call, keeping names and previews
     * index-aligned for buildGrid. The tuple holds the display name, the track key used for
     * selection, and white or grey for owned or not.
     */
    private void addTrack(String name, boolean purchased) {
        names.add(new Sample<>(TrackPiece.byName(name).getName(), name, purchased ? Color.WHITE : Color.GRAY));
        // Preview lookup falls back in order: the previews atlas, then an internal PNG file, then
        // a generic region.
        if (game.getAssets().extraAtlases.get("previews").containsKey(name)) {
            previews.add(new TextureRegionDrawable(game.getAssets().extraAtlases.get("previews").get(name)));
        } else {
            FileHandle fileHandle = Gdx.files.internal("previews/" + name + ".png");
            if (fileHandle.exists()) {
                Texture t = new Texture(fileHandle);
                loadedTextures.add(t);
                t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                previews.add(new TextureRegionDrawable(t));
            } else {
                previews.add(new TextureRegionDrawable(game.getAssets().regions.get("FloppyDisk_New")));
            }
        }
    }

    private void init() {
        // Cleared so that a rerun after restoring purchases rebuilds the lists instead of
        // appending to them.
        names.clear();
        previews.clear();
        // Purchased tracks
        for (int i = 0; i < TrackPiece.names.size(); i++) {
            if (game.getStore().isPurchased(TrackPiece.names.get(i)) || game.getStore().isPurchased("all_track_types")) {
                addTrack(TrackPiece.names.get(i), true);
            }
        }
        // Tracks not yet purchased, shown greyed out after the purchased ones
        for (int i = 0; i < TrackPiece.names.size(); i++) {
            // Exact negation of the first loop's test, so each name is added once; when the
            // all_track_types bundle is owned, this loop adds nothing.
            if (!game.getStore().isPurchased(TrackPiece.names.get(i)) && !game.getStore().isPurchased("all_track_types")) {
                addTrack(TrackPiece.names.get(i), false);
            }
        }
        // The coaster's current type is the preselected key, so buildGrid calls onSelect for it
        // during the build.
        super.buildGrid(cell_width, 2, names, previews, 16 / 9f, session.coaster.type);
    }

    @Override
    public void dispose() {
        for (int i = 0; i < loadedTextures.size(); i++) {
            loadedTextures.get(i).dispose();
        }
    }

    @Override
    public void onSelect(String name) {
        final String trackKey = name;
        boolean owned;
        float buttonSpacing = 8f * UiManager.layoutUnit;

        // Show Purchase or Select based on track ownership
        if (game.getStore().isPurchased(name) || game.getStore().isPurchased("all_track_types")) {
            actionButton = new VisTextButton("Select");
            owned = true;
            actionButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    if (actor != actionButton) {
                        return;
                    }
                    // Clicks are ignored while any dialog is on the stage, here and in the other
                    // listeners.
                    if (ButtonDialog.isShowing(game.getUiManager().getStage())) {
                        return;
                    }
                    session.coaster.setType(trackKey);
                    // Selecting a type restarts riding from index 0 and closes the shop.
                    session.getCameraController().rideIndex = 0;
                    panel.toggle();
                }
            });
        } else {
            actionButton = new VisTextButton("Purchase");
            owned = false;
            actionButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    if (actor != actionButton) {
                        return;
                    }
                    if (ButtonDialog.isShowing(game.getUiManager().getStage())) {
                        return;
                    }
                    int trackCount = game.getStore().getOfferCount() - 1;
                    ButtonDialog.show(new ButtonDialog("Purchase",
                                                       "Purchase all " + trackCount + " track types at a discount?",
                                                       new String[]{"Purchase All", "Just This One", "Cancel"},
                                                       240f) {
                                          @Override
                                          public void onButtonPressed(int index) {
                                              // Index 0 buys the bundle and index 1 buys just this
                                              // track; Cancel has no branch. Both callbacks switch
                                              // the coaster to the chosen type and close the panel
                                              // only after the store reports the purchase.
                                              if (index == 0) {
                                                  game.getStore().purchase("all_track_types", new IapManager.PurchaseCallback() {
                                                      @Override
                                                      public void onPurchased() {
                                                          session.coaster.setType(trackKey);
                                                          panel.toggle();
                                                      }
                                                  });
                                              } else if (index == 1) {
                                                  game.getStore().purchase(trackKey, new IapManager.PurchaseCallback() {
                                                      @Override
                                                      public void onPurchased() {
                                                          session.coaster.setType(trackKey);
                                                          panel.toggle();
                                                      }
                                                  });
                                              }
                                          }
                                      },
                                      game.getUiManager().getStage()
                    );
                }
            });
        }
        actionButton.setWidth(cell_width * UiManager.layoutUnit);
        actionButton.setHeight(100 * UiManager.layoutUnit);
        // Each button is added with an 8-unit spacer below it, stacking Select or Purchase, then
        // Demo, then Restore.
        detailContainer.add(actionButton)
                       .width(cell_width * UiManager.layoutUnit)
                       .height(100 * UiManager.layoutUnit)
                       .row();
        detailContainer.addSpacer(buttonSpacing);

        // Show "Demo" button only when a demo file exists for this track
        FileHandle demoDir = Gdx.files.internal("demo/");
        // Save files are matched by name without extension against the track key; with no match,
        // no Demo button is added.
        for (FileHandle demoFile : demoDir.list(".sav")) {
            if (demoFile.nameWithoutExtension().equals(name)) {
                // Captured so a later click loads this file with the ownership known when the item
                // was selected.
                final FileHandle h = demoFile;
                final String n = name;
                final boolean own = owned;
                demoButton = new VisTextButton("Demo");
                demoButton.addListener(new DemoLoadListener(this, h, n, own));
                demoButton.setWidth(cell_width * UiManager.layoutUnit);
                demoButton.setHeight(100 * UiManager.layoutUnit);
                detailContainer.add(demoButton)
                               .width(cell_width * UiManager.layoutUnit)
                               .height(100 * UiManager.layoutUnit)
                               .row();
                detailContainer.addSpacer(buttonSpacing);
            }
        }

        restoreButton = new VisTextButton("Restore Purchases");
        restoreButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (actor != restoreButton) return;
                if (ButtonDialog.isShowing(game.getUiManager().getStage())) return;
                game.getStore().restorePurchases(new IapManager.RestoreCallback() {
                    @Override
                    public void onRestored() {
                        // Rebuilds the whole grid so colors, order and buttons reflect the
                        // restored purchases.
                        init();
                    }
                });
            }
        });
        restoreButton.setWidth(cell_width * UiManager.layoutUnit);
        restoreButton.setHeight(100 * UiManager.layoutUnit);
        detailContainer.add(restoreButton)
                       .width(cell_width * UiManager.layoutUnit)
                       .height(100 * UiManager.layoutUnit)
                       .row();
        detailContainer.addSpacer(buttonSpacing);
    }

    /**
     * Inner class, so it reaches game through the enclosing shop; it holds the demo file, track
     * key and ownership.
     */
    class DemoLoadListener extends ChangeListener {

        TrackShopPanel shop;
        FileHandle h;
        String n;
        boolean own;

        DemoLoadListener(TrackShopPanel panel, FileHandle handle, String name, boolean owned) {
            this.shop = panel;
            this.h = handle;
            this.n = name;
            this.own = owned;
        }

        @Override
        public void changed(ChangeEvent event, Actor actor) {
            // Only reacts to the Demo button currently stored in shop.demoButton.
            if (actor != shop.demoButton) {
                return;
            }
            if (ButtonDialog.isShowing(game.getUiManager().getStage())) {
                return;
            }
            ButtonDialog.show(
                    new DemoLoadDialog(this,
                            "Demo",
                            "Load the demo? Unsaved changes will be lost.",
                            new String[]{"Load", "Cancel"}),
                    game.getUiManager().getStage());
        }

        /**
         * Confirmation dialog; only the Load button at index 0 acts.
         */
        class DemoLoadDialog extends ButtonDialog {
            DemoLoadListener listener;

            DemoLoadDialog(DemoLoadListener listener, String title, String message, String[] options) {
                super(title, message, options);
                this.listener = listener;
            }

            @Override
            public void onButtonPressed(int index) {
                if (index == 0) {
                    listener.shop.session.load(listener.h.readString(), listener.n);
                    // A demo of a track that is not owned is marked as changed and an owned one as
                    // unchanged; loading is set before the panel closes.
                    listener.shop.session.changed = !listener.own;
                    listener.shop.session.loading = true;
                    listener.shop.panel.toggle();
                }
            }
        }

    }
}
