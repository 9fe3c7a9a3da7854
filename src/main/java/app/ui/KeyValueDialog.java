/*
 * Dialog that lists key/value pairs inside a vertical scroll pane, under an optional heading. Each
 * pair becomes its own nested row table, with the key left-aligned and the value right-aligned.
 * Each column is 300 layout units wide, so a row spans 600 units inside the 700-unit dialog.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;

import app.util.Pair;

import java.util.List;

public class KeyValueDialog extends BaseDialog {

	private float width = 700 * UiManager.layoutUnit;
	
	private ContentTable content;
	
	public KeyValueDialog(String title, String heading, List<Pair<String, String>> values) {
		super(title, true);
		setWidth(width);
		addCloseButton();
		
		//content
		content = new ContentTable();
		
		//heading
		if (heading != null) {
			// A null heading skips both the label and the 10-unit gap beneath it.
			add(new VisLabel(heading)).expandX().center().row();
			add().height(10 * UiManager.layoutUnit).row();
		}
		
		//add values
		for (int i = 0; i < values.size(); i++) {
			// Rows are added in list order, so the first pair appears at the top.
			addRow(values.get(i).getFirst(), values.get(i).getSecond(), i);
		}
		
		//scroll pane
		ScrollPane scroll = new VisScrollPane(content);
		// Layout runs before any scroll position is set, and the scroll target finally rests at 0,
		// the top of the list.
		scroll.layout();
		scroll.setScrollPercentY(0.25f);
		scroll.updateVisualScroll();
		scroll.setScrollPercentY(0);
		add(scroll).top().expand();
		
		content.pack();
		pack();
	}

	private void addRow(String key, String value, int index) {
		ContentTable row = new ContentTable();
		VisLabel keyLabel = new VisLabel(key);
		VisLabel valueLabel = new VisLabel(value);
		valueLabel.setAlignment(Align.right);
		row.add(keyLabel).width(300 * UiManager.layoutUnit).left();
		row.add(valueLabel).width(300 * UiManager.layoutUnit).right();
		content.add(row).row();
	}

}
