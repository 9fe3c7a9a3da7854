/*
 * Defines a material attribute that holds no data beyond its registered type, so a material either
 * carries it or not, and any two instances of this type compare equal.
 */
package render.attribute;

import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.utils.NumberUtils;

public class CutTunnelHoleAttribute extends Attribute {
    public static final long typeId = register("cutTunnelHole");

    public static CutTunnelHoleAttribute create() {
        return new CutTunnelHoleAttribute(typeId);
    }

    public CutTunnelHoleAttribute(long id) {
        super(id);
    }

    @Override
    public int compareTo(Attribute other) {
        return this.type != other.type ? (int) (this.type - other.type) : 0;
    }

    @Override
    public Attribute copy() {
        return new CutTunnelHoleAttribute(type);
    }

    @Override
    public int hashCode() {
        // Adds the type id, converted to float and read as raw int bits, to the base hash times
        // 977.
        return super.hashCode() * 977 + NumberUtils.floatToRawIntBits(typeId);
    }
}
