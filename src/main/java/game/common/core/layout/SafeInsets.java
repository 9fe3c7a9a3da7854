package game.common.core.layout;

/**
 * The screen edges, in pixels, that a cutout or rounded corner keeps content away from.
 */
public class SafeInsets {
    public int top;
    public int right;
    public int bottom;
    public int left;

    /**
     * All four edges start at zero, so content may reach every edge until they are set.
     */
    public SafeInsets() {
    }

    public SafeInsets(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }
}
