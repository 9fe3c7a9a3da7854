/*
 * Wraps a LinkedHashMap; iteration hands out a fresh list of pairs copied from it.
 */
package app.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that iterates its entries in the order the keys were first put.
 */
public class OrderedMap<K, V> implements Iterable<Pair<K, V>> {
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>();

    public void put(K key, V value) {
        map.put(key, value);
    }

    public V get(K key) {
        return map.get(key);
    }

    /**
     * Matches values by identity, not equals; with duplicate values the earliest key wins, and no
     * match gives null.
     */
    public K keyFor(V value) {
        for (Map.Entry<K, V> e : map.entrySet()) {
            if (e.getValue() == value) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public Iterator<Pair<K, V>> iterator() {
        // Because these are copies, setSecond on a yielded pair never reaches the map.
        List<Pair<K, V>> pairs = new ArrayList<>();
        for (Map.Entry<K, V> e : map.entrySet()) {
            pairs.add(new Pair<>(e.getKey(), e.getValue()));
        }
        return pairs.iterator();
    }
}
