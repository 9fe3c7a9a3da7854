/*
 * Abstract scrollable grid of selectable items, each a preview button over a label, with a fixed
 * detail column on the left that shows the chosen item's large preview, its name and the controls
 * a subclass adds. A subclass calls buildGrid with index-aligned label and preview lists. Clicking
 * a cell, or passing a matching selectedKey, highlights that entry, clears the detail area, calls
 * onSelect with the item's key and shows its preview. ExpandablePanel calls dispose when it
 * closes.
 */
package com.evtavio.coastertwo.ui;

import app.Game;
import app.ui.ContentTable;
import app.ui.UiManager;
import app.engine.core.util.JsonHelper;
import app.engine.core.util.Sample;
import com.evtavio.coastertwo.scenery.World;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemGridBase extends ContentTable {
  protected ContentTable itemContainer;
  protected ContentTable detailContainer;
  /**
   * Both button colors are opaque white, so selection visibly changes only the label tint.
   */
  private final Color selectedButtonColor = new Color(1, 1, 1, 1);
  private final Color normalButtonColor = new Color(1, 1, 1, 1);
  private final Color selectedLabelColor = new Color(1, 1, 0.2f, 1);
  private final Color normalLabelColor = new Color(1, 1, 1, 0.5f);
  /**
   * One record per built cell: label, its base color, button and preview; the highlight code walks
   * it to undo the previous selection.
   */
  private final List<JsonHelper<VisLabel, Color, Button, TextureRegionDrawable>> entries = new ArrayList<>();
  public final Game game;
  protected final World session;
  public final ExpandablePanel panel;
  protected ScrollPane scrollPane;
  private ContentTable scrollWrap;
  private ContentTable detailColumn;
  private ContentTable previewColumn;
  private Image previewImage;
  private VisLabel nameLabel;

  public ItemGridBase(Game game, World session, ExpandablePanel panel) {
    this.game = game;
    this.session = session;
    this.panel = panel;
  }

  /**
   * previewImage and nameLabel are created in buildGrid, so this must run after it.
   */
  private void showPreview(TextureRegionDrawable drawable, String name) {
    previewImage.setDrawable(drawable);
    nameLabel.setText(name);
  }

  /**
   * Empty by default; subclasses override it to free resources they created.
   */
  public void dispose() {
  }

  /**
   * Receives the item's key, not its label, after detailContainer has been emptied;
   * implementations add their controls there.
   */
  public abstract void onSelect(String pieceName);

  protected void buildGrid(float actionBarWidth, int columns, List<Sample<String, String, Color>> names, List<TextureRegionDrawable> previews, float xOverY, String selectedKey) {
    // Screen insets are multiplied by layoutUnit and divided by zoom to match the stage's world
    // units.
    float navbarWidth = (game.getScreenInsets().left * UiManager.layoutUnit) / UiManager.zoom;
    float rightInset = (game.getScreenInsets().right * UiManager.layoutUnit) / UiManager.zoom;
    float topInset = (game.getScreenInsets().top * UiManager.layoutUnit) / UiManager.zoom;
    float cellPadding = UiManager.layoutUnit * 8f;
    float gridWidth = game.getUiManager().getWorldWidth2() - navbarWidth - rightInset;

    // Divide the width beside the detail column evenly among columns
    float cellWidth = (gridWidth - actionBarWidth * UiManager.layoutUnit - 8f * cellPadding) / columns;

    // Then adjust height to maintain aspect ratio
    float cellHeight = cellWidth / xOverY;
    float labelHeight = UiManager.layoutUnit * 45f;  // Height of the label below each preview

    // Removes the previous layout so a repeated call builds a fresh table.
    clearChildren();
    detailContainer = new ContentTable();
    previewColumn = new ContentTable();
    itemContainer = new ContentTable();
    detailColumn = new ContentTable();
    scrollWrap = new ContentTable();
    scrollPane = new ScrollPane(itemContainer);
    // Horizontal scrolling is off because columns are sized to fit the width; extra rows scroll
    // vertically.
    scrollPane.setScrollingDisabled(true, false);
    detailColumn.add(previewColumn).top().row();
    detailColumn.add(detailContainer);

    // Name label: fixed size, long text is cut off with an ellipsis
    nameLabel = new VisLabel();
    nameLabel.setEllipsis(true);
    nameLabel.setSize(UiManager.layoutUnit * actionBarWidth, UiManager.layoutUnit * 45f);

    previewImage = new Image();
    previewImage.setSize(UiManager.layoutUnit * actionBarWidth, UiManager.layoutUnit * actionBarWidth / xOverY);

    // Top spacer keeps the preview below the top inset plus 60 units; the image keeps the grid's
    // aspect ratio at actionBarWidth wide.
    previewColumn.add().height(topInset + (UiManager.layoutUnit * 60f)).row();
    previewColumn.add(previewImage).size(UiManager.layoutUnit * actionBarWidth, UiManager.layoutUnit * actionBarWidth / xOverY).row();
    previewColumn.add(nameLabel).size(UiManager.layoutUnit * actionBarWidth, UiManager.layoutUnit * 45f).row();
    previewColumn.add().height(UiManager.layoutUnit * 10f).row();

    // Spacer to keep the detail column clear of the navbar
    add().width(navbarWidth + cellPadding);
    // Detail column, left of the grid and aligned to its top
    add(detailColumn).left().width(UiManager.layoutUnit * (actionBarWidth)).top().expandY();
    // Spacer between detail panel and scroll content
    add().width(cellPadding);
    // Scroll pane container for grid
    scrollWrap.add(scrollPane).top().expand();
    add(scrollWrap).expand().top().left();

    String detail_name = null;
    JsonHelper<VisLabel, Color, Button, TextureRegionDrawable> selectedEntry = null;

    int count = 0;
    int rowIndex = 0;
    for (int i = 0; i < names.size(); i++) {
      String label = names.get(i).getFirst();
      String textureKey = names.get(i).getSecond();
      Color labelColor = names.get(i).getThird();
      // previews is read with the same index as names, so it needs at least as many elements.
      Button button = new Button(previews.get(i));
      button.setColor(normalButtonColor);
      button.setWidth(cellWidth);
      button.setHeight(cellHeight);
      Table panelContent = new ContentTable();
      panelContent.add(button).width(cellWidth).height(cellHeight).expand().row();
      VisLabel trackLabel = new VisLabel(label);
      trackLabel.setEllipsis(true);
      trackLabel.setWidth(cellWidth);
      trackLabel.setHeight(labelHeight);

      trackLabel.setColor(labelColor);
      panelContent.add(trackLabel).width(cellWidth).height(labelHeight);
      panelContent.pad(cellPadding);
      itemContainer.add(panelContent).uniform().width(cellWidth + (2 * cellPadding)).height(cellHeight + labelHeight + (2 * cellPadding));

      JsonHelper<VisLabel, Color, Button, TextureRegionDrawable> entry =
          new JsonHelper<>(trackLabel, labelColor, button, previews.get(i));
      entries.add(entry);

      count++;
      // Breaks the row after each full row except after the last item, so no empty trailing row is
      // made; 5 items in 2 columns break after the 2nd and 4th, and rowIndex ends at 2.
      if (count >= columns && (i < names.size() - 1)) {
        rowIndex++;
        itemContainer.row();
        count = 0;
      }

      button.addListener(new ChangeListener() {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
          if (actor != button) {
            return;
          }
          // Each label goes back to its own base color, so grey labels stay grey.
          for (int i = 0; i < entries.size(); i++) {
            JsonHelper<VisLabel, Color, Button, TextureRegionDrawable> e = entries.get(i);
            e.getFirst().setColor(e.getSecond());
            e.getThird().setColor(normalButtonColor);
          }
          entry.getFirst().setColor(selectedLabelColor);
          entry.getThird().setColor(selectedButtonColor);

          detailContainer.clearChildren();
          onSelect(textureKey);
          showPreview(entry.getFourth(), label);
        }
      });

      // If several entries share selectedKey, the last one wins.
      if (selectedKey != null && selectedKey.equals(textureKey)) {
        selectedEntry = entry;
        detail_name = label;
      }
    }

    // Fill remaining cells in incomplete row to maintain column width
    if (rowIndex == 0) {
      // Runs only when everything fits in one row; 1 item in 2 columns adds one empty uniform
      // cell.
      for (; count < columns; count++) {
        itemContainer.add().uniform();
      }
    }

    // If there's a selected track, highlight it and show preview
    if (selectedEntry != null) {
      // The click handler's steps, run without a click so the current item opens already selected.
      for (int i = 0; i < entries.size(); i++) {
        JsonHelper<VisLabel, Color, Button, TextureRegionDrawable> e = entries.get(i);
        e.getFirst().setColor(e.getSecond());
        e.getThird().setColor(normalButtonColor);
      }
      selectedEntry.getFirst().setColor(selectedLabelColor);
      selectedEntry.getThird().setColor(selectedButtonColor);
      detailContainer.clearChildren();
      onSelect(selectedKey);
      showPreview(selectedEntry.getFourth(), detail_name);
    }
  }
}
