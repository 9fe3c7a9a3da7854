/*
 * Text field that tells its FocusHandlers whenever its keyboard focus actually changes, and gives
 * up focus when Enter is typed. The focus listener compares the new state with the stored flag
 * first, so a repeated event carrying the same state notifies no one.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.ArrayList;
import java.util.List;

public class NotifyingTextField extends VisTextField {
	
	public static class FocusHandler {
		public void onFocusChanged(boolean focused) {
		}
	}
	
	private boolean focused = false;
	private List<FocusHandler> focusHandlers = new ArrayList<NotifyingTextField.FocusHandler>();
	
	public NotifyingTextField() {
		super();
		final NotifyingTextField self = this;
		addListener(new FocusListener() {
			@Override
			public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
				if (actor != self) return;
				if (focused != self.focused) for (FocusHandler h : focusHandlers) h.onFocusChanged(focused);
				NotifyingTextField.this.focused = focused;
			}
		});
		setTextFieldListener(new TextFieldListener() {
			@Override public void keyTyped(VisTextField textField, char c) {
				// Unfocusing the stage fires the focus-lost event, which then reaches the handlers
				// through the listener above.
				if (c == '\n') getStage().unfocusAll();
			}
		});
	}

	
}
