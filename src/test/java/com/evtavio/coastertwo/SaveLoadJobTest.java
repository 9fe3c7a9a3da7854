/*
 * Plays the Save / Load menu screen as a player would: saving under a new name, overwriting,
 * loading and deleting a slot, a name with separators read back from an exported track, and the
 * refusals of the name dialog. Each test starts from fresh(); slot files are reached through
 * SaveFormat.localFile and parsed with SaveFormat.Reader, so their name and coaster can be
 * compared with the live world.
 */
package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ui.InputDialog;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.evtavio.coastertwo.camera.SaveFormat;
import com.evtavio.coastertwo.ui.ExpandablePanel;
import com.evtavio.coastertwo.ui.settings.SaveLoadScreen;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** Save / Load in the menu: save as a new name, overwrite, load and delete, as a player does them. */
public class SaveLoadJobTest {
    @Before
    public void startGame() throws Exception {
        fresh();
    }

    /**
     * The screen is taken as the first child of the menu's content group, so this only works while
     * Save / Load is the open page.
     */
    private static SaveLoadScreen screen() throws Exception {
        ExpandablePanel menu = field(field(controller, "gameLoop"), "menu");
        return run(() -> (SaveLoadScreen) ((Group) field(menu, "content")).getChild(0));
    }

    @Test
    public void saveOverwriteLoadDelete() throws Exception {
        String name = "jobsave";
        FileHandle sav = SaveFormat.localFile(name + ".sav");
        FileHandle png = SaveFormat.localFile(name + ".png");
        String track = buildTrack();
        int count = run(() -> world().coaster.getSegmentCount());
        // A cloud cover other than the default lets the load prove that it restores world fields
        // beyond the coaster.
        run(() -> world().cloudCover = 0.7f);

        click("...");
        click("Save / Load");
        click("New");
        // Save on a new slot opens the name dialog; type fills it and Okay confirms.
        click("Save");
        type(name);
        clickFront("Okay");
        frames(3);
        assertTrue(png.exists());
        SaveFormat.Reader saved = new SaveFormat.Reader(sav.readString());
        assertEquals(name, saved.getString("name"));
        assertEquals(track, saved.getString("coaster"));
        // The segment count in the saved coaster's segments section must match the live coaster's
        // count.
        assertEquals(count, new SaveFormat.Reader(saved.getString("coaster")).getSection("segments").getInt("size"));

        // Overwrite the slot with one more segment.
        tap("Track");
        tap("Confirm");
        tap("Back");
        String longer = run(() -> world().coaster.toString());
        click("...");
        click("Save / Load");
        click(name);
        click("Save");
        // The second Save answers the overwrite confirmation dialog.
        clickFront("Save");
        frames(3);
        assertEquals(longer, new SaveFormat.Reader(sav.readString()).getString("coaster"));

        // Load it back over a new coaster.
        newCoaster();
        click("...");
        click("Save / Load");
        click(name);
        click("Load");
        clickFront("Load");
        // The load must bring the longer coaster, with count + 1 segments, and the slot's name and
        // cloud cover.
        assertEquals(count + 1, (int) run(() -> world().coaster.getSegmentCount()));
        assertEquals(longer, run(() -> world().coaster.toString()));
        assertEquals(name, run(() -> world().name));
        assertEquals(0.7f, run(() -> world().cloudCover), 0);

        click("...");
        click("Save / Load");
        click(name);
        click("Delete");
        clickFront("Delete");
        assertFalse(sav.exists() || png.exists());
        // After the delete, both files are gone and the screen's list of slot names no longer
        // holds this one.
        List<String> slots = field(screen(), "names");
        assertFalse(slots.contains(name));
        click("...");
    }

    /** A name with separators in it reads back whole from an exported track, and so does what follows it. */
    @Test
    public void nameWithSeparatorsReadsBack() throws Exception {
        newCoaster();
        // The name holds a comma, brackets, a colon, braces and a backslash.
        String name = "Loop, [drop]: {1}\\";
        String exported = run(() -> {
            world().name = name;
            world().cloudCover = 0.7f;
            return world().toString();
        });
        // importTrack must accept the string world().toString() produced and restore both the name
        // and the cloud cover that follows it.
        assertTrue(run(() -> world().importTrack(exported)));
        assertEquals(name, run(() -> world().name));
        assertEquals(0.7f, run(() -> world().cloudCover), 0);
    }

    /** The name dialog refuses an empty or a taken name; Save is disabled while the world is changed. */
    @Test
    public void refusedNamesAndChangedWorld() throws Exception {
        newCoaster();
        run(() -> {
            // A 16 by 9 image and a save named "taken" are written on the render thread so the
            // slot is already on disk when the screen opens.
            Pixmap pixmap = new Pixmap(16, 9, Pixmap.Format.RGBA8888);
            PixmapIO.writePNG(SaveFormat.localFile("taken.png"), pixmap);
            pixmap.dispose();
            SaveFormat.save(world(), "taken");
        });
        click("...");
        click("Save / Load");
        click("New");
        click("Save");
        InputDialog dialog = run(() -> InputDialog.getDialog(game.getUiManager().getStage()));
        Label error = field(dialog, "errorLabel");
        clickFront("Okay");
        assertEquals("Cannot be empty.", run(() -> error.getText().toString()));
        // Typed in capitals, the name is still refused because of the slot "taken", and the dialog
        // stays open.
        type("TAKEN");
        clickFront("Okay");
        assertEquals("A file already exists with this name.", run(() -> error.getText().toString()));
        assertTrue(run(() -> InputDialog.isShowing(game.getUiManager().getStage())));
        clickFront("Cancel");
        click("...");

        // As when a track type the player does not own is tried out.
        run(() -> world().changed = true);
        click("...");
        click("Save / Load");
        click("taken");
        Button save = field(screen(), "saveButton");
        assertTrue(save.isDisabled());
        click("...");
        // The flag is cleared and both files removed so the slot does not carry over to later
        // tests.
        run(() -> world().changed = false);
        SaveFormat.localFile("taken.sav").delete();
        SaveFormat.localFile("taken.png").delete();
    }
}
