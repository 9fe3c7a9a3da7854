/*
 * libGDX Shader that draws each renderable with the skyboxnoise GLSL program. It sets noise
 * uniforms and binds the "noise" texture. init must run before begin, because it creates the
 * program, and render uses the RenderContext stored by begin. The cloud thresholds come from the
 * level's cloudCover, and the animation comes from game.time.
 */
package app.sky.shader;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class NoiseSkyShader implements Shader {
    private final Game game;
    private final Vector2 randomOffset;
    private RenderContext context;

    private ShaderProgram program;

    public NoiseSkyShader(Game game) {
        this.game = game;
        // The offset is random per instance, 0 to 10 on each axis, so each shader samples a
        // different part of the noise.
        randomOffset = new Vector2((float) Math.random() * 10f, (float) Math.random() * 10f);
    }

    @Override
    public void begin(Camera camera, RenderContext context) {
        this.context = context;
        program.begin();
        program.setUniformMatrix("u_projViewTrans", camera.combined);
        // Depth test LEQUAL with back-face culling for every draw between begin and end.
        context.setDepthTest(GL20.GL_LEQUAL);
        context.setCullFace(GL20.GL_BACK);
    }

    @Override
    public boolean canRender(Renderable instance) {
        // Accepts every renderable, and compareTo treats all shaders as equal.
        return true;
    }

    @Override
    public int compareTo(Shader other) {
        return 0;
    }

    @Override
    public void dispose() {
        program.dispose();
    }

    @Override
    public void end() {
        program.end();
    }

    @Override
    public void init() {
        String glslvSource;
        String glslfSource;
        glslvSource = Gdx.files.internal("shader/skyboxnoise.glslv").readString();
        glslfSource = Gdx.files.internal("shader/skyboxnoise.glslf").readString();
        program = new ShaderProgram(glslvSource, glslfSource);
        if (!program.isCompiled()) {
            // A compile failure throws with the GLSL log.
            throw new GdxRuntimeException(program.getLog());
        }
    }

    @Override
    public void render(Renderable renderable) {
        program.setUniformMatrix("u_worldTrans", renderable.worldTransform);
        program.setUniformi("u_octaves", 4);
        program.setUniformf("u_lacunarity", 2f);
        program.setUniformf("u_timeLacunarity", 3.8f);
        program.setUniformf("u_gain", 0.4f);
        // game.time is scaled by 0.01, so the noise drifts slowly.
        program.setUniformf("u_time", game.time * 0.01f);
        program.setUniformf("u_resolution", 2048f);
        program.setUniformf("u_lowThreshold", 0.69f);
        program.setUniformf("u_highThreshold", 0.82f);
        program.setUniformf("u_scale", 42f);

        program.setUniformf("u_rand", randomOffset);
        // bind returns the texture unit, which the sampler uniform needs.
        program.setUniformi("u_noiseTexture", context.textureBinder.bind(game.getAssets().textures.get("noise")));

        // Replaces the constants set above. cloudCover 0.31 gives 0.69 and 0.82, the same values.
        // cloudCover 0.5 gives 0.5 and about 0.594.
        program.setUniformf("u_lowThreshold", (1.f - game.getLevel().getWorldState().cloudCover));
        program.setUniformf("u_highThreshold", (1.f - game.getLevel().getWorldState().cloudCover) * 0.82f / 0.69f);

        renderable.meshPart.render(program);
    }
}
