/*
 * Text button painted in a chosen colour that opens a ColorPickerDialog, seeded with that colour,
 * when clicked. Choosing in the dialog first notifies the registered ColorListeners and then
 * repaints the button through setBaseColor. act calls the empty onUpdate hook each frame for
 * subclasses to fill.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;

public class ColorButton extends VisTextButton {

    /**
     * The default listener does nothing; callers override onColorChanged.
     */
    public static class ColorListener {
        public void onColorChanged(Color newColor) {

        }
    }

    private Color color;
    private ColorPickerDialog dialog;
    private ArrayList<ColorListener> listeners;

    public ColorButton(String title, Color initColor, String alphaLabel, ColorListener listener) {
        super("");
        listeners = new ArrayList<>();
        listeners.add(listener);
        // The button keeps its own Color, copied from initColor, so later edits to the caller's
        // object do not repaint it.
        color = new Color(1f, 1f, 1f, 1f);
        color.set(initColor);
        updateStyle();
        // One dialog per button is reused on every click; its Color.WHITE start is replaced
        // through applyInitialColor before each show.
        dialog = new ColorPickerDialog(title, "", alphaLabel, Color.WHITE) {

            @Override
            public void onColorChosen(Color color) {
                for(ColorListener listener : listeners) {
                    listener.onColorChanged(color);
                }
                setBaseColor(color);
            }
        };
        final ColorButton self = this;
        addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                dialog.applyInitialColor(self.color);
                ColorPickerDialog.show(dialog, getStage());
            }
        });
    }

    /**
     * Copies the skin's default style and swaps the up drawable for white tinted by the colour at
     * full alpha. It then restores the original paddings and minimum sizes so the button keeps its
     * layout size.
     */
    private void updateStyle() {
        TextButtonStyle style = new VisTextButtonStyle(VisUI.getSkin().get("default",
                VisTextButtonStyle.class));
        float bbh = style.up.getBottomHeight();
        float blw = style.up.getLeftWidth();
        float bmh = style.up.getMinHeight();
        float bmw = style.up.getMinWidth();
        float brw = style.up.getRightWidth();
        float bth = style.up.getTopHeight();
        style.up = VisUI.getSkin().newDrawable("white", color.r, color.g, color.b, 1f);
        style.up.setBottomHeight(bbh);
        style.up.setLeftWidth(blw);
        style.up.setMinHeight(bmh);
        style.up.setMinWidth(bmw);
        style.up.setRightWidth(brw);
        style.up.setTopHeight(bth);
        setStyle(style);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        onUpdate();
    }

    public void onUpdate() {

    }

    /**
     * Skips the style rebuild when the colour is unchanged.
     */
    public void setBaseColor(Color color) {
        if(!color.equals(this.color)) {
            this.color.set(color);
            updateStyle();
        }
    }
}
