package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ui.InputDialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.editor.TerrainBrushTool;
import com.evtavio.coastertwo.scenery.SceneryCatalog.SceneryItem.ItemInstance;
import com.evtavio.coastertwo.scenery.World;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

/** Terrain mode from the HUD: the brush tools, scenery, water and sky, as a player uses them. */
public class TerrainJobTest {
    /**
     * Read once for the whole class; every step below reads the same brush through this field.
     */
    private static TerrainBrushTool brush;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        // The brush tool is taken by reflection from the controller's "terrainManager" field.
        brush = field(controller, "terrainManager");
    }

    /** Picks an item in the menu of the HUD button that now shows the label. */
    private static void pick(String label, String item) throws Exception {
        tap(label);
        choose(item);
    }

    private static void tool(String name) throws Exception {
        // The HUD button's label is the current tool's name, so the label to tap is looked up from
        // brush.tool.
        pick(run(() -> TerrainBrushTool.toolNames[brush.tool]), name);
    }

    private static void action(String name) throws Exception {
        pick(run(() -> TerrainBrushTool.actionNames[brush.actionIndex]), name);
    }

    /** Holds the brush's Apply; a pause first, so that it is no double tap (which locks the drag). */
    private static void apply() throws Exception {
        pause();
        tap("Apply");
    }

    private static void pause() throws Exception {
        // 0.6 s of game time lies beyond the double-tap window, so the next tap counts as a new
        // single tap.
        float end = run(() -> game.time + 0.6f);
        while (run(() -> game.time) < end) frames(1);
    }

    private static float height(float dx) throws Exception {
        // The false flag reads the ground itself; the water step passes true to get the height
        // clamped to the water level.
        return run(() -> world().terrain.heightAt(brush.brushPosition.x + dx, brush.brushPosition.z, false));
    }

    private static float green(float dx) throws Exception {
        return run(() -> {
            Terrain t = world().terrain;
            // Colours are stored row by row, z index times SIZE plus x index, each rounded to the
            // nearest vertex; y is the green channel.
            return t.vertexColors[Math.round(t.worldZToIndex(brush.brushPosition.z)) * Terrain.SIZE
                + Math.round(t.worldXToIndex(brush.brushPosition.x + dx))].y;
        });
    }

    private static List<ItemInstance> scenery() throws Exception {
        // Copied on the game thread, so later edits to the world do not change the list the test
        // holds.
        return run(() -> new java.util.ArrayList<>(world().sceneryList));
    }

    /** Taps the ground where the scenery item is drawn, as a player picks it in Select mode. */
    private static void tapOn(ItemInstance item) throws Exception {
        // The projected y counts up from the bottom of the screen, while touch input counts down
        // from the top, so it is flipped.
        Vector3 at = run(() -> game.getRenderer().project(new Vector3(item.position)));
        int x = Math.round(at.x);
        int y = Math.round(game.getRenderer().getViewportHeight() - at.y);
        InputProcessor input = Gdx.input.getInputProcessor();
        run(() -> input.touchDown(x, y, 0, 0));
        // A frame passes between press and release, so the game sees two separate events.
        frames(2);
        run(() -> input.touchUp(x, y, 0, 0));
        frames(2);
    }

    @Test
    public void brushSceneryWaterAndSky() throws Exception {
        fresh();
        tap("Terrain");
        assertEquals(World.Mode.TERRAIN, run(() -> world().getMode()));

        // Elevate: dragging "Change Height" up raises the ground under the brush, not beyond it.
        tool("Elevate");
        drag("Change Height", 0, -200);
        float peak = height(0);
        assertTrue("peak " + peak, peak > 10);
        // 12 units out is still inside the brush and lies on its slope; 40 units out is beyond its
        // reach.
        assertTrue(height(12) > 0 && height(12) < peak);
        assertEquals(0, height(40), 0);
        // Smooth lowers the peak toward its neighbours; Flatten lifts the slope toward the centre.
        tool("Smooth");
        apply();
        float smoothed = height(0);
        assertTrue(smoothed < peak);
        tool("Flatten");
        float slope = height(12);
        apply();
        assertTrue(height(12) > slope && height(12) <= smoothed);
        tap("Flatten All");
        clickFront("Flatten");
        assertEquals(0, height(0), 0);
        assertEquals(0, height(12), 0);
        // At the left edge the brush raises the ground inside it and none on the right edge.
        float left = run(() -> world().terrain.indexToWorldX(0));
        float right = run(() -> world().terrain.indexToWorldX(Terrain.SIZE - 1));
        float x0 = run(() -> brush.brushPosition.x);
        // Moving the brush to the left edge checks that its effect stops at the grid's border. The
        // old x is restored after the check.
        run(() -> brush.brushPosition.x = left);
        tool("Elevate");
        drag("Change Height", 0, -200);
        assertTrue(height(0) > 10);
        // The whole right-edge column near the brush is swept, from 40 below to 40 above, in steps
        // of 5.
        for (int dz = -40; dz <= 40; dz += 5) {
            float z = dz;
            assertEquals(0, run(() -> world().terrain.heightAt(right, brush.brushPosition.z + z, false)), 0);
        }
        tap("Flatten All");
        clickFront("Flatten");
        run(() -> brush.brushPosition.x = x0);

        // Paint with Dirt: the brush blends toward its colour, Paint All sets it everywhere.
        tool("Paint");
        pick(run(() -> TerrainBrushTool.materialNames[brush.materialIndex]), "Dirt");
        // Index 1 is the starting ground colour and index 2 is Dirt's.
        float grass = TerrainBrushTool.materialColors[1].g;
        float dirt = TerrainBrushTool.materialColors[2].g;
        apply();
        // A single Apply blends the colour, so green lies strictly between the two colours.
        assertTrue(green(0) < grass && green(0) > dirt);
        assertEquals(grass, green(40), 0);
        tap("Paint All");
        clickFront("Paint");
        assertEquals(dirt, green(0), 0);
        assertEquals(dirt, green(300), 0);

        // Scenery: place a rock, move the brush, place a palm, then copy the palm. (The brush is
        // first drawn nearer, so the items show below the middle of the screen, clear of dialogs.)
        tool("Scenery");
        action("Add");
        pick(run(() -> brush.getCategoryName()), "Rocks");
        pick(run(() -> world().getScenery().getItemNames("Rocks")[brush.itemIndex]), "Large Rock");
        drag("+", 0, 150);
        tap("Place");
        pause();
        drag("+", 300, 0);
        // The category and item buttons are labelled with the current choices, Rocks and Fir Tree.
        pick("Rocks", "Trees");
        pick("Fir Tree", "Palm Tree");
        tap("Place");
        List<ItemInstance> items = scenery();
        assertEquals(2, items.size());
        ItemInstance rock = items.get(0);
        ItemInstance palm = items.get(1);
        assertSame(run(() -> world().getScenery().itemsByCategory.get("Rocks").get("Large Rock")), rock.getItem());
        assertSame(run(() -> world().getScenery().itemsByCategory.get("Trees").get("Palm Tree")), palm.getItem());
        assertTrue(palm.position.dst(rock.position) > 5);

        action("Select");
        tapOn(palm);
        assertSame(palm, brush.selectedObject);
        tap("Copy");
        tap("Place");
        items = scenery();
        assertEquals(3, items.size());
        assertSame(palm.getItem(), items.get(2).getItem());
        // The copy is placed 1 unit further along x than the original.
        assertEquals(palm.position.x + 1, items.get(2).position.x, 0.01f);

        // Colors on the selected rock: the next texture is written to the rock.
        action("Select");
        tapOn(rock);
        assertSame(rock, brush.selectedObject);
        tap("Colors");
        clickFront(">");
        assertEquals(1, rock.surfaceType);
        clickFront("Scenery Color Options");
        settle();

        // Erase with the smallest brush over the rock takes the rock only; Delete takes the
        // selected palm; Clear All the rest.
        action("Erase");
        // Dragging far left drives the radius down to its floor of 10.
        drag("Brush Size", -400, 0);
        assertEquals(10, brush.brushRadius, 0);
        apply();
        items = scenery();
        assertEquals(2, items.size());
        assertFalse(items.contains(rock));
        action("Select");
        tapOn(palm);
        tap("Delete");
        assertEquals(1, scenery().size());
        assertFalse(scenery().contains(palm));
        tap("Clear All");
        clickFront("Clear");
        assertEquals(0, scenery().size());

        // Water: enabled, raised by a drag; the clamped ground reads the water level.
        tool("Water");
        tap("Enable Water");
        assertEquals(1, run(() -> world().terrain.edgeMode), 0);
        drag("Change Water Level", 0, -100);
        float level = run(() -> world().terrain.minHeight);
        assertTrue("level " + level, level > 0);
        // The ground at (100, 100) is flat at 0 below the water, so the clamped reading equals the
        // level.
        assertEquals(level, run(() -> world().terrain.heightAt(100, 100, true)), 0.001f);
        tap("Disable Water");
        assertEquals(0, run(() -> world().terrain.edgeMode), 0);

        // Sun / Clouds: a drag right moves the clock on and thickens the clouds up to full.
        tool("Sun / Clouds");
        float time = run(() -> world().timeOfDay);
        drag("Time Of Day", 100, 0);
        assertTrue(run(() -> world().timeOfDay) > time);
        // Dragging well past the end of the range holds the cover at 1.
        drag("Cloud Cover", 1000, 0);
        assertEquals(1, run(() -> world().cloudCover), 0);
        // After a pause (else it is a double tap), a long press opens the input box: 2 is refused,
        // 0.5 is taken. A double tap resets to 0.31.
        pause();
        hold("Cloud Cover", 1.2f);
        type("2");
        clickFront("Okay");
        // A refused value keeps the box open and leaves the cover unchanged.
        assertTrue(run(() -> InputDialog.isShowing(game.getUiManager().getStage())));
        assertEquals(1, run(() -> world().cloudCover), 0);
        // The backspace removes the refused "2" before the new value is typed.
        type("\b0.5");
        clickFront("Okay");
        settle();
        assertEquals(0.5f, run(() -> world().cloudCover), 0);
        // The second tap is timed from the first on the game clock, so slow frames don't part them.
        float first = run(() -> game.time);
        hold("Cloud Cover", 0);
        // Rewinding the clock to the first tap makes the two taps fall inside the window, however
        // long the real frames took.
        run(() -> game.time = first);
        hold("Cloud Cover", 0);
        assertEquals(0.31f, run(() -> world().cloudCover), 0);

        tap("Back");
        assertEquals(World.Mode.NONE, run(() -> world().getMode()));
    }
}
