/*
 * Loads the game's atlas regions, extra atlases, standalone textures and the night-sky cubemap in
 * the constructor. It keeps them in public maps keyed by region name or file base name, for other
 * code to look up. The skybox cube model is built on the first createSkybox call and reused for
 * every later instance. loadFont reads the Segoe72 region from the regions map, so it works only
 * after construction, and font stays null until it is called.
 */
package app.camera;

import app.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.utils.Array;
import com.evtavio.coastertwo.scenery.SceneryCatalog;

import java.util.HashMap;
import java.util.Map;

public class AssetCache {
  public final Map<String, Map<String, TextureRegion>> extraAtlases = new HashMap<>();
  public final Map<String, Texture> textures = new HashMap<>();
  public final Map<String, Cubemap> cubemaps = new HashMap<>();
  public final Map<String, TextureRegion> regions = new HashMap<>();
  /**
   * Initialized before the constructor body runs, so the region loop below can read it; files with
   * the base name texture, such as this atlas file, are skipped by the texture scan.
   */
  public final TextureAtlas atlas = new TextureAtlas(Gdx.files.internal("texture/texture.atlas"));
  public BitmapFont font;
  private Model skyboxModel;

  public AssetCache() {
    // Each region becomes a separate Sprite under its own name; a duplicate name keeps the last
    // one added.
    for (TextureAtlas.AtlasRegion r : atlas.getRegions()) {
      regions.put(r.name, atlas.createSprite(r.name));
    }

    // Each .atlas file in texture/extra gets its own inner map keyed by its base name, e.g.
    // trees.atlas becomes key trees; other file types in that folder are ignored.
    for (FileHandle file : Gdx.files.internal("texture/extra").list()) {
      if (file.extension().equals("atlas")) {
        String fileName = file.nameWithoutExtension();
        TextureAtlas a = new TextureAtlas(file);
        Array<TextureAtlas.AtlasRegion> ars = a.getRegions();
        extraAtlases.put(fileName, new HashMap<>());
        for (TextureAtlas.AtlasRegion ar : ars) {
          extraAtlases.get(fileName).put(ar.name, a.createSprite(ar.name));
        }
      }
    }

    for (FileHandle file : Gdx.files.internal("texture").list()) {
      String fileName = file.nameWithoutExtension();
      // Skips the main atlas's own files, which share the base name texture, and subfolders such
      // as nightsky and extra.
      if (fileName.equals("texture")) continue;
      if (file.isDirectory()) continue;
      Texture t;
      // The noise texture is loaded without mipmaps and sampled nearest, which keeps its texels
      // sharp; every other texture gets mipmaps with mipmapped minification and linear
      // magnification, and all of them repeat so coordinates beyond 0..1 tile.
      if ("noise".equals(fileName)) {
        t = new Texture(file, false);
        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
      } else {
        t = new Texture(file, true);
        t.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);
      }
      t.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
      // Keyed by base name only, so two files that differ only in extension overwrite each other.
      textures.put(file.nameWithoutExtension(), t);
    }
    // Surface types at indices 1 to 3 reuse the same Texture objects under a second key instead of
    // loading copies; index 0 gets no entry, and if a base file is absent the alias maps to null.
    textures.put(SceneryCatalog.surfaceTypes[1], textures.get("terrain"));
    textures.put(SceneryCatalog.surfaceTypes[2], textures.get("brick"));
    textures.put(SceneryCatalog.surfaceTypes[3], textures.get("masonry"));

    // libGDX takes the faces in the order +X, -X, +Y, -Y, +Z, -Z, so left serves as +X and right
    // as -X.
    Cubemap skybox = new Cubemap(
        Gdx.files.internal("texture/nightsky/left.png"),
        Gdx.files.internal("texture/nightsky/right.png"),
        Gdx.files.internal("texture/nightsky/top.png"),
        Gdx.files.internal("texture/nightsky/bottom.png"),
        Gdx.files.internal("texture/nightsky/front.png"),
        Gdx.files.internal("texture/nightsky/back.png")
    );
    skybox.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    cubemaps.put("stars", skybox);
  }

  public ModelInstance createSkybox() {
    // The Model is built once and shared; each call wraps it in a new ModelInstance, so callers
    // can transform their instances independently.
    if (skyboxModel == null) {
      // buildModel is handed a null Game, which this buildParts never reads.
      skyboxModel = new ModelBuilderBase(20) {

        @Override
        public void buildParts(Game g) {
          // 9 = position | normal
          MeshPartBuilder skyboxMesh = addPartWithCapacity(new Material(), "cube", 9, 20);
          // The six rects sit at x, y and z equal to -0.5 and 0.5, closing a unit cube centred on
          // the origin.
          skyboxMesh.addRect(
              -0.5f, -0.5f, -0.5f,
              -0.5f, 0.5f, -0.5f,
              -0.5f, 0.5f, 0.5f,
              -0.5f, -0.5f, 0.5f,
              true);
          skyboxMesh.addRect(
              0.5f, -0.5f, -0.5f,
              0.5f, 0.5f, -0.5f,
              0.5f, 0.5f, 0.5f,
              0.5f, -0.5f, 0.5f,
              false);
          skyboxMesh.addRect(
              -0.5f, -0.5f, -0.5f,
              0.5f, -0.5f, -0.5f,
              0.5f, -0.5f, 0.5f,
              -0.5f, -0.5f, 0.5f,
              false);
          skyboxMesh.addRect(
              -0.5f, 0.5f, -0.5f,
              0.5f, 0.5f, -0.5f,
              0.5f, 0.5f, 0.5f,
              -0.5f, 0.5f, 0.5f,
              true);
          skyboxMesh.addRect(
              -0.5f, -0.5f, -0.5f,
              0.5f, -0.5f, -0.5f,
              0.5f, 0.5f, -0.5f,
              -0.5f, 0.5f, -0.5f,
              true);
          skyboxMesh.addRect(
              -0.5f, -0.5f, 0.5f,
              0.5f, -0.5f, 0.5f,
              0.5f, 0.5f, 0.5f,
              -0.5f, 0.5f, 0.5f,
              false);
        }
      }.buildModel(null);
    }
    return new ModelInstance(skyboxModel);
  }

  public void loadFont() {
    // Depends on the constructor having filled regions; if the atlas has no Segoe72 region the
    // lookup yields null.
    font = new BitmapFont(Gdx.files.internal("skin/72Segoe.fnt"), regions.get("Segoe72"));
  }
}
