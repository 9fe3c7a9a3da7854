/*
 * Table whose removeActor also deletes the actor's cell and invalidates layout, so no empty cell
 * remains; it returns false for null or for an actor not in this table.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.kotcrab.vis.ui.widget.VisTable;

public class ContentTable extends VisTable {
	
	public void addSpacer(float height) {
		add().height(height).row();
	}

	@Override
	public boolean removeActor(Actor actor) {
		if (actor == null) return false;
		Cell c = this.getCell(actor);
		if (c == null) return false;
		actor.remove();
		getCells().removeValue(c, true);
		invalidate();
		return true;
	}

}
