/*
 * Walks the Game Settings menu and checks each change twice: once through the live settings object
 * and once in the preferences XML file under the build directory. The first test steps every arrow
 * row forward and then back, including rows whose choices wrap around. The second enters numbers
 * into the value dialogs, checks that values out of range are refused and that the camera's field
 * of view follows, and then restores the start values with each dialog's Default button.
 */
package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.ButtonDialog;
import com.badlogic.gdx.graphics.PerspectiveCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/** Game Settings ("..." -> "Game Settings"): each row stores its setting, and the store persists it. */
public class SettingsJobTest {
    @Before
    public void startGame() throws Exception {
        fresh();
    }

    /** The value as written to the preferences file on disk. */
    private static String persisted(String key) throws Exception {
        // Reads the file anew on each call, so it sees only what the store has written to disk; a
        // missing key gives null.
        Properties prefs = new Properties();
        try (InputStream in = new FileInputStream(new File(buildDir, "test-prefs/com.evtavio.coastertwo"))) {
            prefs.loadFromXML(in);
        }
        return prefs.getProperty(key);
    }

    private static void assertStored(String key, int value) throws Exception {
        // -1 is the fallback, so an absent key fails the check unless -1 is the expected value.
        assertEquals(key, value, (int) run(() -> game.getSettings().getInt(key, -1)));
        // The file keeps values as text, so 0 must appear as "0".
        assertEquals(key, "" + value, persisted(key));
    }

    private static boolean showing(String text) throws Exception {
        // Labels are joined with "|", so appending "|" makes the match end where the label ends.
        return run(() -> texts(game.getUiManager().getStage().getRoot())).contains(text + "|");
    }

    @Test
    public void arrowRowsStoreTheirSetting() throws Exception {
        click("...");
        click("Game Settings");
        // caption shown, caption after ">", key, value after ">" (the value before is 1 - it)
        String[][] toggles = {
            {"Imperial Units", "Metric Units", "use_imperial", "0"},
            {"Audio Enabled", "Mute Audio", "audioenabled", "0"},
            {"Shadows On", "Shadows Off", "shadowquality", "0"},
            {"No Shadows On Coasters", "Shadows On Coasters", "shadows_on_coasters", "1"},
            {"No Tutorial", "Show Tutorial", "tutorial_on_start", "1"},
            {"Tunnels On", "Tunnels Off", "tunnels", "0"},
            {"Show Tip When Hiding UI", "Don't Show Tip When Hiding UI", "showhideuihint", "0"},
            {"Unhide UI w/ 2 fingers", "Unhide UI w/ 3 fingers", "threefingerunhideui", "1"},
        };
        for (String[] row : toggles) {
            clickInRow(row[0], ">");
            // This toggle raises a restart notice, which must be dismissed before the row's new
            // caption can be checked.
            if (row[2].equals("shadows_on_coasters")) {
                assertEquals("Shadows on Coasters|Settings will be applied after you restart the app.|Okay|",
                        run(() -> texts(ButtonDialog.getDialog(game.getUiManager().getStage()))));
                clickFront("Okay");
                settle();
            }
            assertTrue(row[1], showing(row[1]));
            assertStored(row[2], Integer.parseInt(row[3]));
        }
        // After the loop, audioenabled is 0 and shadows_on_coasters is 1.
        assertTrue(run(() -> game.getAudio().isDisabled()));
        assertTrue(run(() -> world().coaster.shadowsEnabled()));

        clickInRow("Draw Dist: Medium", ">");
        assertStored("drawdistance", 2);
        // Autosave goes from Normal to Often, and ">" on Often wraps to Never, which is stored as
        // 0.
        clickInRow("Autosave: Normal", ">");
        clickInRow("Autosave: Often", ">");
        assertTrue("wraps to the first choice", showing("Autosave: Never"));
        assertStored("autosave", 0);
        // The stored value is one less than the shown level: "4" is stored as 3.
        clickInRow("Button Sensitivity: 5 (Default)", "<");
        assertTrue(showing("Button Sensitivity: 4"));
        assertStored("buttonsensitivity", 3);

        // Back to the start values with the other arrows.
        for (String[] row : toggles) {
            clickInRow(row[1], "<");
            if (row[2].equals("shadows_on_coasters")) {
                clickFront("Okay");
                settle();
            }
            assertStored(row[2], 1 - Integer.parseInt(row[3]));
        }
        // Going back, High becomes 1, Never wraps back to Often, and Often steps down to Normal,
        // which is stored as 2.
        clickInRow("Draw Dist: High", "<");
        clickInRow("Autosave: Never", "<");
        clickInRow("Autosave: Often", "<");
        clickInRow("Button Sensitivity: 4", ">");
        assertStored("drawdistance", 1);
        assertStored("autosave", 2);
        assertStored("buttonsensitivity", 4);
        click("...");
    }

    @Test
    public void valueRowsRefuseOutOfRangeAndSetTheCamera() throws Exception {
        click("...");
        click("Game Settings");
        click("FOV");
        assertEquals("Must be between 1 and 150", enter("151"));
        assertEquals("", enter("80"));
        // The accepted value goes straight to the renderer's perspective camera and is written to
        // disk as the float text "80.0".
        assertEquals(80f, run(() -> ((PerspectiveCamera) game.getRenderer().getCamera()).fieldOfView), 0f);
        assertEquals("80.0", persisted("camera_fov"));
        assertTrue(showing("FOV|80.0"));
        click("On-ride FOV");
        assertEquals("", enter("90"));
        assertEquals("90.0", persisted("onride_camera_fov"));
        click("Ride Cam Lookahead");
        // Lookahead has a minimum of .1, so 0 is refused, while smoothing accepts 0.
        assertEquals("Must be between .1 and 10", enter("0"));
        assertEquals("", enter("5"));
        assertEquals("5.0", persisted("camera_lookahead"));
        click("Ride Cam Smoothing");
        assertEquals("", enter("0"));
        assertEquals("0.0", persisted("camera_smoothing"));

        // The dialogs' Default buttons put the start values back.
        for (String row : new String[] {"FOV", "On-ride FOV", "Ride Cam Lookahead", "Ride Cam Smoothing"}) {
            // Default fills in the start value and Okay applies it, giving 67, 67, 3 and 1 below.
            click(row);
            clickFront("Default");
            clickFront("Okay");
            settle();
        }
        assertEquals(67f, run(() -> ((PerspectiveCamera) game.getRenderer().getCamera()).fieldOfView), 0f);
        assertEquals(67f, run(() -> game.getSettings().getOnrideCameraFov()), 0f);
        assertEquals(3f, run(() -> game.getSettings().getCameraLookahead()), 0f);
        assertEquals(1f, run(() -> game.getSettings().getCameraSmoothing()), 0f);
        click("...");
    }
}
