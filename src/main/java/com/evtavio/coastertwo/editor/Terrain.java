/*
 * Builds and owns a square height-field terrain mesh of SIZE×SIZE vertices, spaced CELL_SIZE apart
 * and centred on the origin. Each vertex packs 9 floats: position, normal, UV and packed color.
 * Heights and colors live in the public `vertices` array, and after any change `recomputeNormals`
 * rebuilds the normals and uploads the whole array to the model's mesh. `loadHeights` and
 * `toString` read and write a space-separated text form of the same data. `heightAt` interpolates
 * a height at a world point and `rayMarch` steps a ray against it; when `flat` is set, both treat
 * the ground as y = 0.
 */
package com.evtavio.coastertwo.editor;

import app.camera.ModelBuilderBase;
import app.camera.Renderer;
import app.geometry.GeoUtils;
import app.geometry.Ray;
import app.Game;
import app.pool.VectorPool;
import com.evtavio.coastertwo.camera.Coaster;
import render.attribute.CutTunnelHoleAttribute;
import render.attribute.PhonyFogAttribute;
import render.attribute.ProjectShadowAttribute;
import render.attribute.WaterAttribute;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;

public class Terrain {

  /**
   * Number of vertices along each side, set to 128 in the static block; `worldSize` is derived
   * from it in the constructor.
   */
  public static int   SIZE;
  public static float worldSize;
  private static final Color debugColor = new Color(0.3f, 0.98f, 0.2f, 1f);

  /**
   * Distance in world units between neighbouring vertices; `UV_SCALE` is the texture coordinate
   * step per vertex.
   */
  public static float CELL_SIZE = 7.5f;
  public static float UV_SCALE  = 2.5f;

  static {
    SIZE = 128;
  }

  private float halfSize = 0f;
  private boolean flat   = false;

  public float minHeight = -.5f; // All points below this will stick to this height
  public float edgeMode  = 0f;   // "1" means clamp to min height. "0" means terrain goes as low as it goes.

  private Vector3        normal       = new Vector3();
  private ModelBuilder   modelBuilder;
  public  float[]        vertices;
  /**
   * One RGB per vertex, kept alongside the packed color float in slot 8 of that vertex.
   */
  public  Vector3[]      vertexColors;
  private short[]        indices;
  private Mesh           mesh;
  private Model          model;
  private ModelInstance  instance;
  private TunnelRenderer renderer;

  public Terrain(Game game) {
    modelBuilder = new ModelBuilder();
    renderer = new TunnelRenderer(game);
    // With the defaults, worldSize is 127 × 7.5 = 952.5, so the grid spans -476.25 to 476.25.
    worldSize = (SIZE - 1) * CELL_SIZE;
    vertices = new float[SIZE * SIZE * 9];
    vertexColors = new Vector3[SIZE * SIZE];
    // Fills vertices row by row with x changing fastest, so vertex index i/9 equals SIZE*z + x,
    // the layout `heightAtCell` and `recomputeNormals` rely on.
    for (int i = 0, x = 0, z = 0; i < vertices.length; i += 9) {
      vertices[i + 0] = indexToWorldX(x);
      vertices[i + 1] = 0f;
      vertices[i + 2] = indexToWorldZ(z);

      vertices[i + 3] = 0f;
      vertices[i + 4] = 1f;
      vertices[i + 5] = 0f;

      // For example, x = 3 gives u = 7.5, so the terrain texture repeats every 0.4 vertex steps.
      vertices[i + 6] = x * UV_SCALE;
      vertices[i + 7] = z * UV_SCALE;
      vertices[i + 8] = TerrainBrushTool.materialColors[1].toFloatBits();
      vertexColors[i / 9] = new Vector3(TerrainBrushTool.materialColors[1].r, TerrainBrushTool.materialColors[1].g,
          TerrainBrushTool.materialColors[1].b);

      x += 1;
      if (x >= SIZE) {
        // Set at the end of each row, so the final value is the x of the last vertex in the last
        // row: half the terrain's width.
        halfSize = vertices[i];
        x = 0;
        z += 1;

        if (z >= SIZE) {
          break;
        }
      }
    }

    // Two triangles per cell: 127 × 127 × 6 = 96774 indices. The (short) casts hold only while
    // SIZE*SIZE - 1 stays at or below 32767.
    indices = new short[(SIZE - 1) * (SIZE - 1) * 6];
    for (int i = 0, x = 0, z = 0; i < indices.length; i += 6) {
      indices[i + 0] = (short) (SIZE * z + x); // 0 ------ 1
      indices[i + 1] = (short) (SIZE * (z + 1) + x); // |      /
      indices[i + 2] = (short) (SIZE * z + x + 1); // |    /
      indices[i + 3] = (short) (SIZE * (z + 1) + x); // |  /
      indices[i + 4] = (short) (SIZE * (z + 1) + x + 1); // 2
      indices[i + 5] = (short) (SIZE * z + x + 1);

      x += 1;
      // Stops x at SIZE - 2 because each quad also uses the vertex at x + 1.
      if (x + 1 >= SIZE) {
        x = 0;
        z += 1;

        if (z + 1 >= SIZE) {
          break;
        }
      }
    }

    mesh = new Mesh(false, vertices.length, indices.length,
        new VertexAttributes(ModelBuilderBase.POSITION, ModelBuilderBase.NORMAL, ModelBuilderBase.TEXCOORD0, ModelBuilderBase.COLOR));
    mesh.setIndices(indices);
    mesh.setVertices(vertices);

    modelBuilder.begin();
    modelBuilder.part("Terrain", mesh, GL20.GL_TRIANGLES,
        new Material(TextureAttribute.createDiffuse(game.getAssets().textures.get("terrain")), ProjectShadowAttribute.create(),
            CutTunnelHoleAttribute.create(), WaterAttribute.create(), PhonyFogAttribute.create()));
    if (model != null) {
      model.dispose();
    }
    model = modelBuilder.end();
    instance = new ModelInstance(model);
    // Must come after `model` is built, because `recomputeNormals` uploads into the model's first
    // mesh.
    recomputeNormals();
  }

  public float worldXToIndex(float worldX) {
    // Inverse of `indexToWorldX`; with the defaults, worldX 0 gives (0 + 476.25) / 7.5 = 63.5.
    return (worldX + worldSize / 2f) / CELL_SIZE;
  }

  public void clearHeights(){
    for (int i = 0; i < vertices.length; i += 9) {
      vertices[i + 1] = 0f;
    }
    recomputeNormals();
  }

  public float getHalfSize() {
    return halfSize;
  }

  public float getCellSize() {
    return CELL_SIZE;
  }

  public Texture getTexture() {
    return renderer.getBufferTexture();
  }

  public boolean isFlat(){
    return flat;
  }

  /**
   * Returns the distance along (dx,dy,dz), measured in multiples of that vector, to the surface,
   * capped at 1000. Flat terrain solves y = 0 directly: sy = 10 and dy = -0.5 give 20. A level ray
   * returns 1000, and an upward ray returns 0.
   */
  public float rayMarch(float sx, float sy, float sz, float dx, float dy, float dz, boolean clamp) {
    if(flat){
      if(dy == 0){
        return 1000f;
      }
      if(dy > 0){
        return 0f;
      }
      return -sy / dy;
    }
    float t = 0;
    // Coarse phase: steps 5 units forward while the point is above the surface.
    while (sy > heightAt(sx, sz, clamp)) {
      float step = 5f;
      sx += dx * step;
      sy += dy * step;
      sz += dz * step;
      t += step;
      if (t >= 1000f) {
        return t;
      }
    }
    // Fine phase: backs up in 0.5 steps until above the surface again. A start point already under
    // the ground backs past t = 0 and returns 0.
    while (sy < heightAt(sx, sz, clamp)) {
      float step = 5f;
      sx -= dx * step * .1f;
      sy -= dy * step * .1f;
      sz -= dz * step * .1f;
      t -= step * .1f;
      if (t < 0) {
        return 0f;
      }
    }
    return t;
  }

  public float raycast(Vector3 origin, Vector3 direction, boolean clampMin) {
    return rayMarch(origin.x, origin.y, origin.z, direction.x, direction.y, direction.z, clampMin);
  }

  public float raycastRay(Ray r, boolean clampMin) {
    return raycast(r.getOrigin(), r.getDirection(), clampMin);
  }

  /**
   * Expects one height and one packed color per vertex, in vertex order, optionally followed by
   * edgeMode and minHeight; this is the format `toString` writes.
   */
  public void loadHeights(String def) {
    String[] d = def.split(" ");
    Color c = VectorPool.colors.obtain();
    for (int i = 0; i < vertices.length / 9; i++) {
      {
        int index = i * 9;
        vertices[index + 1] = Float.parseFloat(d[2 * i + 0]);
        vertices[index + 8] = Float.parseFloat(d[2 * i + 1]);
        GeoUtils.setColorFromFloatBits(c, vertices[index + 8]);
        vertexColors[i] = new Vector3(c.r, c.g, c.b);
      }
    }
    // With SIZE 128 there are 32768 height and color tokens; any extra token means both trailing
    // values must be present.
    int n = ((vertices.length / 9) * 2);
    if (d.length > n) {
      edgeMode = Float.parseFloat(d[n]);
      n++;
      minHeight = Float.parseFloat(d[n]);
    } else {
      edgeMode = 0f;
      minHeight = -.5f;
    }
    recomputeNormals();
    VectorPool.colors.free(c);
  }

  /**
   * Calls `recomputeNormals` so the new colors are also uploaded.
   */
  public void setTint(Color tint) {
    for (int i = 0; i < vertices.length; i += 9) {
      vertices[i + 8] = tint.toFloatBits();
      vertexColors[i / 9] = new Vector3(tint.r, tint.g, tint.b);
    }
    recomputeNormals();
  }

  public void recomputeNormals() {
    // Local variable that shadows the field of the same name; the field is not changed here.
    float minHeight = 0;
    for (int x = 0; x < SIZE; x++) {
      for (int z = 0; z < SIZE; z++) {
        float c = vertices[(SIZE * z + x) * 9 + 1];
        if (c < minHeight) {
          minHeight = c;
        }
        float depth = 0f;
        float width = 0f;
        float denominator = 0f;
        // Averages the height differences to each existing neighbour; edge vertices use a single
        // neighbour.
        float fWidth = 0f;
        if (z > 0) {
          depth += vertices[(SIZE * (z - 1) + x) * 9 + 1] - c;
          denominator += 1f;
        }
        if (z < SIZE - 1) {
          depth -= vertices[(SIZE * (z + 1) + x) * 9 + 1] - c;
          denominator += 1f;
        }
        if (x > 0) {
          width += vertices[(SIZE * (z) + x - 1) * 9 + 1] - c;
          fWidth += 1f;
        }
        if (x < SIZE - 1) {
          width -= vertices[(SIZE * (z) + x + 1) * 9 + 1] - c;
          fWidth += 1f;
        }
        // For example, with left 1, centre 2 and right 3, width = ((1-2) - (3-2)) / 2 = -1, so the
        // normal leans toward -x.
        depth = depth / denominator;
        width = width / fWidth;
        normal.set(width, CELL_SIZE, depth).nor();
        vertices[(SIZE * z + x) * 9 + 3] = normal.x;
        vertices[(SIZE * z + x) * 9 + 4] = normal.y;
        vertices[(SIZE * z + x) * 9 + 5] = normal.z;
      }
    }
    // Uploads the whole array; every change to `vertices` reaches the GPU only through this call.
    model.meshes.get(0).updateVertices(0, vertices);
  }

  public void bindTo(Coaster c) {
    renderer.load(this, c);
  }

  public void render(Renderer r) {
    // The buffer pass runs first; the terrain model is drawn only in DEFAULT mode, while tunnels
    // render in every mode.
    renderer.renderToBuffer(r);
    if (r.getMode() == Renderer.RenderMode.DEFAULT) {
      if (instance != null) {
        r.render(instance);
      }
    }
    renderDepth(r);
  }

  public void renderDepth(Renderer r) {
    renderer.renderTunnels(r);
  }

  public void resetColors() {
    for (int i = 0; i < vertices.length; i += 9) {
      vertices[i + 8] = TerrainBrushTool.materialColors[1].toFloatBits();
      vertexColors[i / 9] = new Vector3(TerrainBrushTool.materialColors[1].r, TerrainBrushTool.materialColors[1].g,
          TerrainBrushTool.materialColors[1].b);
    }
    recomputeNormals();
  }

  public void release() {
    renderer.disposeModel();
  }

  public void onResize(int x, int y) {
    renderer.resize(x, y);
  }

  public float worldZToIndex(float worldZ) {
    return (worldZ + worldSize / 2f) / CELL_SIZE;
  }

  public void setFlat(boolean b) {
    flat = b;
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < vertices.length; i += 9) {
      if (i != 0) {
        out.append(' ');
      }
      // Rounds heights to two decimals, e.g. 1.237 becomes 1.24; colors are written unrounded so
      // `loadHeights` restores them exactly.
      out.append(Math.round(vertices[i + 1] * 100f) * 0.01f);
      out.append(' ');
      out.append(vertices[i + 8]);
    }
    out.append(' ').append(edgeMode).append(' ').append(minHeight);
    return out.toString();
  }

  public float indexToWorldX(float indexX) {
    return -worldSize / 2f + indexX * CELL_SIZE;
  }

  public float heightAt(float wX, float wZ, boolean clamp) {
    if(flat){
      return 0f;
    }
    // u is the row from z and v the column from x. The casts truncate toward zero, and
    // `heightAtCell` clamps indices that fall off the grid.
    int u = (int) worldZToIndex(wZ);
    int v = (int) worldXToIndex(wX);

    float cWX = indexToWorldX(v);
    float cWZ = indexToWorldZ(u);
    float zProgress = (wZ - cWZ) / CELL_SIZE;

    // Interpolates along z in columns v and v + 1, then across x between them. World x = 0 gives v
    // = 63, a cell starting at -3.75 and an x progress of 0.5.
    float triA = GeoUtils.lerpUnit(zProgress, heightAtCell(u, v), heightAtCell(u + 1, v));
    float triB = GeoUtils.lerpUnit((wZ - cWZ) / CELL_SIZE, heightAtCell(u, v + 1), heightAtCell(u + 1, v + 1));
    // Only with `clamp` and edgeMode 1 is the result raised to at least `minHeight`.
    if (clamp) {
      if (edgeMode == 1f) {
        return Math.max(GeoUtils.lerpUnit((wX - cWX) / CELL_SIZE, triA, triB), minHeight);
      }
    }
    return GeoUtils.lerpUnit((wX - cWX) / CELL_SIZE, triA, triB);
  }

  public float heightAtCell(int pointZ, int pointX) {
    if(flat){
      return 0f;
    }
    // Clamping makes points beyond the grid repeat the edge heights.
    pointZ = GeoUtils.clampInt(pointZ, 0, SIZE - 1);
    pointX = GeoUtils.clampInt(pointX, 0, SIZE - 1);
    int arrayPos = (SIZE * pointZ + pointX) * 9 + 1;
    return vertices[arrayPos];
  }

  public float indexToWorldZ(float indexZ) {
    return -worldSize / 2f + indexZ * CELL_SIZE;
  }

}
