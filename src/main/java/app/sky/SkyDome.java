/*
 * Builds a sphere of radius 2000, turns it inside out and draws it centred on the camera as the
 * sky, with either a plain texture or a SkyboxAttribute that refers back to this dome, plus a fog
 * attribute. The sun direction, sun brightness and horizon glow are all computed from
 * clock.timeOfDay through dayCurve. The dome owns a SkyCapture, whose noise texture is redrawn
 * when update is called.
 */
package app.sky;

import app.Game;
import app.camera.Renderer;
import render.attribute.PhonyFogAttribute;
import render.attribute.SkyboxAttribute;
import app.geometry.GeoUtils;
import com.evtavio.coastertwo.scenery.World;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;

public class SkyDome {
    /**
     * Static, so the choice applies to every dome built afterward.
     */
    private static boolean useSkyboxAttribute = true;
    private final Game game;
    public final World clock;
    private final Model model;
    private final ModelInstance instance;
    SkyCapture buffer;

    /**
     * getSunDirection overwrites this value; it also serves as the single vector returned to
     * callers.
     */
    private final Vector3 sunDirection = new Vector3(0.4f, -1f, 0.6f).nor();

    public SkyDome(Game game, World clock) {
        this.game = game;
        ModelBuilder mb = new ModelBuilder();
        mb.begin();
        Material mtl;
        if (!useSkyboxAttribute) {
            mtl = new Material(TextureAttribute.createDiffuse(game.getAssets().textures.get("skybox")));
        } else {
            mtl = new Material(SkyboxAttribute.create(this));
        }
        mtl.set(PhonyFogAttribute.create());
        mb.part("Main", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates, mtl)
                .sphere(2000f, 2000f, 2000f, 40, 40);
        model = mb.end();
        this.clock = clock;

        // Each vertex holds position (3), normal (3) and texture coordinates (2).
        int i = model.meshes.get(0).getNumVertices() * 8;
        float[] floatArr = new float[i];
        model.meshes.get(0).getVertices(floatArr);
        for (int q = 0; q < i; q += 8) {
            float x = floatArr[q + 0];
            float y = floatArr[q + 1];
            float z = floatArr[q + 2];

            // Mirror position and normal so the sphere is seen from inside, and remap the texture coordinates.
            float newU0 = x * -1;
            float newV0 = y * -1;
            float newW0 = z * -1;
            float newU1 = floatArr[q + 3] * -1;
            float newV1 = floatArr[q + 4] * -1;
            float newW1 = floatArr[q + 5] * -1;
            // U runs from 0..1 to 1.2..0.2, for example 0.2 becomes 1.0, while V is simply
            // flipped.
            float newU = 1.2f - floatArr[q + 6];
            float newV = 1f - floatArr[q + 7];

            floatArr[q + 0] = newU0;
            floatArr[q + 1] = newV0;
            floatArr[q + 2] = newW0;
            floatArr[q + 3] = newU1;
            floatArr[q + 4] = newV1;
            floatArr[q + 5] = newW1;
            floatArr[q + 6] = newU;
            floatArr[q + 7] = newV;
        }
        model.meshes.get(0).setVertices(floatArr);

        instance = new ModelInstance(model);
        // userData lets code that holds the instance reach this dome.
        instance.userData = this;
        buffer = new SkyCapture(game, this);
    }

    public static float dayCurve(float t) {
        // A cosine with a 24-hour period. t = 0 gives -1, t = 6 gives 0 and t = 12 gives 1.
        return -(float) Math.cos((t / 12f) * Math.PI);
    }

    public float horizonGlow() {
        // Uses the same day curve as sunBrightness but with different smoothStep constants, so the
        // glow fades on its own schedule.
        float dayCurve = dayCurve(clock.timeOfDay);
        float safeDayCurve = -GeoUtils.smoothStep(-dayCurve * 0.74f - 0.2f, -0.1f, 0.4f);
        return GeoUtils.smoothStep(0.85f, safeDayCurve, 0.4f);
    }

    public float sunBrightness() {
        float dayCurve = dayCurve(clock.timeOfDay);
        // -1 .. 1

        float safeDayCurve = -GeoUtils.smoothStep(-dayCurve * 0.24f - 0.2f, -0.03f, 0.4f);

        return GeoUtils.smoothStep(0.42f, safeDayCurve, 0.4f);
    }

    public Texture getGlowTexture() {
        return game.getAssets().textures.get("skyGlow");
    }

    public SkyCapture getBuffer() {
        return buffer;
    }

    public Vector3 getSunDirection() {
        new Vector3(0.4f, -1f, 0.6f).nor();
        // Resetting to world up on each call keeps the rotations from adding up between frames.
        // Hour 12 gives a Z rotation of 180.
        sunDirection.set(0, 1, 0);
        GeoUtils.rotateVectorAxis(sunDirection, Vector3.Z, clock.timeOfDay * 15f);
        GeoUtils.rotateVectorAxis(sunDirection, Vector3.Y, clock.sunAngle);
        // Returns the shared field, so the next call changes a vector the caller already holds.
        return sunDirection;
    }

    public void render(Renderer modelBatch) {
        if (instance == null) return;
        if (modelBatch.getMode() == Renderer.RenderMode.DEFAULT) {
            // Keeping the sphere at the camera's position keeps the sky at a fixed distance. It is
            // drawn only in DEFAULT mode.
            instance.transform.setToTranslation(modelBatch.getCamera().position);
            modelBatch.renderInstance(instance, false);
        }
    }

    public void update(Game game) {
        buffer.update();
    }
}
