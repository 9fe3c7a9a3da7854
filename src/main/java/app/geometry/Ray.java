/*
 * Stores a ray as an origin and a direction that set and setDirection normalize, so pointAt places
 * a point exactly dist units from the origin. The getters return the internal vectors, so changing
 * them changes the ray.
 */
package app.geometry;

import com.badlogic.gdx.math.Vector3;

public class Ray {
    private final Vector3 direction = new Vector3();
    private final Vector3 origin = new Vector3();

    public Vector3 pointAt(Vector3 out, float dist) {
        out.set(
            origin.x + direction.x * dist,
            origin.y + direction.y * dist,
            origin.z + direction.z * dist
        );
        return out;
    }

    public Vector3 getDirection() {
        return direction;
    }

    public Ray set(Vector3 origin, float dx, float dy, float dz) {
        this.origin.set(origin);
        this.direction.set(dx, dy, dz).nor();
        return this;
    }

    public Ray setDirection(float x, float y, float z) {
        direction.set(x, y, z).nor();
        return this;
    }

    public Vector3 getOrigin() {
        return origin;
    }
}
