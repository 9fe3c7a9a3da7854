package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.scenery.World;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * What the scene shader draws for the materials' attributes: the projected shadow, the tunnel
 * holes, fog, water and the sky, each read from the world pass of the running game.
 */
public class SceneEffectsTest {
    /** A new coaster under the sky and water of a new world (other tests move the clock). */
    @Before
    public void startGame() throws Exception {
        fresh();
        run(() -> {
            World world = world();
            world.timeOfDay = 9.613624f;
            world.sunAngle = 123.63828f;
            // No fog, so the far ground stays green until the fog test raises it.
            world.fog = 0;
            world.cloudCover = 0.31f;
            world.waterColor.set(World.defaultWaterColor);
        });
    }

    /**
     * The colours of the world pass where these world points show, as {red, green, blue} each,
     * from a screenshot taken once the frames that refresh the light, the shadow map and the clouds
     * (every tenth and sixth frame) have run.
     */
    private static int[][] colours(Vector3... points) throws Exception {
        // 21 frames take in at least two of every tenth frame and three of every sixth, whatever
        // frame the count starts on.
        frames(21);
        // The callback runs later, so the future carries its result back to this thread.
        CompletableFuture<int[][]> shot = new CompletableFuture<>();
        run(() -> game.requestScreenshot(pixmap -> {
            int[][] out = new int[points.length][];
            for (int i = 0; i < points.length; i++) {
                Vector3 at = game.getRenderer().project(new Vector3(points[i]));
                // The screenshot is a centred crop of the frame, its rows from the bottom up.
                int c = pixmap.getPixel(Math.round(at.x) - (Gdx.graphics.getBackBufferWidth() - pixmap.getWidth()) / 2,
                        Math.round(at.y) - (Gdx.graphics.getBackBufferHeight() - pixmap.getHeight()) / 2);
                // An RGBA8888 pixel holds red in its top byte. ">>>" keeps the value from 0 to 255
                // where ">>" would turn it negative.
                out[i] = new int[] {c >>> 24, c >> 16 & 255, c >> 8 & 255};
            }
            shot.complete(out);
        }));
        // Two more frames let the requested screenshot be taken. The wait gives up after 60 s.
        frames(2);
        return shot.get(60, TimeUnit.SECONDS);
    }

    private static boolean grass(int[] colour) {
        // Green more than 1.5 times both red and blue: for example, {60, 120, 70} counts as grass
        // and {100, 120, 70} does not.
        return colour[1] > colour[0] * 1.5f && colour[1] > colour[2] * 1.5f;
    }

    /** Looks along the ground toward the horizon, the sky above it. */
    private static void lookAtTheHorizon() throws Exception {
        run(() -> game.getCameraController().lookAt(-30, 10, -30, 40, 12, 20));
    }

    @Test
    public void shadowsDarkenTheGroundBesideTheStationWhileTheyAreOn() throws Exception {
        // The sun of a new world shines toward +x and +z: the station (5 high, along x at z = 0)
        // shades the ground on its +z side.
        Vector3 shaded = new Vector3(11, 0, 3.5f);
        Vector3 open = new Vector3(11, 0, -8);
        int[][] on = colours(shaded, open);
        run(() -> game.getSettings().setInt("shadowquality", 0));
        try {
            int[][] off = colours(shaded, open);
            // The shaded point loses over 30% of its green; the open point changes by at most 2
            // levels.
            assertTrue(on[0][1] < off[0][1] * 0.7f);
            assertTrue(Math.abs(on[1][1] - off[1][1]) <= 2);
        } finally {
            // Restored even when an assertion fails, so the setting does not carry into later
            // tests.
            run(() -> game.getSettings().setInt("shadowquality", 1));
        }
    }

    @Test
    public void aTunnelOpensItsMouthInRaisedGround() throws Exception {
        // Ground raised to 10 from x = 11.25 on, around the station's far half: the track (at 5)
        // runs into the slope at about x = 7.5, and a tunnel is built from there.
        run(() -> {
            Terrain terrain = world().terrain;
            for (int x = 65; x <= 69; x++) {
                // Nine floats per vertex, the second the height, row-major: (SIZE × z + x) × 9 +
                // 1.
                for (int z = 60; z <= 67; z++) terrain.vertices[(Terrain.SIZE * z + x) * 9 + 1] = 10;
            }
            // Called after writing the vertices directly, so the raised ground is used.
            world().finishTerrain();
            game.getCameraController().lookAt(-14, 8, -4, 10, 5, 0);
        });
        // Inside the mouth, above the track: the tunnel shows there, not the slope in front of it.
        Vector3 mouth = new Vector3(10, 6, 0);
        int[] open = onceTheTunnelIsIn(mouth);
        assertFalse(grass(open));
        run(() -> {
            game.getSettings().setInt("tunnels", 0);
            // bindTo runs again so the coaster's tunnels follow the new setting.
            world().terrain.bindTo(world().coaster);
        });
        try {
            assertTrue(grass(colours(mouth)[0]));
            // As a start with tunnels off leaves it: no tunnel buffer. Turned on, the mouth opens
            // as before (not closed by a flat face, the buffer's part drawn in the scene).
            Object tunnels = field(world().terrain, "renderer");
            Field buffer = tunnels.getClass().getDeclaredField("frameBuffer");
            buffer.setAccessible(true);
            run(() -> {
                ((FrameBuffer) buffer.get(tunnels)).dispose();
                buffer.set(tunnels, null);
                game.getSettings().setInt("tunnels", 1);
                world().terrain.bindTo(world().coaster);
                return null;
            });
            int[] reopened = onceTheTunnelIsIn(mouth);
            // The reopened mouth may differ from the first by at most 6 levels per channel.
            for (int i = 0; i < 3; i++) assertEquals(open[i], reopened[i], 6);
        } finally {
            run(() -> game.getSettings().setInt("tunnels", 1));
        }
    }

    /** The colour at the point once the tunnel, built on a second thread, is in (or after 20 tries). */
    private static int[] onceTheTunnelIsIn(Vector3 point) throws Exception {
        int[] seen = colours(point)[0];
        // Retried while the point still shows grass, since the tunnel may not be built yet.
        for (int i = 0; i < 20 && grass(seen); i++) seen = colours(point)[0];
        return seen;
    }

    @Test
    public void fogMixesTheFarGroundTowardTheHorizon() throws Exception {
        lookAtTheHorizon();
        Vector3 far = new Vector3(400, 0, 280);
        int[] clear = colours(far)[0];
        run(() -> world().fog = 80);
        int[] fogged = colours(far)[0];
        assertTrue(grass(clear));
        // Fog at 80 lifts the far ground's blue by more than 100 levels.
        assertTrue(fogged[2] > clear[2] + 100);
    }

    @Test
    public void cloudsCoverTheSkyAndTheSunLightsIt() throws Exception {
        lookAtTheHorizon();
        Vector3 sky = new Vector3(530, 250, 370);
        run(() -> world().cloudCover = 0);
        int[] blue = colours(sky)[0];
        run(() -> world().cloudCover = 0.95f);
        int[] overcast = colours(sky)[0];
        assertTrue(blue[2] > blue[0] + 50);
        // Near-full cover lifts the sky's red by more than 60 levels over the clear sky.
        assertTrue(overcast[0] > blue[0] + 60);
        // At midnight the dome is dark.
        run(() -> world().timeOfDay = 0);
        // Red at midnight is below a third of the overcast noon value.
        assertTrue(colours(sky)[0][0] < overcast[0] / 3);
    }

    @Test
    public void waterShowsItsColourOnTheGroundAtAndBelowItsLevel() throws Exception {
        Vector3 ground = new Vector3(11, 0, -8);
        run(() -> {
            // A level of 1 stands above the ground at 0, but edgeMode is still 0, so no water
            // shows yet.
            world().terrain.minHeight = 1;
            world().waterColor.set(1, 0, 0);
        });
        assertTrue("water off", grass(colours(ground)[0]));
        // edgeMode 1 turns the water on, as "Enable Water" does.
        run(() -> world().terrain.edgeMode = 1);
        int[] red = colours(ground)[0];
        run(() -> world().waterColor.set(0, 0, 1));
        int[] blue = colours(ground)[0];
        assertTrue(red[0] > red[1] * 2 && red[0] > red[2] * 2);
        assertTrue(blue[2] > blue[0] * 2 && blue[2] > blue[1] * 2);
        // The ground (at 0) lies above a level of -1.
        run(() -> world().terrain.minHeight = -1);
        assertTrue(grass(colours(ground)[0]));
    }
}
