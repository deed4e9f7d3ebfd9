// Stand-in of the game server's asset map: assets by key, each with an index from 1 up (0 is "none").
package com.hypixel.hytale.assetstore.map;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultAssetMap<K, T> {
    private final Map<K, T> assets = new ConcurrentHashMap<>();
    private final Map<K, Integer> indexes = new ConcurrentHashMap<>();

    public T getAsset(K key) {
        return key == null ? null : assets.get(key);
    }

    /** Integer.MIN_VALUE for an unknown key. */
    public int getIndex(K key) {
        return getIndexOrDefault(key, Integer.MIN_VALUE);
    }

    public int getIndexOrDefault(K key, int defaultValue) {
        Integer index = key == null ? null : indexes.get(key);
        return index == null ? defaultValue : index;
    }

    public synchronized void put(K key, T asset) {
        assets.put(key, asset);
        indexes.putIfAbsent(key, indexes.size() + 1);
    }
}
