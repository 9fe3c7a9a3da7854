/*
 * Dialog that asks the user to pick one string from either a list or a drop-down select box, as
 * chosen by ChoiceMode, and reports the pick through onChoice. Okay passes the selected index and
 * value of whichever widget was built, then closes. Cancel closes without calling onChoice. When
 * defaultIndex points into items, that item is preselected and a Default button resets the
 * selection to it without closing.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisList;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class ChoiceDialog extends BaseDialog {
	
	public static enum ChoiceMode {LIST, SELECTBOX}
	
	private float width = 600 * UiManager.layoutUnit;
	private float spacing = 10 * UiManager.layoutUnit;
	private ContentTable messageTable;
	private ContentTable buttonTable;
	
	/**
	 * Set only when defaultIndex lies within items; a non-null value is what adds the Default
	 * button.
	 */
	private String defaultValue;
	
	private VisList<String> list;
	private VisSelectBox<String> selectBox;
	
	public ChoiceDialog(String title, String message, String[] items, final int defaultIndex, ChoiceMode mode) {
		super(title, true);
		setWidth(width);
		addCloseButton();
		
		//content
		messageTable = new ContentTable();
		buttonTable = new ContentTable();
		
		// An out-of-range index such as -1 leaves no default value, no preselection and no Default
		// button.
		if (defaultIndex >= 0 && defaultIndex < items.length)
			defaultValue = items[defaultIndex];
		
		//message
		messageTable.add(new VisLabel(message)).expandX().center().row();
		
		//side list/select box
		if (mode == ChoiceMode.LIST) {
			list = new VisList<String>();
			list.setItems(items);
			if (defaultIndex >= 0 && defaultIndex < items.length) list.setSelectedIndex(defaultIndex);
			list.setWidth(UiManager.layoutUnit * 240);
			messageTable.add(list).width(UiManager.layoutUnit * 240);
		}else if (mode == ChoiceMode.SELECTBOX) {
			selectBox = new VisSelectBox<String>();
			selectBox.setItems(items);
			if (defaultIndex >= 0 && defaultIndex < items.length) selectBox.setSelectedIndex(defaultIndex);
			selectBox.setWidth(UiManager.layoutUnit * 240);
			messageTable.add(selectBox).width(UiManager.layoutUnit * 240);
		}
		
		
		//finalise
		add(messageTable).expand().top().center().row();
		
		addSpacer(spacing);
		
		add(buttonTable).expandX().bottom().center();
		
		final VisTextButton okButton = new VisTextButton("Okay");
		final VisTextButton cancelButton = new VisTextButton("Cancel");
		okButton.setWidth(UiManager.layoutUnit * 120);
		cancelButton.setWidth(UiManager.layoutUnit * 120);
		
		buttonTable.add(okButton).width(UiManager.layoutUnit * 120);
		okButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				if (actor != okButton) return;
				// The select box is checked first. In LIST mode selectBox stays null, so the list
				// is read instead. With a null mode neither widget exists, and Okay just closes.
				if (selectBox != null)
					onChoice(selectBox.getSelectedIndex(), selectBox.getSelected());
				else if (list != null)
					onChoice(list.getSelectedIndex(), list.getSelected());
				close();
			}
		});
		cancelButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				if (actor != cancelButton) return;
				close();
			}
		});
		
		// Buttons end up ordered Okay, then a gap and Default when a default exists, then a gap
		// and Cancel.
		if (defaultValue != null) {
			final VisTextButton defaultButton = new VisTextButton("Default");
			defaultButton.setWidth(UiManager.layoutUnit * 120);

			buttonTable.add().width(spacing);
			buttonTable.add(defaultButton).width(UiManager.layoutUnit * 120);
			
			defaultButton.addListener(new ChangeListener() {
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					if (actor != defaultButton) return;
					// The stored index is reused here, and it is known to be in range because
					// defaultValue was set.
					if (selectBox != null)
						selectBox.setSelectedIndex(defaultIndex);
					else if (list != null)
						list.setSelectedIndex(defaultIndex);
				}
			});
		}
		
		buttonTable.add().width(spacing);
		buttonTable.add(cancelButton).width(UiManager.layoutUnit * 120);
		
		messageTable.pack();
		pack();
	}
	
	/**
	 * Unlike ButtonDialog.show, this only adds and centres the dialog and records nothing per
	 * stage.
	 */
	public static void show(ChoiceDialog dialog, Stage stage) {
		stage.addActor(dialog);
		dialog.setPosition(stage.getWidth()/2, stage.getHeight()/2, Align.center);
	}
	
	// subclasses are expected to override this
	public void onChoice(int index, String value) {
		throw null;
	}
	
}
