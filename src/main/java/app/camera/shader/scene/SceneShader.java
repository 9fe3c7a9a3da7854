package app.camera.shader.scene;

import app.Game;
import app.camera.ShadowMap;
import app.sky.SkyDome;
import com.evtavio.coastertwo.scenery.World;
import render.attribute.ColorMaskAttribute;
import render.attribute.CutTunnelHoleAttribute;
import render.attribute.PhonyFogAttribute;
import render.attribute.ProjectShadowAttribute;
import render.attribute.ScaledTextureAttribute;
import render.attribute.SkyboxAttribute;
import render.attribute.WaterAttribute;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;

/**
 * The main scene shader: libGDX's default shader (lit, with vertex colours) plus the project's
 * attributes. A ColorMaskAttribute reads the vertex colour as weights of its four colours (red
 * picks the first, green the second, blue the third, alpha the fourth); a ScaledTextureAttribute
 * multiplies in its texture, with the coordinates offset, scaled and then scaled by its scale; a
 * SkyboxAttribute draws the dome: the "skybox" texture with the SkyDome's clouds, lit by the sun,
 * and its glow toward the sun. A ProjectShadowAttribute darkens what lies farther from the light
 * than the ShadowMap's depth (while shadows are on); a CutTunnelHoleAttribute leaves out what lies
 * behind a tunnel interior in the tunnel buffer; a WaterAttribute shows the water colour at and
 * below the water level; a PhonyFogAttribute mixes toward the horizon colour with the World's fog.
 */
public class SceneShader extends DefaultShader {
  private static final String DECLARATIONS =
      "#if (defined(scaledTextureFlag) || defined(skyboxFlag)) && !defined(textureFlag)\n"
          + "attribute vec2 a_texCoord0;\n"
          + "#endif\n"
          + "#ifdef scaledTextureFlag\n"
          + "uniform vec4 u_scaledUVTransform;\n"
          + "uniform float u_textureScale;\n"
          + "#endif\n"
          + "#ifdef colorMaskFlag\n"
          + "uniform vec4 u_colorMask0, u_colorMask1, u_colorMask2, u_colorMask3;\n"
          + "#endif\n"
          + "#ifdef shadowMapFlag\n"
          + "uniform vec3 u_lightPosition, u_lightDirection;\n"
          + "uniform float u_lightFar;\n"
          + "#endif\n";
  private static final String FRAGMENT_DECLARATIONS =
      "#ifdef scaledTextureFlag\n"
          + "uniform sampler2D u_scaledTexture;\n"
          + "#endif\n"
          + "#if defined(skyboxFlag) || defined(phonyFogFlag)\n"
          + "uniform sampler2D u_skyboxTexture;\n"
          + "uniform float u_sunBrightness, u_horizonGlow;\n"
          + "#endif\n"
          + "#ifdef skyboxFlag\n"
          + "uniform sampler2D u_cloudTexture, u_glowTexture;\n"
          + "uniform vec3 u_sunDirection;\n"
          + "uniform vec4 u_cameraPosition;\n"
          + "#endif\n"
          + "#ifdef phonyFogFlag\n"
          + "uniform float u_fog;\n"
          + "#endif\n"
          + "#ifdef waterFlag\n"
          + "uniform float u_waterLevel;\n"
          + "uniform vec3 u_waterColor;\n"
          + "#endif\n"
          + "#ifdef cutTunnelHoleFlag\n"
          + "uniform sampler2D u_tunnelTexture;\n"
          + "#endif\n";
  private static final String VARYINGS =
      "#ifdef scaledTextureFlag\n"
          + "varying vec2 v_scaledUV;\n"
          + "#endif\n"
          + "#ifdef skyboxFlag\n"
          + "varying vec2 v_skyboxUV;\n"
          + "#endif\n"
          // The world position, and the clip position's x, y and w (w is the depth along the view).
          + "varying vec3 v_position;\n"
          + "varying vec3 v_screen;\n";

  /**
   * The replace anchors must match libGDX's default vertex shader exactly. String.replace leaves
   * the text unchanged when its anchor is missing, so that feature would be silently lost.
   * VARYINGS is the same text in both stages, so names and types match. Scaled UV example: offset
   * (0.5, 0), scale (2, 2), textureScale 3 and uv (0.25, 0.5) give ((0.5 + 0.5), (0 + 1)) * 3 =
   * (3, 3). The colour mask's mat4 takes u_colorMask0..3 as columns, so a vertex colour (0.5, 0.5,
   * 0, 0) gives half the first colour plus half the second, with alpha forced to 1. Light depth
   * example: a point 50 units along the light, with a far plane of 100, stores 0.5 - 0.0005 =
   * 0.4995. The 0.998 clamp of the default shader is gone.
   */
  private static String vertexShader() {
    return DefaultShader.getDefaultVertexShader()
        .replace("void main() {", DECLARATIONS + VARYINGS + "void main() {\n"
            + "#ifdef scaledTextureFlag\n"
            + "v_scaledUV = (u_scaledUVTransform.xy + a_texCoord0 * u_scaledUVTransform.zw) * u_textureScale;\n"
            + "#endif\n"
            + "#ifdef skyboxFlag\n"
            + "v_skyboxUV = a_texCoord0;\n"
            + "#endif\n")
        .replace("v_color = a_color;", "v_color = a_color;\n"
            + "#ifdef colorMaskFlag\n"
            + "v_color = vec4((mat4(u_colorMask0, u_colorMask1, u_colorMask2, u_colorMask3) * a_color).rgb, 1.0);\n"
            + "#endif\n")
        .replace("gl_Position = u_projViewTrans * pos;", "gl_Position = u_projViewTrans * pos;\n"
            + "v_position = pos.xyz;\n"
            + "v_screen = gl_Position.xyw;\n")
        // The depth as shadowmap.glslf stores it: along the light from the light, over its far
        // plane; a little nearer, so that a caster does not shadow itself.
        .replace("v_shadowMapUv.z = min(v_shadowMapUv.z, 0.998);",
            "v_shadowMapUv.z = dot(pos.xyz - u_lightPosition, u_lightDirection) / u_lightFar - 0.0005;");
  }

  /**
   * The same kind of exact anchors as the vertex shader, matched against libGDX's default fragment
   * shader.
   */
  private static String fragmentShader() {
    // v_screen.xy / v_screen.z is the screen position from -1 to 1, and * 0.5 + 0.5 maps it to the
    // tunnel buffer's 0..1. A stored depth of 0.4 (100 units) discards a pixel 120 units away but
    // keeps one at 80. Clouds: straight up samples 0.5; at the horizon (y = 0, |xz| = 1) the
    // offset is 0.14 / 0.3, about 0.47, so samples stay within about 0.03..0.97. Glow: u is 0.5 at
    // the sun and reaches 1.0 at a distance of 0.25, then stays there. The shadow is sampled only
    // where both uv coordinates lie strictly inside 0..1. Fog mixes 1 - exp(-depth * u_fog) of the
    // horizon colour.
    return DefaultShader.getDefaultFragmentShader()
        .replace("void main() {", FRAGMENT_DECLARATIONS + VARYINGS + "void main() {\n"
            // Red marks a tunnel interior in the buffer, green its depth over the far plane of
            // the buffer pass (TunnelRenderer's MAX_DRAW_DISTANCE, 250).
            + "#ifdef cutTunnelHoleFlag\n"
            + "vec4 tunnel = texture2D(u_tunnelTexture, v_screen.xy / v_screen.z * 0.5 + 0.5);\n"
            + "if (tunnel.r > 0.5 && tunnel.g * 250.0 < v_screen.z) discard;\n"
            + "#endif\n")
        .replace("#if defined(emissiveTextureFlag) && defined(emissiveColorFlag)",
            "#ifdef scaledTextureFlag\n"
                + "diffuse.rgb *= texture2D(u_scaledTexture, v_scaledUV).rgb;\n"
                + "#endif\n"
                + "#ifdef waterFlag\n"
                + "if (v_position.y <= u_waterLevel) diffuse.rgb = u_waterColor;\n"
                + "#endif\n"
                // The clouds lie on a plane above, scaled so that the whole dome spans less than
                // one copy of the cloud texture, inside its edges (it does not join up there);
                // the glow is a disc around the sun (which lies against the way its light
                // travels); the dome is lit as the ground is, by the ambient and the sun light
                // that Renderer.updateLighting takes from the dome.
                + "#ifdef skyboxFlag\n"
                + "vec3 sky = normalize(v_position - u_cameraPosition.xyz);\n"
                + "float cloud = texture2D(u_cloudTexture, sky.xz / (abs(sky.y) + 0.3) * 0.14 + 0.5).r;\n"
                + "vec4 glow = texture2D(u_glowTexture, vec2(0.5 + min(distance(sky, -u_sunDirection) * 2.0, 0.5), 0.5));\n"
                + "diffuse.rgb = mix(texture2D(u_skyboxTexture, v_skyboxUV).rgb, vec3(1.0), cloud)\n"
                + "    * (u_sunBrightness + u_horizonGlow) + glow.rgb * glow.a * u_horizonGlow;\n"
                + "#endif\n"
                + "#if defined(emissiveTextureFlag) && defined(emissiveColorFlag)")
        // One sample of the shadow map rather than libGDX's four, which cost too much per pixel;
        // outside the map (whose edges would stretch out) nothing is shaded.
        .replace("getShadow() *", "(abs(v_shadowMapUv.x - 0.5) < 0.5 && abs(v_shadowMapUv.y - 0.5) < 0.5"
            + " ? getShadowness(vec2(0.0)) : 1.0) *")
        // The horizon colour is the sky's at the dome's equator, lit as the dome is.
        .replace("#endif // end fogFlag", "#endif\n"
            + "#ifdef phonyFogFlag\n"
            + "gl_FragColor.rgb = mix(gl_FragColor.rgb, texture2D(u_skyboxTexture, vec2(0.5)).rgb\n"
            + "    * (u_sunBrightness + u_horizonGlow), 1.0 - exp(-v_screen.z * u_fog));\n"
            + "#endif\n");
  }

  /**
   * Flag i is bit 1 << i, so effects() uses 1, 2, 4 and 8 in this order. Reordering one means
   * changing the other.
   */
  private static final String[] EFFECT_FLAGS = {"shadowMapFlag", "cutTunnelHoleFlag", "phonyFogFlag", "waterFlag"};

  /**
   * The effects of EFFECT_FLAGS that the material asks for and that are on, one bit each: they
   * follow the settings and the world, so a shader is made for each state, and an effect that is
   * off costs nothing.
   */
  private static int effects(Renderable renderable, Game game) {
    // Needs setListener to have been called on the game; getLevel returns null before that.
    World world = game.getLevel().getWorldState();
    Material material = renderable.material;
    int effects = 0;
    // A missing "shadowquality" setting counts as 1, so shadows are on unless it is 0. They also
    // need a shadow texture to exist.
    if (material.has(ProjectShadowAttribute.typeId) && game.getSettings().getInt("shadowquality", 1) != 0
        && game.getRenderer().getShadowMap().getShadowTexture() != null) effects |= 1;
    if (material.has(CutTunnelHoleAttribute.typeId) && game.getSettings().getInt("tunnels", 1) != 0
        && world.terrain.getTexture() != null) effects |= 2;
    // Fog only when World.fog is above zero, so a fog of 0 adds no work to the shader.
    if (material.has(PhonyFogAttribute.typeId) && world.fog > 0) effects |= 4;
    if (material.has(WaterAttribute.typeId) && world.terrain.edgeMode == 1) effects |= 8;
    return effects;
  }

  private static String createScenePrefix(Renderable renderable, Config config, int effects) {
    String prefix = DefaultShader.createPrefix(renderable, config);
    // The colour mask needs vertex colours, and the scaled texture and the skybox need UVs. A mesh
    // without them gets no flag, so the shader never reads an absent attribute.
    long vertexMask = renderable.meshPart.mesh.getVertexAttributes().getMask();
    boolean hasColor = (vertexMask & VertexAttributes.Usage.ColorPacked) != 0
        || (vertexMask & VertexAttributes.Usage.ColorUnpacked) != 0;
    boolean hasUV = (vertexMask & VertexAttributes.Usage.TextureCoordinates) != 0;
    if (hasColor && renderable.material.has(ColorMaskAttribute.typeId)) prefix += "#define colorMaskFlag\n";
    if (hasUV && renderable.material.has(ScaledTextureAttribute.typeId)) prefix += "#define scaledTextureFlag\n";
    if (hasUV && renderable.material.has(SkyboxAttribute.typeId)) prefix += "#define skyboxFlag\n";
    for (int i = 0; i < EFFECT_FLAGS.length; i++) {
      if ((effects & 1 << i) != 0) prefix += "#define " + EFFECT_FLAGS[i] + "\n";
    }
    return prefix;
  }

  /**
   * Index 0 to 3 picks the first to fourth colour; any other index falls through to the fourth.
   * Without a mask the uniform is left as it was.
   */
  private static class MaskColor extends BaseShader.LocalSetter {
    private final int index;

    MaskColor(int index) {
      this.index = index;
    }

    @Override
    public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
      ColorMaskAttribute mask = (ColorMaskAttribute) combinedAttributes.get(ColorMaskAttribute.typeId);
      if (mask == null) return;
      shader.set(inputID, index == 0 ? mask.firstColor : index == 1 ? mask.secondColor
          : index == 2 ? mask.thirdColor : mask.fourthColor);
    }
  }

  private final Game game;
  private final int effects;
  /**
   * Uniforms that a given prefix compiles out are still registered; set skips them.
   */
  private final int u_lightPosition = register("u_lightPosition");
  private final int u_lightDirection = register("u_lightDirection");
  private final int u_lightFar = register("u_lightFar");
  private final int u_tunnelTexture = register("u_tunnelTexture");
  private final int u_fog = register("u_fog");
  private final int u_waterLevel = register("u_waterLevel");
  private final int u_waterColor = register("u_waterColor");
  private final int u_cloudTexture = register("u_cloudTexture");
  private final int u_glowTexture = register("u_glowTexture");
  private final int u_sunDirection = register("u_sunDirection");
  private final int u_sunBrightness = register("u_sunBrightness");
  private final int u_horizonGlow = register("u_horizonGlow");

  public SceneShader(Renderable renderable, Config config, final Game game) {
    // Java requires the super call first, so effects is computed here and again below. Both calls
    // read the same state at the same moment and agree.
    super(renderable, config, createScenePrefix(renderable, config, effects(renderable, game)), vertexShader(), fragmentShader());
    this.game = game;
    effects = effects(renderable, game);
    for (int i = 0; i < 4; i++) {
      register("u_colorMask" + i, new MaskColor(i));
    }
    register("u_scaledTexture", new LocalSetter() {
      @Override
      public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
        ScaledTextureAttribute t = (ScaledTextureAttribute) combinedAttributes.get(ScaledTextureAttribute.typeId);
        // Without a texture nothing is bound, and the sampler keeps its previous unit.
        if (t != null && t.texture != null) shader.set(inputID, shader.context.textureBinder.bind(t.texture));
      }
    });
    register("u_scaledUVTransform", new LocalSetter() {
      @Override
      public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
        ScaledTextureAttribute t = (ScaledTextureAttribute) combinedAttributes.get(ScaledTextureAttribute.typeId);
        if (t != null) shader.set(inputID, t.uOffset, t.vOffset, t.uScale, t.vScale);
      }
    });
    register("u_textureScale", new LocalSetter() {
      @Override
      public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
        ScaledTextureAttribute t = (ScaledTextureAttribute) combinedAttributes.get(ScaledTextureAttribute.typeId);
        if (t != null) shader.set(inputID, t.scale);
      }
    });
    register("u_skyboxTexture", new GlobalSetter() {
      @Override
      public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
        // A global setter, so this runs once per shader bind rather than per renderable. It reads
        // the "skybox" texture from the asset cache.
        shader.set(inputID, shader.context.textureBinder.bind(game.getAssets().textures.get("skybox")));
      }
    });
  }

  @Override
  public boolean canRender(Renderable renderable) {
    // DefaultShaderProvider reuses a cached shader only if canRender is true. When a setting or
    // the world changes the effects, a new shader is built for the new state.
    return super.canRender(renderable) && effects(renderable, game) == effects;
  }

  /**
   * The world, sky and shadow values, read for each renderable as ShadowMapShader reads its light;
   * set skips a uniform that this shader lacks.
   */
  @Override
  public void render(Renderable renderable, Attributes combinedAttributes) {
    // Read again for every renderable, so changes to the world, dome or light show on the next
    // draw.
    World world = game.getLevel().getWorldState();
    SkyDome dome = game.getRenderer().getLightSource();
    ShadowMap shadowMap = game.getRenderer().getShadowMap();
    set(u_shadowMapProjViewTrans, shadowMap.getLightCamera().combined);
    set(u_shadowTexture, shadowMap.getShadowTexture());
    set(u_lightPosition, shadowMap.getLightPosition());
    set(u_lightDirection, shadowMap.getLightDirection());
    set(u_lightFar, shadowMap.getLightFar());
    set(u_tunnelTexture, world.terrain.getTexture());
    // World.fog runs from 0 to 100; at 100 a tenth of the colour is left at 230 units.
    set(u_fog, world.fog * 0.0001f);
    set(u_waterLevel, world.terrain.minHeight);
    set(u_waterColor, world.waterColor);
    set(u_cloudTexture, dome.getBuffer().getTexture());
    set(u_glowTexture, dome.getGlowTexture());
    set(u_sunDirection, dome.getSunDirection());
    set(u_sunBrightness, dome.sunBrightness());
    set(u_horizonGlow, dome.horizonGlow());
    // Called last, so the values set above are in place for this draw.
    super.render(renderable, combinedAttributes);
  }

  public static class SceneShaderProvider extends DefaultShaderProvider {
    private final Game game;

    public SceneShaderProvider(Game game) {
      this.game = game;
    }

    @Override
    protected Shader createShader(Renderable renderable) {
      // One shader per distinct prefix and effects state; the provider keeps the ones it has made.
      return new SceneShader(renderable, config, game);
    }
  }
}
