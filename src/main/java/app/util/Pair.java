/*
 * Holds two values: the first is fixed, the second can be replaced; OrderedMap yields its entries
 * as these.
 */
package app.util;

public class Pair<A, B> {
    private final A first;
    private B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setSecond(B second) {
        this.second = second;
    }
}
