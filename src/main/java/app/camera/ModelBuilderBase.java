/*
 * Collects triangle geometry into named parts and turns them into a libGDX Model. A subclass fills
 * the parts in buildParts, through addPart and the MeshPartBuilder add methods. buildNow or
 * buildAsync runs that step and sets built. getModel refuses to run until built is true; it then
 * converts each non-empty part into a Mesh and registers it as a triangle part with its material.
 * Each MeshPartBuilder keeps an interleaved float array and a short index list, and it reuses an
 * identical vertex found among its most recent vertices instead of storing it again.
 */
package app.camera;

import app.Game;
import app.exception.AppException;
import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply only buildParts. The base class keeps the part map, the build flags, and the
 * default vertex-reuse window handed to new parts.
 */
public abstract class ModelBuilderBase {

    /**
     * Usage codes 1, 8, 16 and 4 are libGDX's usage bits for position, normal, texture coordinates
     * and packed colour. These are the same bits the vertexType switch in MeshPartBuilder tests,
     * and each part copies these attributes instead of sharing the instances.
     */
    public static final VertexAttribute POSITION = new VertexAttribute(1, 3, "a_position");
    public static final VertexAttribute NORMAL = new VertexAttribute(8, 3, "a_normal");
    public static final VertexAttribute TEXCOORD0 = new VertexAttribute(16, 2, "a_texCoord0");
    public static final VertexAttribute COLOR = new VertexAttribute(4, 4, "a_color");

    /**
     * Keyed by part name, so adding a part whose name is already present replaces the earlier
     * builder. getModel emits one model part per non-empty entry, in HashMap iteration order,
     * which is not fixed.
     */
    protected Map<String, MeshPartBuilder> parts = new HashMap<String, MeshPartBuilder>();
    /**
     * Set to true only after buildParts returns inside buildNow; getModel throws while it is
     * false.
     */
    protected boolean built = false;
    /**
     * Set by buildAsync and cleared on the render thread after the callback has run; read through
     * isBuilding.
     */
    private boolean building = false;
    /**
     * Passed to every part created by addPart as its vertex-reuse window. The int constructor
     * replaces the default, and the new value applies to parts added afterwards.
     */
    private int maxVertices = 33000;//默认最大的构建顶点数

    /**
     * Worker thread for buildAsync: it runs buildParts off the render thread, then hands model
     * assembly back to the render thread.
     */
    class BuildThread extends Thread {
        final ModelBuilderBase owner;
        final Game game;
        final ModelCallback callback;

        BuildThread(ModelBuilderBase owner, Game game, ModelCallback callback) {
            this.owner = owner;
            this.game = game;
            this.callback = callback;
        }

        /**
         * The build runs on this worker thread. The callback and getModel are posted to the
         * render thread because Mesh creation needs the GL context.
         */
        public void run() {
            owner.buildNow(game);
            // With no callback the model is not assembled here, so the caller has to call getModel
            // later on the render thread.
            if (callback != null) {
                Gdx.app.postRunnable(new PostBuildRunnable(this));
            }
        }

        /**
         * Runs on the render thread. building is cleared only after the callback returns, so
         * isBuilding stays true while the callback handles the new model.
         */
        class PostBuildRunnable implements Runnable {
            final BuildThread thread;

            PostBuildRunnable(BuildThread thread) {
                this.thread = thread;
            }

            public void run() {
                thread.callback.onModelBuilt(thread.owner.getModel());
                thread.owner.building = false;
            }
        }
    }

    /**
     * The base onModelBuilt throws a NullPointerException, so every callback given to buildAsync
     * has to override it.
     */
    public static class ModelCallback {
        public void onModelBuilt(Model model) {
            throw null;
        }
    }

    /**
     * One mesh part under construction. vertices holds vertexSize floats per vertex: position,
     * then normal, then texture coordinates and/or colour depending on vertexType. indices holds
     * three entries per triangle; vertex numbers are stored as shorts and treated as unsigned
     * 16-bit values, and toMesh keeps only the first 64000 vertices.
     */
    public static class MeshPartBuilder {
        private Material material;
        private FloatArray vertices = new FloatArray();
        private ShortArray indices = new ShortArray();
        /**
         * Packed colour used by the add methods that take no per-vertex Color. setColor changes
         * it, and the change applies only to vertices added afterwards.
         */
        private float color = Color.WHITE.toFloatBits();
        private final int vertexType;
        private final int vertexSize;
        private VertexAttributes attributes;
        /**
         * getVertexIndex searches only the last maxIndices vertices for a duplicate, which bounds
         * the backward scan done for each added vertex.
         */
        private int maxIndices;

        public MeshPartBuilder(Material material, String name, int vertexType, int maxIndices) {
            this.material = material;
            this.vertexType = vertexType;
            this.maxIndices = maxIndices;
            // Maps vertexType to floats per vertex: 9 gives position and normal (6 floats), 13
            // adds packed colour (7), and 25 adds texture coordinates (8). 17, or any other value,
            // gives all four attributes (9).
            switch (vertexType) {
                case 9:
                    this.vertexSize = 6;
                    break;
                case 13:
                    this.vertexSize = 7;
                    break;
                case 17:
                default:
                    this.vertexSize = 9;
                    break;
                case 25:
                    this.vertexSize = 8;
                    break;
            }

            List<VertexAttribute> attrs = new ArrayList<VertexAttribute>();
            // Every nine-float type is treated as 29, that is 1|4|8|16. Type 17 alone lacks the
            // normal and colour bits, so this still gives it attributes matching its nine floats.
            // Attributes are added in position, normal, texture, colour order, which matches the
            // float order addVertex writes.
            int layout = this.vertexSize == 9 ? 29 : vertexType;
            if ((layout & 1) > 0) {
                attrs.add(POSITION.copy());
            }
            if ((layout & 8) > 0) {
                attrs.add(NORMAL.copy());
            }
            if ((layout & 16) > 0) {
                attrs.add(TEXCOORD0.copy());
            }
            if ((layout & 4) > 0) {
                attrs.add(COLOR.copy());
            }
            this.attributes = new VertexAttributes((VertexAttribute[]) attrs
                    .toArray(new VertexAttribute[attrs.size()]));
        }

        //只在最近的maxIndices个顶点中查找可复用的顶点
        private short getVertexIndex(float x, float y, float z, float nx, float ny, float nz, float u, float v, float color) {
            // The search floor is the vertex count minus the window. For example, with 40000
            // vertices and a window of 33000, vertices 7000 to 39999 are searched. While there are
            // fewer vertices than the window, the floor is negative and findVertex raises it to 0.
            return addVertex(getVertexCount() - maxIndices, x, y, z, nx, ny, nz, u, v, color);
        }

        private short addVertex(int offset, float x, float y, float z, float nx, float ny, float nz, float u, float v, float color) {
            // Returns an existing vertex number when an exact match is found at or above offset.
            // Otherwise it appends the attributes and returns the number of the new vertex.
            short foundIdx = findVertex(offset, x, y, z, nx, ny, nz, u, v, color);
            if (foundIdx != -1) {
                return foundIdx;
            } else {
                this.vertices.add(x);
                this.vertices.add(y);
                this.vertices.add(z);
                this.vertices.add(nx);
                this.vertices.add(ny);
                this.vertices.add(nz);
                // Writes only the floats the layout holds: u and v are dropped for types 9 and 13,
                // and colour is dropped for types 9 and 25, keeping the attribute order built in
                // the constructor.
                switch (this.vertexType) {
                    case 9:
                        break;
                    case 13:
                        this.vertices.add(color);
                        break;
                    case 17:
                    default:
                        this.vertices.add(u);
                        this.vertices.add(v);
                        this.vertices.add(color);
                        break;
                    case 25:
                        this.vertices.add(u);
                        this.vertices.add(v);
                }

                // The new vertex is the last one, so its number is the vertex count minus one; for
                // example, 27 floats at size 9 gives 2. Past 32767 the cast wraps to a negative
                // short that still carries the right unsigned 16-bit value.
                return (short) (this.vertices.size / this.vertexSize - 1);
            }
        }

        //从末尾向前查找相同的顶点，下标小于offset的顶点不参与查找
        private short findVertex(int offset, float x, float y, float z, float nx, float ny, float nz, float u, float v, float color) {
            long hash = ModelBuilderBase.hashPosition(x, y, z);
            // A negative floor means fewer vertices exist than the window, so the whole array is
            // searched.
            if (offset < 0) {
                offset = 0;
            }

            int len = this.vertices.size;

            // Walks vertex starts from the newest down to offset*vertexSize, so the most recent
            // duplicate wins. For example, with size 9, 27 floats and offset 0, it checks i = 18,
            // 9, 0 and returns i/9.
            for (int i = len - this.vertexSize; i >= offset * this.vertexSize; i -= this.vertexSize) {
                if (this.vertices.get(i + 0) == x &&
                        this.vertices.get(i + 1) == y &&
                        this.vertices.get(i + 2) == z &&
                        this.vertices.get(i + 3) == nx &&
                        this.vertices.get(i + 4) == ny &&
                        this.vertices.get(i + 5) == nz) {
                    // Position and normal already match exactly. The remaining fields compared
                    // depend on the layout, and fields the layout drops are not compared, so a
                    // type 9 vertex merges regardless of uv and colour. A mismatch keeps scanning
                    // older vertices.
                    switch (this.vertexType) {
                        case 9:
                            return (short) (i / this.vertexSize);
                        case 13:
                            if (this.vertices.get(i + 6) == color) {
                                return (short) (i / this.vertexSize);
                            }
                            break;
                        case 17:
                        default:
                            if (this.vertices.get(i + 6) == u && this.vertices.get(i + 7) == v && this.vertices.get(i + 8) == color) {
                                return (short) (i / this.vertexSize);
                            }
                            break;
                        case 25:
                            if (this.vertices.get(i + 6) == u && this.vertices.get(i + 7) == v) {
                                return (short) (i / this.vertexSize);
                            }
                    }
                }
            }

            // -1 means no match was found; addVertex then appends a new vertex.
            return -1;
        }

        /**
         * Each call builds a new Mesh from the current arrays, so getModel gets fresh meshes every
         * time it runs.
         */
        public Mesh toMesh() {
            short[] shorts;
            float[] arr;
            int idx;
            //顶点过多时截断，并删除引用了越界顶点的三角形
            if (this.vertices.size > 64000.0F * this.vertexSize) {
                // The size is already known to exceed the cap at this point, so this is exactly
                // 64000 vertices' worth of floats.
                int verticeNum = (int) Math.min(vertices.size, this.vertexSize * 64000.0F);
                arr = new float[verticeNum];
                for (int i = 0; i < arr.length; i++) arr[i] = vertices.get(i);
                // Triangle positions are collected first and removed from last to first, so each
                // removal leaves the earlier positions valid. For example, if the triangle at
                // indices 6..8 references vertex 64010, positions 8, 7 and 6 are removed in that
                // order. This edits the part's own index list, so the dropped triangles stay gone
                // on later calls.
                List<Integer> delTris = new ArrayList<Integer>();
                for (int i = 0; i + 2 < this.indices.size; i += 3) {
                    // Masking with 0xFFFF reads each short as an unsigned vertex number, so
                    // entries that wrapped negative past 32767 compare correctly against 64000.
                    if ((this.indices.get(i) & 0xFFFF) >= 64000 || (this.indices.get(i + 1) & 0xFFFF) >= 64000 || (this.indices.get(i + 2) & 0xFFFF) >= 64000) {
                        delTris.add(0 + i);
                        delTris.add(1 + i);
                        delTris.add(2 + i);
                    }
                }
                for (int i = delTris.size() - 1; i >= 0; i--) this.indices.removeIndex(delTris.get(i));
            } else {
                arr = new float[this.vertices.size];
                for (int i = 0; i < this.vertices.size; i++) arr[i] = vertices.get(i);
            }
            shorts = new short[this.indices.size];
            for (idx = 0; idx < this.indices.size; ++idx) {
                shorts[idx] = this.indices.get(idx);
            }
            // The static Mesh is sized from the float and index array lengths and uses the
            // attribute layout chosen in the constructor.
            Mesh mesh = new Mesh(true, arr.length, shorts.length, this.attributes);
            mesh.setVertices(arr);
            mesh.setIndices(shorts);
            return mesh;
        }

        public boolean isEmpty() {
            return this.vertices.isEmpty();
        }

        /**
         * Counts whole vertices; for example, 63 floats at size 7 gives 9. This count is also the
         * base for the reuse window.
         */
        public int getVertexCount() {
            return this.vertices.size / this.vertexSize;
        }

        /**
         * Splits quad 0-1-2-3 into triangles 0-1-2 and 0-2-3, each with its own face normal from
         * addFlatTriangle, and flip reverses the winding and normals of both. Corners 0 and 2 are
         * stored once only if the two computed normals are exactly equal, so float rounding can
         * store them twice.
         */
        public MeshPartBuilder addRect(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                                       boolean flip) {
            this.addFlatTriangle(x0, y0, z0, x1, y1, z1, x2, y2, z2, flip);
            this.addFlatTriangle(x0, y0, z0, x2, y2, z2, x3, y3, z3, flip);
            return this;
        }

        /**
         * Each corner carries its own normal, uv and Color, with the Color packed by toFloatBits.
         * Corners 1 and 3 are requested twice, and the second request normally resolves to the
         * vertex just stored.
         */
        public MeshPartBuilder addColoredTriangles(float x1, float y1, float z1, float nx1, float ny1, float nz1, float u1, float v1, Color c1,
                                                   float x2, float y2, float z2, float nx2, float ny2, float nz2, float u2, float v2, Color c2,
                                                   float x3, float y3, float z3, float nx3, float ny3, float nz3, float u3, float v3, Color c3,
                                                   float x4, float y4, float z4, float nx4, float ny4, float nz4, float u4, float v4, Color c4) {
            //构成v1->v2->v3, v1->v3->v4 两个三角形
            this.indices.add(this.getVertexIndex(x1, y1, z1, nx1, ny1, nz1, u1, v1, c1.toFloatBits()));
            this.indices.add(this.getVertexIndex(x2, y2, z2, nx2, ny2, nz2, u2, v2, c2.toFloatBits()));
            this.indices.add(this.getVertexIndex(x3, y3, z3, nx3, ny3, nz3, u3, v3, c3.toFloatBits()));
            this.indices.add(this.getVertexIndex(x1, y1, z1, nx1, ny1, nz1, u1, v1, c1.toFloatBits()));
            this.indices.add(this.getVertexIndex(x3, y3, z3, nx3, ny3, nz3, u3, v3, c3.toFloatBits()));
            this.indices.add(this.getVertexIndex(x4, y4, z4, nx4, ny4, nz4, u4, v4, c4.toFloatBits()));
            return this;
        }

        public MeshPartBuilder addDiscSegment(float x1, float y1, float z1, Vector3 n1,
                                              float x2, float y2, float z2, Vector3 n2,
                                              float x3, float y3, float z3, Vector3 n3,
                                              float x4, float y4, float z4, Vector3 n4,
                                              boolean flip, boolean clockwise) {
            // flip negates every normal without changing the winding, while clockwise swaps the
            // second and third corner of each triangle, so the two flags act independently. Every
            // vertex gets uv (0,0) and the current colour.
            int fliped = flip ? -1 : 1;

            this.indices.add(this.getVertexIndex(x1, y1, z1, n1.x * fliped, n1.y * fliped, n1.z * fliped, 0.0F, 0.0F, this.color));

            if (clockwise) {
                //三角形 v1->v3->v2
                this.indices.add(this.getVertexIndex(x3, y3, z3, n3.x * fliped, n3.y * fliped, n3.z * fliped, 0.0F, 0.0F, this.color));
                this.indices.add(this.getVertexIndex(x2, y2, z2, n2.x * fliped, n2.y * fliped, n2.z * fliped, 0.0F, 0.0F, this.color));
            } else {
                //三角形 v1->v2->v3
                this.indices.add(this.getVertexIndex(x2, y2, z2, n2.x * fliped, n2.y * fliped, n2.z * fliped, 0.0F, 0.0F, this.color));
                this.indices.add(this.getVertexIndex(x3, y3, z3, n3.x * fliped, n3.y * fliped, n3.z * fliped, 0.0F, 0.0F, this.color));
            }

            //第二个三角形从v1开始
            this.indices.add(this.getVertexIndex(x1, y1, z1, n1.x * fliped, n1.y * fliped, n1.z * fliped, 0.0F, 0.0F, this.color));

            if (clockwise) {
                //顺时针
                this.indices.add(this.getVertexIndex(x4, y4, z4, n4.x * fliped, n4.y * fliped, n4.z * fliped, 0.0F, 0.0F, this.color));
                this.indices.add(this.getVertexIndex(x3, y3, z3, n3.x * fliped, n3.y * fliped, n3.z * fliped, 0.0F, 0.0F, this.color));
            } else {
                //逆时针
                this.indices.add(this.getVertexIndex(x3, y3, z3, n3.x * fliped, n3.y * fliped, n3.z * fliped, 0.0F, 0.0F, this.color));
                this.indices.add(this.getVertexIndex(x4, y4, z4, n4.x * fliped, n4.y * fliped, n4.z * fliped, 0.0F, 0.0F, this.color));
            }
            return this;
        }

        public MeshPartBuilder addColoredRect(Vector3 p1, Vector3 n1, float u1, float v1, Color c1,
                                              Vector3 p2, Vector3 n2, float u2, float v2, Color c2,
                                              Vector3 p3, Vector3 n3, float u3, float v3, Color c3,
                                              Vector3 p4, Vector3 n4, float u4, float v4, Color c4) {
            //构成p1->p2->p3, p1->p3->p4 两个三角形
            this.indices.add(this.getVertexIndex(p1.x, p1.y, p1.z, n1.x, n1.y, n1.z, u1, v1, c1.toFloatBits()));
            this.indices.add(this.getVertexIndex(p2.x, p2.y, p2.z, n2.x, n2.y, n2.z, u2, v2, c2.toFloatBits()));
            this.indices.add(this.getVertexIndex(p3.x, p3.y, p3.z, n3.x, n3.y, n3.z, u3, v3, c3.toFloatBits()));
            this.indices.add(this.getVertexIndex(p1.x, p1.y, p1.z, n1.x, n1.y, n1.z, u1, v1, c1.toFloatBits()));
            this.indices.add(this.getVertexIndex(p3.x, p3.y, p3.z, n3.x, n3.y, n3.z, u3, v3, c3.toFloatBits()));
            this.indices.add(this.getVertexIndex(p4.x, p4.y, p4.z, n4.x, n4.y, n4.z, u4, v4, c4.toFloatBits()));
            return this;
        }

        public MeshPartBuilder addCylinderQuad(Vector3 v00, Vector3 n1, float u1, float v1,
                                               Vector3 v10, Vector3 n2, float u2, float v2,
                                               Vector3 v11, Vector3 n3, float u3, float v3,
                                               Vector3 v01, Vector3 n4, float u4, float v4,
                                               boolean flip, boolean clockwise) {
            // Same triangle layout and flag handling as addDiscSegment, but each corner keeps the
            // caller's uv.
            int fliped = flip ? -1 : 1;

            this.indices.add(this.getVertexIndex(v00.x, v00.y, v00.z, n1.x * fliped, n1.y * fliped, n1.z * fliped, u1, v1, this.color));

            if (clockwise) {
                //三角形 v00->v11->v10
                this.indices.add(this.getVertexIndex(v11.x, v11.y, v11.z, n3.x * fliped, n3.y * fliped, n3.z * fliped, u3, v3, this.color));
                this.indices.add(this.getVertexIndex(v10.x, v10.y, v10.z, n2.x * fliped, n2.y * fliped, n2.z * fliped, u2, v2, this.color));
            } else {
                //三角形 v00->v10->v11
                this.indices.add(this.getVertexIndex(v10.x, v10.y, v10.z, n2.x * fliped, n2.y * fliped, n2.z * fliped, u2, v2, this.color));
                this.indices.add(this.getVertexIndex(v11.x, v11.y, v11.z, n3.x * fliped, n3.y * fliped, n3.z * fliped, u3, v3, this.color));
            }

            //第二个三角形从v00开始
            this.indices.add(this.getVertexIndex(v00.x, v00.y, v00.z, n1.x * fliped, n1.y * fliped, n1.z * fliped, u1, v1, this.color));

            if (clockwise) {
                //顺时针
                this.indices.add(this.getVertexIndex(v01.x, v01.y, v01.z, n4.x * fliped, n4.y * fliped, n4.z * fliped, u4, v4, this.color));
                this.indices.add(this.getVertexIndex(v11.x, v11.y, v11.z, n3.x * fliped, n3.y * fliped, n3.z * fliped, u3, v3, this.color));
            } else {
                //逆时针
                this.indices.add(this.getVertexIndex(v11.x, v11.y, v11.z, n3.x * fliped, n3.y * fliped, n3.z * fliped, u3, v3, this.color));
                this.indices.add(this.getVertexIndex(v01.x, v01.y, v01.z, n4.x * fliped, n4.y * fliped, n4.z * fliped, u4, v4, this.color));
            }
            return this;
        }

        /**
         * Emits quad v1-v2-v3-v4 as triangles v1-v2-v3 and v1-v3-v4, using the caller's normals,
         * uv (0,0) and the current colour. The winding is fixed, so the corner order the caller
         * passes decides which side faces front.
         */
        public MeshPartBuilder addTriangles(Vector3 v1, Vector3 n1, Vector3 v2, Vector3 n2, Vector3 v3, Vector3 n3, Vector3 v4, Vector3 n4) {
            //构成v1->v2->v3, v1->v3->v4 两个三角形
            this.indices.add(this.getVertexIndex(v1.x, v1.y, v1.z, n1.x, n1.y, n1.z, 0.0F, 0.0F, color));
            this.indices.add(this.getVertexIndex(v2.x, v2.y, v2.z, n2.x, n2.y, n2.z, 0.0F, 0.0F, color));
            this.indices.add(this.getVertexIndex(v3.x, v3.y, v3.z, n3.x, n3.y, n3.z, 0.0F, 0.0F, color));
            this.indices.add(this.getVertexIndex(v1.x, v1.y, v1.z, n1.x, n1.y, n1.z, 0.0F, 0.0F, color));
            this.indices.add(this.getVertexIndex(v3.x, v3.y, v3.z, n3.x, n3.y, n3.z, 0.0F, 0.0F, color));
            this.indices.add(this.getVertexIndex(v4.x, v4.y, v4.z, n4.x, n4.y, n4.z, 0.0F, 0.0F, color));
            return this;
        }

        /**
         * Forwards to addRect with indoor as the flip flag, which reverses both the winding and
         * the normals.
         */
        public MeshPartBuilder addQuadFace(Vector3 v1, Vector3 v2, Vector3 v3, Vector3 v4, boolean indoor) {
            this.addRect(
                    v1.x, v1.y, v1.z,
                    v2.x, v2.y, v2.z,
                    v3.x, v3.y, v3.z,
                    v4.x, v4.y, v4.z,
                    indoor);
            return this; //v1->v2->v3->v4
        }

        /**
         * Corners start from a pooled copy of inside or outside, add xi scaled by a or c, then xo
         * scaled by b or d: v1 (inside,a,b), v2 (inside,a,d), v3 (inside,c,b), v4 (outside,a,b),
         * v5 (inside,c,d), v6 (outside,a,d), v7 (outside,c,b), v8 (outside,c,d).
         */
        public MeshPartBuilder addBox(Vector3 inside, Vector3 outside, Vector3 xi, Vector3 xo, float a, float b, float c, float d) {
            //8个顶点: inside或outside + xi*(a或c) + xo*(b或d)
            Vector3 v1 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, a),
                    xo, b);
            Vector3 v2 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, a),
                    xo, d);
            Vector3 v3 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, c),
                    xo, b);
            Vector3 v4 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(outside), xi, a),
                    xo, b);
            Vector3 v5 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, c),
                    xo, d);
            Vector3 v6 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(outside), xi, a),
                    xo, d);
            Vector3 v7 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(outside), xi, c),
                    xo, b);
            Vector3 v8 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(outside), xi, c),
                    xo, d);

            // Faces are emitted in this order: inside, outside, the c side, the a side, the b
            // side, the d side. Each opposite pair lists corners in matching order (v1→v4, v2→v6,
            // v5→v8, v3→v7 for the first pair) and takes opposite indoor flags, so the two faces
            // of a pair get opposite winding and normals.
            this.addQuadFace(v1, v2, v5, v3, true);
            this.addQuadFace(v4, v6, v8, v7, false);
            this.addQuadFace(v3, v7, v8, v5, false);
            this.addQuadFace(v1, v4, v6, v2, true);
            this.addQuadFace(v1, v4, v7, v3, false);
            this.addQuadFace(v2, v6, v8, v5, true);
            // The vectors are released only after all six faces are emitted. The add calls copy
            // coordinates into the float array, so nothing refers to these vectors afterwards.
            VectorPool.Vector3Pool.free(v1);
            VectorPool.Vector3Pool.free(v2);
            VectorPool.Vector3Pool.free(v3);
            VectorPool.Vector3Pool.free(v4);
            VectorPool.Vector3Pool.free(v5);
            VectorPool.Vector3Pool.free(v6);
            VectorPool.Vector3Pool.free(v7);
            VectorPool.Vector3Pool.free(v8);
            return this;
        }

        /**
         * Corners are inside plus xi scaled by a or d, yi scaled by b or e, and zi scaled by c or
         * f: v1 (a,b,c), v2 (a,b,f), v3 (a,e,c), v4 (d,b,c), v5 (a,e,f), v6 (d,b,f), v7 (d,e,c),
         * v8 (d,e,f).
         */
        public MeshPartBuilder addSplitBox(Vector3 inside, Vector3 xi, Vector3 yi, Vector3 zi, float a, float b, float c, float d, float e, float f) {
            //8个顶点: inside + xi*(a或d) + yi*(b或e) + zi*(c或f)
            Vector3 v1 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(
                            GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, a),
                            yi, b),
                    zi, c);
            Vector3 v2 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(
                            GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, a),
                            yi, b),
                    zi, f);
            Vector3 v3 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(
                            GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, a),
                            yi, e),
                    zi, c);
            Vector3 v4 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(
                            GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, d),
                            yi, b),
                    zi, c);
            Vector3 v5 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(
                            GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, a),
                            yi, e),
                    zi, f);
            Vector3 v6 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(
                            GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, d),
                            yi, b),
                    zi, f);
            Vector3 v7 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(
                            GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, d),
                            yi, e),
                    zi, c);
            Vector3 v8 = GeoUtils.addScaledVector(
                    GeoUtils.addScaledVector(
                            GeoUtils.addScaledVector(VectorPool.Vector3Pool.obtain().set(inside), xi, d),
                            yi, e),
                    zi, f);

            // Uses the same face list and flags as addBox: the a and d faces along xi first, then
            // the e and b faces along yi, then the c and f faces along zi.
            this.addQuadFace(v1, v2, v5, v3, true);
            this.addQuadFace(v4, v6, v8, v7, false);
            this.addQuadFace(v3, v7, v8, v5, false);
            this.addQuadFace(v1, v4, v6, v2, true);
            this.addQuadFace(v1, v4, v7, v3, false);
            this.addQuadFace(v2, v6, v8, v5, true);
            VectorPool.Vector3Pool.free(v1);
            VectorPool.Vector3Pool.free(v2);
            VectorPool.Vector3Pool.free(v3);
            VectorPool.Vector3Pool.free(v4);
            VectorPool.Vector3Pool.free(v5);
            VectorPool.Vector3Pool.free(v6);
            VectorPool.Vector3Pool.free(v7);
            VectorPool.Vector3Pool.free(v8);
            return this;
        }

        /**
         * Packs the colour once, and vertices already stored keep their old colour. For layouts
         * that store colour (13 and nine-float types), a new colour stops later vertices from
         * merging with earlier ones at the same position.
         */
        public MeshPartBuilder setColor(Color color) {
            this.color = color.toFloatBits();
            return this;
        }

        /**
         * Emits a single triangle of three indices with the caller's normals and uv and the
         * current colour. clockwise only swaps the second and third corner and leaves the normals
         * as given.
         */
        public MeshPartBuilder addTexturedQuad(float x1, float y1, float z1,
                                               float nx1, float ny1, float nz1,
                                               float u1, float v1,
                                               float x2, float y2, float z2,
                                               float nx2, float ny2, float nz2,
                                               float u2, float v2,
                                               float x3, float y3, float z3,
                                               float nx3, float ny3, float nz3,
                                               float u3, float v3,
                                               boolean clockwise) {
            this.indices.add(getVertexIndex(x1, y1, z1, nx1, ny1, nz1, u1, v1, color));
            if (clockwise) {
                this.indices.add(getVertexIndex(x3, y3, z3, nx3, ny3, nz3, u3, v3, color));
                this.indices.add(getVertexIndex(x2, y2, z2, nx2, ny2, nz2, u2, v2, color));
            } else {
                this.indices.add(getVertexIndex(x2, y2, z2, nx2, ny2, nz2, u2, v2, color));
                this.indices.add(getVertexIndex(x3, y3, z3, nx3, ny3, nz3, u3, v3, color));
            }
            return this;
        }

        /**
         * Same as the float addTexturedQuad, with uv fixed at (0,0).
         */
        public MeshPartBuilder addQuadNoTexture(float x1, float y1, float z1,
                                                float nx1, float ny1, float nz1,
                                                float x2, float y2, float z2,
                                                float nx2, float ny2, float nz2,
                                                float x3, float y3, float z3,
                                                float nx3, float ny3, float nz3,
                                                boolean clockwise) {
            this.indices.add(getVertexIndex(x1, y1, z1, nx1, ny1, nz1, 0, 0, color));
            if (clockwise) {
                this.indices.add(getVertexIndex(x3, y3, z3, nx3, ny3, nz3, 0, 0, color));
                this.indices.add(getVertexIndex(x2, y2, z2, nx2, ny2, nz2, 0, 0, color));
            } else {
                this.indices.add(getVertexIndex(x2, y2, z2, nx2, ny2, nz2, 0, 0, color));
                this.indices.add(getVertexIndex(x3, y3, z3, nx3, ny3, nz3, 0, 0, color));
            }
            return this;
        }

        /**
         * The face normal is (v2−v1)×(v3−v1), normalised. With clockwise the normal is negated and
         * the corners are emitted v1, v3, v2, so the normal still agrees with the reversed
         * winding. For example, v1 (0,0,0), v2 (1,0,0), v3 (0,1,0) gives (0,0,1), or (0,0,−1) when
         * clockwise.
         */
        public MeshPartBuilder addTexturedTriangle(float x1, float y1, float z1, float u1, float v1,
                                                   float x2, float y2, float z2, float u2, float v2,
                                                   float x3, float y3, float z3, float u3, float v3,
                                                   boolean clockwise) {
            Vector3 n = VectorPool.Vector3Pool.obtain();
            n.set(x2 - x1, y2 - y1, z2 - z1).crs(x3 - x1, y3 - y1, z3 - z1);
            n.nor();

            if (clockwise) n.scl(-1);
            this.indices.add(getVertexIndex(x1, y1, z1, n.x, n.y, n.z, u1, v1, color));
            if (clockwise) {
                this.indices.add(getVertexIndex(x3, y3, z3, n.x, n.y, n.z, u3, v3, color));
                this.indices.add(getVertexIndex(x2, y2, z2, n.x, n.y, n.z, u2, v2, color));
            } else {
                this.indices.add(getVertexIndex(x2, y2, z2, n.x, n.y, n.z, u2, v2, color));
                this.indices.add(getVertexIndex(x3, y3, z3, n.x, n.y, n.z, u3, v3, color));
            }
            VectorPool.Vector3Pool.free(n);
            return this;
        }

        /**
         * Same normal and winding rule as addTexturedTriangle, with uv (0,0). All three corners
         * share the face normal, so they merge only with stored vertices that have that exact
         * normal.
         */
        public MeshPartBuilder addFlatTriangle(float x1, float y1, float z1,
                                               float x2, float y2, float z2,
                                               float x3, float y3, float z3,
                                               boolean clockwise) {
            Vector3 n = VectorPool.Vector3Pool.obtain();
            n.set(x2 - x1, y2 - y1, z2 - z1).crs(x3 - x1, y3 - y1, z3 - z1);
            n.nor();
            if (clockwise) n.scl(-1);
            this.indices.add(getVertexIndex(x1, y1, z1, n.x, n.y, n.z, 0, 0, color));
            if (clockwise) {
                this.indices.add(getVertexIndex(x3, y3, z3, n.x, n.y, n.z, 0, 0, color));
                this.indices.add(getVertexIndex(x2, y2, z2, n.x, n.y, n.z, 0, 0, color));
            } else {
                this.indices.add(getVertexIndex(x2, y2, z2, n.x, n.y, n.z, 0, 0, color));
                this.indices.add(getVertexIndex(x3, y3, z3, n.x, n.y, n.z, 0, 0, color));
            }
            VectorPool.Vector3Pool.free(n);
            return this;
        }

        /**
         * Uses offset directly as the lowest vertex number searched for duplicates, instead of the
         * sliding window. A value of 0 or less searches every vertex; a value at or above the
         * current vertex count means all three vertices are appended.
         */
        public MeshPartBuilder addIndexedTriangle(int offset,
                                                  float x1, float y1, float z1,
                                                  float nx1, float ny1, float nz1,
                                                  float u1, float v1,
                                                  float x2, float y2, float z2,
                                                  float nx2, float ny2, float nz2,
                                                  float u2, float v2,
                                                  float x3, float y3, float z3,
                                                  float nx3, float ny3, float nz3,
                                                  float u3, float v3) {
            this.indices.add(addVertex(offset, x1, y1, z1, nx1, ny1, nz1, u1, v1, color));
            this.indices.add(addVertex(offset, x2, y2, z2, nx2, ny2, nz2, u2, v2, color));
            this.indices.add(addVertex(offset, x3, y3, z3, nx3, ny3, nz3, u3, v3, color));
            return this;
        }

        /**
         * Vector overload; the coordinates are read during the call, so pooled vectors passed in
         * can be freed afterwards.
         */
        public MeshPartBuilder addTexturedTriangle(Vector3 v1, float u1, float v1f,
                                                   Vector3 v2, float u2, float v2f,
                                                   Vector3 v3, float u3, float v3f, boolean clockwise) {
            this.addTexturedTriangle(v1.x, v1.y, v1.z, u1, v1f, v2.x, v2.y, v2.z, u2, v2f, v3.x, v3.y, v3.z, u3, v3f, clockwise);
            return this;
        }

        /**
         * Unpacks positions and normals into the float overload, which emits one triangle.
         */
        public MeshPartBuilder addTexturedQuad(Vector3 v1, Vector3 v1n, float u1, float v1t,
                                               Vector3 v2, Vector3 v2n, float u2, float v2t,
                                               Vector3 v3, Vector3 v3n, float u3, float v3t,
                                               boolean clockwise) {
            this.addTexturedQuad(v1.x, v1.y, v1.z, v1n.x, v1n.y, v1n.z, u1, v1t,
                    v2.x, v2.y, v2.z, v2n.x, v2n.y, v2n.z, u2, v2t,
                    v3.x, v3.y, v3.z, v3n.x, v3n.y, v3n.z, u3, v3t,
                    clockwise);
            return this;
        }

        /**
         * Unpacks into the float overload; uv stays (0,0).
         */
        public MeshPartBuilder addQuadNoTexture(Vector3 v1, Vector3 v1n,
                                                Vector3 v2, Vector3 v2n,
                                                Vector3 v3, Vector3 v3n,
                                                boolean clockwise) {
            this.addQuadNoTexture(v1.x, v1.y, v1.z, v1n.x, v1n.y, v1n.z,
                    v2.x, v2.y, v2.z, v2n.x, v2n.y, v2n.z,
                    v3.x, v3.y, v3.z, v3n.x, v3n.y, v3n.z,
                    clockwise);
            return this;
        }

        /**
         * Unpacks into the float overload, which computes the face normal itself.
         */
        public MeshPartBuilder addFlatTriangle(Vector3 v1, Vector3 v2, Vector3 v3, boolean clockwise) {
            this.addFlatTriangle(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z, clockwise);
            return this;
        }
    }

    /**
     * Truncated sum of the coordinates; for example, (1.5, 2.25, 0.5) sums to 4.25 and yields 4.
     */
    private static long hashPosition(float x, float y, float z) {
        return (long) (x + y + z);
    }


    /**
     * 构造一个使用默认顶点数量限制的Part
     */
    public MeshPartBuilder addPart(Material material, String partName, int vertexType) {
        // The part gets the builder's current maxVertices as its reuse window, and a repeated name
        // replaces the old part in the map.
        MeshPartBuilder part = new MeshPartBuilder(material, partName, vertexType, maxVertices);
        parts.put(partName, part);
        return part;
    }

    /**
     * 构造一个顶点限定的Part
     *
     * @param maxVerticeNum 最大的顶点数
     */
    public MeshPartBuilder addPartWithCapacity(Material material, String partName, int vertexType, int maxVerticeNum) {
        // Like addPart, but the caller chooses the reuse window; a smaller window shortens the
        // duplicate search done for each added vertex.
        MeshPartBuilder part = new MeshPartBuilder(material, partName, vertexType, maxVerticeNum);
        parts.put(partName, part);
        return part;
    }

    /**
     * Called from buildNow while holding this object's lock, and on the worker thread when started
     * by buildAsync. Meshes are created later in getModel, so this step only fills the parts.
     */
    public abstract void buildParts(Game game);

    /**
     * Returns at once. built is cleared and building is set before the thread starts, so
     * isBuilding is already true when this method returns.
     */
    public void buildAsync(Game game, ModelCallback callback) {
        this.built = false;
        this.building = true;
        (new BuildThread(this, game, callback)).start();
    }

    /**
     * Synchronized with getModel, so a model is never assembled while the parts are being
     * rebuilt.
     */
    protected synchronized void buildNow(Game game) {
        // built is cleared first, so if buildParts throws, it stays false and getModel keeps
        // refusing.
        this.built = false;
        this.buildParts(game);
        this.built = true;
    }

    /**
     * Builds and assembles on the calling thread, so that thread also creates the meshes in
     * getModel.
     */
    public Model buildModel(Game game) {
        this.buildNow(game);
        return this.getModel();
    }

    /**
     * Each call converts the parts again and returns a new Model. The parts are not cleared here,
     * so a later call rebuilds from the same data.
     */
    public synchronized Model getModel() {
        if (!this.built) {
            throw new AppException("Build model before calling getModel()");
        } else {
            ModelBuilder builder = new ModelBuilder();
            builder.begin();

            for (String partName : this.parts.keySet()) {
                MeshPartBuilder pb = this.parts.get(partName);
                if (!pb.isEmpty()) {
                    Mesh mesh = pb.toMesh();
                    if (mesh != null) {
                        // 4 is GL_TRIANGLES, which matches the three indices per triangle that the
                        // add methods write.
                        short primitive_type = 4;

                        builder.part(partName, mesh, primitive_type, pb.material);
                    }
                }

            }

            return builder.end();
        }
    }

    /**
     * Returns null when no part has that name.
     */
    public MeshPartBuilder getPart(String id) {
        return this.parts.get(id);
    }

    public boolean isBuilding() {
        return this.building;
    }

    /**
     * Parts added through addPart get the default window of 33000 vertices.
     */
    public ModelBuilderBase() {

    }

    public ModelBuilderBase(int maxVerticeNum) {
        this.maxVertices = maxVerticeNum;
    }
}
