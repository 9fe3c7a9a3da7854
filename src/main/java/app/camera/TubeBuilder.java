/*
 * Adds tube-shaped geometry to named parts of a ModelBuilderBase as three-vertex faces with
 * per-vertex normals. buildLine and buildCylinder pick a side vector perpendicular to the segment
 * and hand off to buildSegment, which steps that vector around the axis itr times, emitting side
 * faces and optional end caps. computeRing instead stitches successive rings of a path together,
 * carrying the previous ring's points between calls in an array the caller owns. Scratch vectors
 * come from VectorPool and are returned before each method ends.
 */
package app.camera;

import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.badlogic.gdx.math.Vector3;

public class TubeBuilder {

    private static final Vector3 SPHERE_UL = new Vector3(0, 1, 0);
    private static final Vector3 SPHERE_DL = new Vector3(0, -1, 0);

    /**
     * Side faces use the rotating radial direction as their normal, so shading is smooth around
     * the tube; end caps use the axis direction nABL at the end and its opposite bL at the start.
     */
    public static void buildSegment(ModelBuilderBase modelBuilder, String part, float sx, float sy, float sz, float dx, float dy, float dz, float ux, float uy, float uz, float startRadius, float dstRadius, int itr, boolean capped, float extend) {
        // A zero-length segment is skipped only when extend is nonzero; with extend 0 it goes on
        // with a zero axis vector.
        if (sx == dx && sy == dy && sz == dz && extend != 0) return;

        Vector3 vL = VectorPool.Vector3Pool.obtain();
        Vector3 uL = VectorPool.Vector3Pool.obtain();
        Vector3 aL = VectorPool.Vector3Pool.obtain();
        Vector3 bL = VectorPool.Vector3Pool.obtain();
        Vector3 nABL = VectorPool.Vector3Pool.obtain();
        Vector3 aUL = VectorPool.Vector3Pool.obtain();
        Vector3 bUL = VectorPool.Vector3Pool.obtain();
        Vector3 aDL = VectorPool.Vector3Pool.obtain();
        Vector3 bDL = VectorPool.Vector3Pool.obtain();

        vL.set(dx - sx,dy - sy,dz - sz);
        // uL is the first radial direction: the given side vector made unit length and flipped.
        uL.set(ux,uy,uz).nor().scl(-1);
        nABL.set(vL).nor();

        // Lengthens the segment along its axis by each end's radius times extend, e.g. startRadius
        // 0.5 and extend 1 moves the start back by 0.5; vL keeps the direction computed before the
        // shift.
        if (extend != 0) {
            sx -= nABL.x * startRadius * extend;
            sy -= nABL.y * startRadius * extend;
            sz -= nABL.z * startRadius * extend;
            dx += nABL.x * dstRadius * extend;
            dy += nABL.y * dstRadius * extend;
            dz += nABL.z * dstRadius * extend;
        }

        // normal of the start cap, opposite to the segment direction
        bL.set(nABL).scl(-1);

        for (int n = 0; n < itr; n ++) {
            aL.set(uL);
            // Each step's angle is 360/itr, e.g. itr 8 gives 45.
            float ccw = 360f / itr;
            GeoUtils.rotateVectorAxis(aL, vL, ccw);

            aUL.set(uL).scl(startRadius);
            bUL.set(uL).scl(dstRadius);
            aDL.set(aL).scl(startRadius);
            bDL.set(aL).scl(dstRadius);

            // This face and the next together cover the side strip between radial directions uL
            // and aL, using startRadius at the start and dstRadius at the end.
            modelBuilder.getPart(part).addQuadNoTexture(
                    dx + bUL.x, dy + bUL.y, dz + bUL.z, uL.x, uL.y, uL.z,
                    sx + aUL.x, sy + aUL.y, sz + aUL.z, uL.x, uL.y, uL.z,
                    dx + bDL.x, dy + bDL.y, dz + bDL.z, aL.x, aL.y, aL.z, false);

            modelBuilder.getPart(part).addQuadNoTexture(
                    sx + aUL.x, sy + aUL.y, sz + aUL.z, uL.x, uL.y, uL.z,
                    sx + aDL.x, sy + aDL.y, sz + aDL.z, aL.x, aL.y, aL.z,
                    dx + bDL.x, dy + bDL.y, dz + bDL.z, aL.x, aL.y, aL.z, false);

            // Carries the rotated direction into the next step so consecutive strips share an
            // edge.
            uL.set(aL);

            if (capped) {
                // End cap piece: a face from the end centre out to this step's two rim points.
                modelBuilder.getPart(part).addQuadNoTexture(
                        dx + bUL.x, dy + bUL.y, dz + bUL.z, nABL.x, nABL.y, nABL.z,
                        dx, dy, dz, nABL.x, nABL.y, nABL.z,
                        dx + bDL.x, dy + bDL.y, dz + bDL.z, nABL.x, nABL.y, nABL.z, true);

                // Start cap piece, built the same way around the start centre with the reversed
                // normal bL.
                modelBuilder.getPart(part).addQuadNoTexture(
                        sx + aUL.x, sy + aUL.y, sz + aUL.z, bL.x, bL.y, bL.z,
                        sx + aDL.x, sy + aDL.y, sz + aDL.z, bL.x, bL.y, bL.z,
                        sx, sy, sz, bL.x, bL.y, bL.z, true);
            }
        }

        // Every vector obtained above goes back to the pool here.
        VectorPool.Vector3Pool.free(aUL);
        VectorPool.Vector3Pool.free(bUL);
        VectorPool.Vector3Pool.free(aDL);
        VectorPool.Vector3Pool.free(bDL);
        VectorPool.Vector3Pool.free(vL);
        VectorPool.Vector3Pool.free(uL);
        VectorPool.Vector3Pool.free(nABL);
        VectorPool.Vector3Pool.free(aL);
        VectorPool.Vector3Pool.free(bL);
    }

    public static void buildLine(ModelBuilderBase modelBuilder, String part, Vector3 start, Vector3 end, float startRadius, float dstRadius, int itr, boolean capped, float extend) {
        Vector3 n = VectorPool.Vector3Pool.obtain();
        n.set(start).sub(end);
        // A vertical segment gets no horizontal perpendicular from the cross product, so the x
        // axis is used; otherwise n x (0,1,0) gives one, e.g. start (0,0,0), end (2,0,0): n =
        // (-2,0,0), crossed gives (0,0,-2), normalized (0,0,-1).
        if (n.x == 0 && n.z == 0) n.set(1,0,0);
        else n.crs(0, 1, 0).nor();

        buildSegment(modelBuilder, part, start.x, start.y, start.z, end.x, end.y, end.z, n.x, n.y, n.z, startRadius, dstRadius, itr, capped, extend);

        VectorPool.Vector3Pool.free(n);
    }

    /**
     * Same as buildLine with one radius at both ends.
     */
    public static void buildCylinder(ModelBuilderBase modelBuilder, String part, Vector3 start, Vector3 end, float r, int itr, boolean capped, float extend) {
        Vector3 n = VectorPool.Vector3Pool.obtain();
        n.set(start).sub(end);
        if (n.x == 0 && n.z == 0) n.set(1,0,0);
        else n.crs(0, 1, 0).nor();
        buildSegment(modelBuilder, part, start.x, start.y, start.z, end.x, end.y, end.z, n.x, n.y, n.z, r, r, itr, capped, extend);
        VectorPool.Vector3Pool.free(n);
    }

    /**
     * prev holds pairs of ring point and radial offset plus two trailing slots; its length sets
     * the ring resolution, and the caller must pass the same array on each call for rings to join.
     * The same array is returned.
     */
    public static Vector3[] computeRing(ModelBuilderBase.MeshPartBuilder meshPartBuilder, Vector3[] prev, Vector3 position, Vector3 up, Vector3 between, Vector3 x, float radius) {
        Vector3 lL = VectorPool.Vector3Pool.obtain();
        Vector3 aL = VectorPool.Vector3Pool.obtain();
        Vector3 tp = VectorPool.Vector3Pool.obtain();

        Vector3 z = VectorPool.Vector3Pool.obtain();
        Vector3 n2 = VectorPool.Vector3Pool.obtain();
        Vector3 t = VectorPool.Vector3Pool.obtain();

        Vector3 leftB = VectorPool.Vector3Pool.obtain();
        Vector3 leftT = VectorPool.Vector3Pool.obtain();
        Vector3 aLT = VectorPool.Vector3Pool.obtain();

        lL.set(x);
        z.set(up);
        n2.set(between);
        leftT.set(lL).scl(radius);
        t.set(position);

        // Integer division comes first: a length of 10 gives 4 steps of 90 degrees, and an odd
        // length of 11 also gives 4.
        float noQuad = (prev.length / 2) - 1;
        // A null first slot marks the first ring: its vectors are allocated and only recorded, and
        // no faces are emitted.
        boolean init = prev[0] == null;

        // the first ring only fills the array, later rings connect to the previous one
        if (init) {
            for (int m = 0; m < prev.length; m++) {
                prev[m] = new Vector3();
            }
        }

        for (int n = 0; n < noQuad; n ++) {
            aL.set(leftT);

            float ccw = 360f / (noQuad);
            GeoUtils.rotateVectorAxis(leftT, z, ccw);
            aLT.set(t).add(aL);
            leftB.set(t).add(leftT);
            if (!init) {
                int idx = n * 2;
                meshPartBuilder.addQuadNoTexture(leftB, leftT, aLT, aL, prev[idx], prev[idx + 1], false);
                // prev[idx + 2] and prev[idx + 3] still hold the previous ring here, since they
                // are overwritten only in the next step; on the last step they are the two
                // trailing slots, which are set after the loop.
                meshPartBuilder.addQuadNoTexture(leftB, leftT, prev[idx], prev[idx + 1], prev[idx + 2], prev[idx + 3], false);
            }
            prev[n * 2].set(aLT);
            prev[(n * 2) + 1].set(aL);
        }

        // Stores the last rotated point and offset so the next call's final step can connect to
        // them.
        prev[prev.length - 2].set(leftB);
        prev[prev.length - 1].set(leftT);

        VectorPool.Vector3Pool.free(lL);
        VectorPool.Vector3Pool.free(leftT);
        VectorPool.Vector3Pool.free(tp);
        VectorPool.Vector3Pool.free(z);
        VectorPool.Vector3Pool.free(n2);
        VectorPool.Vector3Pool.free(t);
        VectorPool.Vector3Pool.free(aL);
        VectorPool.Vector3Pool.free(aLT);
        VectorPool.Vector3Pool.free(leftB);

        return prev;
    }
}
