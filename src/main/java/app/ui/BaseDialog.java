/*
 * Base window for the app's dialogs: it wraps a VisWindow with padding scaled by
 * UiManager.layoutUnit. It also replaces the stock close button with one that runs the onClose
 * hook before closing. Subclasses build content into the window table, call addCloseButton, and
 * may override onClose.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisWindow;

public class BaseDialog extends VisWindow {
	
	public BaseDialog(String title, boolean showCloseButton) {
		this(title, showCloseButton, true);
	}
	
	public BaseDialog(String title, boolean showCloseButton, boolean modal) {
		super(title, showCloseButton);
		setModal(modal);
		// With layoutUnit 2.4 this gives 24 units of side padding, and the top gets 66 units
		// (158.4) to clear the title bar.
		float spacing = 10 * UiManager.layoutUnit;
		getTitleTable().padLeft(spacing);
		pad(spacing);
		padTop(66 * UiManager.layoutUnit);
	}
	
	@Override
	public void addCloseButton() {
		Label titleLabel = getTitleLabel();
		Table buttonTable = getTitleTable();
		VisImageButton b = new VisImageButton("close-window");
		// The negative right padding cancels the window's own right padding so the button sits at
		// the title bar's edge.
		buttonTable.add(b).padRight(-getPadRight() + 0.7f);
		
		b.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				onClose();
				close();
			}
		});

		b.addListener(new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y,int pointer, int button) {
				// Cancelling the touch-down here keeps the window's own listeners from also
				// handling the press on the button.
				event.cancel();
				return true;
			}
		});

		// A centred title that shares the table only with this button gets left padding of twice
		// the button width to offset it.
		if (titleLabel.getLabelAlign() == Align.center && buttonTable.getChildren().size == 2)
			buttonTable.getCell(titleLabel).padLeft(b.getWidth() * 2);

	}
	
	protected void onClose() {
	}
	
	public void addSpacer(float height) {
		add().height(height).row();
	}
	
}
