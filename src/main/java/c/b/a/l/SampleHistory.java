package c.b.a.l;

/**
 * The last samples of a ride value, kept in a fixed-size ring.
 */
public class SampleHistory {
    private final float[] samples;
    private int next;

    public SampleHistory(int capacity) {
        samples = new float[capacity];
    }

    public void reset(float fill) {
        java.util.Arrays.fill(samples, fill);
        next = 0;
    }

    public void add(float value) {
        samples[next] = value;
        // Wraps to 0 after the last slot and overwrites the oldest sample; with capacity 3 the
        // slots go 0, 1, 2, 0.
        next = (next + 1) % samples.length;
    }
}
