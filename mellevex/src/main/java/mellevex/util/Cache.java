/*
 * Keeps up to maxSize values in put order, each stamped with the time it was put. get drops an
 * entry older than timeout milliseconds and reports a miss, and put evicts the earliest-put entry
 * when the cache is full. Every method synchronizes on the cache, so one instance can be shared
 * between threads.
 */
package mellevex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache: an entry older than the timeout is gone, and when the cache is full the oldest
 * entry makes room for a new one.
 */
public class Cache<K, V> {
    private final int maxSize;
    private final long timeout;
    private final LinkedHashMap<K, Entry<V>> map = new LinkedHashMap<K, Entry<V>>();

    private static class Entry<V> {
        final V value;
        final long time;

        Entry(V value, long time) {
            this.value = value;
            this.time = time;
        }
    }

    public Cache(int maxSize, long timeout) {
        this.maxSize = maxSize;
        this.timeout = timeout;
    }

    public synchronized V get(K key) {
        Entry<V> e = map.get(key);
        if (e == null) {
            return null;
        }
        // Entries expire only here, on read; an expired entry stays in the map until it is read or
        // evicted.
        if (System.currentTimeMillis() - e.time > timeout) {
            map.remove(key);
            return null;
        }
        return e.value;
    }

    public synchronized void put(K key, V value) {
        // Removing first makes a re-put move the key to the newest position, and the key is not
        // counted against the size. With maxSize 2 holding a and b, put(c) evicts a.
        map.remove(key);
        if (map.size() >= maxSize) {
            Iterator<Map.Entry<K, Entry<V>>> oldest = map.entrySet().iterator();
            if (oldest.hasNext()) {
                oldest.next();
                oldest.remove();
            }
        }
        map.put(key, new Entry<V>(value, System.currentTimeMillis()));
    }

    public synchronized void invalidate(K key) {
        map.remove(key);
    }
}
