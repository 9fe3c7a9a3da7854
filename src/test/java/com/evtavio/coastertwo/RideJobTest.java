package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtavio.coastertwo.scenery.World;

import org.junit.Before;
import org.junit.Test;

/** Riding the built track from the HUD: Ride, View, Restart and Back. */
public class RideJobTest {
    @Before
    public void startGame() throws Exception {
        fresh();
    }

    @Test
    public void trainRunsUpTheChainLiftAndRestartsFromTheStation() throws Exception {
        newCoaster();
        tap("Track");
        // Pieces added after the station are chain lifts; the first one is pitched up into a climb.
        tap("Confirm");
        drag("Pitch", 0, -200);
        tap("Confirm");
        tap("Confirm");
        tap("Back");

        tap("Ride");
        assertEquals(World.Mode.RIDE, run(() -> world().getMode()));
        tap("Restart");
        // Read just after Restart, so the second Restart must bring the train back here, within 1
        // m.
        float start = position();
        float climbStart = run(() -> world().coaster.getSegment(1).getOffset());
        // Five metres past the start of the pitched-up piece shows that the train has left the
        // station and climbed. The assertion below fails if 20 s of game time end first.
        waitUntilPast(climbStart + 5);
        assertTrue(position() > climbStart + 5);

        // The view cycles from the first seat to the next one.
        assertEquals(0, (int) run(() -> world().getCameraController().rideIndex));
        tap("Seat 1");
        assertEquals(1, (int) run(() -> world().getCameraController().rideIndex));

        tap("Restart");
        // A second Restart puts the train back before the climb, not further along the track.
        assertTrue(position() < climbStart);
        assertEquals(start, position(), 1f);

        tap("Back");
        assertEquals(World.Mode.NONE, run(() -> world().getMode()));
    }

    /** The ridden train's front, in metres along the track. */
    private static float position() throws Exception {
        return run(() -> world().coaster.getSecondaryTrain(0).getPosition());
    }

    /** Lets up to 20 s of game time pass until the train is past the given point. */
    private static void waitUntilPast(float length) throws Exception {
        // The limit is in game time, so it is the same however slowly frames are drawn.
        float until = run(() -> game.time) + 20;
        while (position() <= length && run(() -> game.time) < until) frames(1);
    }
}
