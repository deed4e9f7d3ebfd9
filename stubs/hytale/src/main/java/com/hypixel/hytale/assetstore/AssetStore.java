// Stand-in of the game server's asset store: decodes asset files into its map, keyed by the key function.
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.google.gson.JsonElement;

import java.util.function.Function;

public class AssetStore<K, T, M extends DefaultAssetMap<K, T>> {
    private final M assetMap;
    private final String path;
    private final AssetBuilderCodec<K, T> codec;
    private final Function<T, K> keyFunction;

    protected AssetStore(M assetMap, String path, AssetBuilderCodec<K, T> codec, Function<T, K> keyFunction) {
        this.assetMap = assetMap;
        this.path = path;
        this.codec = codec;
        this.keyFunction = keyFunction;
    }

    public M getAssetMap() {
        return assetMap;
    }

    /** Folder under Server/ of an asset pack that holds this store's files. */
    public String getPath() {
        return path;
    }

    public void load(String fileKey, JsonElement json) {
        T asset = codec.decode(fileKey, json, new AssetExtraInfo.Data());
        assetMap.put(keyFunction.apply(asset), asset);
    }
}
