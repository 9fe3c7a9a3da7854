/*
 * Lays out a logo above a grid of thumbnail cells, three to a row, where each cell is either a
 * texture button with a caption or an empty placeholder. init builds the logo row and the grid
 * container, and it must run before addButton or addEmptyCell, because gridTable stays null until
 * then. Both adders share the running cellCount, so placeholders and buttons fill the same row
 * sequence.
 */
package com.evtavio.coastertwo.ui.settings;

import app.Game;
import app.ui.ContentTable;
import app.ui.UiManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisLabel;

public class ThumbnailGridPanel extends ContentTable {

  private ContentTable gridTable;
  private ContentTable gridContainer;
  /**
   * Counts the cells added so far. A new row starts whenever this is a multiple of three, so cells
   * 0, 3 and 6 each open a row.
   */
  private int cellCount = 0;
  private final Game game;

  protected ThumbnailGridPanel(Game game) {
    this.game = game;
  }

  protected Button addButton(String textureName, String label, boolean isAllowed) {
    final float GRID_UNIT_MODIFIER = 140;

    float gridUnit = UiManager.layoutUnit * GRID_UNIT_MODIFIER;
    if (cellCount % 3 == 0) {
      gridTable.row();
    }
    Table subTable = new ContentTable();
    Button button = new Button(new TextureRegionDrawable(game.getAssets().regions.get(textureName)));
    // Buttons are 16:9, so their width is 16/9 of the grid unit. With layoutUnit 1 the unit is
    // 140, which gives about 248.9 by 140. The cell adds 30 for the caption, making it 170 tall.
    button.setSize(16 * gridUnit / 9f, gridUnit);
    VisLabel vslabel = new VisLabel(label);
    subTable.add(button).size(16 * gridUnit / 9f, gridUnit).row();
    subTable.add(vslabel).height(UiManager.layoutUnit * 30).center();
    gridTable.add(subTable).size(16 * gridUnit / 9f, gridUnit + (UiManager.layoutUnit * 30)).expand();
    cellCount++;
    // A disallowed entry keeps its cell and caption and is only greyed out and disabled, so later
    // cells keep their grid positions.
    if (!isAllowed) {
      vslabel.setColor(Color.GRAY);
      button.setDisabled(true);
    }
    return button;
  }

  protected void addEmptyCell() {
    final float GRID_UNIT_MODIFIER = 140;

    float gridUnit = UiManager.layoutUnit * GRID_UNIT_MODIFIER;
    if (cellCount % 3 == 0) {
      gridTable.row();
    }
    Table subTable = new ContentTable();
    // The placeholder has the same size as a button cell plus its caption, so the columns stay
    // aligned.
    gridTable.add(subTable).size(16 * gridUnit / 9f, gridUnit + (UiManager.layoutUnit * 30)).expand();
    cellCount++;
  }

  protected void init() {
    TextureRegion coolLogo = game.getAssets().regions.get("Coollogo");
    Image title = new Image(new TextureRegionDrawable(coolLogo));
    float heightTarget = game.getUiManager().getWorldHeight2() / 3f;
    float widthTarget = game.getUiManager().getWorldWidth2() - 200f;
    // ratio starts as the logo width at the target height. A 400x100 region with target height 300
    // gives 1200. If that exceeds a width target of 800, ratio becomes the scale 800/1200, which
    // shrinks the height to 200 while the width stays 800.
    float ratio = ((float) coolLogo.getRegionWidth() / coolLogo.getRegionHeight()) * heightTarget;
    float maxHeight = heightTarget;

    // Shrink the logo to the available width, keeping its aspect ratio
    if (ratio > widthTarget) {
      ratio = widthTarget / ratio;
      heightTarget = heightTarget * ratio;
    } else {
      widthTarget = ratio;
    }
    if (heightTarget > maxHeight) {
      widthTarget = widthTarget * (maxHeight / heightTarget);
      heightTarget = maxHeight;
    }
    title.setHeight(heightTarget);
    title.setWidth(widthTarget);
    this.add().height(100).row();
    this.add(title).center().width(widthTarget).height(heightTarget).expandX().top().row();

    game.getUiManager().getWorldHeight2();

    gridTable = new ContentTable();
    gridContainer = new ContentTable();
    gridContainer.add(gridTable).center().expand();
    this.add(gridContainer).expand();
  }
}
