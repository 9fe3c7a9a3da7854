/*
 * Stores a sky dome reference in a material attribute. Ordering uses only the type, so two skybox
 * attributes with different domes compare equal, while the hash also adds the dome's own hash.
 */
package render.attribute;

import app.sky.SkyDome;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.utils.NumberUtils;

public class SkyboxAttribute extends Attribute {
    public static final long typeId = register("skybox");
    
    private SkyDome cubeMap;

    public static SkyboxAttribute create(SkyDome cubeMap) {
        return new SkyboxAttribute(typeId, cubeMap);
    }

    public SkyboxAttribute(long id, SkyDome cubeMap) {
        super(id);
        this.cubeMap = cubeMap;
    }

    @Override
    public int compareTo(Attribute other) {
        return this.type != other.type ? (int) (this.type - other.type) : 0;
    }

    @Override
    public Attribute copy() {
        // The copy shares the same dome object and does not duplicate it.
        return new SkyboxAttribute(type, cubeMap);
    }

    @Override
    public int hashCode() {
        // cubeMap must be non-null here because its hashCode is called directly.
        return super.hashCode() * 977 + NumberUtils.floatToRawIntBits(typeId) + cubeMap.hashCode();
    }
}
