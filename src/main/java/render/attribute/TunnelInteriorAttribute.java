package render.attribute;

import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.utils.NumberUtils;

public class TunnelInteriorAttribute extends Attribute {
    public static final long typeId = register("tunnelInterior");

    public static TunnelInteriorAttribute create() {
        // Creates the attribute under the registered tunnelInterior type id.
        return new TunnelInteriorAttribute(typeId);
    }

    public TunnelInteriorAttribute(long id) {
        super(id);
    }

    @Override
    public int compareTo(Attribute other) {
        // Holds no data, so two attributes of the same type always compare equal.
        return this.type != other.type ? (int) (this.type - other.type) : 0;
    }

    @Override
    public Attribute copy() {
        // The copy keeps this instance's type id, which need not equal typeId.
        return new TunnelInteriorAttribute(type);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 977 + NumberUtils.floatToRawIntBits(typeId);
    }
}
