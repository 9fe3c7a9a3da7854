package c.b.a.l;

import java.util.List;

public class ListUtils {
    public static <T> int indexOf(List<T> list, T value) {
        // Matches with equals and gives -1 when the value is absent, which setAt then ignores.
        return list.indexOf(value);
    }

    /**
     * Sets the element at index; an index outside the list (such as -1 for a name not found) is
     * ignored.
     */
    public static <T> void setAt(List<T> list, T value, int index) {
        if (index >= 0 && index < list.size()) {
            list.set(index, value);
        }
    }
}
