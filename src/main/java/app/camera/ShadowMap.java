/*
 * Renders scene depth from the sun's point of view into an off-screen texture for the scene shader
 * to read. The renderer calls begin, renderShadow for each caster and end while in shadow-map
 * mode, and calls updateLight periodically to aim the orthographic light camera along the sky
 * dome's sun direction around the view camera. A shadowquality setting of 0 makes begin, end and
 * updateLight return at once, and the frame buffer is created on the first begin made with shadows
 * enabled.
 */
package app.camera;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Vector3;

import app.Game;
import render.shader.ShadowMapShader;
import app.geometry.GeoUtils;
import app.sky.SkyDome;
import app.pool.VectorPool;

public class ShadowMap {

    private final Game context;
    private OrthographicCamera lightCamera;
    private FrameBuffer frameBuffer;
    private final ModelBatch depthBatch;


    public ShadowMap(Game context) {
        this.context = context;
        // The 1x1 viewport is scaled by zoom in updateLight, and the 100 to 1000 depth range sits
        // around the point the light camera aims at.
        lightCamera = new OrthographicCamera(1f, 1f);

        lightCamera.near = 100f;
        lightCamera.far = 1000f;


        depthBatch = new ModelBatch(new DefaultShaderProvider() {
            @Override
            protected Shader createShader(Renderable renderable) {
                return new ShadowMapShader(context);
            }
        }, new CameraDistanceSorter());
    }

    private boolean isShadowEnabled() {
        // Only a shadowquality of 0 disables shadows, and a missing setting counts as 1.
        return (context.getSettings().getInt("shadowquality", 1) != 0);
    }

    private void createFrameBuffer() {
        // 2048x2048 RGBA with a depth attachment, so casters are depth-tested while being drawn.
        frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, 1024*2, 1024*2, true);
        // The depth is packed into the four channels, so texels must not be blended when read.
        frameBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
    }

    public void begin() {
        if (!isShadowEnabled()) return;
        if (frameBuffer == null) {
            createFrameBuffer();
        }

        frameBuffer.begin();
        // Clearing to white means texels with no caster keep the white value.
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        depthBatch.begin(lightCamera);
    }

    public void end() {
        if (!isShadowEnabled()) return;
        depthBatch.end();
        frameBuffer.end();
    }

    public Camera getLightCamera() {
        return lightCamera;
    }

    public Vector3 getLightDirection() {
        return lightCamera.direction;
    }

    public float getLightFar() {
        return lightCamera.far;
    }

    public Vector3 getLightPosition() {
        return lightCamera.position;
    }

    public Texture getShadowTexture() {
        // Null until the first begin made with shadows enabled.
        return frameBuffer == null ? null : frameBuffer.getColorBufferTexture();
    }

    public void renderShadow(ModelInstance instance) {
        depthBatch.render(instance);
    }

    // places the light camera along the sun direction around the view camera
    public void updateLight() {
        if (!isShadowEnabled()) return;
        SkyDome source = context.getRenderer().getLightSource();
        if (source == null) return;
        lightCamera.direction.set(source.getSunDirection());
        Vector3 temp = VectorPool.Vector3Pool.obtain().set(context.getRenderer().getCamera().position);
        // Moves the focus point along the view direction by the camera's height, so a higher
        // camera centers the shadow area farther ahead.
        GeoUtils.addScaledVector(temp, context.getRenderer().getCamera().direction, temp.y * 1.0f);
        // Backs off against the sun direction by half the far distance, 500 units, so the focus
        // point lies in the middle of the 100 to 1000 depth range.
        GeoUtils.addScaledVector(temp, source.getSunDirection(), -lightCamera.far * 0.5f);
        lightCamera.position.set(temp);
        // When the sun is almost straight up or down, the Y axis would be parallel to the view
        // direction and give no usable orientation, so X is used as up instead.
        if (GeoUtils.isNearZero(source.getSunDirection().x) && GeoUtils.isNearZero(source.getSunDirection().z)) {
            lightCamera.up.set(Vector3.X);
        } else lightCamera.up.set(Vector3.Y);
        lightCamera.update();
        // Widens the shadow area as the camera rises or levels out: at height 30 looking with
        // direction.y of -0.5, zoom is (30 + 20) * 2.5 * 1.3 = 162.5.
        lightCamera.zoom = (((context.getRenderer().getCamera().position.y + 20.0f)) * (3f-Math.abs(context.getRenderer().getCamera().direction.y))) * 1.3f;
        // The pooled vector is returned only here, after its last use.
        VectorPool.Vector3Pool.free(temp);
    }
}
