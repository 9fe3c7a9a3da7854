/*
 * Drives the Ride Options menu as a player would, through the shared harness, then reads the
 * coaster back from the world to check that each change landed. Each test calls fresh() and builds
 * a new coaster. It opens the menu with "..." and "Ride Options", and clicks "..." again once its
 * checks are done. rowButton searches the stage tree for the button that sits beside a caption,
 * and coaster() reads the current coaster through run.
 */
package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.geometry.GeoUtils;
import app.ui.ColorPickerDialog;
import app.ui.KeyValueDialog;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.evtavio.coastertwo.camera.Coaster;
import render.attribute.ColorMaskAttribute;
import com.kotcrab.vis.ui.widget.VisImageButton;

import org.junit.Before;
import org.junit.Test;

/** Ride Options ("..." -> "Ride Options"): stats, trains, physics, supports and colours of the coaster. */
public class RideOptionsJobTest {
    @Before
    public void startGame() throws Exception {
        fresh();
    }

    private static Coaster coaster() throws Exception {
        return run(() -> world().coaster);
    }

    @Test
    public void rideOptionsChangeTheCoaster() throws Exception {
        newCoaster();
        click("...");
        click("Ride Options");

        click("Show Stats");
        KeyValueDialog stats = onStage(KeyValueDialog.class);
        String shown = run(() -> texts(stats));
        // The shown text is the dialog's labels joined with "|", so this prefix checks that the
        // title comes first and Min Speed is the first row.
        assertTrue(shown, shown.startsWith("Coaster Stats|Min Speed|"));
        assertTrue(shown, shown.contains("Ride Length|" + GeoUtils.formatDistance(coaster().getLength(), 1) + "|"));
        // Toggles each image button in the stats dialog's title bar; settle then lets the stage
        // catch up before the option rows are clicked.
        run(() -> {
            for (Actor actor : stats.getTitleTable().getChildren()) {
                if (actor instanceof VisImageButton) ((VisImageButton) actor).toggle();
            }
        });
        settle();

        // One ">" takes the count to 9. Eleven more would reach 20, but the count stops at 19.
        clickInRow("Train length", ">");
        assertEquals(9, coaster().numCars);
        for (int i = 0; i < 11; i++) clickInRow("Train Length", ">");
        assertEquals("at most 19 cars", 19, coaster().numCars);

        // "<" from no limit wraps round to 99. From "Max 99 trains", ">" goes back to no limit,
        // and a second ">" gives 1, after which the trains list holds a single train.
        clickInRow("No Train Count Limit", "<");
        assertEquals("wraps to 99", 99, coaster().goalNumTrains);
        clickInRow("Max 99 trains", ">");
        clickInRow("No Train Count Limit", ">");
        assertEquals(1, coaster().goalNumTrains);
        assertEquals(1, GameHarness.<java.util.List<?>>field(coaster(), "trains").size());

        click("Friction");
        // enter returns the dialog's error text, which is empty when the value is accepted.
        assertEquals("", enter("25"));
        assertEquals(25f, coaster().friction, 0f);
        click("Gravity");
        assertEquals("", enter("3.7"));
        assertEquals(3.7f, coaster().gravity, 1e-6f);
        click("Station Wait Min");
        // 1001 is refused with the range message and the wait keeps its earlier 2. The dialog
        // stays open, so the next enter("5") goes to it without another click.
        assertEquals("Must be between 0 and 1000", enter("1001"));
        assertEquals(2f, coaster().stationWaitTime, 0f);
        enter("5");
        assertEquals(5f, coaster().stationWaitTime, 0f);
        assertTrue(run(() -> texts(game.getUiManager().getStage().getRoot())).contains("Station Wait Min|5.0 sec|"));

        click("Track");
        // The picker's sliders are set directly; only green (0.6) is checked on the saved colour,
        // and the track material's colour mask must then equal the whole saved colour.
        ColorPickerDialog picker = onStage(ColorPickerDialog.class);
        run(() -> {
            ((Slider) field(picker, "redSlider")).setValue(0.1f);
            ((Slider) field(picker, "greenSlider")).setValue(0.6f);
            ((Slider) field(picker, "blueSlider")).setValue(0.3f);
            return null;
        });
        clickFront("Okay");
        settle();
        Color track = new Color();
        Coaster coaster = coaster();
        assertTrue(run(() -> coaster.loadColor(track, "track")));
        assertEquals(0.6f, track.g, 1e-6f);
        ColorMaskAttribute mask = run(() -> (ColorMaskAttribute) coaster.getMaterial("track").get(ColorMaskAttribute.typeId));
        assertEquals(track, mask.firstColor);
        click("...");
    }

    @Test
    public void advancedColorsPaintEachPartOfTheTrack() throws Exception {
        newCoaster();
        click("...");
        click("Ride Options");
        press("Advanced Colors");
        assertTrue(coaster().useAdvancedColors);
        Coaster coaster = coaster();
        Color track = new Color();
        // Loads the plain track colour before the rails are changed, to compare against the mask's
        // second colour below.
        run(() -> coaster.loadColor(track, "track"));
        click("Track Rails");
        ColorPickerDialog picker = onStage(ColorPickerDialog.class);
        run(() -> {
            ((Slider) field(picker, "redSlider")).setValue(0.1f);
            ((Slider) field(picker, "blueSlider")).setValue(1f);
            return null;
        });
        clickFront("Okay");
        settle();
        // The rails take the new colour; the braces keep the track colour.
        ColorMaskAttribute mask = run(() -> (ColorMaskAttribute) coaster.getMaterial("track").get(ColorMaskAttribute.typeId));
        assertEquals(0.1f, mask.firstColor.r, 1e-6f);
        assertEquals(1f, mask.firstColor.b, 1e-6f);
        assertEquals(track.r, mask.secondColor.r, 1e-6f);
        click("...");
    }

    @Test
    public void supportOptionFollowsTheTrackType() throws Exception {
        newCoaster();
        // Sets the coaster type to "ptc2" before the menu opens, so the support row is built for
        // that type; one ">" then turns truss supports on.
        run(() -> { world().coaster.setType("ptc2"); });
        click("...");
        click("Ride Options");
        clickInRow("Normal Lift Supports", ">");
        assertTrue(coaster().trussSupports);
        assertTrue(run(() -> texts(game.getUiManager().getStage().getRoot())).contains("Truss Lift Supports|"));
        click("...");
    }

    @Test
    public void rideOptionsAreDisabledWhileTheWorldIsChanged() throws Exception {
        newCoaster();
        // With the world marked as changed, the Ride Options entry is still listed but disabled.
        run(() -> { world().changed = true; });
        click("...");
        Button rideOptions = run(() -> rowButton(game.getUiManager().getStage().getRoot(), "Ride Options"));
        assertNotNull(rideOptions);
        assertTrue(rideOptions.isDisabled());
        click("...");
        run(() -> { world().changed = false; });
    }

    /**
     * Searches depth first. Within one group it remembers the last Button child and whether a
     * Label child has exactly the caption, and it returns that button only if both occur in the
     * same group. A nested group's match is returned at once. For a row [Label "Ride Options",
     * Button] the button is returned; a captioned group without a button gives null.
     */
    private static Button rowButton(Group group, String caption) {
        Button button = null;
        boolean captioned = false;
        for (Actor actor : group.getChildren()) {
            if (actor instanceof Button) button = (Button) actor;
            else if (actor instanceof Label && caption.contentEquals(((Label) actor).getText())) captioned = true;
            else if (actor instanceof Group) {
                Button found = rowButton((Group) actor, caption);
                if (found != null) return found;
            }
        }
        return captioned ? button : null;
    }
}
