package app.pool;

import app.geometry.Ray;
import app.geometry.Rotation;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Pool;

import java.util.function.Supplier;

/**
 * Shared pools of scratch objects. Meshes are built on their own thread while the render thread
 * uses the same pools, so every pool is synchronized. An object handed out may hold old values.
 */
public class VectorPool {
    public static final Shared<Vector3> Vector3Pool = new Shared<>(Vector3::new);
    public static final Shared<Vector2> vector2Pool = new Shared<>(Vector2::new);
    public static final Shared<Quaternion> quaternions = new Shared<>(Quaternion::new);
    public static final Shared<Rotation> rotations = new Shared<>(Rotation::new);
    public static final Shared<Matrix4> matrices = new Shared<>(Matrix4::new);
    public static final Shared<Color> colors = new Shared<>(Color::new);
    public static final Shared<Ray> RayPool = new Shared<>(Ray::new);

    public static class Shared<T> {
        private final Pool<T> pool;

        /**
         * The factory runs only when the pool is empty. libGDX's Pool has no upper bound by
         * default.
         */
        Shared(Supplier<T> factory) {
            pool = new Pool<T>() {
                @Override
                protected T newObject() {
                    return factory.get();
                }
            };
        }

        /**
         * Another thread may obtain an object right after it is freed, so free it only once
         * nothing reads it.
         */
        public synchronized T obtain() {
            return pool.obtain();
        }

        /**
         * libGDX's Pool rejects null. Freeing the same object twice lets two callers obtain it.
         */
        public synchronized void free(T object) {
            pool.free(object);
        }
    }
}
