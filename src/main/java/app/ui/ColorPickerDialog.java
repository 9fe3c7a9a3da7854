/*
 * Modal colour editor with red, green and blue sliders, an alpha slider only when an alpha label
 * is given, a hex field, a preview swatch and Okay, Reset, Cancel, Copy and Paste buttons.
 * currentColor is the value being edited: each slider writes one channel into it and rewrites the
 * hex text. The hex field, Reset and Paste set currentColor directly and then move the sliders to
 * match. initialColor is what Reset and resetSliders return to, and applyInitialColor replaces it
 * before a reopen. Okay hands a copy of currentColor to onColorChosen, which callers override.
 */
package app.ui;

import app.geometry.GeoUtils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Null;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSlider;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class ColorPickerDialog extends BaseDialog {

    private float dialogWidth;
    private float padding;
    /**
     * Held as copies so the caller's Color objects are not written to.
     */
    private Color initialColor;
    private Color currentColor;
    /**
     * A non-null label adds the alpha slider and switches the hex text and hex parsing to the
     * alpha form.
     */
    private String alphaLabel = null;
    private ContentTable titleTable;
    private ContentTable buttonTable;
    private ContentTable contentTable;
    private ContentTable slidersTable;
    private ContentTable previewTable;
    private VisSlider blueSlider;
    private VisSlider redSlider;
    private VisSlider greenSlider;
    private VisSlider alphaSlider;
    private NotifyingTextField hexField;

    /**
     * Shared by every picker for Copy and Paste; null until the first Copy.
     */
    public static Color clipboard;

    public ColorPickerDialog(String title, String hint, @Null String alphaLabel, Color initialColor) {
        super(title, true);
        dialogWidth = 800f * UiManager.layoutUnit;
        padding = 10f * UiManager.layoutUnit;
        this.initialColor = new Color();
        currentColor = new Color();
        this.alphaLabel = alphaLabel;
        this.initialColor.set(initialColor);

        setWidth(dialogWidth);
        addCloseButton();

        titleTable = new ContentTable();
        buttonTable = new ContentTable();
        VisLabel label = new VisLabel(hint);
        titleTable.add(label).expandX().center().row();
        contentTable = new ContentTable();
        slidersTable = new ContentTable();
        // Each channel slider runs from 0 to 1 in steps of 0.001.
        redSlider = new VisSlider(0f,1f,0.001f,false);
        redSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                // Ignores change events targeted at other actors. The other three channels are
                // read from currentColor, so only this one changes.
                if(actor != redSlider) return;
                updateColorFromSliders(redSlider.getValue(), currentColor.g, currentColor.b,
                        currentColor.a);
            }
        });
        redSlider.setWidth(400*UiManager.layoutUnit);
        slidersTable.add(new VisLabel("R:")).width(30*UiManager.layoutUnit);
        slidersTable.add().width(10*UiManager.layoutUnit);
        slidersTable.add(redSlider).width(400*UiManager.layoutUnit).expand().row();
        slidersTable.add().height(5*UiManager.layoutUnit).row();
        greenSlider = new VisSlider(0f,1f,0.001f, false);
        greenSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if(actor != greenSlider) return;
                updateColorFromSliders(currentColor.r, greenSlider.getValue(), currentColor.b,
                        currentColor.a);
            }
        });
        greenSlider.setWidth(400*UiManager.layoutUnit);
        slidersTable.add(new VisLabel("G:")).width(30*UiManager.layoutUnit);
        slidersTable.add().width(10*UiManager.layoutUnit);
        slidersTable.add(greenSlider).width(400*UiManager.layoutUnit).expand().row();
        slidersTable.add().height(5*UiManager.layoutUnit).row();
        blueSlider = new VisSlider(0f,1f,0.001f, false);
        blueSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if(actor != blueSlider) return;
                updateColorFromSliders(currentColor.r, currentColor.g, blueSlider.getValue(),
                        currentColor.a);
            }
        });
        blueSlider.setWidth(400*UiManager.layoutUnit);
        slidersTable.add(new VisLabel("B:")).width(30*UiManager.layoutUnit);
        slidersTable.add().width(10*UiManager.layoutUnit);
        slidersTable.add(blueSlider).width(400*UiManager.layoutUnit).expand().row();
        slidersTable.add().height(5*UiManager.layoutUnit).row();
        // The alpha row is its own table spanning the three slider columns, which gives its label
        // a wider cell than the one-letter labels.
        if(alphaLabel != null) {
            Table a = new ContentTable();
            alphaSlider = new VisSlider(0f,1f,0.001f, false);
            alphaSlider.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    if(actor != alphaSlider) return;
                    updateColorFromSliders(currentColor.r, currentColor.g, currentColor.b,
                            alphaSlider.getValue());
                }
            });
            alphaSlider.setWidth(400*UiManager.layoutUnit);
            a.add(new VisLabel(alphaLabel + ":")).width(200*UiManager.layoutUnit);
            a.add().width(10*UiManager.layoutUnit);
            a.add(alphaSlider).width(230*UiManager.layoutUnit);
            slidersTable.add(a).colspan(3).expand().row();
            slidersTable.add().height(5*UiManager.layoutUnit).row();
        }
        contentTable.add(slidersTable);
        contentTable.add().width(10*UiManager.layoutUnit);
        // The preview must exist before setCurrentColor is called, since that method sets its
        // background.
        previewTable = new ContentTable();
        setCurrentColor(this.initialColor == null ? Color.WHITE : this.initialColor);
        previewTable.setSize(100*UiManager.layoutUnit, 100*UiManager.layoutUnit);
        contentTable.add(previewTable).width(200*UiManager.layoutUnit).height(200*UiManager.layoutUnit);
        setCurrentColor(this.initialColor);
        hexField = new NotifyingTextField();
        hexField.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if(actor != hexField) return;
                // Valid text resets the field tint to white and is parsed with alpha only when the
                // alpha slider exists. Invalid text tints the field red and leaves the colour
                // unchanged.
                if(GeoUtils.isHexColor(hexField.getText())) {
                    hexField.setColor(Color.WHITE);
                    Color parsed = new Color();
                    GeoUtils.parseHexColor(parsed, hexField.getText(), alphaLabel != null);
                    setCurrentColor(parsed);
                    // currentColor is set before the sliders move, so any slider change handling
                    // reads the parsed channels.
                    syncSlidersToCurrent();
                }
                else {
                    hexField.setColor(Color.RED);
                }
            }
        });
        hexField.setWidth(400*UiManager.layoutUnit);
        Table hexTable = new ContentTable();
        hexTable.add(new VisLabel("Hex:")).width(70*UiManager.layoutUnit);
        hexTable.add().width(10*UiManager.layoutUnit);
        hexTable.add(hexField).left().width(200*UiManager.layoutUnit).expandX().row();

        add(titleTable).expand().top().center().row();
        add(hexTable).left().width(280 * UiManager.layoutUnit).expandX().row();
        add(contentTable).expand().row();
        addSpacer(padding);
        add(buttonTable).expandX().bottom().center();
        VisTextButton okayButton = new VisTextButton("Okay");
        VisTextButton cancelButton = new VisTextButton("Cancel");
        okayButton.setWidth(120f * UiManager.layoutUnit);
        cancelButton.setWidth(120f * UiManager.layoutUnit);
        buttonTable.add(okayButton).width(120f*UiManager.layoutUnit);
        okayButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if(actor != okayButton) return;
                // Passes a copy so the receiver can keep it while this dialog goes on editing
                // currentColor.
                onColorChosen(new Color(currentColor));
                close();
            }
        });
        cancelButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if(actor != cancelButton) return;
                close();
            }
        });
        if(this.initialColor != null) {
            VisTextButton resetButton = new VisTextButton("Reset");
            resetButton.setWidth(120f * UiManager.layoutUnit);
            buttonTable.add().width(padding);
            buttonTable.add(resetButton).width(120f*UiManager.layoutUnit);
            resetButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    if(actor != resetButton) return;
                    // Restores initialColor, which applyInitialColor sets to the colour the dialog
                    // was last opened with.
                    setCurrentColor(ColorPickerDialog.this.initialColor);
                    resetSliders();
                }
            });
        }
        buttonTable.add().width(padding);
        buttonTable.add(cancelButton).width(120f*UiManager.layoutUnit);

        VisTextButton copyButton = new VisTextButton("Copy");
        copyButton.setWidth(120f * UiManager.layoutUnit);
        buttonTable.add().width(padding);
        buttonTable.add(copyButton).width(120f*UiManager.layoutUnit);
        copyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if(actor != copyButton) return;
                // Created lazily, then overwritten in place, so every dialog sees the same object.
                if(clipboard == null) {
                    clipboard = new Color();
                }
                clipboard.set(currentColor);
            }
        });
        VisTextButton pasteButton = new VisTextButton("Paste");
        pasteButton.setWidth(120f * UiManager.layoutUnit);
        buttonTable.add().width(padding);
        buttonTable.add(pasteButton).width(120f*UiManager.layoutUnit);
        pasteButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if(actor != pasteButton) return;
                // Paste does nothing until some picker has copied.
                if(clipboard != null) {
                    setCurrentColor(clipboard);
                    syncSlidersToCurrent();
                }
            }
        });

        // Runs last, after hexField and previewTable exist, since slider change handling writes to
        // both.
        resetSliders();
        titleTable.pack();
        pack();
    }

    /**
     * Adds the dialog to the stage and centres it on the stage's midpoint.
     */
    public static void show(ColorPickerDialog dialog, Stage stage) {
        stage.addActor(dialog);
        dialog.setPosition(stage.getWidth()/2, stage.getHeight()/2, Align.center);
    }

    /**
     * The preview ignores alpha and is drawn fully opaque. The hex text is RGB without an alpha
     * label and RGBA with one.
     */
    private void updateColorFromSliders(float r, float g, float b, float a) {
        currentColor.set(r,g,b,a);
        previewTable.setBackground(VisUI.getSkin().newDrawable("white", currentColor.r, currentColor
                .g, currentColor.b, 1f));
        hexField.setText(alphaLabel == null ? GeoUtils.toHexRgb(r,g,b) : GeoUtils.toHexRgba(r,g,b,a));
    }

    /**
     * Updates only the colour and the preview; hexField and the sliders keep their values until
     * the caller syncs them.
     */
    private void setCurrentColor(Color color) {
        this.currentColor.set(color);
        previewTable.setBackground(VisUI.getSkin().newDrawable("white", color.r, color.g, color
                .b, 1f));
    }

    /**
     * Moves the sliders to initialColor, not currentColor; the alpha slider is touched only when
     * it exists.
     */
    private void resetSliders() {
        redSlider.setValue(initialColor.r);
        greenSlider.setValue(initialColor.g);
        blueSlider.setValue(initialColor.b);
        if(alphaSlider != null) {
            alphaSlider.setValue(initialColor.a);
        }
    }

    private void syncSlidersToCurrent() {
        redSlider.setValue(currentColor.r);
        greenSlider.setValue(currentColor.g);
        blueSlider.setValue(currentColor.b);
        if(alphaSlider != null) {
            alphaSlider.setValue(currentColor.a);
        }
    }

    /**
     * The base version throws a NullPointerException, so any dialog whose Okay can be pressed
     * needs an override, as ColorButton provides.
     */
    public void onColorChosen(Color color) {
        throw null;
    }

    /**
     * Sets initialColor, moves the sliders to it and then sets currentColor and the preview, so
     * all three agree on the given colour before the dialog is shown.
     */
    public void applyInitialColor(Color color) {
        initialColor.set(color);
        resetSliders();
        setCurrentColor(color);
    }
}
