/*
 * Defines a marker attribute for materials that carries nothing but its registered type; ordering
 * looks only at that type, so every instance of it ranks equal.
 */
package render.attribute;

import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.utils.NumberUtils;

public class PhonyFogAttribute extends Attribute {
    public static final long typeId = register("phonyFog");

    public static PhonyFogAttribute create() {
        return new PhonyFogAttribute(typeId);
    }

    public PhonyFogAttribute(long id) {
        super(id);
    }

    @Override
    public int compareTo(Attribute other) {
        return this.type != other.type ? (int) (this.type - other.type) : 0;
    }

    @Override
    public Attribute copy() {
        return new PhonyFogAttribute(type);
    }

    @Override
    public int hashCode() {
        // Scales the base hash by 977, then adds the raw int bits of the type id taken as a float.
        return super.hashCode() * 977 + NumberUtils.floatToRawIntBits(typeId);
    }
}
