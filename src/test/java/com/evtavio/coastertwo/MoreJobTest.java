/*
 * Drives the running game through the GameHarness helpers to check the menu's second page: a built
 * track is exported to a file and imported back, failed imports show an error dialog and keep the
 * track, the AR Mode button and its session follow the tracker, and an import command queued on a
 * launcher waits for the game. Each test starts from fresh() in the @Before method. Imports go
 * through the desktop file chooser, which the test finds among the open Swing windows and approves
 * on the Swing thread while the render thread is held inside run. The AR tests swap the game's
 * private anchorTracker for a stub and put the original back in finally.
 */
package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.camera.CameraController;
import app.ui.ButtonDialog;
import app.util.Pair;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.evtavio.coastertwo.camera.SaveFormat;
import com.evtavio.coastertwo.ui.ExpandablePanel;

import org.junit.Before;
import org.junit.Test;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** The menu's second page (export, import, AR mode) and the external import command. */
public class MoreJobTest {
    @Before
    public void startGame() throws Exception {
        fresh();
    }

    /**
     * The menu panel is read by reflection from the controller's gameLoop object; menuPage and the
     * isOpen checks both start from it.
     */
    private static ExpandablePanel menu() throws Exception {
        return field(field(controller, "gameLoop"), "menu");
    }

    /** Imports through the menu, picking the file in the desktop picker's chooser once it shows. */
    private static void importFile(File file) throws Exception {
        click("...");
        click("More...");
        click("Import Track");
        clickFront("Import");
        JFileChooser chooser = null;
        // Polls up to 100 times at 100 ms, about ten seconds in all, for a showing JDialog whose
        // first content component is a JFileChooser; if several match, the last one found is kept.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponentCount() > 0
                        && ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser) {
                    chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                }
            }
        }
        // Copied into an effectively final local so that the lambdas below can capture it.
        JFileChooser shown = chooser;
        assertNotNull("no file chooser", shown);
        // Approved while the render thread waits: what the pick brings reaches the stage only on that thread.
        int added = run(() -> {
            // The actor count is taken before the pick, so added counts only the actors put on the
            // stage while this thread still holds the frame.
            int before = game.getUiManager().getStage().getActors().size;
            SwingUtilities.invokeAndWait(() -> {
                shown.setSelectedFile(file.getAbsoluteFile());
                shown.approveSelection();
            });
            // The 500 ms pause gives the chooser's result time to arrive while the render thread
            // is still blocked, so the zero asserted below covers that window.
            Thread.sleep(500);
            return game.getUiManager().getStage().getActors().size - before;
        });
        assertEquals(0, added);
        // The few frames let the import, or its error dialog, run on the render thread before the
        // caller checks it.
        frames(3);
    }

    /** The texts of the dialog in front. */
    private static String dialogText() throws Exception {
        // Run on the render thread; the last child of the stage root is the frontmost actor, and
        // only a ButtonDialog yields its texts, anything else an empty string. The callers look
        // for an entry bounded by "|" in that text.
        return run(() -> {
            Actor front = game.getUiManager().getStage().getRoot().getChildren().peek();
            return front instanceof ButtonDialog ? texts((Group) front) : "";
        });
    }

    @Test
    public void exportThenImport() throws Exception {
        String track = buildTrack();
        // The test expects the export to write this relative path, and deletes it in finally
        // whatever the outcome.
        File file = new File("untitled.uc2sav");
        try {
            click("...");
            click("More...");
            click("Export Track");
            click("...");
            // The exported file is read as UTF-8 and its coaster entry must equal the string
            // buildTrack returned.
            assertEquals(track, new SaveFormat.Reader(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getString("coaster"));

            // With a new coaster in place, the import must bring back the exact same track string
            // and leave the menu closed.
            newCoaster();
            importFile(file);
            assertEquals(track, run(() -> world().coaster.toString()));
            assertFalse(menu().isOpen());
        } finally {
            file.delete();
        }
    }

    /** A file that can't be read, or that holds no track, gives the error dialog and keeps the track. */
    @Test
    public void importErrorsKeepTheTrack() throws Exception {
        String track = buildTrack();
        File missing = new File("missing.uc2sav");
        importFile(missing);
        // For a file that can't be read, the error names its absolute path.
        assertTrue(dialogText().contains("|Error: " + missing.getAbsolutePath() + "|"));
        // The dialog is modal: a touch on the menu button behind it leaves the menu open.
        Actor toggle = field(menu(), "toggleButton");
        // The centre of the toggle is turned into screen coordinates and a raw touch down and up
        // is sent to the input processor, so the touch meets whatever the stage has in front of
        // the button.
        Vector2 point = run(() -> toggle.localToScreenCoordinates(new Vector2(toggle.getWidth() / 2, toggle.getHeight() / 2)));
        InputProcessor input = Gdx.input.getInputProcessor();
        run(() -> input.touchDown((int) point.x, (int) point.y, 0, 0));
        run(() -> input.touchUp((int) point.x, (int) point.y, 0, 0));
        frames(2);
        assertTrue(menu().isOpen());
        clickFront("Okay");
        assertEquals(track, run(() -> world().coaster.toString()));
        // Closes the menu again so the next import starts from the same state.
        click("...");

        File invalid = new File("invalid.uc2sav");
        try {
            // "name:x," can be parsed but holds no coaster, which brings the invalid-input message
            // instead of the path error.
            Files.write(invalid.toPath(), "name:x,".getBytes("UTF-8"));
            importFile(invalid);
            assertTrue(dialogText().contains("|Error: Invalid input file.|"));
            clickFront("Okay");
            assertEquals(track, run(() -> world().coaster.toString()));
            click("...");
        } finally {
            invalid.delete();
        }
    }

    /** AR Mode is offered only when the tracker says AR is ready: never on the desktop. */
    @Test
    public void arModeOnlyWhereSupported() throws Exception {
        click("...");
        click("More...");
        // With the desktop tracker in place the page is built without an AR button, so the field
        // is null.
        assertNull(field(run(() -> menuPage()), "arButton"));

        // anchorTracker is private in app.Game, so it is reached by reflection; the original
        // object is kept and restored in finally so later tests see the desktop tracker.
        Field tracker = app.Game.class.getDeclaredField("anchorTracker");
        tracker.setAccessible(true);
        Object desktop = tracker.get(game);
        tracker.set(game, new DesktopLauncher.NoArTracker() {
            @Override
            public boolean isReady() {
                return true;
            }
        });
        try {
            // More... is clicked twice so that the second page shows again after the swap, and
            // this time it must carry an AR button.
            click("More...");
            click("More...");
            assertNotNull(field(run(() -> menuPage()), "arButton"));
        } finally {
            tracker.set(game, desktop);
        }
        click("...");
    }

    /** AR Mode, confirmed, starts the tracker's session; Back (Escape) closes it and leaves AR mode whole. */
    @Test
    public void arModeStartsTheSessionAndBackLeavesIt() throws Exception {
        Field tracker = app.Game.class.getDeclaredField("anchorTracker");
        tracker.setAccessible(true);
        Object desktop = tracker.get(game);
        // A one-element array lets the anonymous tracker flip the session flag and the test read
        // it.
        boolean[] session = {false};
        // Stands for an AR device: startSession starts a session, stopSession closes it.
        tracker.set(game, new DesktopLauncher.NoArTracker() {
            @Override public boolean isReady() { return true; }
            @Override public boolean startSession() { session[0] = true; return true; }
            @Override public boolean stopSession() { session[0] = false; return true; }
            @Override public boolean isTracking() { return session[0]; }
            @Override public void update(CameraController camera, Matrix4 transform) { }
            @Override public void reset() { }
        });
        // The camera's near and far planes are saved before AR mode so the test can check that
        // leaving it restores both.
        float[] start = run(() -> new float[] {game.getRenderer().getCamera().near, game.getRenderer().getCamera().far});
        try {
            click("...");
            click("More...");
            click("AR Mode");
            clickFront("Proceed");
            settle();
            clickFront("Okay");
            settle();
            assertTrue(session[0]);
            assertTrue(run(() -> world().terrain.isFlat()));
            // In AR mode the world matrix scales by 0.01 and the camera's near plane is 0.01.
            assertEquals(0.01f, run(() -> world().getWorldMatrix().getScaleX()), 1e-6f);
            assertEquals(0.01f, run(() -> game.getRenderer().getCamera().near), 0f);

            InputProcessor input = Gdx.input.getInputProcessor();
            // Escape acts as Back: afterwards the session is stopped, the terrain is no longer
            // flat, the world matrix is the identity and near and far are back to their saved
            // values.
            run(() -> input.keyDown(Keys.ESCAPE));
            run(() -> input.keyUp(Keys.ESCAPE));
            frames(2);
            assertFalse(session[0]);
            assertFalse(run(() -> world().terrain.isFlat()));
            assertArrayEquals(new Matrix4().val, run(() -> world().getWorldMatrix().val.clone()), 0f);
            assertArrayEquals(start, run(() -> new float[] {game.getRenderer().getCamera().near, game.getRenderer().getCamera().far}), 0f);
        } finally {
            tracker.set(game, desktop);
        }
    }

    private static Actor menuPage() throws Exception {
        return ((Group) field(menu(), "content")).getChild(0);
    }

    /** An import sent before the game starts is queued; the game defers it until frame 1, then imports it. */
    @Test
    public void importCommandWaitsForTheGame() throws Exception {
        String track = buildTrack();
        String text = run(() -> world().toString());
        // A second launcher whose game has not started keeps the command in pendingCommands
        // instead of running it.
        GameLauncher fresh = DesktopLauncher.createLauncher();
        fresh.sendCommand("import", text);
        List<Pair<String, String>> queued = field(fresh, "pendingCommands");
        assertEquals(1, queued.size());
        assertEquals("import", queued.get(0).getFirst());
        assertEquals(text, queued.get(0).getSecond());

        newCoaster();
        String empty = run(() -> world().coaster.toString());
        // As the launcher replays it right after the game starts, at frame 0.
        String before = run(() -> {
            int frame = game.frameCount;
            // frameCount is forced to 0 only for the dispatch and then restored, so the harness
            // game keeps its own count; at frame 0 the import is held back, and the coaster stays
            // empty until two more frames pass.
            game.frameCount = 0;
            controller.dispatchCommand("import", text);
            game.frameCount = frame;
            return world().coaster.toString();
        });
        assertEquals(empty, before);
        frames(2);
        assertEquals(track, run(() -> world().coaster.toString()));
    }
}
