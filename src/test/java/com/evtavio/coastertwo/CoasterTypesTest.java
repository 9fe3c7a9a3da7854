/*
 * Builds a track with chain, launch, brake and normal segments through the HUD, then switches the
 * coaster to each type in TrackPiece.names in turn. For each type it waits until every segment and
 * the supports report a finished build, then inspects meshes and train placement through
 * reflection. Errors are gathered from setType itself, from other threads through the default
 * uncaught handler, and from standard error copied by Tee. All failures are joined into one
 * assertion message, and the original type, error stream and handler are put back.
 */
package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.wheels.Wheel;
import com.evtavio.coastertwo.wheels.WheelSet;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** Every coaster type, chosen as the track shop does, builds its track and train meshes. */
public class CoasterTypesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void everyTypeBuildsTrackAndTrains() throws Exception {
        newCoaster();
        String before = run(() -> world().coaster.type);
        // Two segments each of chain, launch, brake and normal, set with the HUD's Type button.
        tap("Track");
        String[] typeNames = {"Normal", "Chain", "Launch", "Brake"};
        // Each entry is the wanted index into typeNames for one new segment, so 1 is Chain, 2
        // Launch, 3 Brake and 0 Normal.
        for (int type : new int[] {1, 1, 2, 2, 3, 3, 0, 0}) {
            tap("Confirm");
            int current;
            // The Type button is labelled with the segment's current type, and tapping it changes
            // that type, so tapping repeats until the selected segment has the wanted one.
            while ((current = run(() -> selected().type)) != type) {
                tap(typeNames[current]);
            }
        }
        tap("Back");
        assertEquals(World.Mode.NONE, run(() -> world().getMode()));
        // Expects the eight confirmed segments plus one more, nine in all.
        assertEquals(9, (int) run(() -> world().coaster.getSegmentCount()));

        List<String> failures = new ArrayList<>();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush sends each println on to Tee at once, so the buffer holds the text by the time
        // it is read below.
        System.setErr(new PrintStream(new Tee(err, log), true));
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        // Build work that fails on another thread never reaches run, so the default handler is the
        // only way to see it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            // A copy is walked, so the loop never iterates the live list while setType runs.
            for (String key : new ArrayList<>(TrackPiece.names)) {
                log.reset();
                thrown.clear();
                try {
                    // run completes its future exceptionally, so anything setType throws arrives
                    // wrapped in ExecutionException, with the real exception as its cause.
                    run(() -> world().coaster.setType(key));
                } catch (ExecutionException e) {
                    failures.add(key + ": setType threw " + e.getCause());
                    continue;
                }
                // Each type gets up to 30 seconds, polled every 50 ms. The loop also stops early
                // once any thread has thrown.
                long until = System.currentTimeMillis() + 30000;
                while (!run(() -> built(key)) && thrown.isEmpty() && System.currentTimeMillis() < until) {
                    Thread.sleep(50);
                }
                // check runs even after a timeout, so an unfinished build is reported as such
                // rather than skipped.
                String problem = run(() -> check(key));
                if (!thrown.isEmpty()) problem = "threw " + thrown.get(0);
                // Later assignments win: a logged exception replaces a thrown one, which replaces
                // check's answer. Only the log's first line is kept.
                if (log.toString().contains("Exception")) problem = "logged " + log.toString().split("\n")[0];
                if (problem != null) failures.add(key + ": " + problem);
                // A build thread that died leaves its segment building for good: no later type can show.
                if (!thrown.isEmpty()) break;
            }
        } finally {
            System.setErr(err);
            Thread.setDefaultUncaughtExceptionHandler(null);
            // Restores the type the coaster had before, so later tests in the same game start from
            // it.
            run(() -> world().coaster.setType(before));
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    private static TrackSegment selected() throws Exception {
        return world().getRenderer().getSelected();
    }

    /** Every segment holds a model built for this type, and no builder is still at work. */
    private static boolean built(String key) throws Exception {
        Coaster coaster = world().coaster;
        for (int i = 0; i < coaster.getSegmentCount(); i++) {
            TrackSegment s = coaster.getSegment(i);
            Object forward = field(s, "forwardSolver"), reverse = field(s, "reverseSolver");
            // A segment counts as built only when boundsDirty is true, it has a track model, its
            // forward solver's trackId is this type, and neither solver is still building.
            if (!(boolean) field(s, "boundsDirty") || field(s, "trackModel") == null || !key.equals(field(forward, "trackId"))
                    || ((app.camera.ModelBuilderBase) forward).isBuilding() || ((app.camera.ModelBuilderBase) reverse).isBuilding()) {
                return false;
            }
        }
        // The coaster itself must also have modelStale set and its supports generator idle.
        return (boolean) field(coaster, "modelStale") && !((app.camera.ModelBuilderBase) field(coaster, "supportsGenerator")).isBuilding();
    }

    /** Null when every segment has a track mesh and every car of every train has a mesh and sits on its track. */
    private static String check(String key) throws Exception {
        Coaster coaster = world().coaster;
        for (int i = 0; i < coaster.getSegmentCount(); i++) {
            TrackSegment s = coaster.getSegment(i);
            if (!(boolean) field(s, "boundsDirty")) return "segment " + i + " (type " + s.type + ") not built";
            Model model = field(s, "trackModel");
            if (vertices(model, "track") == 0) return "segment " + i + " (type " + s.type + ") has no track mesh";
        }
        List<WheelSet> trains = field(coaster, "secondaryTrains");
        if (trains.isEmpty()) return "no train";
        for (WheelSet train : trains) {
            List<Wheel> wheels = field(train, "wheels");
            if (wheels.isEmpty()) return "a train without cars";
            for (Wheel wheel : wheels) {
                ModelInstance car = field(wheel, "wheelModel");
                if (car == null || vertices(car.model, null) == 0) return "a car without a mesh";
                // The car rides on the track: it lies within the track model of its segment.
                Model track = field(coaster.segmentAt(wheel.getDistance()), "trackModel");
                Vector3 at = car.transform.getTranslation(new Vector3());
                BoundingBox box = track.calculateBoundingBox(new BoundingBox());
                // Widens the box by one unit on each side, so a car slightly above the rails still
                // counts: min (0,0,0) and max (10,2,5) become (-1,-1,-1) and (11,3,6).
                box.set(box.min.cpy().sub(1, 1, 1), box.max.cpy().add(1, 1, 1));
                if (!box.contains(at)) return "a car at " + at + ", away from its track " + box;
            }
        }
        return null;
    }

    /**
     * Sums vertices over the model's mesh parts, over only the part with this id, or over all
     * parts when part is null. A null model counts as 0.
     */
    private static int vertices(Model model, String part) {
        int count = 0;
        if (model == null) return 0;
        for (MeshPart meshPart : model.meshParts) {
            if (part == null || part.equals(meshPart.id)) count += meshPart.mesh.getNumVertices();
        }
        return count;
    }

    /**
     * Copies every byte written to standard error into both the real console and the buffer the
     * test reads.
     */
    private static class Tee extends OutputStream {
        private final OutputStream a;
        private final ByteArrayOutputStream b;

        Tee(OutputStream a, ByteArrayOutputStream b) {
            this.a = a;
            this.b = b;
        }

        /**
         * Synchronized so bytes from several threads printing at once are not interleaved in the
         * middle of a write.
         */
        @Override
        public synchronized void write(int c) {
            try {
                a.write(c);
            } catch (Exception e) {
                // the console is gone
            }
            // Runs even when the console write failed, so the buffer never misses a byte.
            b.write(c);
        }
    }
}
