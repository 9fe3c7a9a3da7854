/*
 * Full-screen panel that holds the game's main toolbar, plus a small button on the stage that
 * opens and closes it. The constructor hides the panel and calls init, which adds the panel and
 * the button to the UI stage and sizes both through the resize listener. toggle is the one switch:
 * opening shows a new MainToolbar and resets the camera and world mode, while closing disposes any
 * item grid shown and empties the content.
 */
package com.evtavio.coastertwo.ui;

import app.Game;
import app.ui.ContentTable;
import app.ui.UiManager;
import com.evtavio.coastertwo.camera.Tutorial;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.saveload.toolbar.MainToolbar;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class ExpandablePanel extends ContentTable {
  private final Game game;
  private final World session;
  private Tutorial tutorial;
  // Nullable
  private VisTextButton toggleButton;
  private ContentTable content;
  private boolean open = false;

  public ExpandablePanel(Game game, World session, Tutorial tutorial) {
    setVisible(false);
    this.game = game;
    this.session = session;
    this.tutorial = tutorial;
    init();
  }

  /**
   * Returns true only when it really collapsed the panel. toggle returns the new open state, which
   * is false after closing, so the negation is true; if the panel is already closed, nothing
   * happens.
   */
  public boolean collapseIfOpen() {
    if (open) {
      return !toggle();
    }
    return false;
  }

  public void setContent(ContentTable table) {
    content.clearChildren();
    content.add(table).expand().fill();
  }

  public boolean toggle() {
    setVisible((open = !open));
    game.getPanelListener().onPanelToggled();
    if (!open) {
      // Cleanup
      for (Actor a : content.getChildren()) {
        if (a instanceof ItemGridBase) {
          ((ItemGridBase) a).dispose();
        }
      }
      content.clearChildren();
    } else {
      setContent(new MainToolbar(game, session, this));
      // Opening resets the view: the saved camera state is dropped, the world leaves any mode, the
      // start view is applied and the tutorial is switched off.
      session.getCameraController().getCamera().clearSavedState();
      session.setMode(World.Mode.NONE);
      session.applyCameraStart();
      tutorial.disable();
    }
    return open;
  }

  public boolean isOpen() {
    return open;
  }

  public void init() {
    toggleButton = new VisTextButton("...");
    toggleButton.setWidth(100 * UiManager.layoutUnit / 2);
    toggleButton.setHeight(100 * UiManager.layoutUnit / 2);
    toggleButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (actor != toggleButton) {
          return;
        }
        toggle();
      }
    });

    add(content = new ContentTable()).expand().fill();
    setBackground(game.getUiManager().getBackground());
    game.getUiManager().addResizeListener(resizeListener);
    game.getUiManager().getStage().addActor(this);
    // Added after the panel so the button draws on top of it and can still be clicked while the
    // panel is open.
    game.getUiManager().getStage().addActor(toggleButton);
    resizeListener.onResize(game.getUiManager().getWorldWidth2(), game.getUiManager().getWorldHeight2());
  }

  /**
   * Field initializers run before the constructor body, so this listener already exists when the
   * constructor calls init.
   */
  private final UiManager.ResizeListener resizeListener = new UiManager.ResizeListener() {
    @Override
    public void onResize(float worldWidth, float worldHeight) {
      setWidth(worldWidth);
      setHeight(worldHeight);
      if (toggleButton != null) {
        // Insets divided by zoom and multiplied by layoutUnit become world units; the button then
        // sits 12.5 units right of the left inset and 2.5 units below the top inset.
        toggleButton.setX((game.getScreenInsets().left / UiManager.zoom) * UiManager.layoutUnit + UiManager.layoutUnit * 12.5f, Align.left);
        toggleButton.setY(game.getUiManager().getWorldHeight2() - (game.getScreenInsets().top / UiManager.zoom) * UiManager.layoutUnit - UiManager.layoutUnit * 2.5f, Align.top);
      }
    }
  };
}
