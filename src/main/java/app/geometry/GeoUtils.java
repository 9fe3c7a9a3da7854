/*
 * Collects stateless static helpers for scalar math, 3D vector and rotation work, unit conversion,
 * hex color parsing and number formatting. The only shared state is built once in the static
 * block: a first-quadrant arctangent table that atan2Fast reads and both bearing methods depend
 * on, the hex digit table that toHexByte uses, and constant colors and up/down vectors. Most
 * vector helpers either write into an out argument or change the vector passed in, and return it
 * for chaining. The rotation helpers borrow temporaries from VectorPool and return them before
 * they finish. Distance, speed and G formatting all go through formatOneDecimal, where unit 1
 * selects imperial units and any other value selects metric.
 */
package app.geometry;

import app.pool.VectorPool;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.NumberUtils;

import java.text.DecimalFormat;

// Compact math/color helpers used by geometry/rendering code.
public class GeoUtils {
    public static final Color RED = new Color(1, 0, 0, 0);
    public static final Color GREEN = new Color(0, 1, 0, 0);
    public static final Color BLUE = new Color(0.0f, 0.0f, 1.0f, 0);
    public static final Color BLACK = new Color(0, 0, 0, 1);
    // Mask colors for the left rails (first channel), and the right rails and accent beams
    // (second channel).
    public static final Color trackColor = new Color(1, 0, 0, 0);
    public static final Color smallerTrackColor = new Color(0, 1, 0, 0);
    public static final Color accentColor = new Color(0, 1, 0, 0);
    /**
     * Side length of the square arctangent table, the square root of its 262144 entries, which is
     * 512.
     */
    private static final int GRID_SIZE = (int) Math.sqrt(262144.0);
    /**
     * Spacing that makes the larger of |x| and |y| land on the last index, GRID_SIZE - 1, in
     * atan2Fast.
     */
    private static final float GRID_STEP = 1.0F / (GRID_SIZE - 1);
    // atan2 values sampled on a GRID_SIZE x GRID_SIZE grid over [0, 1) x [0, 1)
    private static final float[] ATAN_TABLE = new float[262144];
    public static final Vector3 UP;
    public static final Vector3 DOWN;
    public static final char[] HEX_DIGITS;

    static {
        new DecimalFormat("#.##");
        UP = new Vector3(0.0F, 1.0F, 0.0F);
        DOWN = new Vector3(0.0F, -1.0F, 0.0F);
        // Row is the y sample and column the x sample, each index divided by GRID_SIZE. Only the
        // first quadrant is stored, because atan2Fast folds the other three onto it by sign.
        for (int col = 0; col < GRID_SIZE; col++) {
            for (int row = 0; row < GRID_SIZE; row++) {
                ATAN_TABLE[GRID_SIZE * row + col] = (float) Math.atan2((float) row / GRID_SIZE, (float) col / GRID_SIZE);
            }
        }
        HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    }

    public static float distance2D(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static boolean isNearZero(float v) {
        return Math.abs(v) < 1.0E-4f;
    }

    /**
     * Rounds down to a multiple of step: floorTo(7.3, 0.5) is floor(14.6) * 0.5 = 7.0, and ceilTo
     * gives 7.5 for the same input.
     */
    public static float floorTo(float value, float step) {
        return (float) Math.floor(value / step) * step;
    }

    /**
     * Writes value right-aligned at the end of out with precision fraction digits, and returns the
     * index of the first char written, so the text is out[result..out.length). Example: 3.25 at
     * precision 2 scales and rounds to 325, then writes '5', '2', '.', '3'. Text that does not fit
     * is cut off on the left, because every loop stops at index 0.
     */
    public static int writeDecimal(char[] out, float value, int precision) {
        int sign = 0;
        if (value < 0) {
            sign = 1;
            value *= -1;
        }

        // Scaling by 10 per fraction digit before rounding turns the wanted digits into one
        // integer whose low digits are the fraction.
        for (int i = 0; i < precision; i++) {
            value *= 10;
        }

        int current = Math.round(value);
        int pos = out.length;
        int digits = 0;
        int i = 0;
        while (i < precision && pos != 0) {
            pos--;
            out[pos] = (char) (current % 10 + '0');
            i += 1;

            if (current != 0) {
                digits += 1;
            }

            // When the scaled value is zero, pos is reset so the fraction zeros are discarded, and
            // 0 prints as "0" rather than "0.00".
            if (current == 0 && digits == 0) {
                pos = out.length;
            }

            current = current / 10;
        }

        if (precision > 0 && digits > 0 && pos > 0) {
            pos--;
            out[pos] = '.';
        }

        // The integer part always gets at least one digit, so 0.5 at precision 2 yields "0.50".
        while (pos != 0) {
            pos--;

            out[pos] = (char) (current % 10 + '0');

            current /= 10;

            if (current == 0) {
                break;
            }
        }

        // The minus sign is dropped when the buffer is already full.
        if (sign != 0 && pos > 0) {
            pos--;

            out[pos] = '-';
        }

        return pos;
    }

    /**
     * The int cast truncates toward zero, so a negative input gives a negative fraction: -1.25
     * yields -0.25.
     */
    public static float fraction(float value) {
        return value - ((int) value);
    }

    /**
     * Sums C(-degree-1, i) * C(2*degree+1, degree-i) * x^(degree+i+1) over i, with x clamped to
     * [0, 1]. For degree 1, i=0 gives 3x^2 and i=1 gives -2x^3, so the result is 3x^2 - 2x^3,
     * which is 0.5 at x = 0.5.
     */
    public static float bernsteinSum(int degree, float value) {
        float clamped = clamp(value, 0.0f, 1.0f);
        float sum = 0.0f;

        for (int i = 0; i <= degree; i++) {
            // binomial takes a float n, so the first factor can use the negative upper index
            // -degree-1.
            double term = binomial(-degree - 1, i) * binomial(degree * 2 + 1, degree - i);
            term *= Math.pow(clamped, degree + i + 1);
            sum += (float) term;
        }

        return sum;
    }

    public static String formatG(float value, boolean includeUnit) {
        return includeUnit ? formatOneDecimal(value) + "G" : formatOneDecimal(value);
    }

    /**
     * Any parse failure, including null (Float.parseFloat throws NullPointerException on it),
     * yields NaN instead of an exception, so callers should test the result with Float.isNaN.
     */
    public static float parseFloatSafe(String str) {
        try {
            return Float.parseFloat(str);
        } catch (Exception error) {
            return Float.NaN;
        }
    }

    /**
     * Unit 1 converts meters to feet, and every other unit keeps meters: 10 m with unit 1 is
     * 32.8084, shown as "32.8ft".
     */
    public static String formatDistance(float meters, int unit) {
        return unit == 1
            ? formatOneDecimal(meters * 3.28084f) + "ft"
            : formatOneDecimal(meters) + "m";
    }

    public static String formatSpeed(float speed, int unit) {
        return formatSpeedOptionalUnit(speed, unit, true);
    }

    /**
     * speed is in meters per second. Unit 1 scales by 2.23694 to mph and any other unit by 3.6 to
     * km/h, so 10 m/s shows as "22.4mph" or "36.0km/h".
     */
    public static String formatSpeedOptionalUnit(float speed, int unit, boolean withUnit) {
        if (unit == 1) {
            return withUnit
                ? formatOneDecimal(speed * 2.23694f) + "mph"
                : formatOneDecimal(speed * 2.23694f);
        } else {
            return withUnit
                ? formatOneDecimal(speed * 3.6f) + "km/h"
                : formatOneDecimal(speed * 3.6f);
        }
    }

    /**
     * Same formula as lerp and lerpReverse with t moved to the first argument, so check the
     * parameter order when switching between them. t is not clamped, so values outside [0, 1]
     * extrapolate.
     */
    public static float lerpUnit(float t, float start, float end) {
        return start + t * (end - start);
    }

    /**
     * out may be start but not end, because out.set(start) runs before end's components are read.
     */
    public static Vector3 lerpVectorInto(Vector3 out, float t, Vector3 start, Vector3 end) {
        return out.set(start).add(
            (end.x - start.x) * t,
            (end.y - start.y) * t,
            (end.z - start.z) * t
        );
    }

    /**
     * Both bounds are exclusive, as in isPointInRect, so a value on an edge counts as outside.
     */
    public static boolean isBetween(float value, float min, float max) {
        return value > min && value < max;
    }

    public static boolean isPointInRect(float x, float y, float left, float top, float width, float height) {
        return x > left && x < left + width && y > top && y < top + height;
    }

    /**
     * Accepts exactly 6 or 8 characters, each a digit or a letter A-F in either case. The range
     * tests reject the ASCII gaps between '9' and 'A' and between 'F' and 'a'.
     */
    public static boolean isHexColor(String str) {
        if (str == null || (str.length() != 6 && str.length() != 8)) {
            return false;
        }

        for (int i = 0; i < str.length(); i++) {
            char value = str.charAt(i);
            if (value <= '/' || (value >= ':' && value <= '@') || (value >= 'G' && value <= '`') || value >= 'g') {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses exact comparisons, so a tiny x or z left by rounding makes the vector non-vertical, and
     * the zero vector is not vertical.
     */
    public static boolean isVertical(Vector3 vec) {
        return vec.x == 0.0f && vec.z == 0.0f && vec.y != 0.0f;
    }

    public static float hypot(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns value times the cosine; the vertical variants use the sine, and the Deg variants
     * convert to radians first.
     */
    public static float horizontalComponentDeg(float value, float angleDeg) {
        return (float) (value * Math.cos(Math.toRadians(angleDeg)));
    }

    public static float horizontalComponentRad(float value, float angleRad) {
        return (float) (value * Math.cos(angleRad));
    }

    public static float verticalComponentDeg(float value, float angleDeg) {
        return (float) (value * Math.sin(Math.toRadians(angleDeg)));
    }

    public static float verticalComponentRad(float value, float angleRad) {
        return (float) (value * Math.sin(angleRad));
    }

    public static float lerpReverse(float start, float end, float alpha) {
        return start + alpha * (end - start);
    }

    public static float maxOf3(float a, float b, float c) {
        return Math.max(Math.max(a, b), c);
    }

    /**
     * Returns the argument with the larger magnitude, keeping its sign, and returns a on ties:
     * maxAbs(-3, 2) is -3.
     */
    public static float maxAbs(float a, float b) {
        return Math.abs(a) >= Math.abs(b) ? a : b;
    }

    public static float minOf3(float a, float b, float c) {
        return Math.min(Math.min(a, b), c);
    }

    /**
     * Adds (start, end, height) times amount to position's x, y and z in place and returns
     * position.
     */
    public static Vector3 translate(Vector3 position, float start, float end, float height, float amount) {
        return position.add(start * amount, end * amount, height * amount);
    }

    /**
     * Negative values are shifted up by whole divisors: for -7 and 3, ceil(-2.33) is -2, so the
     * result is -7 + (2 + 1) * 3 = 2.
     */
    public static float modPositive(float value, float divisor) {
        return value >= 0
            ? value % divisor
            : value + ((-(float) Math.ceil(value / divisor) + 1) * divisor);
    }

    public static Vector3 addScaledVector(Vector3 position, Vector3 delta, float amount) {
        return position.add(delta.x * amount, delta.y * amount, delta.z * amount);
    }

    /**
     * Returns target exactly once it is within maxDist, so repeated calls never overshoot: (0, 5,
     * 2) gives 2, then 4, then 5.
     */
    public static float moveTowards(float current, float target, float maxDelta) {
        if (Math.abs(current - target) <= maxDelta) {
            return target;
        }

        return current > target ? current - maxDelta : current + maxDelta;
    }

    public static float angleBetweenRad(Vector3 first, Vector3 second) {
        return (float) Math.acos(first.dot(second) / (first.len() * second.len()));
    }

    /**
     * Returns the spacing nearest to first that fits a whole number of times into second: 3 and 10
     * give round(3.33) = 3 steps of 3.333.
     */
    public static float stepSizeFor(float first, float second) {
        return second / Math.round(second / first);
    }

    public static float angleBetweenDeg(Vector3 first, Vector3 second) {
        // The cosine is clamped to [-1, 1] before acos, so rounding cannot produce NaN. 57.295776
        // is 180/pi.
        return (float) Math.acos(clamp(first.dot(second) / (first.len() * second.len()), -1, 1)) * 57.295776F;
    }

    /**
     * Characters that are not hex digits map to 0 without any error, so validate with isHexColor
     * where that matters.
     */
    public static float hexDigitValue(char value) {
        return value >= '0' && value <= '9'
            ? value - 48
            : value >= 'A' && value <= 'F'
            ? value - 65 + 10
            : value >= 'a' && value <= 'f' ? value - 97 + 10 : 0;
    }

    /**
     * Folds (y, x) into the first quadrant, reads the table, then restores the quadrant with
     * offset and signMul. Example (1, -1): x < 0 and y >= 0, so offset is -pi and signMul is -1;
     * both indices are 511, the table gives about pi/4, and (pi/4 - pi) * -1 = 3pi/4. Accuracy is
     * limited to the 512-step grid.
     */
    public static final float atan2Fast(float y, float x) {
        float signMul = -1.0f;
        float offset = 0.0f;

        if (x < 0) {
            x = -x;
            if (y < 0) {
                y = -y;
                signMul = 1.0f;
            }
            offset = -3.1415927f;
        } else if (y < 0) {
            y = -y;
        } else {
            signMul = 1.0f;
        }

        // Scaling by the larger coordinate caps both indices at GRID_SIZE - 1. For x = y = 0 the
        // product is NaN, the int cast gives index 0, and the result is 0.
        final float inverse = 1.0f
            / ((x < y ? y : x) * GRID_STEP);
        final int col_index = (int) (x * inverse);
        final int row_index = (int) (y * inverse);

        return (ATAN_TABLE[row_index * GRID_SIZE + col_index] + offset) * signMul;
    }

    /**
     * Builds the product of (n - i) / (i + 1), which also works for negative or non-integer n; k
     * <= 0 gives 1, and binomial(-2, 1) is -2.
     */
    public static float binomial(float n, int k) {
        float value = 1.0f;

        for (int i = 0; i < k; i++) {
            value *= (n - i) / (i + 1);
        }

        return value;
    }

    public static float average(float a, float b) {
        return (a + b) * 0.5f;
    }

    /**
     * Computes the normalized (c - a) x (b - a); swapping b and c flips the direction.
     */
    public static Vector3 triangleNormal(Vector3 out, Vector3 a, Vector3 b, Vector3 c) {
        out.set(c).sub(a).crs(b.x - a.x, b.y - a.y, b.z - a.z).nor();
        return out;
    }

    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    public static float power(float base, float exponent) {
        return (float) Math.pow(base, exponent);
    }

    public static Vector3 midpoint(Vector3 out, Vector3 a, Vector3 b) {
        out.set((a.x + b.x) * 0.5f, (a.y + b.y) * 0.5f, (a.z + b.z) * 0.5f);
        return out;
    }

    /**
     * Divides by axis . axis, so axis need not be unit length, but a zero axis divides by zero.
     */
    public static Vector3 projectOnto(Vector3 out, Vector3 vec, Vector3 axis) {
        out.set(axis).scl(vec.dot(axis) / axis.dot(axis));
        return out;
    }

    /**
     * "7F" gives (7 * 16 + 15) / 255 = 127 / 255. null or a length other than 2 returns 0.
     */
    public static float hexPairToFloat(String str) {
        if (str == null || str.length() != 2) {
            return 0.0F;
        }

        return (hexDigitValue(str.charAt(0)) * 16.0F + hexDigitValue(str.charAt(1))) / 255.0F;
    }

    /**
     * Wraps into (-180, 180] one whole turn per iteration: 540 becomes 180, and -180 also becomes
     * 180.
     */
    public static float normalizeDegrees(float angle) {
        for (; angle > 180.0f; angle -= 360.0f) {
        }

        while (angle <= -180.0f) {
            angle += 360.0f;
        }

        return angle;
    }

    /**
     * Clamps to [0, 1], scales to 0..255 and truncates: 0.5 gives 127, which is 7 * 16 + 15,
     * written as "7F".
     */
    public static String toHexByte(float value) {
        int intValue = (int) (clamp(value, 0.0f, 1.0f) * 255.0f);
        int remainder = intValue % 16;
        char[] digits = HEX_DIGITS;
        return "" + digits[(intValue - remainder) / 16] + digits[remainder];
    }

    /**
     * A zero angle returns out without using the pool. Otherwise libGDX's Quaternion.setFromAxis
     * takes the angle in degrees, out is rotated by it, and the quaternion goes back to the pool.
     */
    public static Matrix4 rotateMatrixAxis(Matrix4 out, float x, float y, float z, float angleDeg) {
        if (angleDeg == 0) {
            return out;
        }

        Quaternion rotation = VectorPool.quaternions.obtain();
        rotation.setFromAxis(x, y, z, angleDeg);
        out.rotate(rotation);
        VectorPool.quaternions.free(rotation);
        return out;
    }

    /**
     * Measures from +x toward +y and wraps to [0, 360): from (0, 0) to (0, 1), atan2Fast gives
     * pi/2, so 90. The differences are computed in double before they are narrowed to float.
     */
    public static float bearingDeg(double ax, double ay, double bx, double by) {
        float bearing = (float) (atan2Fast((float) (by - ay), (float) (bx - ax)) * 180.0F
            / Math.PI) % 360.0F;
        while (bearing < 0.0F) {
            bearing += 360.0F;
        }
        return bearing;
    }

    /**
     * Borrows a Rotation and a Matrix4 from VectorPool, turns the rotation into the matrix, and
     * multiplies vec in place; both objects are freed before returning. rotateVectorAxis,
     * transformVector4 and applyVectorAxis do the same and differ only in the Rotation setter they
     * call.
     */
    public static Vector3 rotateVector(Vector3 vec, float angleRad, float x, float y, float z) {
        Rotation rot = VectorPool.rotations.obtain();
        Matrix4 m = VectorPool.matrices.obtain();
        rot.setFromAngleAxis(angleRad, x, y, z);
        vec.mul(rot.toMatrix(m));
        VectorPool.rotations.free(rot);
        VectorPool.matrices.free(m);
        return vec;
    }

    /**
     * Same as bearingDeg, but the differences are taken in float.
     */
    public static float bearingDegFloat(float ax, float ay, float bx, float by) {
        float bearing = (float) (atan2Fast(by - ay, bx - ax) * 180f / Math.PI) % 360.0F;
        while (bearing < 0.0F) {
            bearing += 360.0F;
        }
        return bearing;
    }

    public static Vector3 rotateVectorAxis(Vector3 vec, Vector3 axis, float angleRad) {
        Rotation rot = VectorPool.rotations.obtain();
        Matrix4 m = VectorPool.matrices.obtain();
        rot.setFromAxis(axis, angleRad);
        vec.mul(rot.toMatrix(m));
        VectorPool.rotations.free(rot);
        VectorPool.matrices.free(m);
        return vec;
    }

    public static float magnitude(float x, float y) {
        return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    public static Vector3 transformVector4(Vector3 vec, float x, float y, float z, float angleRad) {
        Rotation rot = VectorPool.rotations.obtain();
        Matrix4 m = VectorPool.matrices.obtain();
        rot.setFromAxisAngle(x, y, z, angleRad);
        vec.mul(rot.toMatrix(m));
        VectorPool.rotations.free(rot);
        VectorPool.matrices.free(m);
        return vec;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    public static Vector3 applyVectorAxis(Vector3 out, Vector3 axis, float angleRad) {
        Rotation rot = VectorPool.rotations.obtain();
        Matrix4 m = VectorPool.matrices.obtain();
        rot.setAroundAxis(axis, angleRad);
        out.mul(rot.toMatrix(m));
        VectorPool.rotations.free(rot);
        VectorPool.matrices.free(m);
        return out;
    }

    /**
     * Marches from position along dir, comparing each sample's distance to origin with radius. A
     * hit returns the distance traveled, pulled back by at least 1.5 and floored at 0. A miss
     * returns minus the smallest distance seen, or -maxDist if no sample came closer. scratch is
     * overwritten.
     */
    public static float sphereTrace(Vector3 scratch, Vector3 origin, Vector3 position, Vector3 dir, float maxDist, float radius) {
        scratch.set(position);

        float minDist = maxDist;
        float traveled = 0.0f;

        while (traveled < maxDist) {
            // sub leaves scratch holding the offset from origin, which the step below reads before
            // scratch is reset.
            float distance = scratch.sub(origin).len();
            if (distance < radius) {
                return Math.max(0.0f, traveled - Math.max(1.5f, radius - distance));
            }

            if (distance < minDist) {
                minDist = distance;
            }

            // Each step is at least 1 unit, so the loop always reaches maxDist.
            traveled += Math.max(1.0f, scratch.dot(dir) - radius);

            scratch.set(position);
            addScaledVector(scratch, dir, traveled);
        }

        return -minDist;
    }

    /**
     * Rounds to hundredths through a double, then cuts the string two places after the point to
     * drop stray digits left by the multiplication by 0.01.
     */
    public static String formatTwoDecimals(float value) {
        String text = "" + Math.round((double) value * 100.0) * 0.01;
        int dotIndex = text.indexOf('.');

        if (dotIndex != -1) {
            text = text.substring(0, Math.min(text.length(), dotIndex + 3));
        }

        return text;
    }

    /**
     * unitDir must have length 1 for projected to be a distance along the segment. Before start
     * the result is the distance to start, past segmentLength it is the distance to the end point,
     * and otherwise it is the perpendicular distance; out ends holding the offset from that
     * nearest point.
     */
    public static float distanceToSegment(Vector3 out, Vector3 point, Vector3 start, Vector3 unitDir, float segmentLength) {
        out.set(point).sub(start);
        float projected = out.dot(unitDir);

        if (projected < 0.0f) {
            return out.len();
        }

        if (projected > segmentLength) {
            out.sub(unitDir.x * segmentLength, unitDir.y * segmentLength, unitDir.z * segmentLength);
        } else {
            out.sub(unitDir.x * projected, unitDir.y * projected, unitDir.z * projected);
        }
        return out.len();
    }

    /**
     * Whole numbers keep ".0", as in "36.0", and extra digits from the multiplication by 0.1 are
     * cut after the first decimal.
     */
    public static String formatOneDecimal(float value) {
        String text = "" + Math.round((double) value * 10.0) * 0.1;
        int dotIndex = text.indexOf('.');

        if (dotIndex != -1) {
            text = text.substring(0, Math.min(text.length(), dotIndex + 2));
        }

        return text;
    }

    /**
     * max is applied last, so when min exceeds max the result is min.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }

    public static float ceilTo(float value, float step) {
        return (float) Math.ceil(value / step) * step;
    }

    public static String formatThreeDecimals(float value) {
        String text = "" + Math.round((double) value * 1000.0) * 0.001;
        int dotIndex = text.indexOf('.');

        if (dotIndex != -1) {
            text = text.substring(0, Math.min(text.length(), dotIndex + 4));
        }

        return text;
    }

    public static int sign(float value) {
return value > 0
                ? 1
                : value == 0
                ? 0 : -1;
    }

    public static int clampInt(int value, int min, int max) {
        return Math.max(Math.min(value, max), min);
    }

    /**
     * Limits x smoothly at minWidth. It returns x below minWidth - edgeWidth and minWidth above
     * minWidth + edgeWidth, and blends between them. Example: x = 10, minWidth = 10, edgeWidth = 2
     * gives value 0.5, so 10 + 0.5 * 0 - 2 * 0.25 = 9.5.
     */
    public static float smoothStep(float x, float minWidth, float edgeWidth) {
        float value = clamp((x - minWidth) * 0.5f / edgeWidth + 0.5f, 0.0f, 1.0f);
        return lerpReverse(x, minWidth, value) - edgeWidth * value * (1.0f - value);
    }

    public static Vector3 projectOntoPlane(Vector3 out, Vector3 v, Vector3 planePoint, Vector3 planeNormal) {
        float distanceAlongNormal = out.set(v).sub(planePoint).dot(planeNormal.nor());
        return out.set(planePoint).add(planeNormal.scl(distanceAlongNormal));
    }

    /**
     * The result is an approximation, not the exact root.
     */
    public static float fastSqrt(float value) {
        // halves the exponent bits of the double representation
        final long result = ((Double.doubleToLongBits(value) - 4503599627370496L) >> 1) + 2305843009213693952L;
        return (float) Double.longBitsToDouble(result);
    }

    public static Color setColorFromFloatBits(Color out, float value) {
        // Unpacks the packed float into an int, then reverses the channel order that
        // Color.set(int) assigned, so r, g, b and a end up in their own fields.
        return out.set(NumberUtils.floatToIntColor(value)).set(out.a, out.b, out.g, out.r);
    }

    /**
     * value is minutes with a fraction; the fraction becomes truncated, zero-padded seconds, so
     * 2.5 gives "2:30".
     */
    public static String formatMinutesSeconds(float value) {
        StringBuilder builder = new StringBuilder();
        builder.append((int) value).append(':');
        int seconds = (int) (fraction(value) * 60.0f);
        if (seconds < 10) {
            builder.append('0');
        }
        builder.append(seconds);
        return builder.toString();
    }

    /**
     * Invalid input leaves out unchanged. Alpha comes from the fourth pair only when the string
     * has 8 characters and alphaFirst is true; otherwise alpha is 1.
     */
    public static Color parseHexColor(Color out, String hex, boolean alphaFirst) {
        if (!isHexColor(hex)) {
            return out;
        }

        out.r = hexPairToFloat(hex.substring(0, 2));
        out.g = hexPairToFloat(hex.substring(2, 4));
        out.b = hexPairToFloat(hex.substring(4, 6));
        out.a = hex.length() == 8 && alphaFirst
            ? hexPairToFloat(hex.substring(6, 8))
            : 1.0f;
        return out;
    }

    /**
     * value is seconds, truncated. Hours appear only when nonzero: 3725 gives 5 s, 62 % 60 = 2 min
     * and (3725 - 120 - 5) / 3600 = 1 h, so "1:02:05", while 125 gives "2:05".
     */
    public static String formatDuration(float value) {
        int seconds = (int) value;
        int remainingSeconds = seconds % 60;
        int minutes = (seconds - remainingSeconds) / 60 % 60;
        int hours = (seconds - minutes * 60 - remainingSeconds) / 3600;

        String durationText = (remainingSeconds < 10 ? ":0" : ":") + remainingSeconds;
        if (hours == 0) {
            return minutes + durationText;
        }
        return hours + (minutes < 10 ? ":0" + minutes : ":" + minutes) + durationText;
    }

    public static String toHexRgb(float r, float g, float b) {
        return toHexByte(r) + toHexByte(g) + toHexByte(b);
    }

    /**
     * Reverses the scaling in formatSpeed: 36 km/h with any unit other than 1 gives 10 m/s.
     */
    public static float convertSpeedToMs(float displayedSpeed, int unit) {
        return displayedSpeed / (unit == 1 ? 2.23694f : 3.6f);
    }

    public static String toHexRgba(float r, float g, float b, float a) {
        return toHexByte(r)
            + toHexByte(g)
            + toHexByte(b)
            + toHexByte(a);
    }

    /**
     * Subtracts vlue's projection onto onTo, leaving the perpendicular part. The projection lives
     * in a pooled vector that is freed before returning.
     */
    public static Vector3 rejectFrom(Vector3 out, Vector3 vlue, Vector3 onTo) {
        Vector3 snapshot = VectorPool.Vector3Pool.obtain();
        out.set(vlue);

        projectOnto(snapshot, vlue, onTo);
        out.sub(snapshot);

        VectorPool.Vector3Pool.free(snapshot);
        return out;
    }

    /**
     * Adds onto out's current value instead of replacing it, so out works as an accumulator,
     * unlike setWeighted.
     */
    public static Vector3 addWeighted(Vector3 out, Vector3 a, float aWeight, Vector3 b, float bWeight) {
        out.x += a.x * aWeight + b.x * bWeight;
        out.y += a.y * aWeight + b.y * bWeight;
        out.z += a.z * aWeight + b.z * bWeight;
        return out;
    }

    /**
     * Zero total weight returns out unchanged instead of dividing by zero. Example: (0,0,0) with
     * weight 1 and (4,0,0) with weight 3 give (12,0,0) / 4 = (3,0,0).
     */
    public static Vector3 setWeighted(Vector3 out, Vector3 a, float aWeight, Vector3 b, float bWeight) {
        float total = aWeight + bWeight;
        if (total == 0.0f) {
            return out;
        }

        return out.set(
            a.x * aWeight + b.x * bWeight,
            a.y * aWeight + b.y * bWeight,
            a.z * aWeight + b.z * bWeight
        ).scl(1.0f / total);
    }

    /**
     * 57.29578 is 180/pi.
     */
    public static float toDegrees(float radians) {
        return radians * 57.29578F;
    }
}
