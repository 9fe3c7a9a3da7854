package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.SegmentOptionsDialog;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.draggable.DraggableButton;

import org.junit.Before;
import org.junit.Test;

/** Track editing in the HUD, and New from the menu, as a player does them. */
public class TrackEditJobTest {
    /**
     * Each test starts from a fresh game, so segment counts and modes do not carry over.
     */
    @Before
    public void startGame() throws Exception {
        fresh();
    }

    @Test
    public void confirmAddsSegmentsAndNewClearsThem() throws Exception {
        newTrackInEditMode();
        tap("Confirm");
        tap("Confirm");
        // The station plus the two confirmed pieces.
        assertEquals(3, (int) run(() -> world().coaster.getSegmentCount()));

        newCoaster();
        assertEquals(1, (int) run(() -> world().coaster.getSegmentCount()));
        assertTrue(run(() -> world().getMode() != World.Mode.EDIT));
    }

    @Test
    public void dragsReshapeTheSelectedSegmentAndPrevDeleteTypeWork() throws Exception {
        newTrackInEditMode();
        TrackSegment station = segment(0);
        Vector3 stationEnd = end(station);
        drag("Length", 0, -200);
        assertTrue(station.straightLength > 22);
        assertTrue(end(station).x > stationEnd.x + 5);
        drag("Height", 0, -200);
        assertTrue(station.getStartPoint().y > stationEnd.y + 5);
        assertTrue(end(station).y > stationEnd.y + 5);

        tap("Confirm");
        TrackSegment piece = segment(1);
        Vector3 before = end(piece);
        drag("Pitch", 0, -200);
        assertTrue(piece.classicPitch > 0);
        assertTrue(end(piece).y > before.y + 1);
        before = end(piece);
        drag("Yaw", 300, 0);
        assertTrue(piece.classicYaw > 0);
        assertTrue(Math.abs(end(piece).z - before.z) > 1);
        before = end(piece);
        drag("Scale", 0, -200);
        // About 3.33.
        assertTrue(piece.classicLength > 1f / 0.3f);
        assertTrue(end(piece).dst(piece.getStartPoint()) > before.dst(piece.getStartPoint()) + 1);
        drag("Bank", 300, 0);
        assertTrue(piece.endBanking > 0);

        // The Type button is labelled with the segment's type: a segment after the station is a chain lift.
        assertEquals(1, piece.type);
        // Tapping the button steps the type from 1 to 2.
        tap("Chain");
        assertEquals(2, piece.type);

        tap("Confirm");
        // Confirm moves the selection to the piece it adds.
        assertSame(segment(2), run(() -> world().getRenderer().getSelected()));
        tap("Prev");
        assertSame(piece, run(() -> world().getRenderer().getSelected()));
        tap("Delete");
        assertEquals(2, (int) run(() -> world().coaster.getSegmentCount()));
        // Two segments remain and the selected piece is last, so segment 2 is the one removed.
        assertSame(piece, run(() -> world().coaster.getLastSegment()));
        tap("Back");
    }

    @Test
    public void attachClosesTheCircuitOnlyNearTheStation() throws Exception {
        newTrackInEditMode();
        tap("Confirm");
        tap("Confirm");
        // Two straight pieces run 20 m on past the station's end: too far to close the circuit.
        assertNoButton("Attach");
        // Two full right turns bring the track back alongside the station, one straight piece close to its start.
        drag("Yaw", 700, 0);
        tap("Confirm");
        // Without this pause, the second Yaw drag would count as a double tap.
        pause();
        drag("Yaw", 700, 0);
        tap("Confirm");
        assertEquals(90f, segment(2).classicYaw, 0.01f);
        assertEquals(90f, segment(3).classicYaw, 0.01f);
        // Taken before Attach; Detach leaves one segment fewer than this.
        int count = run(() -> world().coaster.getSegmentCount());

        tap("Attach");
        assertTrue(run(() -> world().coaster.closedCircuit));
        assertTrue(end(segment(count - 1)).dst(segment(0).getStartPoint()) < 0.01f);
        // On a closed circuit, Delete is not offered.
        assertNoButton("Delete");

        tap("Detach");
        assertFalse(run(() -> world().coaster.closedCircuit));
        assertEquals(count - 1, (int) run(() -> world().coaster.getSegmentCount()));
        tap("Back");
    }

    @Test
    public void optionsDialogSetsTheSegmentsVisualOptions() throws Exception {
        newTrackInEditMode();
        tap("Confirm");
        TrackSegment piece = segment(1);
        assertTrue(piece.visualUseDefaults);
        assertFalse(piece.visualTunnel);
        tap("Options");
        assertTrue(run(() -> dialogOpen()));
        // Back with the window open: the segment is drawn again, built without a tunnel.
        tap("Back");
        // Waits for the rebuilt model before the options change, so the later wait sees a new
        // build.
        awaitModel(piece, false);
        press("Use Defaults");
        press("Tunnel");
        assertFalse(piece.visualUseDefaults);
        assertTrue(piece.visualTunnel);
        // The tunnel shows on the track without any other edit.
        awaitModel(piece, true);

        // Clicking the dialog's title closes it once the UI has settled.
        click("Segment Visual Options");
        settle();
        assertFalse(run(() -> dialogOpen()));
    }

    /** Lets frames pass (up to 30 s of game time) until the segment's built model has, or lacks, a tunnel. */
    private static void awaitModel(TrackSegment segment, boolean tunnel) throws Exception {
        float until = run(() -> game.time) + 30;
        while (run(() -> game.time) < until) {
            if (run(() -> {
                Model model = field(segment, "trackModel");
                // No model yet means the build has not finished, so the wait goes on.
                if (model == null) return false;
                boolean found = false;
                // Every mesh part is checked; a part with the id "tunnel" marks a tunnel.
                for (MeshPart part : model.meshParts) found |= part.id.equals("tunnel");
                return found == tunnel;
            })) return;
            frames(1);
        }
        fail("no model " + (tunnel ? "with" : "without") + " a tunnel");
    }

    @Test
    public void aHeldButtonGrowsNoFurtherOnLongFrames() throws Exception {
        DraggableButton restart = hudButton("Restart");
        int[] point = touchPoint(restart);
        InputProcessor input = Gdx.input.getInputProcessor();
        // Two frames of 0.3 s while the button is held: it eases to its pressed size and stops there.
        run(() -> {
            input.touchDown(point[0], point[1], 0, 0);
            Thread.sleep(300);
            return null;
        });
        run(() -> {
            Thread.sleep(300);
            return null;
        });
        // 1.12 is the pressed size; long frames must not push the button past it.
        assertEquals(1.12f, run(() -> (float) field(restart, "scale")), 0.001f);
        run(() -> input.touchUp(point[0], point[1], 0, 0));
        frames(2);
    }

    private static boolean dialogOpen() {
        // The stage is read directly, so this is called only inside run, on the game thread.
        for (com.badlogic.gdx.scenes.scene2d.Actor actor : game.getUiManager().getStage().getRoot().getChildren()) {
            if (actor instanceof SegmentOptionsDialog) return true;
        }
        return false;
    }

    /** A fresh track (the station only) from the menu's New, in edit mode. */
    private static void newTrackInEditMode() throws Exception {
        newCoaster();
        tap("Track");
        assertEquals(World.Mode.EDIT, run(() -> world().getMode()));
        assertEquals(1, (int) run(() -> world().coaster.getSegmentCount()));
    }

    private static TrackSegment segment(int index) throws Exception {
        return run(() -> world().coaster.getSegment(index));
    }

    /** Where the segment ends: its last control point. */
    private static Vector3 end(TrackSegment segment) throws Exception {
        return run(() -> segment.getEndPoint(new Vector3()));
    }

    private static void assertNoButton(String label) throws Exception {
        try {
            hudButton(label);
        } catch (AssertionError expected) {
            return;
        }
        fail("the " + label + " button is offered");
    }

    /** Lets half a second pass, so the next drag of the same button is not a double tap. */
    private static void pause() throws Exception {
        float until = run(() -> game.time) + 0.6f;
        while (run(() -> game.time) < until) frames(1);
    }
}
