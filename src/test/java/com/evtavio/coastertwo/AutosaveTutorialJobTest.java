package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.evtavio.coastertwo.camera.SaveFormat;
import com.evtavio.coastertwo.camera.TrackEditHud;
import com.evtavio.coastertwo.camera.Tutorial;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.draggable.DraggableButton;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;

/** Autosave by its setting, and the tutorial: its setting, its steps, Space to skip. */
public class AutosaveTutorialJobTest {
    private static final String[] AUTOSAVE = {"Never", "Infrequent", "Normal", "Often"};
    private static FileHandle png;
    private static FileHandle sav;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        png = SaveFormat.localFile("autosave.png");
        sav = SaveFormat.localFile("autosave.sav");
    }

    /** Sets the Autosave row of Game Settings to the choice with its ">" button. */
    private static void autosave(int choice) throws Exception {
        click("...");
        click("Game Settings");
        for (int i = 0; i < 4 && run(() -> game.getSettings().getInt("autosave", 2)) != choice; i++) {
            clickInRow("Autosave: " + AUTOSAVE[run(() -> game.getSettings().getInt("autosave", 2))], ">");
        }
        assertEquals(choice, (int) run(() -> game.getSettings().getInt("autosave", 2)));
        click("...");
    }

    /** Lets the clock pass the next autosave time. */
    private static void due() throws Exception {
        run(() -> {
            game.time = Math.max(game.time, (float) field(world(), "nextAutosaveTime")) + 1;
            return null;
        });
    }

    private static void clear() {
        png.delete();
        sav.delete();
    }

    private static void key(int keycode) throws Exception {
        run(() -> Gdx.input.getInputProcessor().keyDown(keycode));
        frames(2);
        run(() -> Gdx.input.getInputProcessor().keyUp(keycode));
        frames(2);
    }

    @Test
    public void autosaveWritesTheOwnedTrackInEditAndTerrainOnly() throws Exception {
        fresh();
        clear();
        // Often: leaving track edit saves at once, the screenshot with it.
        autosave(3);
        tap("Track");
        tap("Confirm");
        tap("Back");
        frames(3);
        assertTrue(png.exists() && sav.exists());
        SaveFormat.Reader saved = new SaveFormat.Reader(sav.readString());
        assertEquals(run(() -> world().coaster.toString()), saved.getString("coaster"));
        assertEquals(2, new SaveFormat.Reader(saved.getString("coaster")).getSection("segments").getInt("size"));
        Pixmap shot = new Pixmap(png);
        assertEquals(16 * shot.getHeight(), 9 * shot.getWidth());
        shot.dispose();
        assertEquals("Autosaved", field(world(), "toastText"));

        // Due by the clock: nothing in mode NONE, a save as soon as terrain mode is on.
        clear();
        due();
        frames(5);
        assertFalse(sav.exists());
        tap("Terrain");
        assertTrue(sav.exists());
        tap("Back");
        assertEquals(World.Mode.NONE, run(() -> world().getMode()));

        // Never: nothing, though due in edit mode.
        clear();
        autosave(0);
        due();
        tap("Track");
        tap("Back");
        frames(3);
        assertFalse(sav.exists() || png.exists());

        // Normal again: a type the player does not own is never autosaved, though due.
        autosave(2);
        run(() -> world().coaster.setType("bmhyper"));
        assertFalse(game.getStore().isPurchased("bmhyper"));
        due();
        tap("Track");
        frames(3);
        tap("Back");
        assertFalse(sav.exists() || png.exists());
        newCoaster();
        assertTrue(game.getStore().isPurchased(run(() -> world().coaster.type)));
    }

    @Test
    public void tutorialFollowsItsSettingAndSpaceSkipsSteps() throws Exception {
        fresh();
        // Off by the setting, as the harness starts: a tutorial made now stays off.
        assertFalse(run(() -> new Tutorial(game)).isEnabled());

        click("...");
        click("Game Settings");
        clickInRow("No Tutorial", ">");
        click("...");
        Tutorial tutorial = run(() -> new Tutorial(game));
        assertTrue(tutorial.isEnabled());
        // Run it in the HUD in place of the game's own, with the buttons its steps name.
        TrackEditHud hud = field(controller, "gameLoop");
        Tutorial own = field(hud, "tutorial");
        Field slot = TrackEditHud.class.getDeclaredField("tutorial");
        slot.setAccessible(true);
        DraggableButton ride = hudButton("Ride");
        tutorial.addElement("track", hudButton("Track"));
        tutorial.addElement("ride", ride);
        run(() -> { slot.set(hud, tutorial); return null; });
        try {
            frames(2);
            assertTrue(((String) field(tutorial, "headline")).startsWith("Welcome to "));
            // Buttons the step does not name are held inactive: Ride does nothing.
            tap("Ride");
            assertEquals(World.Mode.NONE, run(() -> world().getMode()));

            key(Keys.SPACE);
            assertEquals("To move around, hold and drag the ground.", field(tutorial, "headline"));
            key(Keys.SPACE);
            key(Keys.SPACE);
            key(Keys.SPACE);
            assertEquals("Tap the Track button.", field(tutorial, "headline"));
            // The step waits for the player: tapping Track moves it on.
            tap("Track");
            frames(2);
            assertEquals("You are now in track editing mode.", field(tutorial, "headline"));
            run(tutorial::disable);
            assertFalse(tutorial.isEnabled());
            assertFalse(field(ride, "pressed"));
        } finally {
            run(() -> { slot.set(hud, own); return null; });
            tap("Back");
            click("...");
            click("Game Settings");
            clickInRow("Show Tutorial", ">");
            click("...");
        }
        assertEquals(0, (int) run(() -> game.getSettings().getInt("tutorial_on_start", 1)));
    }
}
