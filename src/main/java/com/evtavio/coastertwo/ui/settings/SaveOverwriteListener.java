/*
 * Click handler for Save on an existing slot: it ignores events from other actors and clicks made
 * while a ButtonDialog is showing, and otherwise opens an OverwriteConfirmDialog, which reads the
 * screen and name back from this listener.
 */
package com.evtavio.coastertwo.ui.settings;

import app.ui.ButtonDialog;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class SaveOverwriteListener extends ChangeListener {
    final SaveLoadScreen screen;
    final String name;

    SaveOverwriteListener(SaveLoadScreen screen, String name) {
        super();
        this.screen = screen;
        this.name = name;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        if (actor != screen.saveButton)
            return;
        if (ButtonDialog.isShowing(screen.game.getUiManager().getStage())) {
            return;
        }
        ButtonDialog.show(new OverwriteConfirmDialog(this, "Save", "Overwrite existing file?", new String[]{"Save", "Cancel"}), screen.game.getUiManager().getStage());
    }
}
