package app.camera;

import app.Game;
import app.geometry.GeoUtils;
import app.pool.VectorPool;
import app.ui.UiManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.StringBuilder;

/**
 * Draws screen-space primitives (lines, gradient lines, rectangles, triangles and text) through
 * the renderer's sprite batch, using one shared blank texture region and a reusable vertex buffer.
 * The static helpers orient model instances along a path frame. Instances are not reentrant,
 * because every draw overwrites the same buffer and scratch fields.
 */
public class ShapeDrawer {
    /**
     * A single layout shared by all instances and text methods; each method measures with it
     * before drawing, so a value read from it belongs to the most recent setText call.
     */
    private static GlyphLayout temp;

    /**
     * One quad of four vertices with five floats each (x, y, packed color, u, v). The draw methods
     * rewrite only positions and colors; the UVs stay fixed once updateUvs has run.
     */
    private float[] vecs;
    /**
     * Scratch values for the current line: the direction vector, later scaled into the
     * perpendicular half-thickness offset.
     */
    private float nx, ny;
    private float prevLength;
    private float widthScale;
    private float toBits;

    /**
     * Projection scratch for the world-line methods; their z holds the marker that is checked
     * against -1000.
     */
    private final Vector3 worldA = new Vector3();
    private final Vector3 worldB = new Vector3();

    private final Renderer renderer;
    private final Game game;
    private final TextureRegion blank;

    /**
     * Digit buffer for GeoUtils.writeDecimal; the text methods read it from the returned start
     * index to the end.
     */
    private char[] tempChars = new char[24];
    private StringBuilder tempBuilder = new StringBuilder();

    static {
        temp = new GlyphLayout();
    }

    public ShapeDrawer(Renderer renderer, Game game) {
        this.vecs = new float[20];
        this.renderer = renderer;
        this.game = game;

        this.blank = game.getAssets().regions.get("Blank");
        // Shrinks the blank region by one texel on every side so that sampling stays inside its
        // solid interior and does not pick up neighbouring atlas texels; the UVs are then copied
        // into the vertex buffer.
        blank.setRegion(blank.getRegionX() + 1, blank.getRegionY() + 1, blank.getRegionWidth() - 2, blank.getRegionHeight() - 2);
        updateUvs();
    }

    /**
     * Returns the roll angle, in degrees, of the surface normal about the travel direction,
     * unwrapped so that it lies within 180 of prevAngle. The up argument is not read.
     */
    public static float calcAngle(Vector3 dir, Vector3 surfaceNormal, Vector3 up, float prevAngle) {
        Vector3 flatSurfaceNormal = VectorPool.Vector3Pool.obtain().set(surfaceNormal);
        flatSurfaceNormal.y = 0;

        Vector3 temp1 = VectorPool.Vector3Pool.obtain();
        Vector3 temp2 = VectorPool.Vector3Pool.obtain();

        float angle = 0;

        // Only the normal's horizontal part is tested. A purely vertical normal skips the acos
        // path and uses 90 degrees.
        if (flatSurfaceNormal.x != 0 || flatSurfaceNormal.z != 0) {
            // Dot product of the unit normal with the unit vector dir × (0,-1,0), clamped to
            // [-1,1] so that rounding can't push acos out of its domain, then converted to
            // degrees.
            angle = (float) Math.acos(Math.min(1, Math.max(-1, temp1.set(surfaceNormal).nor().dot(temp2.set(dir).crs(0, -1, 0).nor())))) * 180 / 3.1415f;
        } else
            angle = 90f;

        // acos only yields 0 to 180; negate when the normal points downward
        if (surfaceNormal.y < 0)
            angle *= (-1);

        // Wraps prevAngle into [-180,180) to find how many whole turns it carries.
        float x = prevAngle;
        while (x >= 180f)
            x -= 360f;
        while (x < (-180f))
            x += 360f;

        // Shifts angle by the same number of turns as prevAngle, then nudges it by 360 until it is
        // within 180 of prevAngle. Example: prevAngle 170 and angle -170 give x = -170, which
        // differs by -340, so it becomes 190, a 20 degree step instead of a 340 degree flip.
        x = prevAngle - x + angle;
        while (x - prevAngle > 180f)
            x -= 360f;

        while (x - prevAngle < (-180f))
            x += 360f;

        // Every pooled vector obtained above is returned here, on each path.
        VectorPool.Vector3Pool.free(flatSurfaceNormal);
        VectorPool.Vector3Pool.free(temp1);
        VectorPool.Vector3Pool.free(temp2);
        return x;
    }

    /**
     * Builds the transform from scratch. Matrix4 translate, scale and rotate post-multiply, so
     * vertices get the last call first: roll about x by zRot, pitch about z by y2d, yaw about y by
     * -z2d, then extraAngle about dirBinomial, then scale, then the move to busPosition raised by
     * heightOffset along dirNormal.
     */
    public static void placeModel(ModelInstance busModelInstance, float busScale, Vector3 busPosition, Vector3 dirTangent, Vector3 dirNormal, Vector3 dirBinomial, float heightOffset, float extraAngle) {
        // z2d comes from the tangent's horizontal components, and y2d from its vertical rise
        // against its horizontal length.
        float z2d = GeoUtils.bearingDeg(0, 0, dirTangent.x, dirTangent.z);
        float y2d = GeoUtils.bearingDeg(0, 0,
                (float) Math.sqrt(dirTangent.x * dirTangent.x + dirTangent.z * dirTangent.z),
                dirTangent.y);

        float zRot = calcAngle(dirTangent, dirBinomial, dirNormal, 0);

        busModelInstance.transform.idt();
        busModelInstance.transform.translate(busPosition).translate(dirNormal.x * heightOffset, dirNormal.y * heightOffset, dirNormal.z * heightOffset);
        busModelInstance.transform.scale(busScale, busScale, busScale);
        busModelInstance.transform.rotate(dirBinomial, extraAngle);
        busModelInstance.transform.rotate(0, 1, 0, -z2d);
        busModelInstance.transform.rotate(0, 0, 1, y2d);
        busModelInstance.transform.rotate(1, 0, 0, zRot);
    }

    /**
     * Same chain as placeModel, plus a shift of forward units along the tangent and an extra turn
     * of directionAngle about dirNormal, applied just before extraAngle.
     */
    public static void placeModelWithRotation(ModelInstance busModelInstance, float busScale, Vector3 busPosition, Vector3 dirTangent, Vector3 dirNormal, Vector3 dirBinomial, float forward, float heightOffset, float directionAngle, float extraAngle, Vector3 outDirTangent) {
        float z2d = GeoUtils.bearingDeg(0, 0, dirTangent.x, dirTangent.z);
        float y2d = GeoUtils.bearingDeg(0, 0,
                (float) Math.sqrt(dirTangent.x * dirTangent.x + dirTangent.z * dirTangent.z),
                dirTangent.y);

        float zRot = calcAngle(dirTangent, dirBinomial, dirNormal, 0);

        busModelInstance.transform.idt();
        busModelInstance.transform.translate(busPosition)
                .translate(dirNormal.x * heightOffset, dirNormal.y * heightOffset, dirNormal.z * heightOffset)
                .translate(dirTangent.x * forward, dirTangent.y * forward, dirTangent.z * forward);
        busModelInstance.transform.scale(busScale, busScale, busScale);

        busModelInstance.transform.rotate(dirBinomial, extraAngle);
        busModelInstance.transform.rotate(dirNormal, directionAngle);
        busModelInstance.transform.rotate(0, 1, 0, -z2d);
        busModelInstance.transform.rotate(0, 0, 1, y2d);
        busModelInstance.transform.rotate(1, 0, 0, zRot);
        // rot applies the transform's upper 3x3, scale included, so the returned direction has
        // length busScale and not 1.
        if (outDirTangent != null)
            outDirTangent.set(1, 0, 0).rot(busModelInstance.transform);
    }

    /**
     * Orients the model with dirZ as the tangent and dirX as the roll reference. Scaling here is
     * applied before the rotations in vertex order, so each axis scales along the model's own
     * axes. The pooled scaled vectors are obtained and freed without being read.
     */
    public static void placeModelScaled(ModelInstance busModelInstance, Vector3 busScale, Vector3 busPosition, Vector3 dirZ, Vector3 dirY, Vector3 dirX) {
        Vector3 dirZScaled = VectorPool.Vector3Pool.obtain().set(dirZ).scl(-busScale.x);
        Vector3 dirYScaled = VectorPool.Vector3Pool.obtain().set(dirY).scl(busScale.y);
        Vector3 dirXScaled = VectorPool.Vector3Pool.obtain().set(dirX).scl(busScale.z);

        float z2d = GeoUtils.bearingDeg(0, 0, dirZ.x, dirZ.z);
        float y2d = GeoUtils.bearingDeg(0, 0,
                (float) Math.sqrt(dirZ.x * dirZ.x + dirZ.z * dirZ.z),
                dirZ.y);

        float zRot = calcAngle(dirZ, dirX, dirY, 0);

        busModelInstance.transform.idt();
        busModelInstance.transform.translate(busPosition);
        busModelInstance.transform.rotate(0, 1, 0, -z2d);
        busModelInstance.transform.rotate(0, 0, 1, y2d);
        busModelInstance.transform.rotate(1, 0, 0, zRot);
        busModelInstance.transform.scale(busScale.x, busScale.y, busScale.z);

        VectorPool.Vector3Pool.free(dirZScaled);
        VectorPool.Vector3Pool.free(dirYScaled);
        VectorPool.Vector3Pool.free(dirXScaled);
    }

    /**
     * Must run again whenever the blank region changes, because the draw methods never write
     * indices 3, 4, 8, 9, 13, 14, 18 or 19.
     */
    public void updateUvs() {
        vecs[3] = (blank.getU());
        vecs[4] = (blank.getV());

        vecs[8] = (blank.getU2());
        vecs[9] = (blank.getV());

        vecs[13] = (blank.getU2());
        vecs[14] = (blank.getV2());

        vecs[18] = (blank.getU());
        vecs[19] = (blank.getV2());
    }

    /**
     * Uses the sprite batch's current color. The perpendicular offset is scaled to width on each
     * side, so the bar is 2*width thick. Example: (0,0)-(10,0) with width 2 gives corners (0,-2),
     * (0,2), (10,2), (10,-2). The endpoints must differ, because the scale divides by their
     * distance.
     */
    public void drawLine(float x, float y, float x2, float y2, float width) {
        prevLength = (float) (nx = x2 - x) * nx + (ny = y2 - y) * ny;
        widthScale = (float) (width / Math.sqrt(prevLength));
        nx *= widthScale;
        ny *= widthScale;
        toBits = renderer.getSpriteBatch().getColor().toFloatBits();

        vecs[0] = x + ny;
        vecs[1] = y - nx;
        vecs[2] = toBits;

        vecs[5] = x - ny;
        vecs[6] = y + nx;
        vecs[7] = toBits;

        vecs[10] = x2 - ny;
        vecs[11] = y2 + nx;
        vecs[12] = toBits;

        vecs[15] = x2 + ny;
        vecs[16] = y2 - nx;
        vecs[17] = toBits;

        // Vertices are ordered around the quad, matching the UV corners set by updateUvs.
        renderer.getSpriteBatch().draw(blank.getTexture(), vecs, 0, 20);
    }

    /**
     * Projects both points to screen space and stops without drawing when either comes back with z
     * of -1000. The pixel offsets are added after projection.
     */
    public void drawWorldLine(float x1, float y1, float z1, float xOffset1, float yOffset1, float x2, float y2, float z2, float xOffset2, float yOffset2, float width, Color c1, Color c2) {
        worldA.set(x1, y1, z1);
        worldB.set(x2, y2, z2);
        renderer.project(worldA);
        if (worldA.z == -1000) {
            return;
        }
        renderer.project(worldB);
        if (worldB.z == -1000) {
            return;
        }


        drawGradientLine(worldA.x + xOffset1, worldA.y + yOffset1, worldB.x + xOffset2, worldB.y + yOffset2, width, c1, c2);
    }

    /**
     * Same as drawWorldLine, without any screen offsets.
     */
    public void drawWorldLineOffset(float x1, float y1, float z1, float x2, float y2, float z2, float width, Color c1, Color c2) {
        worldA.set(x1, y1, z1);
        worldB.set(x2, y2, z2);
        renderer.project(worldA);
        if (worldA.z == -1000) {
            return;
        }
        renderer.project(worldB);
        if (worldB.z == -1000) {
            return;
        }

        drawGradientLine(worldA.x, worldA.y, worldB.x, worldB.y, width, c1, c2);
    }

    /**
     * Scales by half of width, so the total thickness equals width. The start vertices take c1 and
     * the end vertices take c2, and the batch interpolates the colors between them.
     */
    public void drawGradientLine(float x, float y, float x2, float y2, float width, Color c1, Color c2) {
        prevLength = (float) (nx = x2 - x) * nx + (ny = y2 - y) * ny;
        widthScale = (float) (width * 0.5f / Math.sqrt(prevLength));
        nx *= widthScale;
        ny *= widthScale;

        vecs[0] = x + ny;
        vecs[1] = y - nx;
        vecs[2] = c1.toFloatBits();

        vecs[5] = x - ny;
        vecs[6] = y + nx;
        vecs[7] = c1.toFloatBits();

        vecs[10] = x2 - ny;
        vecs[11] = y2 + nx;
        vecs[12] = c2.toFloatBits();

        vecs[15] = x2 + ny;
        vecs[16] = y2 - nx;
        vecs[17] = c2.toFloatBits();

        renderer.getSpriteBatch().draw(blank.getTexture(), vecs, 0, 20);
    }

    public void drawVectorLine(Vector3 v1, float x1, float y1, Vector3 v2, float x2, float y2, float width, Color c1, Color c2) {
        drawWorldLine(v1.x, v1.y, v1.z, x1, y1, v2.x, v2.y, v2.z, x2, y2, width, c1, c2);
    }

    public void drawVectorGradientLine(Vector3 v1, Vector3 v2, float width, Color c1, Color c2) {
        drawWorldLineOffset(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, width, c1, c2);
    }

    /**
     * Returns labelPos set to the screen midpoint of the drawn line, z 0, or (-1000,-1000,-1000)
     * when either end is rejected, so callers can skip the label.
     */
    public Vector3 drawLabeledLine(Vector3 labelPos, float x1, float y1, float z1, float xOffset1, float yOffset1, float x2, float y2, float z2, float xOffset2, float yOffset2, float width, Color c1, Color c2) {
        worldA.set(x1, y1, z1);
        worldB.set(x2, y2, z2);
        renderer.project(worldA);
        if (worldA.z == -1000) {
            return labelPos.set(-1000, -1000, -1000);
        }
        renderer.project(worldB);
        if (worldB.z == -1000) {
            return labelPos.set(-1000, -1000, -1000);
        }

        drawGradientLine(worldA.x + xOffset1, worldA.y + yOffset1, worldB.x + xOffset2, worldB.y + yOffset2, width, c1, c2);
        return labelPos.set((worldA.x + xOffset1 + worldB.x + xOffset2) / 2f, (worldA.y + yOffset1 + worldB.y + yOffset2) / 2f, 0);
    }

    /**
     * rx and ry are the opposite corner's coordinates, not a width and height.
     */
    public void drawRect(float x, float y, float rx, float ry, Color color) {
        vecs[0] = x;
        vecs[1] = y;
        vecs[2] = color.toFloatBits();

        vecs[5] = x;
        vecs[6] = ry;
        vecs[7] = color.toFloatBits();

        vecs[10] = rx;
        vecs[11] = ry;
        vecs[12] = color.toFloatBits();

        vecs[15] = rx;
        vecs[16] = y;
        vecs[17] = color.toFloatBits();

        renderer.getSpriteBatch().draw(blank.getTexture(), vecs, 0, 20);
    }

    /**
     * Text is skipped for a non-positive scale. The font is shared, so its scale and color are
     * reset to 1 and white afterwards for the next caller.
     */
    public void drawTextCentered(String text, float x, float y, float scale, Color color) {
        if (scale <= 0)
            return;
        game.getAssets().font.getData().setScale(scale * UiManager.uiScaleFactor);
        game.getAssets().font.setColor(color);
        temp.setText(game.getAssets().font, text);
        // BitmapFont draws downward from y, so adding half the measured height centres the text
        // vertically on y.
        game.getAssets().font.draw(renderer.getSpriteBatch(), text,
                x - temp.width / 2,
                y + temp.height / 2
        );
        game.getAssets().font.getData().setScale(1);
        game.getAssets().font.setColor(Color.WHITE);
    }

    public void drawTextCenteredDefault(String text, float x, float y, Color color) {
        drawTextCentered(text, x, y, 1f, color);
    }

    /**
     * Draws a rectColor bar behind centred text. Since drawLine offsets by its width on each side,
     * the bar is 2*(height + 2*padding) tall and padding wider than the text at each end.
     */
    public void drawLabel(String text, float x, float y, float scale, Color txtColor, Color rectColor) {
        if (scale <= 0)
            return;
        game.getAssets().font.getData().setScale(scale * UiManager.uiScaleFactor);
        game.getAssets().font.setColor(txtColor);
        temp.setText(game.getAssets().font, text);
        renderer.getSpriteBatch().setColor(rectColor);
        float padding = UiManager.zoom * 2;
        drawLine(x - temp.width / 2f - padding, y, x + temp.width / 2f + padding, y, temp.height + padding * 2);
        // The batch color is reset before the glyphs are drawn, so later sprites are not tinted by
        // rectColor.
        renderer.getSpriteBatch().setColor(Color.WHITE);
        game.getAssets().font.draw(renderer.getSpriteBatch(), text,
                x - temp.width / 2,
                y + temp.height / 2
        );
        game.getAssets().font.getData().setScale(1);
        game.getAssets().font.setColor(Color.WHITE);
    }

    /**
     * Left edge at x, vertically centred.
     */
    public void drawTextLeft(String text, float x, float y, float scale, Color color) {
        if (scale <= 0)
            return;
        game.getAssets().font.getData().setScale(scale * UiManager.uiScaleFactor);
        game.getAssets().font.setColor(color);
        temp.setText(game.getAssets().font, text);
        game.getAssets().font.draw(renderer.getSpriteBatch(), text,
                x,
                y + temp.height / 2
        );
        game.getAssets().font.getData().setScale(1);
        game.getAssets().font.setColor(Color.WHITE);
    }

    /**
     * Right edge at x, vertically centred.
     */
    public void drawTextRight(String text, float x, float y, float scale, Color color) {
        if (scale <= 0)
            return;
        game.getAssets().font.getData().setScale(scale * UiManager.uiScaleFactor);
        game.getAssets().font.setColor(color);
        temp.setText(game.getAssets().font, text);
        game.getAssets().font.draw(renderer.getSpriteBatch(), text,
                x - temp.width,
                y + temp.height / 2
        );
        game.getAssets().font.getData().setScale(1);
        game.getAssets().font.setColor(Color.WHITE);
    }

    /**
     * Formats num with GeoUtils.writeDecimal into the tail of tempChars, appends the optional
     * units, and draws the result right-aligned at x through a StringBuilder, without creating a
     * String.
     */
    public void drawTruncatedText(float num, String units, int places, float x, float y, float scale, Color color) {
        if (scale <= 0)
            return;
        tempBuilder.clear();
        int startKey = GeoUtils.writeDecimal(tempChars, num, places);

        tempBuilder.append(tempChars, startKey, tempChars.length - startKey);
        if (units != null)
            tempBuilder.append(units);

        game.getAssets().font.getData().setScale(scale * UiManager.uiScaleFactor);
        game.getAssets().font.setColor(color);
        temp.setText(game.getAssets().font, tempBuilder);
        game.getAssets().font.draw(renderer.getSpriteBatch(), tempBuilder,
                x - temp.width,
                y + temp.height / 2
        );
        game.getAssets().font.getData().setScale(1);
        game.getAssets().font.setColor(Color.WHITE);
    }

    /**
     * Right-aligns the units at x, then draws the digits from last to first moving left, giving
     * each a fixed slot of 20*scale (14*scale for '.') so that changing digits don't shift their
     * neighbours. With no units, the vertical centring reuses temp's height from the previous
     * measured text.
     */
    public void drawTextPerChar(float num, String units, int places, float x, float y, float scale, Color color) {
        if (scale <= 0)
            return;
        float totalWidth = 0f;
        int startKey = GeoUtils.writeDecimal(tempChars, num, places);

        game.getAssets().font.getData().setScale(scale * UiManager.uiScaleFactor);
        game.getAssets().font.setColor(color);
        if (units != null) {
            temp.setText(game.getAssets().font, units);
            game.getAssets().font.draw(renderer.getSpriteBatch(), units,
                    x - temp.width,
                    y + temp.height / 2
            );
            totalWidth += temp.width;
        }
        for (int i = tempChars.length - 1; i >= startKey; i--) {
            tempBuilder.clear();
            tempBuilder.append(tempChars[i]);
            float charWidth = 20f;
            if (tempChars[i] == '.') {
                charWidth = 14f;
            }
            // totalWidth holds the right edge of the current slot plus everything to its right.
            // Subtracting a further half slot places the glyph's left edge near the slot's middle.
            totalWidth += charWidth * scale;
            game.getAssets().font.draw(renderer.getSpriteBatch(), tempBuilder,
                    x - totalWidth - charWidth * 0.5f * scale,
                    y + temp.height / 2
            );
        }

        game.getAssets().font.getData().setScale(1);
        game.getAssets().font.setColor(Color.WHITE);
    }

    /**
     * The third point is written twice, so the quad collapses into the filled triangle (x1,y1),
     * (x2,y2), (x3,y3).
     */
    public void drawQuad(float x1, float y1, float x2, float y2, float x3, float y3, Color color) {
        vecs[0] = x1;
        vecs[1] = y1;
        vecs[2] = color.toFloatBits();

        vecs[5] = x2;
        vecs[6] = y2;
        vecs[7] = color.toFloatBits();

        vecs[10] = x3;
        vecs[11] = y3;
        vecs[12] = color.toFloatBits();

        vecs[15] = x3;
        vecs[16] = y3;
        vecs[17] = color.toFloatBits();

        renderer.getSpriteBatch().draw(blank.getTexture(), vecs, 0, 20);
    }
}
