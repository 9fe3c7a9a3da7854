package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.ExpandablePanel;

import org.junit.BeforeClass;
import org.junit.Test;

/** The camera by wheel, mouse and keys; the time-scale keys; Back. Input goes through the game's input processor. */
public class CameraKeysJobTest {
    private static InputProcessor input;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        input = Gdx.input.getInputProcessor();
    }

    private static Vector3 position() throws Exception {
        return run(() -> new Vector3(game.getCameraController().getPosition()));
    }

    private static Vector3 direction() throws Exception {
        return run(() -> new Vector3(game.getCameraController().getDirection()));
    }

    /** Holds the keys down for some frames, then lets go. */
    private static void hold(int frames, int... keys) throws Exception {
        run(() -> {
            for (int key : keys) input.keyDown(key);
        });
        frames(frames);
        run(() -> {
            for (int key : keys) input.keyUp(key);
        });
        frames(2);
    }

    /** Presses the buttons below the middle of the screen (clear of dialogs), drags by (dx, dy) and lets go. */
    private static void dragView(int dx, int dy, int... buttons) throws Exception {
        // Fixed start point. The drag ends at (x + dx, y + dy).
        int x = 640, y = 560;
        run(() -> {
            for (int button : buttons) input.touchDown(x, y, 0, button);
        });
        frames(2);
        // Ten steps of a tenth each, one frame apart. With dx = -200, each step is 20 pixels
        // further left.
        for (int i = 1; i <= 10; i++) {
            // A copy the lambda can capture, since i changes.
            int step = i;
            run(() -> input.touchDragged(x + dx * step / 10, y + dy * step / 10, 0));
            frames(1);
        }
        run(() -> {
            for (int button : buttons) input.touchUp(x + dx, y + dy, 0, button);
        });
        frames(2);
    }

    private static float heading(Vector3 direction) {
        // Heading in the ground plane, in radians from the x axis. y plays no part.
        return (float) Math.atan2(direction.z, direction.x);
    }

    @Test
    public void wheelDragAndKeysMoveTheCamera() throws Exception {
        fresh();

        // Wheel: one notch towards the player backs the camera off along its view, by 0.17 of
        // its height; one notch away brings it back.
        Vector3 start = position();
        Vector3 view = direction();
        run(() -> input.scrolled(0, 1));
        frames(3);
        Vector3 back = position().sub(start);
        // Backing off is a negative move along the view, e.g. at height 10 the camera moves 1.7
        // back.
        assertEquals(-0.17f * start.y, back.dot(view), 0.01f);
        // A zero cross product keeps the move on the line of the view.
        assertEquals(0, new Vector3(back).crs(view).len(), 0.01f);
        run(() -> input.scrolled(0, -1));
        frames(3);
        assertTrue(position().dst(start) < back.len());

        // Left drag pans over the ground: the camera moves level, its view stays.
        start = position();
        view = direction();
        dragView(-200, 0, 0);
        Vector3 pan = position().sub(start);
        assertTrue(pan.len() > 1);
        assertEquals(0, pan.y, 0.001f);
        // A zero dot product with the level view means the pan went sideways.
        assertEquals(0, pan.dot(view.x, 0, view.z), 0.01f);
        // Vector3 equals is exact, so the view must be untouched.
        assertEquals(view, direction());

        // Left and right held together (two fingers) turn the view: across turns it, up and
        // down tilts it; the camera stays put.
        start = position();
        // Buttons 0 and 1 are left and right, pressed together.
        dragView(200, 0, 0, 1);
        Vector3 turned = direction();
        assertTrue(Math.abs(heading(turned) - heading(view)) > 0.1f);
        assertEquals(view.y, turned.y, 0.01f);
        dragView(0, -150, 0, 1);
        assertTrue(Math.abs(direction().y - turned.y) > 0.1f);
        assertEquals(start, position());

        // Keys: W goes forward on the level, D sideways, F back along the view, Q turns, T tilts
        // (S, A, R, E and G are their opposites).
        start = position();
        view = direction();
        hold(10, Keys.W);
        Vector3 moved = position().sub(start);
        assertTrue(moved.dot(view.x, 0, view.z) > 0.5f);
        assertEquals(0, moved.y, 0.001f);
        start = position();
        hold(10, Keys.D);
        moved = position().sub(start);
        assertTrue(moved.len() > 0.5f);
        assertEquals(0, moved.dot(view.x, 0, view.z), 0.01f);
        start = position();
        hold(10, Keys.F);
        moved = position().sub(start);
        assertTrue(moved.dot(view) < -0.5f);
        // F moves only along the line of the view.
        assertEquals(0, moved.crs(view).len(), 0.01f);
        hold(10, Keys.Q);
        assertTrue(heading(direction()) < heading(view) - 0.1f);
        assertEquals(view.y, direction().y, 0.01f);
        view = direction();
        hold(10, Keys.T);
        assertTrue(direction().y > view.y + 0.1f);
    }

    @Test
    public void ctrlNineSevenEightScaleTheSimulationClock() throws Exception {
        fresh();
        hold(2, Keys.CONTROL_LEFT, Keys.NUM_9);
        assertEquals(2, run(() -> game.timeScale), 0);
        // The simulation clock runs at twice the frame clock.
        float[] before = run(() -> new float[] {game.frameDelta, game.time});
        frames(10);
        float[] after = run(() -> new float[] {game.frameDelta, game.time});
        // Over the same ten frames, frameDelta grows by twice what time grows by, within 0.001.
        assertEquals(2 * (after[1] - before[1]), after[0] - before[0], 1e-3f);
        hold(2, Keys.CONTROL_LEFT, Keys.NUM_9);
        // After a second Ctrl+9, Ctrl+7 must bring the scale to 2 again.
        hold(2, Keys.CONTROL_LEFT, Keys.NUM_7);
        assertEquals(2, run(() -> game.timeScale), 0);
        hold(2, Keys.CONTROL_LEFT, Keys.NUM_8);
        assertEquals(1, run(() -> game.timeScale), 0);
        // Without Ctrl the digits do nothing.
        hold(2, Keys.NUM_9);
        assertEquals(1, run(() -> game.timeScale), 0);
    }

    @Test
    public void backClosesTheMenuAndLeavesTheMode() throws Exception {
        fresh();
        ExpandablePanel menu = field(field(controller, "gameLoop"), "menu");
        click("...");
        assertTrue(run(menu::isOpen));
        hold(1, Keys.BACK);
        assertFalse(run(menu::isOpen));
        tap("Track");
        assertEquals(World.Mode.EDIT, run(() -> world().getMode()));
        hold(1, Keys.BACK);
        assertEquals(World.Mode.NONE, run(() -> world().getMode()));
        tap("Terrain");
        hold(1, Keys.BACK);
        assertEquals(World.Mode.NONE, run(() -> world().getMode()));
        // (Back in mode NONE with the menu shut exits the program, so it is not pressed here.)
    }

    @Test
    public void escapeIsBackOnTheDesktop() throws Exception {
        fresh();
        tap("Track");
        assertEquals(World.Mode.EDIT, run(() -> world().getMode()));
        hold(1, Keys.ESCAPE);
        assertEquals(World.Mode.NONE, run(() -> world().getMode()));
    }
}
