// Stand-in of the game server's asset API: an asset loaded from JSON into a map, known by its id.
package com.hypixel.hytale.assetstore.map;

public interface JsonAssetWithMap<K, M> {
    K getId();
}
