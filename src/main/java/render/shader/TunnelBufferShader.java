package render.shader;

import app.Game;
import render.attribute.TunnelInteriorAttribute;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Renders geometry into the tunnel buffer, flagging tunnel interiors and passing the camera's far plane, direction and position.
 */
public class TunnelBufferShader implements Shader {
	/**
	 * The game whose camera is used by this shader.
	 */
	private final Game environment;

	/**
	 * The GLSL program being rendered by this shader.
	 */
	private ShaderProgram program;

	/**
	 * Instances a new TunnelBufferShader using the specified game.
	 */
	public TunnelBufferShader(Game environment) {
		this.environment = environment;
	}

	@Override
	public void init() {
		final String
			vert = Gdx.files.internal("shader/tunnelBuffer.glslv").readString(),
			frag = Gdx.files.internal("shader/tunnelBuffer.glslf").readString();

		// The program is created in init and used by every later call, so init must run first.
		program = new ShaderProgram(vert, frag);

		// A compile failure throws with the GLSL log, so a broken shader is never used.
		if (!program.isCompiled())
			throw new GdxRuntimeException(program.getLog());
	}

	@Override
	public boolean canRender(Renderable instance) { // judge whether we can be used to render this renderable
		// Accepts every renderable, tunnel interiors and other geometry alike.
		return true;
	}

	@Override
	public int compareTo(Shader other) { // this is used for sort
		// Always reports equal, leaving the order of renderables unchanged.
		return 0;
	}

	@Override
	public void begin(Camera camera, RenderContext context) {
		// begin the processing of GLSL
		program.begin();

		// projView = projection * view
		program.setUniformMatrix("u_projViewTrans", camera.combined);

		// depth test GL_LEQUAL
		context.setDepthTest(GL30.GL_LEQUAL);

		// cull side
		context.setCullFace(GL30.GL_BACK);
	}

	@Override
	public void render(Renderable renderable) {
		// world(model) matrix
		program.setUniformMatrix("u_worldTrans", renderable.worldTransform);

		// A material without a TunnelInteriorAttribute gives u_interior 0; any material that has
		// one gives 1.
		program.setUniformi("u_interior", renderable.material.get(TunnelInteriorAttribute.typeId) == null ? 0 : 1);

		// camera
		program.setUniformf("u_camFar", environment.getRenderer().getCamera().far);
		// The camera values are read for each renderable from the scene's current camera, which
		// may differ from the camera passed to begin.
		program.setUniformf("u_camDirection", environment.getRenderer().getCamera().direction);
		program.setUniformf("u_camPosition", environment.getRenderer().getCamera().position);

		// world(model)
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
