/*
 * Draws each renderable with the shadowmap GLSL program. The projection-view matrix comes from the
 * camera passed to begin, and the light's far distance, direction and position come from the game
 * renderer's shadow map. Callers must run init before begin, then render once per renderable, then
 * end; dispose frees the program.
 */
package render.shader;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Renders geometry into a shadow map from the shadow light's point of view.
 */
public class ShadowMapShader implements Shader {
    private final Game world;

    private ShaderProgram program;

    public ShadowMapShader(Game world) {
        this.world = world;
    }

    @Override
    public void init() {
        final String
            vert = Gdx.files.internal("shader/shadowmap.glslv").readString(),
            frag = Gdx.files.internal("shader/shadowmap.glslf").readString();

        program = new ShaderProgram(vert, frag);

        // A failed compile throws with the GLSL log, so shader errors show at init rather than at
        // draw time.
        if (!program.isCompiled())
            throw new GdxRuntimeException(program.getLog());
    }

    @Override
    public boolean canRender(Renderable instance) {
        // Accepts every renderable, and compareTo below reports no preference against other
        // shaders.
        return true;
    }

    @Override
    public int compareTo(Shader other) {
        return 0;
    }

    @Override
    public void begin(Camera camera, RenderContext context) {
        program.begin();

        program.setUniformMatrix("u_projViewTrans", camera.combined);

        // LEQUAL lets a fragment at exactly the stored depth still pass, and back faces are
        // culled.
        context.setDepthTest(Gdx.gl.GL_LEQUAL);
        context.setCullFace(Gdx.gl20.GL_BACK);
    }

    @Override
    public void render(Renderable renderable) {
        program.setUniformMatrix("u_worldTrans", renderable.worldTransform);

        // The light values are read again for each renderable, so a change to the shadow map
        // between draws is picked up.
        program.setUniformf("u_lightFar", world.getRenderer().getShadowMap().getLightFar());
        program.setUniformf("u_lightDirection", world.getRenderer().getShadowMap().getLightDirection());
        program.setUniformf("u_lightPosition", world.getRenderer().getShadowMap().getLightPosition());

        renderable.meshPart.render(program);
    }

    @Override
    public void end() {
        program.end();
    }

    @Override
    public void dispose() {
        program.dispose();
    }
}
