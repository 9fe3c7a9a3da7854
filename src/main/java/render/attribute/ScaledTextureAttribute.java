/*
 * Pairs a texture with a scale factor and a UV offset and scale. Setting a texture resets the UV
 * region to the whole image, with offsets 0 and scales 1. Ordering groups attributes by texture,
 * then by scale.
 */
package render.attribute;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;

public class ScaledTextureAttribute extends Attribute {
    public static final long typeId = register("scaledTexture");

    public static ScaledTextureAttribute create(Texture texture, float scale) {
        return new ScaledTextureAttribute(texture, scale);
    }

    public Texture texture;

    public float
        uOffset,
        vOffset,
        uScale,
        vScale;

    public float scale = 1;

    public ScaledTextureAttribute(ScaledTextureAttribute cs) {
        // Delegating runs setTexture, which resets the UV fields, so they are copied only after
        // this call; copying them first would leave 0 and 1.
        this(cs.texture, cs.scale);
        uOffset = cs.uOffset;
        vOffset = cs.vOffset;
        uScale = cs.uScale;
        vScale = cs.vScale;
    }

    public ScaledTextureAttribute(Texture texture, float scale) {
        super(typeId);

        setTexture(texture);
        this.scale = scale;
    }

    public ScaledTextureAttribute setTexture(Texture texture) {
        this.texture = texture;

        uOffset = 0f;
        vOffset = 0f;
        uScale = 1f;
        vScale = 1f;

        return this;
    }

    @Override
    public int compareTo(Attribute other) {
        if (type != other.type)
            return (int) (type - other.type);

        ScaledTextureAttribute o = (ScaledTextureAttribute) other;

        // A null texture sorts before a non-null one; two nulls pass the identity check below and
        // are compared by scale.
        if (texture == null && o.texture != null)
            return -1;

        if (texture != null && o.texture == null)
            return 1;

        if (texture == o.texture)
            return scale > o.scale ? 1 : scale < o.scale ? -1 : 0;

        return texture.hashCode() - o.texture.hashCode();
    }

    @Override
    public Attribute copy() {
        return new ScaledTextureAttribute(this);
    }

    @Override
    public int hashCode() {
        // Texture, scale and UV fields take no part in the hash.
        return super.hashCode();
    }
}
