/*
 * Edits a terrain heightmap and the world's scenery list with a circular brush centred at
 * brushPosition with radius brushRadius. applyBrush walks the grid cells under the brush and,
 * depending on tool, raises, smooths, flattens or recolours vertices in the terrain's vertex
 * array, or removes scenery near the brush; it then recomputes normals and asks the scenery to set
 * up again. render draws a brush outline, a centre marker or per-object handles to match the
 * current tool and action. selectNearestObject copies an instance's properties into the tool's
 * public fields, the UI edits those fields, and commitSelectedObject writes them back to the
 * instance. setHeightmap and setWorld must be called before applyBrush, render or any scenery
 * method, since those dereference heightmap and world.
 */
package com.evtavio.coastertwo.editor;

import app.Game;
import app.camera.Renderer;
import app.geometry.GeoUtils;
import app.input.PointerState;
import app.pool.VectorPool;
import app.ui.UiManager;
import com.evtavio.coastertwo.scenery.SceneryCatalog;
import com.evtavio.coastertwo.scenery.World;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.Iterator;

/**
 * Terrain editing tool with brush types: height raise/lower, flatten, smooth, paint, and scenery placement.
 */
public class TerrainBrushTool {
  /**
   * Indexed by actionIndex: the code treats 1 as selecting an existing object and 2 as placing a
   * new one, and draws a maroon outline for 0.
   */
  public static final String[] actionNames = new String[] {"Erase", "Select", "Add"};
  /**
   * Indexed by tool; applyBrush and render only handle 0 to 4, so the last two entries do nothing
   * in this class.
   */
  public static final String[] toolNames = new String[] {"Elevate", "Smooth", "Flatten", "Paint", "Scenery", "Water",
      "Sun / Clouds"};
  public static final String[] materialNames = new String[] {"Custom", "Grass", "Dirt", "Sand", "Rock"};
  /**
   * Parallel to materialNames; the Paint brush blends vertex colours toward
   * materialColors[materialIndex], and entry 0 is plain white.
   */
  public static final Color[] materialColors = new Color[] {
      new Color(1.f, 1.f, 1.f, 1.f),
      new Color(0.4f, 0.79f, 0.2f, 1.f),
      new Color(0.4f, 0.3f, 0.2f, 1.f),
      new Color(0.9f, 0.9f, 0.6f, 1.f),
      new Color(0.7f, 0.7f, 0.7f, 1.f),
  };
  // region: Fields
  public int tool = 0;
  public Vector3 brushPosition = new Vector3();  // World position of brush center.
  /**
   * adjustRadius keeps this between 10 and 100.
   */
  public float brushRadius = 20;  // Radius in world units.
  public int materialIndex = 1;
  public int actionIndex = 1;  // Select
  public int categoryIndex = 0;
  public int itemIndex = 0;
  /**
   * placeScenery only places something when this is 0 or greater, so -1 means no type is chosen.
   */
  public int objectTypeId = -1;  // ID for selected object type.
  /**
   * Set by selectNearestObject; commitSelectedObject clears it once the instance is no longer in
   * the scenery list.
   */
  public SceneryCatalog.SceneryItem.ItemInstance selectedObject = null;
  public final Vector3 scale = new Vector3(1, 1, 1);
  public final Vector3 rotation = new Vector3(0, 0, 0);
  public float elevation = 0;
  /**
   * In addObject, 1 re-rolls only the x rotation and 2 re-rolls all three axes; any other value
   * keeps the rotation as set.
   */
  public int rotationMode = 1;
  public boolean enabled = true;
  /**
   * The four layer colours map to an instance's primary, secondary, tertiary and quaternary
   * colours in both selection and commit.
   */
  public Color layerColor1 = new Color();
  public Color layerColor2 = new Color();
  public Color layerColor3 = new Color();
  public Color layerColor4 = new Color();
  public int variant = 0;
  public float strength = 1.0f;
  // endregion
  private Terrain heightmap;
  public World world;

  /**
   * The game argument is not stored; heightmap and world stay null until their setters run.
   */
  public TerrainBrushTool(Game game) {
  }

  /**
   * dt scales every height and colour change, so a held brush acts at a steady rate per second.
   * h00 is sampled once before any cell changes, so Flatten aims at one fixed height for the whole
   * pass.
   */
  public void applyBrush(float dt) {
    float cx = heightmap.worldXToIndex(brushPosition.x);
    float cz = heightmap.worldZToIndex(brushPosition.z);
    float brushIX = heightmap.worldXToIndex(brushPosition.x);
    float brushIZ = heightmap.worldZToIndex(brushPosition.z);
    float h00 = heightmap.heightAt(brushPosition.x, brushPosition.z, false);
    // This is the brush diameter in cells. With brushRadius 20 and a cell size of 2 it is 20, so
    // the loops run from the centre index minus 10 to the centre index plus 10.
    float radiusIdx = (brushRadius * 2) / heightmap.getCellSize();

    // Pooled scratch colour used only to pack Paint colours; it goes back to the pool after the
    // loops.
    Color tempColor = VectorPool.colors.obtain();

    // The upper bound adds 1 so that the cell at the truncated far edge is included.
    for (int z = (int) (cz - radiusIdx * .5f); z < (int) (cz + radiusIdx * .5f) + 1; z++) {
      for (int x = (int) (cx - radiusIdx * .5f); x < (int) (cx + radiusIdx * .5f) + 1; x++) {
        // Each grid vertex takes 9 floats: slot 1 is the height and slot 8 is the packed color.
        // Cells whose whole 9-float block would fall outside the array are skipped, so a brush
        // over the terrain edge only edits the part that is inside. Columns outside the row are
        // skipped as well.
        if (x < 0 || x >= Terrain.SIZE || ((z * Terrain.SIZE + x) * 9) + 8 >= heightmap.vertices.length || ((z * Terrain.SIZE + x) * 9) < 0) {
          continue;
        }
        // The height is read before the switch, so Smooth and Flatten measure the gap from this
        // cell's height before this step changes it.
        float oh = heightmap.vertices[((z * Terrain.SIZE + x) * 9) + 1];
        float oc = heightmap.vertices[((z * Terrain.SIZE + x) * 9) + 8];
        switch (tool) {
          case 0:  // Raise, Lower
            // Adds falloff times dt. At half the radius the falloff is sqrt(0.5), about 0.707, so
            // with dt 0.016 the height rises by about 0.0113.
            heightmap.vertices[((z * Terrain.SIZE + x) * 9) + 1] += (linearFalloff(
                GeoUtils.distance(heightmap.indexToWorldX(x), heightmap.indexToWorldZ(z), brushPosition.x,
                    brushPosition.z))) * dt;
            break;
          case 1:  // Smooth
            // Moves the height 10% of the way toward the average of its eight neighbours, scaled
            // by falloff and dt, so repeated frames ease bumps down instead of snapping them flat.
            heightmap.vertices[((z * Terrain.SIZE + x) * 9) + 1] +=
                (linearFalloff(GeoUtils.distance(heightmap.indexToWorldX(x), heightmap.indexToWorldZ(z), brushPosition.x, brushPosition.z)) * dt * (smoothedHeight(
                    z,
                    x) - oh) * .1f);
            break;
          case 2:  // Flatten
            // Target height is the height directly underneath the center of the brush.
            float th = h00;
            // With oh 5, target 3, falloff 1 and dt 0.1, the change is 1 × 0.1 × (3 − 5) × 0.1 =
            // −0.02, so the height approaches the target gradually and never overshoots it.
            heightmap.vertices[((z * Terrain.SIZE + x) * 9) + 1] +=
                (linearFalloff(GeoUtils.distance(heightmap.indexToWorldX(x), heightmap.indexToWorldZ(z), brushPosition.x, brushPosition.z)) * dt * (th - oh) * .1f);
            break;
          case 3:  // Paint
            // The float channels in vertexColors are blended and then packed into slot 8 with
            // alpha 1. Both must be updated, because later blends read the floats and the mesh
            // reads the packed value.
            float at = smoothFalloff(GeoUtils.distance(heightmap.indexToWorldX(x), heightmap.indexToWorldZ(z), brushPosition.x, brushPosition.z)) * dt * .1f;
            heightmap.vertexColors[z * Terrain.SIZE + x].x = GeoUtils.lerp(heightmap.vertexColors[z * Terrain.SIZE + x].x, materialColors[materialIndex].r, at);
            heightmap.vertexColors[z * Terrain.SIZE + x].y = GeoUtils.lerp(heightmap.vertexColors[z * Terrain.SIZE + x].y, materialColors[materialIndex].g, at);
            heightmap.vertexColors[z * Terrain.SIZE + x].z = GeoUtils.lerp(heightmap.vertexColors[z * Terrain.SIZE + x].z, materialColors[materialIndex].b, at);
            heightmap.vertices[((z * Terrain.SIZE + x) * 9) + 8] =
                tempColor.set(heightmap.vertexColors[z * Terrain.SIZE + x].x, heightmap.vertexColors[z * Terrain.SIZE + x].y, heightmap.vertexColors[z * Terrain.SIZE + x].z, 1).toFloatBits();
            break;
          case 4:  // Scenery
            // In scenery mode, remove every item within the brush radius.
            for (Iterator<SceneryCatalog.SceneryItem.ItemInstance> it = world.sceneryList.iterator(); it.hasNext(); ) {
              SceneryCatalog.SceneryItem.ItemInstance item = it.next();
              if (GeoUtils.distance2D(item.position.x, item.position.z, brushPosition.x, brushPosition.z)
                  < brushRadius) {
                it.remove();
                world.getScenery().requestSetup();
              }
            }
            break;
        }
      }
    }

    VectorPool.colors.free(tempColor);

    // Runs once after all cells are edited, whatever the tool; the scenery setup request is
    // likewise made on every call.
    heightmap.recomputeNormals();
    world.getScenery().requestSetup();
  }

  /**
   * Returns sqrt(1 − d/r), which is 1 at the centre and 0 at or beyond the radius. With r 20 and d
   * 15 it gives sqrt(0.25) = 0.5, computed with GeoUtils.fastSqrt.
   */
  private float linearFalloff(float distance) {
    if (distance >= brushRadius) {
      return 0;
    }
    return GeoUtils.fastSqrt(1 - (distance / brushRadius));
  }

  /**
   * The inner boundary is 0% of the radius, so the middle branch only applies to negative
   * distances. In practice the result is (1 − d/r)^0.8; with r 20 and d 10 that is 0.5^0.8, about
   * 0.574.
   */
  private float smoothFalloff(float distance) {
    if (distance >= brushRadius) {
      // If outside of the brush boundary, affects 0%.
      return 0;
    } else if (distance < brushRadius * 0f) {
      // If inside of the inner boundary (0% of the brush), affects 100%.
      return 1.f;
    } else {
      // Else, affects [100% -> 0]%.
      return GeoUtils.power((1 - ((distance - brushRadius * 0f) / brushRadius) * (1.f / 1f)), .8f);
    }
  }

  public void adjustRadius(float delta) {
    // With brushRadius 95 and delta 10 the result is 100, not 105.
    brushRadius = GeoUtils.clamp(brushRadius + delta, 10, 100);
  }

  /**
   * The centre cell is left out, so the value is the mean of the eight surrounding cells only.
   */
  private float smoothedHeight(int z, int x) {
    float center = 0;
    center += heightmap.heightAtCell(z - 1, x - 1);
    center += heightmap.heightAtCell(z - 1, x);
    center += heightmap.heightAtCell(z - 1, x + 1);
    center += heightmap.heightAtCell(z, x - 1);
    center += heightmap.heightAtCell(z, x + 1);
    center += heightmap.heightAtCell(z + 1, x - 1);
    center += heightmap.heightAtCell(z + 1, x);
    center += heightmap.heightAtCell(z + 1, x + 1);
    return center / 8f;
  }

  /**
   * Draws 20 chords of 18° each. The height of each end point is sampled from the terrain, so the
   * outline follows the ground.
   */
  private void drawBrushOutline(Renderer renderer, Color color) {
    int segments = 20;
    float thickness = 3f;
    float start = 0;
    float stride = 360f / segments;
    for (int i = 0; i < segments; i++) {
      // Draw a line segment from start to start + stride
      float sx = brushPosition.x + GeoUtils.horizontalComponentDeg(brushRadius, start);
      float sz = brushPosition.z + GeoUtils.verticalComponentDeg(brushRadius, start);
      start += stride;
      float ex = brushPosition.x + GeoUtils.horizontalComponentDeg(brushRadius, start);
      float ez = brushPosition.z + GeoUtils.verticalComponentDeg(brushRadius, start);
      renderer.getTextures().drawWorldLineOffset(sx,
          heightmap.heightAt(sx, sz, false),
          sz,
          ex,
          heightmap.heightAt(ex, ez, false),
          ez,
          thickness,
          color,
          color);
    }
  }

  /**
   * Same method as drawBrushOutline, with a fixed radius of 2 world units and 8 chords of 45°
   * each.
   */
  private void drawCenterMarker(Renderer renderer, Color color) {
    int segments = 8;
    float thickness = 3f;
    float start = 0;
    float stride = 360f / segments;
    for (int i = 0; i < segments; i++) {
      // Draw a line segment from start to start + stride
      float sx = brushPosition.x + GeoUtils.horizontalComponentDeg(2, start);
      float sz = brushPosition.z + GeoUtils.verticalComponentDeg(2, start);
      start += stride;
      float ex = brushPosition.x + GeoUtils.horizontalComponentDeg(2, start);
      float ez = brushPosition.z + GeoUtils.verticalComponentDeg(2, start);
      renderer.getTextures().drawWorldLineOffset(sx,
          heightmap.heightAt(sx, sz, false),
          sz,
          ex,
          heightmap.heightAt(ex, ez, false),
          ez,
          thickness,
          color,
          color);
    }
  }

  private void drawObjectHandles(Renderer renderer) {
    // Draw a cross at the screen position of each object; the selected one is larger and highlighted.
    Vector3 v = VectorPool.Vector3Pool.obtain();
    for (int i = 0; i < world.sceneryList.size(); i++) {
      v.set(world.sceneryList.get(i).position);
      renderer.project(v);
      // A projected z of -1000 is the same skip test that selectNearestObject uses.
      if (v.z != -1000) {
        float x = v.x;
        float y = v.y;

        float scale = 1;
        Color c1 = Color.DARK_GRAY;
        Color c2 = Color.LIGHT_GRAY;
        if (selectedObject == world.sceneryList.get(i)) {
          scale = 1.4f;
          c1 = Color.YELLOW;
          c2 = Color.WHITE;
        }
        renderer.getTextures().drawGradientLine(x - 10 * scale, y - 10 * scale, x + 10 * scale, y + 10 * scale, 3f * scale, c1, c2);
        renderer.getTextures().drawGradientLine(x + 10 * scale, y - 10 * scale, x - 10 * scale, y + 10 * scale, 3f * scale, c1, c2);
      }
    }
    VectorPool.Vector3Pool.free(v);
  }

  public String getCategoryName() {
    return world.getScenery().getCategories()[categoryIndex];
  }

  public SceneryCatalog.SceneryItem getSelectedItemType() {
    // Looks up the item map for the current category name, then picks the item whose name is at
    // itemIndex in that category's name array.
    return world.getScenery().itemsByCategory.get(getCategoryName()).get(world.getScenery().getItemNames(getCategoryName())[itemIndex]);
  }

  /**
   * Returns true only in terrain mode, with tool 4 and the select action, when some object
   * projects strictly closer than the pick threshold. The closest such object is selected and its
   * properties are loaded into the brush fields.
   */
  public boolean selectNearestObject(Game game, int pointer) {
    if (world.getMode() != World.Mode.TERRAIN) {
      return false;
    }
    if (tool != 4) {
      return false;
    }
    if (actionIndex != 1) {
      return false;
    }
    float x = PointerState.getX(pointer);
    float y = PointerState.getY(pointer);
    // Find nearest object in screen space to x,y and select it.
    SceneryCatalog.SceneryItem.ItemInstance selected = null;
    // The pick threshold grows with UI zoom: at zoom 2 an object must project within 20 screen
    // units.
    float minDist = 10 * UiManager.zoom;
    Vector3 v = VectorPool.Vector3Pool.obtain();
    for (int i = 0; i < world.sceneryList.size(); i++) {
      v.set(world.sceneryList.get(i).position);
      game.getRenderer().project(v);
      if (v.z != -1000) {
        float d = GeoUtils.distance2D(v.x, v.y, x, y);
        if (d < minDist) {
          minDist = d;
          selected = world.sceneryList.get(i);
        }
      }
    }
    VectorPool.Vector3Pool.free(v);

    if (selected != null) {
      selectedObject = selected;
      brushPosition.set(selected.position);
      rotation.set(selected.rotation);
      elevation = selected.heightOffset;
      scale.set(selected.scale);
      layerColor1.set(selected.primaryColor);
      layerColor2.set(selected.secondaryColor);
      layerColor3.set(selected.tertiaryColor);
      layerColor4.set(selected.quaternaryColor);
      variant = selected.surfaceType;
      strength = selected.surfaceStrength;
      return true;
    }
    return false;
  }

  public void addObject() {
    if (tool != 4) {
      return;
    }
    // Look for an item of the same type at the same position and elevation.
    for (SceneryCatalog.SceneryItem.ItemInstance item : world.sceneryList) {
      if (item.getItem().index != objectTypeId) {
        continue;
      }
      if (GeoUtils.distance2D(item.position.x, item.position.z, brushPosition.x, brushPosition.z) < 1.4f) {
        if (Math.abs(item.heightOffset - elevation) < 1.0f) {
          break;
        }
      }
    }

    // Add the object to the scene.
    world.getScenery().drainCachedInstance(world.sceneryList);
    world.getScenery().requestSetup();
    if (rotationMode == 1) {
      rotation.set(MathUtils.random(360f), rotation.y, rotation.z);
    }
    if (rotationMode == 2) {
      rotation.set(MathUtils.random(360f), MathUtils.random(360f), MathUtils.random(360f));
    }
    world.showToast("Object Added", 0, 3);
  }

  public void render(Renderer renderer) {
    // Each elevation-type tool gets its own outline colour. The scenery tool shows an outline for
    // erase, cross handles for select and a small centre marker for any other action.
    switch (tool) {
      case 0:
        drawBrushOutline(renderer, Color.RED);
        break;
      case 1:
        drawBrushOutline(renderer, Color.BLUE);
        break;
      case 2:
        drawBrushOutline(renderer, Color.CYAN);
        break;
      case 3:
        drawBrushOutline(renderer, Color.GRAY);
        break;
      case 4:
        switch (actionIndex) {
          case 0:
            drawBrushOutline(renderer, Color.MAROON);
            break;
          case 1:
            drawObjectHandles(renderer);
            break;
          default:
            drawCenterMarker(renderer, Color.BLACK);
            break;
        }
        break;
    }
  }

  public void placeScenery() {
    if (world.getMode() != World.Mode.TERRAIN) {
      return;
    }
    if (tool != 4) {
      return;
    }
    // If selected object type is in range and the Action is set to place.
    if (objectTypeId >= 0 && actionIndex == 2) {
      world.getScenery().configureInstance(brushPosition.x,
          brushPosition.z,
          elevation,
          scale,
          rotation,
          objectTypeId,
          heightmap,
          layerColor1,
          layerColor2,
          layerColor3,
          layerColor4,
          variant,
          strength);
    }
  }

  public void applySelectedItemDefaults() {
    // Copies only as many default colours as the item defines, so missing ones keep their current
    // values. The surface strength resets to 1 while the variant comes from the item.
    SceneryCatalog.SceneryItem item = getSelectedItemType();
    if (item.defaultColors.length >= 1) {
      layerColor1.set(item.defaultColors[0]);
    }
    if (item.defaultColors.length >= 2) {
      layerColor2.set(item.defaultColors[1]);
    }
    if (item.defaultColors.length >= 3) {
      layerColor3.set(item.defaultColors[2]);
    }
    if (item.defaultColors.length >= 4) {
      layerColor4.set(item.defaultColors[3]);
    }
    variant = item.surfaceType;
    strength = 1;
  }

  public void setHeightmap(Terrain heightmap) {
    this.heightmap = heightmap;
  }

  public void onShow(TerrainToolMenu menu) {

  }

  public void setWorld(World world) {
    this.world = world;
  }

  public Terrain getHeightmap() {
    return heightmap;
  }

  public void commitSelectedObject() {
    if (tool != 4) {
      return;
    }
    if (actionIndex == 1) {
      // Drops a selection whose instance has left the list, for example after a scenery-brush
      // erase, so edits are not written to a removed object.
      if (selectedObject != null && !world.sceneryList.contains(selectedObject)) {
        selectedObject = null;
      }
      if (selectedObject != null) {
        selectedObject.heightOffset = elevation;
        selectedObject.scale.set(scale);
        selectedObject.position.set(brushPosition);
        selectedObject.rotation.set(rotation);
        selectedObject.primaryColor.set(layerColor1);
        selectedObject.secondaryColor.set(layerColor2);
        selectedObject.tertiaryColor.set(layerColor3);
        selectedObject.quaternaryColor.set(layerColor4);
        selectedObject.surfaceType = variant;
        selectedObject.surfaceStrength = strength;
        // Materials are applied before the instance is placed on the current heightmap, using the
        // values just copied in.
        selectedObject.applyMaterials();
        selectedObject.placeOnTerrain(heightmap);
      }
    }
  }
}
