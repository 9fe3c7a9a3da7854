/*
 * Confirms overwriting an existing save: button 0, "Save", saves under the listener's name through
 * its screen and collapses that screen's panel, while other buttons do nothing.
 */
package com.evtavio.coastertwo.ui.settings;

import app.ui.ButtonDialog;

class OverwriteConfirmDialog
        extends ButtonDialog {
    final SaveOverwriteListener listener;

    OverwriteConfirmDialog(SaveOverwriteListener listener, String title, String content, String[] buttons) {
        super(title, content, buttons);
        this.listener = listener;
    }

    @Override
    public void onButtonPressed(int button) {
        if (button == 0) {
            listener.screen.saveTo(listener.name);
            listener.screen.panel.collapseIfOpen();
        }
    }
}
