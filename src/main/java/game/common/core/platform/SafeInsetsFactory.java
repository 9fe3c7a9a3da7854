package game.common.core.platform;

import game.common.core.layout.SafeInsets;

/**
 * The platform's source of safe insets. The platform pushes new insets on its own thread once they
 * are known; until then the game reads createInsets().
 */
public abstract class SafeInsetsFactory {
    private volatile SafeInsets insets;

    public abstract SafeInsets createInsets();

    public void setInsets(SafeInsets insets) {
        this.insets = insets;
    }

    public SafeInsets getInsets() {
        // Read the volatile field once, so a push from the platform thread between the check and
        // the return cannot make this return null.
        SafeInsets current = insets;
        return current != null ? current : createInsets();
    }
}
