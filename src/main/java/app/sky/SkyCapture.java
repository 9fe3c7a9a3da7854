/*
 * Renders a flat 512 by 512 quad with NoiseSkyShader into an offscreen framebuffer, producing a
 * noise texture that others read through getTexture. update must be called each frame. The first
 * call builds the quad, and the framebuffer is created at the first capture, so getTexture returns
 * null until then. After that the texture is redrawn once every updateInterval calls.
 */
package app.sky;

import app.Game;
import app.camera.ModelBuilderBase;
import app.sky.shader.NoiseSkyShader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.RenderableSorter;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.Array;

public class SkyCapture {
    private final Game game;
    private FrameBuffer frameBuffer;
    private int updateInterval = 6;
    /**
     * Starts far above the interval so the first update captures at once.
     */
    private int framesSinceUpdate = 10000;

    private final ModelBatch batch;
    private Model model;
    private ModelInstance instance;
    private OrthographicCamera camera;

    public SkyCapture(Game game, SkyDome dome) {
        this.game = game;
        // A 512 by 512 view centred at (256, 256) covers x and y from 0 to 512, the same area as
        // the quad.
        camera = new OrthographicCamera(512, 512);
        camera.position.set(256f, 256f, 10f);
        camera.direction.set(0, 0, -1f);
        camera.up.set(0, 1f, 0f);
        camera.update();

        batch = new ModelBatch(new DefaultShaderProvider() {
            @Override
            protected Shader createShader(Renderable renderable) {
                // The shader ignores the material and draws every renderable with the noise
                // program.
                return new NoiseSkyShader(game);
            }
        }, new RenderableSorter() {
            @Override
            public void sort(Camera camera, Array<Renderable> renderables) {
            }
        });

    }

    private void beginCapture() {
        if (frameBuffer == null) {
            createFrameBuffer();
        }
        frameBuffer.begin();
        Gdx.gl.glClearColor(0f, 0f, 0f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        batch.begin(camera);
    }

    private void endCapture() {
        batch.end();
        frameBuffer.end();
    }

    private void createFrameBuffer() {
        // Has a depth buffer, because beginCapture clears depth and the shader turns on depth
        // testing.
        frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, 512, 512, true);
        // Repeat wrap makes sampling outside 0..1 tile the texture.
        frameBuffer.getColorBufferTexture().setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    }

    private void createModel() {
        if (model != null) return;
        model = new ModelBuilderBase() {
            @Override
            public void buildParts(Game game) {
                addPart(new Material(ColorAttribute.createDiffuse(Color.BLUE)), "flat", 25);
                // Corners (0,0), (512,0), (512,512), (0,512) at z = 0 fill the capture camera's
                // view.
                getPart("flat").addRect(0, 0, 0, 512, 0, 0, 512, 512, 0, 0, 512, 0, false);
            }
        }.buildModel(game);
        instance = new ModelInstance(model);
    }

    private void renderInstance(ModelInstance instance) {
        batch.render(instance);
    }

    public Texture getTexture() {
        if (frameBuffer == null) return null;
        return frameBuffer.getColorBufferTexture();
    }

    public void update() {
        if (model == null) {
            createModel();
        }
        if (instance == null) return;
        // Redraw the noise texture only every few frames.
        framesSinceUpdate++;
        // With an interval of 6, a capture happens on every sixth call.
        if (framesSinceUpdate >= updateInterval) {
            framesSinceUpdate = 0;
            beginCapture();
            renderInstance(instance);
            endCapture();
        }
    }
}
