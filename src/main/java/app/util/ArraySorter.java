/*
 * Sorts a libGDX Array in place by the comparator, using the library's shared Sort instance.
 */
package app.util;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Sort;

import java.util.Comparator;

public class ArraySorter {
    public static <T> void sort(Array<T> array, Comparator<? super T> comparator) {
        Sort.instance().sort(array, comparator);
    }
}
