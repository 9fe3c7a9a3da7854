package app.camera.shader.scene;

import app.Game;
import render.attribute.ColorMaskAttribute;
import render.attribute.ScaledTextureAttribute;
import render.attribute.SkyboxAttribute;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;

/**
 * The main scene shader: libGDX's default shader (lit, with vertex colours) plus three of the
 * project's attributes. A ColorMaskAttribute reads the vertex colour as weights of its four
 * colours (red picks the first, green the second, blue the third, alpha the fourth); a
 * ScaledTextureAttribute multiplies in its texture, with the coordinates offset, scaled and then
 * scaled by its scale; a SkyboxAttribute draws the dome with the "skybox" texture. The other
 * project attributes are ignored.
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
          + "#endif\n";
  private static final String FRAGMENT_DECLARATIONS =
      "#ifdef scaledTextureFlag\n"
          + "uniform sampler2D u_scaledTexture;\n"
          + "#endif\n"
          + "#ifdef skyboxFlag\n"
          + "uniform sampler2D u_skyboxTexture;\n"
          + "#endif\n";
  private static final String VARYINGS =
      "#ifdef scaledTextureFlag\n"
          + "varying vec2 v_scaledUV;\n"
          + "#endif\n"
          + "#ifdef skyboxFlag\n"
          + "varying vec2 v_skyboxUV;\n"
          + "#endif\n";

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
            + "#endif\n");
  }

  private static String fragmentShader() {
    return DefaultShader.getDefaultFragmentShader()
        .replace("void main() {", FRAGMENT_DECLARATIONS + VARYINGS + "void main() {")
        .replace("#if defined(emissiveTextureFlag) && defined(emissiveColorFlag)",
            "#ifdef scaledTextureFlag\n"
                + "diffuse.rgb *= texture2D(u_scaledTexture, v_scaledUV).rgb;\n"
                + "#endif\n"
                + "#ifdef skyboxFlag\n"
                + "diffuse = texture2D(u_skyboxTexture, v_skyboxUV);\n"
                + "#endif\n"
                + "#if defined(emissiveTextureFlag) && defined(emissiveColorFlag)");
  }

  private static String createScenePrefix(Renderable renderable, Config config) {
    String prefix = DefaultShader.createPrefix(renderable, config);
    long vertexMask = renderable.meshPart.mesh.getVertexAttributes().getMask();
    boolean hasColor = (vertexMask & VertexAttributes.Usage.ColorPacked) != 0
        || (vertexMask & VertexAttributes.Usage.ColorUnpacked) != 0;
    boolean hasUV = (vertexMask & VertexAttributes.Usage.TextureCoordinates) != 0;
    if (hasColor && renderable.material.has(ColorMaskAttribute.typeId)) prefix += "#define colorMaskFlag\n";
    if (hasUV && renderable.material.has(ScaledTextureAttribute.typeId)) prefix += "#define scaledTextureFlag\n";
    if (hasUV && renderable.material.has(SkyboxAttribute.typeId)) prefix += "#define skyboxFlag\n";
    return prefix;
  }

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

  public SceneShader(Renderable renderable, Config config, final Game game) {
    super(renderable, config, createScenePrefix(renderable, config), vertexShader(), fragmentShader());
    for (int i = 0; i < 4; i++) {
      register("u_colorMask" + i, new MaskColor(i));
    }
    register("u_scaledTexture", new LocalSetter() {
      @Override
      public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
        ScaledTextureAttribute t = (ScaledTextureAttribute) combinedAttributes.get(ScaledTextureAttribute.typeId);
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
        shader.set(inputID, shader.context.textureBinder.bind(game.getAssets().textures.get("skybox")));
      }
    });
  }

  public static class SceneShaderProvider extends DefaultShaderProvider {
    private final Game game;

    public SceneShaderProvider(Game game) {
      this.game = game;
    }

    @Override
    protected Shader createShader(Renderable renderable) {
      return new SceneShader(renderable, config, game);
    }
  }
}
