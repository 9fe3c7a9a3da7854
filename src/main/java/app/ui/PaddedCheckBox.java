/*
 * Check box whose label is padded ten layout units from the box.
 */
package app.ui;

import com.kotcrab.vis.ui.widget.VisCheckBox;

public class PaddedCheckBox extends VisCheckBox {

    public PaddedCheckBox(String name) {
        super(name);
        getLabelCell().padLeft(UiManager.layoutUnit * 10);
    }
}
