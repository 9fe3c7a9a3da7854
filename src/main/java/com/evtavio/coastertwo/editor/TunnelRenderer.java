/*
 * Finds where a coaster track runs into, or too close to, the terrain and builds tunnel geometry
 * for those stretches, then draws it in the main scene and into a half-size offscreen buffer. load
 * stores the track and terrain and starts an asynchronous build; the build's buildParts scan fills
 * three mesh parts, and its callback swaps in the new model. Each frame, renderToBuffer draws the
 * model into the frame buffer with the buffer-only part enabled, and renderTunnels hands the same
 * instance to the scene renderer. load, resize, renderTunnels and renderToBuffer each check the
 * tunnels setting first, and resize creates the frame buffer that getBufferTexture returns.
 */
package com.evtavio.coastertwo.editor;

import app.Game;
import app.geometry.GeoUtils;
import app.camera.CameraDistanceSorter;
import app.camera.ModelBuilderBase;
import app.camera.Renderer;
import render.attribute.PhonyFogAttribute;
import render.attribute.ProjectShadowAttribute;
import render.attribute.TunnelInteriorAttribute;
import render.attribute.WaterAttribute;
import render.shader.TunnelBufferShader;
import app.pool.VectorPool;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Vector3;

/**
 * Builds the tunnel meshes for the stretches where the track runs below the terrain. The model holds three parts:
 * the outer tunnel walls (`tunnel`), the interior walls (`tunnelInside`) and a slightly shrunken copy of the interior
 * (`tunnelInsideForBuffer`) that is only drawn into an offscreen {@link FrameBuffer} at half the back buffer size.
 */
public class TunnelRenderer extends ModelBuilderBase {
  // When true, every tunnel segment after the first also gets closing caps in the buffer part.
  private static boolean useSecondPass = true;
  /**
   * Set by load before the asynchronous build starts, because buildParts reads both this and
   * terrain.
   */
  private Coaster track;
  private Terrain terrain;

  /**
   * Owned by this class: setModel and disposeModel dispose it before dropping it.
   */
  private Model model;
  private ModelInstance modelInstance;

  /**
   * Stays null until resize or renderToBuffer creates it, and stays null while tunnels are
   * disabled.
   */
  private FrameBuffer frameBuffer;
  private final Game context;
  /**
   * Used only by renderToBuffer. Because the provider returns a TunnelBufferShader for every
   * renderable, all enabled parts drawn into the buffer share that shader, sorted by camera
   * distance.
   */
  private ModelBatch modelBatch;

  public TunnelRenderer(Game context) {
    this.context = context;
    modelBatch = new ModelBatch(new DefaultShaderProvider() {
      @Override
      protected Shader createShader(Renderable renderable) {
        return new TunnelBufferShader(context);
      }
    }, new CameraDistanceSorter());
  }

  /**
   * The "tunnels" setting defaults to 1, so tunnels are on unless the stored value is exactly 0.
   * Any other value, negative ones included, counts as enabled.
   */
  private boolean tunnelsEnabled() {
    return context.getSettings().getInt("tunnels", 1) != 0;
  }

  /**
   * Finds the {@link NodePart} whose meshPart id matches `partId`, for toggling that part's visibility inside a
   * {@link ModelInstance}. Returns null if not found or if the instance itself is null.
   */
  private NodePart findPart(ModelInstance modelInstance, String partId) {
    // The first match over all nodes and their parts wins. Parts with a null meshPart id are
    // skipped instead of failing in equals.
    if (modelInstance == null) {
      return null;
    }
    for (int n = 0; n < modelInstance.nodes.size; n++) {
      for (int i = 0; i < modelInstance.nodes.get(n).parts.size; i++) {
        NodePart part = modelInstance.nodes.get(n).parts.get(i);
        if (part.meshPart.id != null && part.meshPart.id.equals(partId)) {
          return part;
        }
      }
    }
    return null;
  }

  /**
   * Disposes the previous model before the replacement is stored, so repeated loads do not leak
   * the old mesh. This runs from the build callback.
   */
  private void setModel(Model newModel) {
    disposeModel();
    model = newModel;
    modelInstance = new ModelInstance(newModel);
  }

  @Override
  public void buildParts(Game context) {
    // Outer walls use the terrain texture with water and fog attributes.
    Material useMaterial = new Material(
        TextureAttribute.createDiffuse(context.getAssets().textures.get("terrain")),
        ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1.0f),
        WaterAttribute.create(),
        PhonyFogAttribute.create()
    );
    // The projected-shadow attribute is added only when the track reports shadows enabled. The
    // interior material below follows the same rule.
    if (track.shadowsEnabled()) {
      useMaterial.set(ProjectShadowAttribute.create());
    }
    addPartWithCapacity(useMaterial, "tunnel", 25, 100);

    // The interior walls and the buffer-only copy of the interior both carry the tunnel interior attribute.
    Material useInsideMaterial = new Material(
        TunnelInteriorAttribute.create(),
        ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1.0f),
        TextureAttribute.createDiffuse(context.getAssets().textures.get("terrain")),
        PhonyFogAttribute.create()
    );
    if (track.shadowsEnabled()) {
      useInsideMaterial.set(ProjectShadowAttribute.create());
    }
    addPartWithCapacity(useInsideMaterial, "tunnelInside", 25, 100);
    // This part gets only the interior attribute, with no texture or colour, which matches the
    // all-zero texture coordinates its quads receive below.
    addPartWithCapacity(new Material(TunnelInteriorAttribute.create()), "tunnelInsideForBuffer", 9, 100);

    MeshPartBuilder builder = getPart("tunnel");
    MeshPartBuilder insideBuilder = getPart("tunnelInside");
    MeshPartBuilder insideForBufferBuilder = getPart("tunnelInsideForBuffer");

    // The three tunnel sizes of the piece type set the interior cross-section. For example,
    // seatHeight 1, bodyHeight 0.5 and seatDrop 1 give sideDepth 1.5 and clearance 2.
    float maxDepth = TrackPiece.byName(track.type).seatHeight;
    float lateralDepth = TrackPiece.byName(track.type).bodyHeight;
    float frontDepth = TrackPiece.byName(track.type).seatDrop;
    // Two derived sizes shape the ring. sideDepth is the normal offset of the upper corners.
    // clearance is the height above the terrain below which a sample counts as close, and it is
    // 0.5 above the larger of maxDepth and sideDepth.
    float sideDepth = lateralDepth + frontDepth;
    float clearance = Math.max(maxDepth, sideDepth) + .5f;
    Vector3 center = VectorPool.Vector3Pool.obtain();
    Vector3 centerLast = VectorPool.Vector3Pool.obtain();
    Vector3 outerLast0 = VectorPool.Vector3Pool.obtain();
    Vector3 outerLast1 = VectorPool.Vector3Pool.obtain();
    Vector3 outerLast2 = VectorPool.Vector3Pool.obtain();
    Vector3 outerLast3 = VectorPool.Vector3Pool.obtain();
    Vector3 bufferLast0 = VectorPool.Vector3Pool.obtain();
    Vector3 bufferLast1 = VectorPool.Vector3Pool.obtain();
    Vector3 bufferLast2 = VectorPool.Vector3Pool.obtain();
    Vector3 bufferLast3 = VectorPool.Vector3Pool.obtain();
    Vector3 innerLast0 = VectorPool.Vector3Pool.obtain();
    Vector3 innerLast1 = VectorPool.Vector3Pool.obtain();
    Vector3 innerLast2 = VectorPool.Vector3Pool.obtain();
    Vector3 innerLast3 = VectorPool.Vector3Pool.obtain();
    Vector3 outer0 = VectorPool.Vector3Pool.obtain();
    Vector3 outer1 = VectorPool.Vector3Pool.obtain();
    Vector3 outer2 = VectorPool.Vector3Pool.obtain();
    Vector3 outer3 = VectorPool.Vector3Pool.obtain();
    Vector3 buffer0 = VectorPool.Vector3Pool.obtain();
    Vector3 buffer1 = VectorPool.Vector3Pool.obtain();
    Vector3 buffer2 = VectorPool.Vector3Pool.obtain();
    Vector3 buffer3 = VectorPool.Vector3Pool.obtain();
    Vector3 inner0 = VectorPool.Vector3Pool.obtain();
    Vector3 inner1 = VectorPool.Vector3Pool.obtain();
    Vector3 inner2 = VectorPool.Vector3Pool.obtain();
    Vector3 inner3 = VectorPool.Vector3Pool.obtain();
    Vector3 normalLast = VectorPool.Vector3Pool.obtain();
    Vector3 leftLast = VectorPool.Vector3Pool.obtain();
    Vector3 normal = VectorPool.Vector3Pool.obtain();
    Vector3 left = VectorPool.Vector3Pool.obtain();
    Vector3 temp = VectorPool.Vector3Pool.obtain();
    // -1 means no close stretch is open. Otherwise it holds the position where a tunnel would
    // begin, one step before the first close sample.
    float insideBecomeOutsideStartPos = -1;
    float step = 5f;
    int tunnelStarted = 0;
    // Running V texture coordinate along the tunnel. It grows by 1 per emitted ring and carries
    // over from one tunnel segment to the next.
    float modifyingV = 0;
    float heightAboveTerrain;
    float nextPos;
    // Scan the track for stretches that come closer to the terrain surface than the clearance.
    scan:
    for (float pos = 0; pos < track.getLength();
         pos = heightAboveTerrain > clearance + 12f ? nextPos + 12f : nextPos + step) {
      track.getTrackPosition(temp, pos);
      float depth = terrain.heightAt(temp.x, temp.z, true);
      heightAboveTerrain = temp.y - depth;
      if (heightAboveTerrain < clearance) {
        if (insideBecomeOutsideStartPos == -1) {
          // Example: with step 5, a first close sample at pos 40 opens the stretch at 35. One at
          // pos 3 clamps to 0.
          insideBecomeOutsideStartPos = Math.max(0, pos - step);
        }
      } else {
        // Any sample at or above clearance closes the open stretch. A tunnel can then only start
        // from a later close sample.
        insideBecomeOutsideStartPos = -1;
      }
      if (insideBecomeOutsideStartPos != -1) {
        track.getLeftAt(leftLast, pos);
        track.getNormalAt(normalLast, pos);
        // A close sample starts a tunnel only when this sum is negative. The sum is the height
        // above the terrain, plus the normal's y times frontDepth, minus the absolute left y times
        // maxDepth. Example: flat track (left.y 0, normal.y 1), frontDepth 1 and height -1.5 give
        // -0.5, so a tunnel is built. A height of 1.5 gives 2.5, so the stretch stays open and
        // scanning goes on.
        if (-Math.abs(leftLast.y * maxDepth) + normalLast.y * frontDepth + heightAboveTerrain < 0) {
          // The track dips into the terrain: emit tunnel rings until one sample past where it leaves it again.
          nextPos = insideBecomeOutsideStartPos + step;
          int exitSamplesLeft = 1;
          // The last step is clamped to just before the track end. Example: length 100 and nextPos
          // 97 give a final ring at 99.999. From there the next step lands on 104.999, and the
          // loop ends.
          for (; nextPos <= track.getLength() - 0.001f;
               nextPos = nextPos < track.getLength() - 0.001f && nextPos + step >= track.getLength()
                   ? track.getLength() - 0.001f : nextPos + step) {
            // Each ring joins the sample one step back (the Last vectors) to the current sample,
            // so both ends are recomputed from the track every iteration.
            float lastPos = nextPos - step;
            track.getTrackPosition(centerLast, lastPos);
            track.getTrackPosition(center, nextPos);
            float centerDepth = terrain.heightAt(center.x, center.z, true);
            track.getLeftAt(left, nextPos);
            float centerHeight = center.y - centerDepth;
            // The sample that first reaches clearance still emits a ring and drops the counter to
            // 0. Only the following sample takes the exit branch.
            if (exitSamplesLeft > 0) {
              if (centerHeight >= clearance) {
                exitSamplesLeft--;
              }
              track.getLeftAt(leftLast, lastPos);
              track.getNormalAt(normalLast, lastPos);
              track.getNormalAt(normal, nextPos);
              // Corners 0 and 1 sit maxDepth along left and corners 2 and 3 sit -maxDepth. Corners
              // 1 and 2 sit sideDepth along the normal and corners 0 and 3 sit lowerOffset.
              // Example: lateralDepth 0.5 and frontDepth 1 give lowerOffset 0.5 and sideDepth 1.5.
              float lowerOffset = -lateralDepth + frontDepth;
              GeoUtils.addWeighted(inner0.set(center), left, maxDepth, normal, lowerOffset);
              GeoUtils.addWeighted(inner1.set(center), left, maxDepth, normal, sideDepth);
              float negWidth = -maxDepth;
              GeoUtils.addWeighted(inner2.set(center), left, negWidth, normal, sideDepth);
              GeoUtils.addWeighted(inner3.set(center), left, negWidth, normal, lowerOffset);
              GeoUtils.addWeighted(innerLast0.set(centerLast), leftLast, maxDepth, normalLast, lowerOffset);
              GeoUtils.addWeighted(innerLast1.set(centerLast), leftLast, maxDepth, normalLast, sideDepth);
              GeoUtils.addWeighted(innerLast2.set(centerLast), leftLast, negWidth, normalLast, sideDepth);
              GeoUtils.addWeighted(innerLast3.set(centerLast), leftLast, negWidth, normalLast, lowerOffset);
              // Buffer ring sits slightly inside the interior walls, the outer ring 0.3 outside them.
              GeoUtils.addWeighted(buffer0.set(inner0), left, 0.015000001f, normal, -0.015000001f);
              GeoUtils.addWeighted(buffer1.set(inner1), left, 0.015000001f, normal, 0.015000001f);
              GeoUtils.addWeighted(buffer2.set(inner2), left, -0.015000001f, normal, 0.015000001f);
              GeoUtils.addWeighted(buffer3.set(inner3), left, -0.015000001f, normal, -0.015000001f);
              GeoUtils.addWeighted(bufferLast0.set(innerLast0), leftLast, 0.015000001f, normalLast, -0.015000001f);
              GeoUtils.addWeighted(bufferLast1.set(innerLast1), leftLast, 0.015000001f, normalLast, 0.015000001f);
              GeoUtils.addWeighted(bufferLast2.set(innerLast2), leftLast, -0.015000001f, normalLast, 0.015000001f);
              GeoUtils.addWeighted(bufferLast3.set(innerLast3), leftLast, -0.015000001f, normalLast, -0.015000001f);
              GeoUtils.addWeighted(outer0.set(inner0), left, 0.3f, normal, -0.3f);
              GeoUtils.addWeighted(outer1.set(inner1), left, 0.3f, normal, 0.3f);
              GeoUtils.addWeighted(outer2.set(inner2), left, -0.3f, normal, 0.3f);
              GeoUtils.addWeighted(outer3.set(inner3), left, -0.3f, normal, -0.3f);
              GeoUtils.addWeighted(outerLast0.set(innerLast0), leftLast, 0.3f, normalLast, -0.3f);
              GeoUtils.addWeighted(outerLast1.set(innerLast1), leftLast, 0.3f, normalLast, 0.3f);
              GeoUtils.addWeighted(outerLast2.set(innerLast2), leftLast, -0.3f, normalLast, 0.3f);
              GeoUtils.addWeighted(outerLast3.set(innerLast3), leftLast, -0.3f, normalLast, -0.3f);
              // Interior and outer quads map V from modifyingV to nextV along the track and U from
              // 0 to 3 around the four faces, one unit per face.
              float nextV = modifyingV + 1f;
              // Buffer quads use the same corner order as the interior, built from the offset
              // buffer corners, with every texture coordinate zero.
              insideForBufferBuilder.addCylinderQuad(
                  bufferLast0, leftLast, 0f, 0f,
                  buffer0, left, 0f, 0f,
                  buffer1, left, 0f, 0f,
                  bufferLast1, leftLast, 0f, 0f, true, false);
              insideForBufferBuilder.addCylinderQuad(
                  bufferLast1, leftLast, 0f, 0f,
                  buffer1, left, 0f, 0f,
                  buffer2, left, 0f, 0f,
                  bufferLast2, normalLast, 0f, 0f, false, false);
              insideForBufferBuilder.addCylinderQuad(
                  bufferLast2, normalLast, 0f, 0f,
                  buffer2, normal, 0f, 0f,
                  buffer3, normal, 0f, 0f,
                  bufferLast3, leftLast, 0f, 0f, false, false);
              insideForBufferBuilder.addCylinderQuad(
                  bufferLast3, normalLast, 0f, 0f,
                  buffer3, normal, 0f, 0f,
                  buffer0, normal, 0f, 0f,
                  bufferLast0, normalLast, 0f, 0f, true, false);
              insideBuilder.addCylinderQuad(
                  innerLast0, leftLast, modifyingV, 0f,
                  inner0, left, nextV, 0f,
                  inner1, left, nextV, 1f,
                  innerLast1, leftLast, modifyingV, 1f, true, false);
              insideBuilder.addCylinderQuad(
                  innerLast1, normalLast, modifyingV, 1f,
                  inner1, normal, nextV, 1f,
                  inner2, normal, nextV, 2f,
                  innerLast2, normalLast, modifyingV, 2f, true, false);
              insideBuilder.addCylinderQuad(
                  innerLast2, leftLast, modifyingV, 2f,
                  inner2, left, nextV, 2f,
                  inner3, left, nextV, 3f,
                  innerLast3, leftLast, modifyingV, 3f, false, false);
              insideBuilder.addCylinderQuad(
                  innerLast3, normalLast, modifyingV, 3f,
                  inner3, normal, nextV, 3f,
                  inner0, normal, nextV, 0f,
                  innerLast0, normalLast, modifyingV, 0f, false, false);
              builder.addCylinderQuad(
                  outerLast0, leftLast, modifyingV, 0f,
                  outer0, left, nextV, 0f,
                  outer1, left, nextV, 1f,
                  outerLast1, leftLast, modifyingV, 1f, false, true);
              builder.addCylinderQuad(
                  outerLast1, normalLast, modifyingV, 1f,
                  outer1, normal, nextV, 1f,
                  outer2, normal, nextV, 2f,
                  outerLast2, normalLast, modifyingV, 2f, false, true);
              builder.addCylinderQuad(
                  outerLast2, leftLast, modifyingV, 2f,
                  outer2, left, nextV, 2f,
                  outer3, left, nextV, 3f,
                  outerLast3, leftLast, modifyingV, 3f, true, true);
              builder.addCylinderQuad(
                  outerLast3, normalLast, modifyingV, 3f,
                  outer3, normal, nextV, 3f,
                  outer0, normal, nextV, 0f,
                  outerLast0, normalLast, modifyingV, 0f, true, true);
              // tunnelStarted is 0 only on the first ring after a tunnel begins. It is set to 1
              // below, so later rings skip this entrance block.
              if (tunnelStarted == 0) {
                // Entrance: close the buffer part and add the rim between the outer and interior walls.
                insideForBufferBuilder.addQuadFace(bufferLast0, bufferLast1, bufferLast2, bufferLast3, true);
                // The rim quads use the track direction at the entrance as their normal. Their U
                // runs 0 to 4 around the ring and V spans 0 to 0.3, the outer wall offset.
                track.getDirectionAt(temp, lastPos);
                builder.addCylinderQuad(
                    outerLast0, temp, 0f, 0f,
                    outerLast1, temp, 0f, 1f,
                    innerLast1, temp, 0.3f, 1f,
                    innerLast0, temp, 0.3f, 0f, true, true);
                builder.addCylinderQuad(
                    outerLast1, temp, 0f, 1f,
                    outerLast2, temp, 0f, 2f,
                    innerLast2, temp, 0.3f, 2f,
                    innerLast1, temp, 0.3f, 1f, true, true);
                builder.addCylinderQuad(
                    outerLast2, temp, 0f, 2f,
                    outerLast3, temp, 0f, 3f,
                    innerLast3, temp, 0.3f, 3f,
                    innerLast2, temp, 0.3f, 2f, true, true);
                builder.addCylinderQuad(
                    outerLast3, temp, 0f, 3f,
                    outerLast0, temp, 0f, 4f,
                    innerLast0, temp, 0.3f, 4f,
                    innerLast3, temp, 0.3f, 3f, true, true);
              } else if (useSecondPass) {
                // These two caps use the interior corners, not the buffer corners, at both ends of
                // the current segment.
                insideForBufferBuilder.addQuadFace(inner0, inner1, inner2, inner3, false);
                insideForBufferBuilder.addQuadFace(innerLast0, innerLast1, innerLast2, innerLast3, true);
              }
              modifyingV = nextV;
              tunnelStarted = 1;
            } else if (tunnelStarted != 0) {
              // Exit: close the buffer part and add the rim on the last emitted ring.
              insideForBufferBuilder.addQuadFace(buffer0, buffer1, buffer2, buffer3, false);
              builder.addCylinderQuad(
                  outer0, temp, 0f, 0f,
                  outer1, temp, 0f, 1f,
                  inner1, temp, 0.3f, 1f,
                  inner0, temp, 0.3f, 0f, false, false);
              builder.addCylinderQuad(
                  outer1, temp, 0f, 1f,
                  outer2, temp, 0f, 2f,
                  inner2, temp, 0.3f, 2f,
                  inner1, temp, 0.3f, 1f, false, false);
              builder.addCylinderQuad(
                  outer2, temp, 0f, 2f,
                  outer3, temp, 0f, 3f,
                  inner3, temp, 0.3f, 3f,
                  inner2, temp, 0.3f, 2f, false, false);
              builder.addCylinderQuad(
                  outer3, temp, 0f, 3f,
                  outer0, temp, 0f, 4f,
                  inner0, temp, 0.3f, 4f,
                  inner3, temp, 0.3f, 3f, false, false);
              track.getDirectionAt(temp, lastPos);
              // Resetting both markers lets the next close sample start a fresh tunnel. continue
              // scan then resumes the outer loop from this exit sample: because the entering
              // sample was below clearance, the next scan position is nextPos + 5.
              insideBecomeOutsideStartPos = -1;
              tunnelStarted = 0;
              continue scan;
            }
          }
          // The loop ran to the track end without an exit sample, so the rest of the track is built.
          // Outer-loop bookkeeping then moves past the track end and scanning stops.
          nextPos = track.getLength();
          insideBecomeOutsideStartPos = -1;
          continue;
        }
      }
      // No tunnel was built from this sample, so the outer loop steps from pos itself.
      nextPos = pos;
    }
    // All 31 pooled vectors obtained above are returned here. Any vector added to the build needs
    // a matching free.
    VectorPool.Vector3Pool.free(center);
    VectorPool.Vector3Pool.free(centerLast);
    VectorPool.Vector3Pool.free(outerLast0);
    VectorPool.Vector3Pool.free(outerLast1);
    VectorPool.Vector3Pool.free(outerLast2);
    VectorPool.Vector3Pool.free(outerLast3);
    VectorPool.Vector3Pool.free(bufferLast0);
    VectorPool.Vector3Pool.free(bufferLast1);
    VectorPool.Vector3Pool.free(bufferLast2);
    VectorPool.Vector3Pool.free(bufferLast3);
    VectorPool.Vector3Pool.free(innerLast0);
    VectorPool.Vector3Pool.free(innerLast1);
    VectorPool.Vector3Pool.free(innerLast2);
    VectorPool.Vector3Pool.free(innerLast3);
    VectorPool.Vector3Pool.free(outer0);
    VectorPool.Vector3Pool.free(outer1);
    VectorPool.Vector3Pool.free(outer2);
    VectorPool.Vector3Pool.free(outer3);
    VectorPool.Vector3Pool.free(buffer0);
    VectorPool.Vector3Pool.free(buffer1);
    VectorPool.Vector3Pool.free(buffer2);
    VectorPool.Vector3Pool.free(buffer3);
    VectorPool.Vector3Pool.free(inner0);
    VectorPool.Vector3Pool.free(inner1);
    VectorPool.Vector3Pool.free(inner2);
    VectorPool.Vector3Pool.free(inner3);
    VectorPool.Vector3Pool.free(normalLast);
    VectorPool.Vector3Pool.free(leftLast);
    VectorPool.Vector3Pool.free(normal);
    VectorPool.Vector3Pool.free(left);
    VectorPool.Vector3Pool.free(temp);
  }

  public void load(Terrain terrain, Coaster track) {
    // When disabled, the current model is released and track and terrain keep their previous
    // values.
    if (!tunnelsEnabled()) {
      disposeModel();
      return;
    }
    this.track = track;
    this.terrain = terrain;
    // The model is swapped in only when the asynchronous build calls back. Until then, the
    // previous instance, or none, keeps rendering.
    this.buildAsync(context, new ModelCallback() {
      @Override
      public void onModelBuilt(Model model) {
        setModel(model);
      }
    });
  }

  public Texture getBufferTexture() {
    // Null until a frame buffer exists, so callers must handle a missing texture.
    return frameBuffer != null ? frameBuffer.getColorBufferTexture() : null;
  }

  public void renderTunnels(Renderer renderer) {
    if (!tunnelsEnabled()) {
      return;
    }
    // While the anchor tracker is tracking, nothing is drawn, even when a model exists.
    if (context.getAnchorTracker().isTracking()) {
      return;
    }
    if (modelInstance != null) {
      renderer.render(modelInstance);
    }
  }

  /**
   * Can be called repeatedly. Once model is null, the call only clears the instance.
   */
  public void disposeModel() {
    if (model != null) {
      model.dispose();
      model = null;
    }
    modelInstance = null;
  }
  /**
   * The buffer size comes from the back buffer, not from the arguments. Example: a 1920x1080 back
   * buffer gives a 960x540 RGBA8888 buffer with a depth attachment. The old buffer is disposed
   * before it is replaced.
   */
  public void resize(int width, int height) {
    if (!tunnelsEnabled()) {
      return;
    }
    if (frameBuffer != null) {
      frameBuffer.dispose();
    }
    frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888,
        Gdx.graphics.getBackBufferWidth() / 2, Gdx.graphics.getBackBufferHeight() / 2, true);
  }

  // Far plane used while drawing into the offscreen buffer.
  private static float MAX_DRAW_DISTANCE = 250;

  /**
   * Renders the `tunnelInsideForBuffer` part from the renderer's camera into the offscreen {@link #frameBuffer},
   * with the camera's far/near planes temporarily replaced and restored afterwards.
   */
  public void renderToBuffer(Renderer renderer) {
    // With tunnels disabled, the buffer is neither created nor drawn, so getBufferTexture may
    // return a buffer left from an earlier frame or null.
    if (!tunnelsEnabled()) {
      return;
    }
    // Tunnels turned on after a start or resize with them off have no buffer yet.
    if (frameBuffer == null) {
      resize(Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
    }
    if (frameBuffer == null || modelInstance == null) {
      return;
    }
    frameBuffer.begin();
    Gdx.gl.glClearColor(0, 0, 0, 1);
    // Colour and depth are cleared to opaque black, so pixels with no tunnel geometry read as
    // black in the buffer texture.
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

    Camera camera = renderer.getCamera();
    float prevFar = camera.far;
    float prevNear = camera.near;
    camera.far = MAX_DRAW_DISTANCE;
    camera.near = 1;

    // update must follow the plane change so the projection used by the batch reflects near 1 and
    // far MAX_DRAW_DISTANCE.
    camera.update();
    modelBatch.begin(camera);
    NodePart visPart = findPart(modelInstance, "tunnelInside");
    NodePart bufferPart = findPart(modelInstance, "tunnelInsideForBuffer");
    // Only the interior part is switched off; the outer "tunnel" part stays enabled and is drawn
    // into the buffer along with the buffer-only part.
    if (visPart != null) visPart.enabled = false;
    if (bufferPart != null) bufferPart.enabled = true;
    modelBatch.render(modelInstance);
    modelBatch.end();

    frameBuffer.end();
    // Restore visibility so the `tunnelInside` part still renders via the normal scene passes this frame.
    if (visPart != null) visPart.enabled = true;
    if (bufferPart != null) bufferPart.enabled = false;

    // The original planes are restored and the camera updated again, so later passes in this frame
    // use the scene's own projection.
    camera.far = prevFar;
    camera.near = prevNear;
    camera.update();
  }
}
