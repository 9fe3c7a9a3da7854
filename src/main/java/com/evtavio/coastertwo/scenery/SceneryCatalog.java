/*
 * Builds a fixed set of scenery models, registers each by numeric index and by category and name,
 * and creates placeable instances of them. loadModels must run first: each SceneryItem constructor
 * adds itself to itemsById and itemsByCategory, and getItem, createInstance, getCategories and
 * getItemNames read those maps. An ItemInstance holds position, rotation, scale, four colors and a
 * surface texture choice, and turns them into material attributes and a transform on its own
 * ModelInstance, which it passes to the game renderer. configureInstance keeps one reusable
 * preview instance, which drainCachedInstance moves into a caller's list; updateInstances sets a
 * list up once per requestSetup and then sends every instance to the renderer.
 */
package com.evtavio.coastertwo.scenery;

import app.Game;
import app.camera.ColoredModel;
import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.evtavio.coastertwo.editor.Terrain;
import render.attribute.ColorMaskAttribute;
import render.attribute.ScaledTextureAttribute;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SceneryCatalog {
  /**
   * Surface names indexed by an instance's surfaceType: index 0 means no texture, and any other
   * index names the texture that applyMaterials looks up in the game's assets.
   */
  public static final String[] surfaceTypes = new String[]{"None", "Grain", "Brick", "Masonry"};
  /**
   * Preview instance that configureInstance reuses while the selected type stays the same; it
   * stays null until configureInstance runs and again after drainCachedInstance.
   */
  private SceneryItem.ItemInstance cachedInstance;
  private String[] categoryNames;
  /**
   * Starts true so the first updateInstances call places and materials its list; requestSetup sets
   * it back to true.
   */
  private boolean needsSetup = true;
  private final Game game;
  private List<SceneryItem> items = new ArrayList<>();
  private Map<Integer, SceneryItem> itemsById;
  /**
   * TreeMaps at both levels keep categories and item names in alphabetical order, so getCategories
   * gives Rocks, Shapes, Sheds, Supports, Trees.
   */
  public Map<String, Map<String, SceneryItem>> itemsByCategory;
  /**
   * Per-category cache of name arrays, filled lazily by getItemNames.
   */
  private Map<String, String[]> namesByCategory;

  public SceneryCatalog(Game game) {
    itemsByCategory = new TreeMap<>();
    itemsById = new HashMap<>();
    namesByCategory = new HashMap<>();
    this.game = game;
  }

  /**
   * True only when the "shadows_on_coasters" setting is exactly 1; a missing setting reads as 0,
   * which gives false.
   */
  private boolean shadowsEnabled() {
    return game.getSettings().getInt("shadows_on_coasters", 0) == 1;
  }

  /**
   * Runs only while needsSetup is set, then clears it, so later calls do nothing until
   * requestSetup. Each instance is placed on the terrain first and then gets its materials.
   */
  private void initInstances(List<SceneryItem.ItemInstance> instances, Terrain terrain) {
    if (!needsSetup) {
      return;
    }
    for (int i = 0; i < instances.size(); i++) {
      SceneryItem.ItemInstance instance = instances.get(i);
      instance.placeOnTerrain(terrain);
      instance.applyMaterials();
    }
    needsSetup = false;
  }

  public String[] getCategories() {
    // Built once, on the first call, from the categories present at that time, so loadModels must
    // have run before it.
    if (categoryNames == null) {
      categoryNames = itemsByCategory.keySet().toArray(new String[itemsByCategory.size()]);
    }
    return categoryNames;
  }

  /**
   * Moves the preview into the caller's list and forgets it, so the next configureInstance call
   * builds a new instance instead of changing the one handed over.
   */
  public void drainCachedInstance(List<SceneryItem.ItemInstance> list) {
    if (cachedInstance == null) {
      return;
    }
    list.add(cachedInstance);
    cachedInstance = null;
  }

  /**
   * Looks the item up by its index, not by list position; an index with no item makes get return
   * null and the call throws NullPointerException.
   */
  public SceneryItem.ItemInstance createInstance(int itemIndex) {
    return itemsById.get(itemIndex).newInstance();
  }

  public void requestSetup() {
    needsSetup = true;
  }

  public String[] getItemNames(String category) {
    // Cached on the first request for each category. A category with no items gives a null map
    // from itemsByCategory, and the call throws NullPointerException.
    if (!namesByCategory.containsKey(category)) {
      namesByCategory.put(category, itemsByCategory.get(category).keySet().toArray(new String[itemsByCategory.get(category).size()]));
    }
    return namesByCategory.get(category);
  }

  /**
   * Each block loads an OBJ model, tints its named mesh groups with RED, GREEN, then BLUE in turn,
   * and rebuilds the mesh. The order of the tinted groups matches the order of colorNames and
   * defaultColors, so for Shed 1, Roof gets RED and the first default color. Indices must be
   * unique, because the SceneryItem constructor throws on a reused one.
   */
  public void loadModels() {
    ColoredModel model;

    // Rocks.
    {
      model = ColoredModel.load(Gdx.files.internal("model/scenery/rock1.obj"), game, true, true);
      model.tintGroup("Rock_Cube", GeoUtils.RED);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              0,
              "Rocks",
              "Small Rock",
              model,
              new String[]{"Color"},
              new Color[]{new Color(0.6f, 0.6f, 0.6f, 0f)}
          )
      );
      model = ColoredModel.load(Gdx.files.internal("model/scenery/rock2.obj"), game, true, true);
      model.tintGroup("Rock_Cube", GeoUtils.RED);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              1,
              "Rocks",
              "Medium Rock",
              model,
              new String[]{"Color"},
              new Color[]{new Color(0.6f, 0.6f, 0.6f, 0f)}
          )
      );
      model = ColoredModel.load(Gdx.files.internal("model/scenery/rock3.obj"), game, true, true);
      model.tintGroup("Rock_Cube", GeoUtils.RED);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              2,
              "Rocks",
              "Large Rock",
              model,
              new String[]{"Color"},
              new Color[]{new Color(0.6f, 0.6f, 0.6f, 0f)}
          )
      );
    }
    // Trees.
    {
      model = ColoredModel.load(Gdx.files.internal("model/scenery/tree1.obj"), game, true, true);
      model.tintGroup("Leaves_Cube", GeoUtils.RED);
      model.tintGroup("Trunk_Cube", GeoUtils.GREEN);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              3,
              "Trees",
              "Oak Tree",
              model,
              new String[]{"Leaves", "Trunk"},
              new Color[]{
                  new Color(0.25f, 0.6f, 0.1f, 0f),
                  new Color(0.3f, 0.23f, 0.22f, 0f)
              }
          )
      );
      model = ColoredModel.load(Gdx.files.internal("model/scenery/tree2.obj"), game, true, true);
      model.tintGroup("Leaves_Cube", GeoUtils.RED);
      model.tintGroup("Trunk_Cube", GeoUtils.GREEN);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              4,
              "Trees",
              "Palm Tree",
              model,
              new String[]{"Leaves", "Trunk"},
              new Color[]{
                  new Color(0.25f, 0.8f, 0.2f, 0f),
                  new Color(0.7f, 0.63f, 0.32f, 0f)
              }
          )
      );
      model = ColoredModel.load(Gdx.files.internal("model/scenery/tree3.obj"), game, true, true);
      model.tintGroup("Leaves_Cube", GeoUtils.RED);
      model.tintGroup("Trunk_Cube", GeoUtils.GREEN);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              5,
              "Trees",
              "Fir Tree",
              model,
              new String[]{"Leaves", "Trunk"},
              new Color[]{
                  new Color(0.25f, 0.5f, 0.1f, 0f),
                  new Color(0.28f, 0.21f, 0.2f, 0f)
              }
          )
      );
    }
    // Sheds.
    {
      model = ColoredModel.load(Gdx.files.internal("model/scenery/shed1.obj"), game, true, true);
      model.tintGroup("Roof_Cube", GeoUtils.RED);
      model.tintGroup("Walls_Cube", GeoUtils.GREEN);
      model.tintGroup("Rim_Cube", GeoUtils.BLUE);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              6,
              "Sheds",
              "Shed 1",
              model,
              new String[]{"Roof", "Walls", "Rim"},
              new Color[]{
                  new Color(0.6f, 0.6f, 0.6f, 0.2f),
                  new Color(0.5f, 0.5f, 0.5f, 0.1f),
                  new Color(0.7f, 0.7f, 0.7f, 0.4f)
              }
          )
      );
      model = ColoredModel.load(Gdx.files.internal("model/scenery/shed2.obj"), game, true, true);
      model.tintGroup("Roof_Cube", GeoUtils.RED);
      model.tintGroup("Walls_Cube", GeoUtils.GREEN);
      model.tintGroup("Rim_Cube", GeoUtils.BLUE);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              7,
              "Sheds",
              "Shed 2",
              model,
              new String[]{"Roof", "Walls", "Rim"},
              new Color[]{
                  new Color(0.6f, 0.6f, 0.6f, 0.2f),
                  new Color(0.5f, 0.5f, 0.5f, 0.1f),
                  new Color(0.7f, 0.7f, 0.7f, 0.4f)
              }
          )
      );
      model = ColoredModel.load(Gdx.files.internal("model/scenery/shed3.obj"), game, true, true);
      model.tintGroup("Walls_Cube", GeoUtils.RED);
      model.tintGroup("Rim_Cube", GeoUtils.GREEN);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              8,
              "Sheds",
              "Shed 3",
              model,
              new String[]{"Walls", "Rim"},
              new Color[]{
                  new Color(0.5f, 0.5f, 0.5f, 0.1f),
                  new Color(0.7f, 0.7f, 0.7f, 0.4f)
              }
          )
      );

    }
    // Supports.
    {
      // The support models take their last load flag from the "shadows_on_coasters" setting, the
      // rocks, trees and sheds pass true, and the shapes below pass false.
      model = ColoredModel.load(Gdx.files.internal("model/scenery/supporttube.obj"), game, true, shadowsEnabled());
      model.tintGroup("Base_Cube", GeoUtils.RED);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              9,
              "Supports",
              "Support Tube",
              model,
              new String[]{"Color"},
              new Color[]{new Color(0.5f, 0.5f, 0.5f, 1f)}
          )
      );
      model = ColoredModel.load(Gdx.files.internal("model/scenery/boxfooter.obj"), game, true, shadowsEnabled());
      model.tintGroup("Base_Cube", GeoUtils.RED);
      model.refreshMesh();
      SceneryItem boxFooter =
          new SceneryItem(
              10,
              "Supports",
              "Box Footer",
              model,
              new String[]{"Color"},
              new Color[]{new Color(1f, 1f, 1f, 0f)}
          );
      // Gives every new Box Footer instance surface 1, "Grain", through resetToDefaults.
      boxFooter.surfaceType = 1;
      items.add(boxFooter);
    }

    // Shapes.
    {
      model = ColoredModel.load(Gdx.files.internal("model/scenery/cylinder.obj"), game, true, false);
      model.tintGroup("Base_Cube", GeoUtils.RED);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              12,
              "Shapes",
              "Cylinder",
              model,
              new String[]{"Color"},
              new Color[]{new Color(0.5f, 0.5f, 0.5f, 1f)}
          )
      );
      model = ColoredModel.load(Gdx.files.internal("model/scenery/cube.obj"), game, true, false);
      model.tintGroup("Base_Cube", GeoUtils.RED);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              13,
              "Shapes",
              "Cube",
              model,
              new String[]{"Color"},
              new Color[]{new Color(0.5f, 0.5f, 0.5f, 1f)}
          )
      );
      model = ColoredModel.load(Gdx.files.internal("model/scenery/sphere.obj"), game, true, false);
      model.tintGroup("Base_Cube", GeoUtils.RED);
      model.refreshMesh();
      items.add(
          new SceneryItem(
              14,
              "Shapes",
              "Sphere",
              model,
              new String[]{"Color"},
              new Color[]{new Color(0.5f, 0.5f, 0.5f, 1f)}
          )
      );
    }

  }

  public SceneryItem getItem(int id) {
    return itemsById.get(id);
  }

  public void configureInstance(float x, float z, float heightOffset, Vector3 scale, Vector3 rotation, int selectedType, Terrain terrain, Color color1, Color color2, Color color3, Color color4, int surfaceType, float surfaceStrength) {
    // Builds a new preview only when there is none or when the selected type differs from the
    // current one; otherwise the same instance and its ModelInstance are reused.
    if (cachedInstance == null || cachedInstance.getItem().index != selectedType) {
      cachedInstance = itemsById.get(selectedType).newInstance();
    }
    // The y value is temporary: placeOnTerrain replaces it with the terrain height plus
    // heightOffset.
    cachedInstance.position.set(x, 0, z);
    cachedInstance.heightOffset = heightOffset;
    cachedInstance.scale.set(scale);
    cachedInstance.rotation.set(rotation);
    cachedInstance.primaryColor.set(color1);
    cachedInstance.secondaryColor.set(color2);
    cachedInstance.tertiaryColor.set(color3);
    cachedInstance.quaternaryColor.set(color4);
    cachedInstance.surfaceType = surfaceType;
    cachedInstance.surfaceStrength = surfaceStrength;
    cachedInstance.applyMaterials();
    cachedInstance.placeOnTerrain(terrain);
    // Blink the preview: skip it for one quarter of each time unit.
    if ((int) (game.time * 4f) % 4 != 0) {
      cachedInstance.removeFromScene();
    }
  }

  /**
   * Sets the list up on the first call after requestSetup, then submits every instance to the
   * renderer on each call, so it is meant to run once per frame.
   */
  public void updateInstances(List<SceneryItem.ItemInstance> instances, Terrain terrain) {
    initInstances(instances, terrain);
    for (int i = 0; i < instances.size(); i++) {
      instances.get(i).removeFromScene();
    }
  }

  /**
   * Inner class, so each item can reach the catalog's maps and game; one SceneryItem stands for
   * one model and its color slots, shared by all its instances.
   */
  public class SceneryItem {

    public final int index;
    public final String[] colorNames;
    public final Color[] defaultColors;
    public final ColoredModel model;
    public int surfaceType = 0;

    /**
     * Registers itself in the category map before the index check, and a later item with the same
     * name in the same category replaces the earlier one. A reused index throws
     * GdxRuntimeException.
     */
    private SceneryItem(int index, String category, String name, ColoredModel model, String[] colorNames, Color[] defaultColors) {
      this.index = index;
      this.colorNames = colorNames;
      this.defaultColors = defaultColors;
      this.model = model;
      if (!itemsByCategory.containsKey(category)) {
        itemsByCategory.put(category, new TreeMap<String, SceneryItem>());
      }
      itemsByCategory.get(category).put(name, this);
      if (itemsById.containsKey(index)) {
        throw new GdxRuntimeException("Index already taken!");
      }
      itemsById.put(index, this);
    }

    public ItemInstance newInstance() {
      return new ItemInstance();
    }

    /**
     * Placement of one copy of its item. Each instance owns its own ModelInstance, so materials
     * and transforms never leak between copies.
     */
    public class ItemInstance {

      public final Vector3 position = new Vector3();
      public final Vector3 scale = new Vector3(1f, 1f, 1f);
      public float heightOffset = 0;
      public final Vector3 rotation = new Vector3();
      /**
       * The four color slots feed the color mask; slots past the item's defaults keep whatever
       * they already hold, starting as new Color().
       */
      public Color primaryColor = new Color();
      public Color secondaryColor = new Color();
      public Color tertiaryColor = new Color();
      public Color quaternaryColor = new Color();
      public int surfaceType = 0;
      public float surfaceStrength = 1f;
      private final ModelInstance modelInstance;

      /**
       * Builds the ModelInstance first, because resetToDefaults and applyMaterials both need it or
       * its colors.
       */
      private ItemInstance() {
        modelInstance = model.createInstance();
        resetToDefaults();
        applyMaterials();
      }

      /**
       * Sets the same attributes on every material of the model: white specular, the four-color
       * mask, and either the surface texture scaled by surfaceStrength or, for surface 0, no
       * texture. A surfaceType outside 0 to 3 throws ArrayIndexOutOfBoundsException.
       */
      public ItemInstance applyMaterials() {
        for (Material mat : modelInstance.materials) {
          mat.set(ColorAttribute.createSpecular(1f, 1f, 1f, 1f));
          mat.set(
              ColorMaskAttribute.create(primaryColor, secondaryColor, tertiaryColor, quaternaryColor)
          );
          if (surfaceType != 0) {
            mat.set(
                ScaledTextureAttribute.create(
                    game.getAssets().textures.get(surfaceTypes[surfaceType]),
                    surfaceStrength
                )
            );
          } else {
            mat.remove(ScaledTextureAttribute.typeId);
          }
        }
        return this;
      }

      public SceneryItem getItem() {
        return SceneryItem.this;
      }

      /**
       * Submits the model instance to the game renderer when one exists.
       */
      public void removeFromScene() {
        if (modelInstance != null) {
          game.getRenderer().render(modelInstance);
        }
      }

      /**
       * Copies as many default colors as the item defines, up to four; Rock, for example, has one,
       * so only primaryColor changes. It also copies the item's surfaceType.
       */
      public ItemInstance resetToDefaults() {
        if (defaultColors.length >= 1) {
          primaryColor.set(defaultColors[0]);
        }
        if (defaultColors.length >= 2) {
          secondaryColor.set(defaultColors[1]);
        }
        if (defaultColors.length >= 3) {
          tertiaryColor.set(defaultColors[2]);
        }
        if (defaultColors.length >= 4) {
          quaternaryColor.set(defaultColors[3]);
        }
        this.surfaceType = SceneryItem.this.surfaceType;
        return this;
      }

      public ItemInstance placeOnTerrain(Terrain terrain) {
        // The terrain height at (x, z) plus heightOffset becomes y, so an offset of 0.5 over
        // ground at 2.0 places the model at 3.0.
        position.y = terrain.heightAt(position.x, position.z, false) + heightOffset;
        modelInstance.transform.setToTranslation(position);
        Quaternion q = VectorPool.quaternions.obtain();
        Quaternion t = VectorPool.quaternions.obtain();
        Quaternion u = VectorPool.quaternions.obtain();
        Quaternion target = VectorPool.quaternions.obtain();
        // rotation.x turns about the Y axis, rotation.y about X and rotation.z about Z, in degrees
        // as libGDX's setFromAxis takes them. The product q·t·u applies the Z turn first, then X,
        // then Y.
        q.setFromAxis(0, 1, 0, rotation.x);
        t.setFromAxis(1, 0, 0, rotation.y);
        u.setFromAxis(0, 0, 1, rotation.z);
        target.set(q).mul(t).mul(u);
        modelInstance.transform.rotate(target);
        // All four quaternions go back to the shared pool, so none may be kept past this method.
        VectorPool.quaternions.free(q);
        VectorPool.quaternions.free(t);
        VectorPool.quaternions.free(u);
        VectorPool.quaternions.free(target);
        // Scaling comes after translation and rotation in the matrix, so it acts along the model's
        // own axes before it is rotated and moved.
        modelInstance.transform.scale(scale.x, scale.y, scale.z);
        return this;
      }
    }
  }
}
