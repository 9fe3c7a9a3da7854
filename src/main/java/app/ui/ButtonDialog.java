/*
 * Message dialog with a row of text buttons; a subclass reacts to the pressed button's index
 * through onButtonPressed. A static map remembers, per Stage, the dialog last passed to show, so
 * callers can ask whether one is open. Pressing any button or the close button unregisters the
 * dialog and closes it. A dialog never passed to show has a null stage, so hide returns early for
 * it.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

import app.exception.AppException;

import java.util.HashMap;

public class ButtonDialog extends BaseDialog {
	
	/**
	 * Hiding leaves a null value rather than removing the key, which is why isShowing checks the
	 * value as well as the key.
	 */
	private static HashMap<Stage, ButtonDialog> dialogs =
			new HashMap<Stage, ButtonDialog>();
	private Stage stage;
	
	private float width = 450 * UiManager.layoutUnit;
	private float spacing = 10 * UiManager.layoutUnit;
	private ContentTable messageTable;
	private ContentTable buttonTable;
	
	public ButtonDialog(String title, String message, String[] buttons) {
		this(title, message, buttons, 120f);
	}
	
	public ButtonDialog(String title, String message, String[] buttons, float buttonWidth) {
		super(title, true);
		setWidth(width);
		addCloseButton();
		
		//content
		messageTable = new ContentTable();
		buttonTable = new ContentTable();
		
		//top message
		messageTable.add(new VisLabel(message)).expandX().center().row();
		
		//finalise
		add(messageTable).expand().top().center().row();
		
		add(buttonTable).expandX().bottom().center();
		
		for (int i = 0; i < buttons.length; i++) {
			final int index = i;
			
			final ButtonDialog dialog = this;
			final VisTextButton button = new VisTextButton(buttons[i]);
			button.setWidth(UiManager.layoutUnit * buttonWidth);
			button.addListener(new ChangeListener() {
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					// Change events bubble up from child actors, so anything not fired by this
					// button itself is ignored.
					if (actor != button) return;
					onButtonPressed(index);
					hide(dialog, stage);
					close();
				}
			});
			// Spacer cells go between buttons, so three buttons lay out as button, gap, button,
			// gap, button.
			if (i > 0) buttonTable.add().width(spacing);
			buttonTable.add(button).width(UiManager.layoutUnit * buttonWidth);
		}
		
		messageTable.pack();
		pack();
	}
	
	public static void show(ButtonDialog dialog, Stage stage) {
		stage.addActor(dialog);
		dialog.stage = stage;
		dialog.setPosition(stage.getWidth()/2, stage.getHeight()/2, Align.center);
		dialogs.put(stage, dialog);
	}
	
	public static ButtonDialog getDialog(Stage stage) {
		if (stage == null) return null;
		if (!dialogs.containsKey(stage)) return null;
		return dialogs.get(stage);
	}
	
	public static boolean isShowing(Stage stage) {
		if (stage == null) return false;
		return dialogs.containsKey(stage) && dialogs.get(stage) != null;
	}
	
	public static void hide(ButtonDialog dialog, Stage stage) {
		if (stage == null) return;
		// The entry is cleared only while this dialog is still the registered one. Closing an
		// older dialog therefore leaves a newer one shown on the same stage registered.
		if (getDialog(stage) == dialog)
			dialogs.put(stage, null);
	}
	
	@Override
	public void onClose() {
		hide(this, stage);
	}
	
	/**
	 * Subclasses must override this, because the base version throws an AppException for every
	 * button press.
	 */
	public void onButtonPressed(int index) {
		throw new AppException("Please Override This!");
	}
	
}
