/*
 * Owns the scene's drawing state: a ModelBatch with the scene shader and distance sorter, a
 * SpriteBatch with its orthographic camera, a shadow map, and an environment of ambient plus
 * directional light that the sky dome retints. setupCamera must run before anything that reads the
 * perspective camera. A frame brackets 3D drawing with setMode and endMode, and renderInstance
 * sends each instance to the model batch or the shadow map according to the current mode. Sprites
 * are drawn between beginSprites and endSprites.
 */
package app.camera;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.math.Vector3;

import app.Game;
import app.camera.shader.scene.SceneShader;
import app.exception.AppException;
import app.sky.SkyDome;

public class Renderer {
    /**
     * Null until setupCamera, which creates a PerspectiveCamera; setFieldOfView and resize depend
     * on it.
     */
    private Camera camera;
    private SkyDome lightSource;
    /**
     * Set by setMode and reset to NONE by endMode, it selects both the batch that endMode closes
     * and the target of renderInstance.
     */
    private RenderMode mode = RenderMode.DEFAULT;
    private Game context;
    private ModelBatch modelBatch;
    private SpriteBatch spriteBatch;
    private OrthographicCamera spriteCamera, overlayCamera;
    private ShapeDrawer textureManager;
    private Environment environment;
    /**
     * Kept as fields so updateLighting can recolor the light already in the environment instead of
     * rebuilding it.
     */
    private ColorAttribute ambientAttribute;
    private DirectionalLight directionalLight;
    private ShadowMap shadowMap;

    private Renderer(Game context) {
        this.context = context;

        modelBatch = new ModelBatch(new SceneShader.SceneShaderProvider(context), new CameraDistanceSorter());
        spriteBatch = new SpriteBatch();
        spriteCamera = new OrthographicCamera();
        overlayCamera = new OrthographicCamera();
        textureManager = new ShapeDrawer(this, context);

        environment = new Environment();
        ambientAttribute = new ColorAttribute(ColorAttribute.AmbientLight, 0.4f, 0.4f, 0.4f, 1f);
        environment.set(ambientAttribute);
        // Starts as a grey light shining along (-1, -0.8, -0.2) until a light source retints it.
        directionalLight = new DirectionalLight().set(0.8f, 0.8f, 0.8f, -1, -0.8f, -0.2f);
        environment.add(directionalLight);
        shadowMap = new ShadowMap(context);
    }

    public static Renderer create(Game context) {
        return new Renderer(context);
    }

    public void setLightSource(SkyDome source) {
        lightSource = source;
    }

    public SpriteBatch getSpriteBatch() {
        return spriteBatch;
    }

    public float getDeltaTime() {
        return context.deltaTime;
    }

    public float getTime() {
        return context.time;
    }

    /**
     * Runs on frames whose frameCount is a multiple of ten, then moves the shadow camera and, with
     * a sky dome set, copies its sun direction, uses horizon glow as the light's grey level and
     * sun brightness as the ambient grey level.
     */
    public void updateLighting() {
        // lighting is only refreshed every tenth frame
        if (context.frameCount % 10 == 0) {
            shadowMap.updateLight();
            if (lightSource != null) {
                directionalLight.setDirection(lightSource.getSunDirection());
                float hrzglow = lightSource.horizonGlow();
                directionalLight.setColor(hrzglow, hrzglow, hrzglow, 1f);
                float sunBrightness = lightSource.sunBrightness();
                ambientAttribute.color.set(sunBrightness, sunBrightness, sunBrightness, 1f);
            }
        }
    }

    /**
     * Requires the camera to be a PerspectiveCamera, as setupCamera creates, or the cast throws.
     */
    public void setFieldOfView(float fov) {
        ((PerspectiveCamera) camera).fieldOfView = fov;
        camera.update(true);
    }

    /**
     * Each call opens a batch, so it has to be matched by endMode before the next setMode.
     */
    public void setMode(RenderMode mode) {
        switch (mode) {
            case DEFAULT:
                modelBatch.begin(camera);
                break;
            case SHADOWMAP:
                shadowMap.begin();
                break;
        }
        this.mode = mode;
    }

    public void beginSprites() {
        spriteBatch.begin();
    }

    public void clearScreen() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        // The coverage buffer bit is added only when the buffer format reports coverage sampling,
        // and zero otherwise.
        Gdx.gl.glClear(
                GL20.GL_COLOR_BUFFER_BIT
                        | GL20.GL_DEPTH_BUFFER_BIT
                        | (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0)
        );
    }

    public void dispose() {
        modelBatch.dispose();
    }

    public void drawTexture(Texture texture, float x, float y, float w, float h) {
        spriteBatch.draw(texture, x, y, w, h);
    }

    public void drawRegion(TextureRegion region, float x, float y, float w, float h, boolean unsquish, Color color) {
        spriteBatch.setColor(color);

        // Scales the region to the largest size that fits the box with its own aspect ratio,
        // centered in the box.
        if (unsquish) {
            // fit the region into the box while keeping its aspect ratio, centered
            float xc = x + w * 0.5f;
            float yc = y + h * 0.5f;

            // For a 200x100 region in a 100x100 box, r is 2, so sw is 200 and sh is 50; sw exceeds
            // w, so the region is drawn 100x50 and centered vertically.
            float r = (float) region.getRegionWidth() / region.getRegionHeight();
            float sw = h * r;
            float sh = w / r;
            if (sw > w) {
                sw = w;
            } else if (sh > h) {
                sh = h;
            } else {
                sw = w;
                sh = h;
            }

            spriteBatch.draw(region, xc - sw * 0.5f, yc - sh * 0.5f, sw, sh);
        } else {
            spriteBatch.draw(region, x, y, w, h);
        }

        // Resets the tint so later sprite draws are not colored by this one.
        spriteBatch.setColor(Color.WHITE);

    }

    public void drawNamedRegion(String name, float x, float y, float w, float h, boolean unsquish, Color color) {
        drawRegion(context.getAssets().regions.get(name), x, y, w, h, unsquish, color);
    }

    /**
     * Closes whichever batch setMode opened; with NONE nothing is closed.
     */
    public void endMode() {
        switch (mode) {
            case DEFAULT:
                modelBatch.end();
                break;
            case SHADOWMAP:
                shadowMap.end();
                break;
        }
        mode = RenderMode.NONE;
    }

    public void endSprites() {
        spriteBatch.end();
    }

    public SkyDome getLightSource() {
        return lightSource;
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraController createCameraView() {
        // Without setupCamera there is no camera to control, so this fails early with
        // AppException.
        if (camera == null) throw new AppException("Camera was null");
        return new CameraController(context, camera);
    }

    public RenderMode getMode() {
        return mode;
    }

    public Game getContext() {
        return context;
    }

    public OrthographicCamera getSpriteCamera() {
        return spriteCamera;
    }

    public ShadowMap getShadowMap() {
        return shadowMap;
    }

    public Camera getOverlayCamera() {
        return overlayCamera;
    }

    public Renderer setupCamera() {
        // The arguments are field of view, viewport width and viewport height; the 1 degree field
        // of view is replaced by 67 below, and resize later sets the real viewport.
        camera = new PerspectiveCamera(1f, 1280f, 720f);
        camera.position.set(25f, 25f, 25f);
        camera.up.set(0f, 1f, 0f);
        camera.lookAt(12f, .0f, .0f);
        camera.near = 0.5f;
        camera.far = 2200f;
        ((PerspectiveCamera) camera).fieldOfView = 67f;
        camera.update(true);
        return this;
    }

    public float getViewportHeight() {
        return spriteCamera.viewportHeight;
    }

    public float getViewportWidth() {
        return spriteCamera.viewportWidth;
    }

    /**
     * Modifies the given vector in place and returns it.
     */
    public Vector3 project(Vector3 vector) {
        // points behind the camera are moved far off-screen instead of being projected
        if ((vector.x - camera.position.x) * camera.direction.x
                + (vector.y - camera.position.y) * camera.direction.y
                + (vector.z - camera.position.z) * camera.direction.z < 0f) {
            // (-1000, -1000, -1000) lies outside any viewport.
            vector.set(-1000f, -1000f, -1000f);
        } else {
            camera.project(vector);
        }
        return vector;
    }

    public void render(ModelInstance instance) {
        renderInstance(instance, true);
    }

    /**
     * With env false the instance is drawn without the ambient and directional lights; in NONE
     * mode nothing is drawn.
     */
    public void renderInstance(ModelInstance instance, boolean env) {
        switch (mode) {
            case DEFAULT:
                if (env) modelBatch.render(instance, environment);
                else modelBatch.render(instance);
                break;
            case SHADOWMAP:
                shadowMap.renderShadow(instance);
        }
    }

    public ShapeDrawer getTextures() {
        return textureManager;
    }


    /**
     * Calls camera.update, so setupCamera must have run first.
     */
    public void resize(int width, int height) {
        if (camera instanceof PerspectiveCamera) {
            ((PerspectiveCamera) camera).viewportWidth = width;
            ((PerspectiveCamera) camera).viewportHeight = height;
        } else if (camera instanceof OrthographicCamera) {
            ((OrthographicCamera) camera).setToOrtho(false, width, height);
        }
        camera.update(true);
        // The sprite and overlay cameras map one unit to one pixel with the origin at the bottom
        // left, and only the sprite camera feeds the SpriteBatch projection.
        spriteCamera.setToOrtho(false, width, height);
        spriteCamera.update();
        overlayCamera.setToOrtho(false, width, height);
        overlayCamera.update();
        spriteBatch.setProjectionMatrix(spriteCamera.combined);
    }

    public enum RenderMode {
        NONE,
        DEFAULT,
        SHADOWMAP
    }
}
