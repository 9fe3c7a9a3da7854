/*
 * Modal single-line text prompt whose checks and results come from a Validator. Okay runs validate
 * on the text. A non-null message is shown in red and keeps the dialog open; otherwise
 * onTextAccepted runs, onFloatValue follows when the text parses as a number, and the dialog
 * closes. A static map records the dialog shown on each stage so other code can ask whether one is
 * up: show registers it, and close or onClose clears it. showInput builds a text-only validator
 * from blocklists and routes accepted text to a ValueCallback.
 */
package app.ui;

import app.geometry.GeoUtils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.HashMap;
import java.util.List;

public class InputDialog extends BaseDialog {

    /**
     * Default validation accepts any text Float.parseFloat reads, then defers to checkFloat, where
     * null means valid. getInitialValue and getDefaultValue throw a NullPointerException here, and
     * the constructor calls both, so every subclass overrides them. A null default hides the
     * Default button.
     */
    public static class Validator {
        public String validate(String value) {
            GeoUtils.parseFloatSafe(value);
            try {
                return checkFloat(Float.parseFloat(value));
            }
            catch(Exception e) {
                return "Not a valid number.";
            }
        }
        public String checkFloat(float f) {
            return null;
        }
        public String getInitialValue() {
            throw null;
        }
        public String getDefaultValue() {
            throw null;
        }
        public void onTextAccepted(String text) {
        }
        public void onFloatValue(float f) {
        }
    }

    /**
     * The base accept throws a NullPointerException; callers override it.
     */
    public static class ValueCallback {
        public void accept(String input) {
            throw null;
        }

    }

    private Stage stage;
    private float width;
    private float padding;
    private VisLabel errorLabel;
    private ContentTable buttonTable;
    private ContentTable contentTable;
    /**
     * One entry per stage; hide leaves the key in place but maps it to null.
     */
    private static HashMap<Stage, InputDialog> dialogsByStage = new HashMap<>();
    private NotifyingTextField textField;

    public InputDialog(String title, String message, Validator validator) {
        super(title, true);
        width = 700f * UiManager.layoutUnit;
        padding = 10f * UiManager.layoutUnit;
        setWidth(width);
        setHeight(300f * UiManager.layoutUnit);
        contentTable = new ContentTable();
        buttonTable = new ContentTable();
        contentTable.add(new VisLabel(message)).expandX().center().row();
        errorLabel = new VisLabel();
        contentTable.add(errorLabel).expandX().center().row();
        errorLabel.setColor(1f, 0f, 0f, 1f);
        textField = new NotifyingTextField();
        textField.setWidth(width - padding * 2);
        textField.setText(validator.getInitialValue());
        contentTable.add(textField).width(width - padding * 2).row();
        add(contentTable).expand().top().center().row();
        addSpacer(padding);
        add(buttonTable).expandX().bottom().center();
        final VisTextButton okayButton = new VisTextButton("Okay");
        final VisTextButton cancelButton = new VisTextButton("Cancel");
        okayButton.setWidth(130f * UiManager.layoutUnit);
        cancelButton.setWidth(130f * UiManager.layoutUnit);
        buttonTable.add(okayButton).width(130f*UiManager.layoutUnit);
        okayButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if(actor != okayButton) return;
                String errorMessage = validator.validate(textField.getText());
                if(errorMessage != null) {
                    errorLabel.setText(errorMessage);
                    return;
                }
                validator.onTextAccepted(textField.getText());
                // Number handling is separate from validate, so text accepted by a non-numeric
                // validator still reaches onFloatValue whenever it happens to parse.
                float value = GeoUtils.parseFloatSafe(textField.getText());
                if(!Float.isNaN(value)) {
                    validator.onFloatValue(value);
                }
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
        // getDefaultValue is asked again on each click, so the button fills in the value current
        // at that moment.
        if(validator.getDefaultValue() != null) {
            final VisTextButton defaultButton = new VisTextButton("Default");
            defaultButton.setWidth(130f * UiManager.layoutUnit);
            buttonTable.add().width(padding);
            buttonTable.add(defaultButton).width(130f*UiManager.layoutUnit);
            defaultButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    if(actor != defaultButton) return;
                    textField.setText(validator.getDefaultValue());
                }
            });
        }
        buttonTable.add().width(padding);
        buttonTable.add(cancelButton).width(130f*UiManager.layoutUnit);

    }

    /**
     * Places the dialog at three quarters of the stage height, then focuses the field and selects
     * all its text so typing replaces the initial value.
     */
    public static void show(InputDialog dialog, Stage stage) {
        stage.addActor(dialog);
        dialog.stage = stage;
        dialog.setPosition(stage.getWidth()/2, stage.getHeight() * 3 / 4, Align.center);
        dialog.textField.focusField();
        dialog.textField.selectAll();
        dialogsByStage.put(stage, dialog);
    }

    public static InputDialog getDialog(Stage stage) {
        if(stage == null) return null;
        if(!dialogsByStage.containsKey(stage)) {
            return null;
        }
        return dialogsByStage.get(stage);
    }

    /**
     * True only when the stage has a dialog registered that has not yet been hidden.
     */
    public static boolean isShowing(Stage stage) {
        boolean showing = false;
        if(stage == null) return showing;
        if(dialogsByStage.containsKey(stage)) {
            showing = dialogsByStage.get(stage) != null;
        }
        return showing;
    }

    public static void showInput(String title, String message, String defaultValue, final ValueCallback callback,
                                 Stage stage, final List<String> checkList, final List<String> containsList, final String checkListError, final String containsListError) {
        InputDialog dialog = new InputDialog(title, message, new Validator() {
            @Override
            public String getDefaultValue() {
                return null;
            }

            @Override
            public String validate(String value) {
                // Checks run in order: a case-insensitive exact match against checkList, then a
                // case-sensitive substring test against containsList, then emptiness. For example,
                // with checkList ["Main"], the input "main" returns checkListError.
                if(checkList != null) {
                    for(String check : checkList) {
                        if(check.toLowerCase().equals(value.toLowerCase())) {
                            return checkListError;
                        }
                    }
                }
                if(containsList != null) {
                    for(String check : containsList) {
                        if(value.contains(check)) {
                            return containsListError;
                        }
                    }
                }
                if(value.length() == 0) {
                    return "Cannot be empty.";
                }
                return null;
            }

            @Override
            public String getInitialValue() {
                return defaultValue;
            }

            // onFloatValue keeps the no-op default, so only the text callback fires.
            @Override
            public void onTextAccepted(String text) {
                callback.accept(text);
            }
        });
        InputDialog.show(dialog, stage);
    }

    /**
     * Clears the entry only when this dialog is the registered one, so closing an older dialog
     * leaves a newer one on the same stage marked as showing. A null stage, as on a dialog never
     * shown, is ignored.
     */
    public static void hide(InputDialog dialog, Stage stage) {
        if(stage == null) {
            return;
        }
        if(getDialog(stage) == dialog) {
            dialogsByStage.put(stage, null);
        }
    }

    @Override
    public void onClose() {
        hide(this, stage);
    }

    @Override
    public void close() {
        // Hides any on-screen keyboard and unregisters before the base close runs.
        Gdx.input.setOnscreenKeyboardVisible(false);
        hide(this, stage);
        super.close();
    }

}
