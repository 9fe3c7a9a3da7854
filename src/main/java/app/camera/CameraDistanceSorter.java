/*
 * Sorts renderables for a ModelBatch: sort stores the camera and runs ArraySorter with this object
 * as comparator, and compare groups entries by shader hash, then puts the one nearer that camera
 * first. The two center fields are scratch space reused by every comparison.
 */
package app.camera;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.utils.RenderableSorter;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import app.util.ArraySorter;

import java.util.Comparator;

public class CameraDistanceSorter implements RenderableSorter, Comparator<Renderable> {
    private Camera camera;
    private final Vector3 centerA = new Vector3();
    private final Vector3 centerB = new Vector3();

    /**
     * Writes the world-space center into out, using the full matrix multiply only when the
     * transform rotates or scales.
     */
    private Vector3 transformCenter(Matrix4 transform, Vector3 localCenter, Vector3 out) {
        if (localCenter.isZero()) {
            transform.getTranslation(out);
        } else if (!transform.hasRotationOrScaling()) {
            transform.getTranslation(out).add(localCenter);
        } else {
            out.set(localCenter).mul(transform);
        }
        return out;
    }

    private int shaderHash(Renderable r) {
        return r.shader.hashCode();
    }

    // groups by shader first, then orders by distance to the camera
    @Override
    public int compare(Renderable a, Renderable b) {
        int shaderA = shaderHash(a), shaderB = shaderHash(b);
        if (shaderA > shaderB) return 1;
        if (shaderA < shaderB) return -1;
        transformCenter(a.worldTransform, a.meshPart.center, centerA);
        transformCenter(b.worldTransform, b.meshPart.center, centerB);
        // Squared distances are scaled by 1000 and truncated to int, so 4.0003 and 4.0001 both
        // become 4000 and compare equal.
        float diff = (int) (camera.position.dst2(centerA) * 1000) - (int) (camera.position.dst2(centerB) * 1000);
        return diff < 0 ? -1 : diff > 0 ? 1 : 0;
    }

    @Override
    public void sort(Camera camera, Array<Renderable> renderables) {
        this.camera = camera;
        // Any exception from sorting is discarded, and the array stays in whatever order it
        // reached.
        try {
            ArraySorter.sort(renderables, this);
        } catch (Exception ignored) {

        }
    }
}
