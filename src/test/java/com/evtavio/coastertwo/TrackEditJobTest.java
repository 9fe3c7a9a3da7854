package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtavio.coastertwo.scenery.World;

import org.junit.BeforeClass;
import org.junit.Test;

/** Track editing in the HUD, and New from the menu, as a player does them. */
public class TrackEditJobTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void confirmAddsSegmentsAndNewClearsThem() throws Exception {
        int initial = run(() -> world().coaster.getSegmentCount());
        tap("Track");
        assertEquals(World.Mode.EDIT, run(() -> world().getMode()));
        tap("Confirm");
        tap("Confirm");
        assertEquals(initial + 2, (int) run(() -> world().coaster.getSegmentCount()));

        click("...");
        click("New Coaster");
        click("Okay");
        assertEquals(initial, (int) run(() -> world().coaster.getSegmentCount()));
        assertTrue(run(() -> world().getMode() != World.Mode.EDIT));
    }
}
