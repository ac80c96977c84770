package com.bralaro.manager;

import java.util.HashMap;

/**
 * A map whose calls take one lock, so QDeviceManager's worker thread and its callers can share
 * the device cache. Null values are kept like any other.
 */
public class BlockingMap<K, V> {
    private final HashMap<K, V> map = new HashMap<K, V>();

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized V get(Object key) {
        return map.get(key);
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
