package app.engine.core.util;

/**
 * Four values held together (a grid cell's label, colour, button and icon).
 */
public class JsonHelper<A, B, C, D> extends Sample<A, B, C> {
    /**
     * Fixed at construction like the three inherited values; null is stored as given.
     */
    private final D fourth;

    public JsonHelper(A first, B second, C third, D fourth) {
        super(first, second, third);
        this.fourth = fourth;
    }

    public D getFourth() {
        return fourth;
    }
}
