/*
 * Runs a scripted, step-by-step onboarding that shows up to three centered text lines and limits
 * which registered buttons stay usable. Buttons are registered by name through addElement or
 * addHighlightedElement. Each frame, update deactivates every registered button whose name is not
 * in the highlighted set. It then calls updateTutorial, which advances one step when a scheduled
 * delay runs out or Space is pressed, and applies the current step's text, highlights and
 * completion check. render draws whatever text the last update left, and disable ends the run and
 * reactivates every registered button.
 */
package com.evtavio.coastertwo.camera;

import app.Game;
import app.camera.Renderer;
import app.input.KeyState;
import app.ui.UiManager;
import app.util.OrderedMap;
import app.util.Pair;
import app.pool.VectorPool;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.ui.draggable.DraggableButton;
import com.evtavio.coastertwo.scenery.World;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Tutorial {
  /**
   * Gates render, update and updateTutorial; only the constructor and disable assign it, so once
   * false the tutorial never runs again.
   */
  private boolean enabled = true;
  private OrderedMap<String, DraggableButton> elements;

  /**
   * Names whose buttons update leaves alone; any registered name not in this set gets
   * setInactive(true) on every frame.
   */
  private Set<String> highlightedNames;
  private final Game game;
  private int stepIndex;
  /**
   * Game time at which the current step advances; -1 means no deadline is pending.
   */
  private float stepDeadline;
  /**
   * Step for which scheduleStep already set a deadline, so later calls during the same step keep
   * the first deadline.
   */
  private int shownStepIndex;
  /**
   * Read by render to slide the text in during the first tenth of a second of each step.
   */
  private float stepStartTime;
  /**
   * The three text lines drawn by render; a null line is skipped.
   */
  private String headline;
  private String subtitle;
  private String footnote;

  public Tutorial(Game game) {
    this.elements = new OrderedMap<>();
    this.highlightedNames = new HashSet<>();
    this.stepIndex = 0;
    this.stepDeadline = -1f;
    this.shownStepIndex = -1;
    this.stepStartTime = 0f;
    this.game = game;
    // A missing setting defaults to 1, so the tutorial runs; any other stored value starts it
    // disabled.
    this.enabled = game.getSettings().getInt("tutorial_on_start", 1) == 1;
  }

  /**
   * The three lines are cleared because steps that set only a headline would otherwise still show
   * the previous step's subtitle or footnote.
   */
  private void nextStep() {
    stepIndex++;
    stepStartTime = game.time;
    headline = null;
    subtitle = null;
    footnote = null;
  }

  /**
   * Returns true at most once per deadline; resetting to -1 stops the same expired deadline from
   * skipping more steps on later frames.
   */
  private boolean isDelayElapsed() {
    boolean done = stepDeadline >= 0f && game.time >= stepDeadline;
    if (done)
      stepDeadline = -1f;
    return done;
  }

  /**
   * updateTutorial calls this on every frame while a step's condition holds, and the guard keeps
   * the first deadline; without it the deadline would move forward each frame and never be
   * reached. Example: step 0 entered at time 10 gets deadline 13 and advances at the first update
   * where time is at least 13.
   */
  private boolean scheduleStep(float delay) {
    if (shownStepIndex == stepIndex)
      return false;
    stepDeadline = game.time + delay;
    shownStepIndex = stepIndex;
    return true;
  }

  public void addElement(String name, DraggableButton button) {
    elements.put(name, button);
  }

  public void addHighlightedElement(String name, DraggableButton button) {
    elements.put(name, button);
    highlightedNames.add(name);
  }

  /**
   * Only removes the name from the set; a mark applied to the button by highlight(name, true) is
   * not undone here.
   */
  public void removeHighlight(String name) {
    if (highlightedNames.contains(name))
      highlightedNames.remove(name);
  }

  /**
   * Adds the name to the highlighted set without calling the button's own markHighlighted.
   */
  public void markHighlighted(String name) {
    highlight(name, false);
  }

  /**
   * When mark is true, the name must already be registered, because the button is looked up in
   * elements.
   */
  public void highlight(String name, boolean mark) {
    highlightedNames.add(name);
    if (mark)
      elements.get(name).markHighlighted();
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void render(Renderer r) {
    if (!enabled)
      return;
    // The elapsed time is capped at 0.1 s, so the offset moves the text by up to 9.5 * zoom units
    // and then stays there. Example: zoom 1 and 0.05 s into a step gives -4.75.
    final float gp = Math.min(0.1f, game.time - stepStartTime) * UiManager.zoom * -95f;

    if (headline != null) {
      r.getTextures()
          .drawLabel(headline, game.getRenderer().getViewportWidth() / 2f,
              game.getRenderer().getViewportHeight() * 3f / 4f + gp, UiManager.zoom, Color.WHITE, Color.DARK_GRAY);

    }
    // The subtitle sits 50 * zoom below the headline, and the footnote sits another 50 * zoom
    // below it.
    if (subtitle != null) {
      r.getTextures()
          .drawLabel(subtitle, game.getRenderer().getViewportWidth() / 2f,
              game.getRenderer().getViewportHeight() * 3f / 4f - 50f * UiManager.zoom + gp, UiManager.zoom, Color.WHITE,
              Color.DARK_GRAY);

    }

    if (footnote != null) {
      r.getTextures()
          .drawLabel(footnote, game.getRenderer().getViewportWidth() / 2f,
              game.getRenderer().getViewportHeight() * 3f / 4f - 100f * UiManager.zoom + gp, UiManager.zoom, Color.WHITE,
              Color.DARK_GRAY);

    }
  }

  /**
   * Reactivates every registered button, including ones that update switched off.
   */
  public void disable() {
    enabled = false;
    for (Pair<String, DraggableButton> e : elements) {
      e.getSecond().setInactive(false);
    }
  }

  public void updateTutorial(World world) {
    if (!enabled)
      return;
    // Advancing happens before the switch, so a step scheduled with delay 0 sets its deadline to
    // the current time and moves on at the next update.
    if (isDelayElapsed() || KeyState.isJustPressed(Input.Keys.SPACE))
      nextStep();

    // Each case runs on every frame while its step is current, rewriting its text, reapplying
    // highlights and rechecking its condition; scheduleStep ignores the repeats.
    switch (stepIndex) {
      case 0:
        headline = "Welcome to Ultimate Coaster 2!";
        scheduleStep(3f);
        break;

      case 1:
        headline = "To move around, hold and drag the ground.";
        if (world.getCameraController().isPanning()) {
          scheduleStep(1f);
        }
        break;

      case 2:
        headline = "Use two fingers to zoom and rotate the camera.";
        subtitle = "Try it out for a bit.";
        if (world.getCameraController().isZooming()) {
          scheduleStep(3f);
        }
        break;

      case 3:
        headline = "Great work!";
        subtitle = "Let's build a roller coaster!";

        scheduleStep(2f);
        break;

      case 4:
        headline = "Tap the Track button.";
        // On iOS this step fills two extra lines; elsewhere they stay null because nextStep
        // cleared them.
        if (Gdx.app.getType() == Application.ApplicationType.iOS) {
          subtitle = "If the notification center is in the way,";
          footnote = "tap and hold the button.";
        }
        highlight("track", true);
        if (world.getMode() == World.Mode.EDIT)
          scheduleStep(0f);
        break;

      case 5:
        headline = "You are now in track editing mode.";
        subtitle = "The current segment is the station platform.";
        removeHighlight("track");
        scheduleStep(5f);
        break;

      case 6:
        headline = "Notice the \"Length\" and \"Height\" buttons.";
        subtitle = "You can drag these buttons to change the track.";
        highlight("straightLenButton", false);
        highlight("vertMoveButton", false);
        scheduleStep(5f);
        break;

      case 7:
        headline = "Try changing the station length by";
        subtitle = "dragging the \"Length\" button.";
        highlight("straightLenButton", true);
        // Advances two seconds after the first segment's straight length first differs from 22.
        if (world.coaster.getSegment(0).straightLength != 22f)
          scheduleStep(2f);
        break;

      case 8:
        headline = "Great! Once you're happy with this,";
        subtitle = "tap the check button to confirm the segment.";
        highlight("addSegmentButton", true);
        if (world.coaster.getSegmentCount() > 1)
          scheduleStep(0f);
        break;

      case 9:
        headline = "Now it is time to build the lift hill. This is";
        subtitle = "usually the first and tallest hill on a coaster.";
        removeHighlight("addSegmentButton");
        scheduleStep(4f);
        break;

      case 10:
        headline = "Notice this track type button. It has been set to ";
        subtitle = "\"Chain\" automatically - you don't need to press it.";
        highlight("changeSegmentType", true);
        // Writes type 1 to the last segment on every frame of this step, so changes made during it
        // are overwritten.
        world.coaster.getLastSegment().type = 1;
        scheduleStep(5f);
        break;

      case 11:
        headline = "We need to angle the track upwards to start.";
        subtitle = "Drag the \"Pitch\" button upwards.";
        highlight("classicPitchMoveButton", true);
        removeHighlight("changeSegmentType");
        // The pooled vector is freed after the check whether or not the step is scheduled.
        Vector3 tmp = VectorPool.Vector3Pool.obtain();
        if (world.coaster.getLastSegment().getEndDerivative(tmp).y > .2f)
          scheduleStep(0f);
        VectorPool.Vector3Pool.free(tmp);
        break;

      case 12:
        headline = "Now, confirm the segment.";
        highlight("addSegmentButton", true);
        if (world.coaster.getSegmentCount() > 2)
          scheduleStep(0f);
        break;

      case 13:
        headline = "You can change the length of this segment with";
        subtitle = "the \"Scale\" button.";
        highlight("classicLenMoveButton", true);
        removeHighlight("addSegmentButton");
        scheduleStep(4f);
        break;

      case 14:
        headline = "If you want to reset the value to the defaults, double";
        subtitle = "tap the button. This works on any button with a number";
        footnote = "below it, including \"Pitch\" and \"Scale\".";
        scheduleStep(8f);
        break;

      case 15:
        headline = "You can also tap and hold those buttons to bring";
        subtitle = "up an input box, letting you type in precise values.";
        scheduleStep(7f);
        break;

      case 16:
        headline = "If you made a mistake, you can always delete";
        subtitle = "the segment or navigate back.";
        highlight("backSegmentButton", true);
        highlight("deleteSegmentButton", true);
        scheduleStep(6f);
        break;

      case 17:
        headline = "Keep building the lift hill upwards. Once you are";
        subtitle = "ready, build a segment that angles downwards.";
        markHighlighted("addSegmentButton");
        tmp = VectorPool.Vector3Pool.obtain();
        // Needs at least three segments; the segment before the last must end with a downward
        // (negative y) direction.
        if (world.coaster.getSegmentCount() >= 3)
          if (world.coaster.getSegment(world.coaster.getSegmentCount() - 2).getEndDerivative(tmp).y < 0f)
            scheduleStep(0f);
        VectorPool.Vector3Pool.free(tmp);
        break;

      case 18:
        headline = "Now that you're done with the lift hill, change";
        subtitle = "the track type to \"Normal\" by repeatedly";
        footnote = "tapping the \"Type\" button.";
        highlight("changeSegmentType", true);
        if (world.coaster.getLastSegment().type == 0)
          scheduleStep(0f);
        break;

      case 19:
        headline = "Eventually you will want to turn or angle";
        subtitle = "the track. Use the \"Yaw\" and \"Bank\" buttons";
        footnote = "to change these.";
        highlight("bankMoveButton", true);
        highlight("classicYawMoveButton", true);
        scheduleStep(5f);
        break;

      case 20:
        headline = "Build the rest of the coaster, and when";
        subtitle = "you are ready, bring it back towards the";
        footnote = "station to continue.";
        // Requires closeCircuitButton to be registered; the step advances once that button reports
        // enabled.
        if (elements.get("closeCircuitButton").isEnabled())
          scheduleStep(0f);
        break;

      case 21:
        headline = "To complete the track, tap the";
        subtitle = "\"Attach\" button.";
        highlight("closeCircuitButton", true);
        if (world.coaster.closedCircuit)
          scheduleStep(0f);

        break;

      case 22:
        headline = "Congrats, you made a great ride! Tap the";
        subtitle = "\"Back\" button to exit edit mode.";
        highlight("track", true);
        if (world.getMode() == World.Mode.NONE)
          scheduleStep(0f);

        break;

      case 23:
        headline = "During this whole time, the train has been";
        subtitle = "moving around. To reset it, tap \"Restart\".";
        highlight("restart", true);
        // Advances once the first secondary train's position falls within the length of the first
        // segment.
        if (world.coaster.getSecondaryTrain(0).getPosition() < world.coaster.getSegment(0).getLength())
          scheduleStep(0f);

        break;

      case 24:
        headline = "Now tap the \"Ride\" button.";
        highlight("ride", true);
        if (world.getMode() == World.Mode.RIDE)
          scheduleStep(0f);

        break;

      case 25:
        headline = "That's it for this tutorial. Hope you";
        subtitle = "you enjoy the game!";
        scheduleStep(5f);

        break;

      // Past the last scripted step, the tutorial disables itself on the next update.
      default:
        disable();
        break;
    }
  }

  public void update(List<DraggableButton> buttons, World world) {
    if (!enabled)
      return;
    for (Pair<String, DraggableButton> e : elements) {
      DraggableButton b = e.getSecond();
      // The name is looked up from the button with keyFor; highlighted buttons are not reactivated
      // here and keep their current state.
      if (!highlightedNames.contains(elements.keyFor(b)))
        b.setInactive(true);
    }

    updateTutorial(world);
  }
}
