package app.geometry;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

/**
 * A rotation about an axis. setFromAngleAxis and setFromAxis take degrees; setFromAxisAngle and
 * setAroundAxis take radians.
 */
public class Rotation extends Quaternion {
    /**
     * The angle comes first here but last in Quaternion.setFromAxis; both take degrees.
     */
    public Rotation setFromAngleAxis(float degrees, float x, float y, float z) {
        setFromAxis(x, y, z, degrees);
        return this;
    }

    public Rotation setFromAxisAngle(float x, float y, float z, float radians) {
        setFromAxisRad(x, y, z, radians);
        return this;
    }

    public Rotation setAroundAxis(Vector3 axis, float radians) {
        setFromAxisRad(axis, radians);
        return this;
    }

    /**
     * Writes this rotation into out and returns that same out.
     */
    public Matrix4 toMatrix(Matrix4 out) {
        return out.set(this);
    }
}
