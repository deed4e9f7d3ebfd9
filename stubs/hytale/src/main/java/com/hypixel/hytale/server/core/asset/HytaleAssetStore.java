// Stand-in of the game server's asset store builder.
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.function.Function;

public final class HytaleAssetStore<K, T, M extends DefaultAssetMap<K, T>> extends AssetStore<K, T, M> {

    private HytaleAssetStore(M assetMap, String path, AssetBuilderCodec<K, T> codec, Function<T, K> keyFunction) {
        super(assetMap, path, codec, keyFunction);
    }

    public static <K, T, M extends DefaultAssetMap<K, T>> Builder<K, T, M> builder(Class<T> type, M assetMap) {
        return new Builder<>(assetMap);
    }

    public static final class Builder<K, T, M extends DefaultAssetMap<K, T>> {
        private final M assetMap;
        private String path;
        private AssetBuilderCodec<K, T> codec;
        private Function<T, K> keyFunction;

        private Builder(M assetMap) {
            this.assetMap = assetMap;
        }

        public Builder<K, T, M> setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder<K, T, M> setCodec(AssetBuilderCodec<K, T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<K, T, M> setKeyFunction(Function<T, K> keyFunction) {
            this.keyFunction = keyFunction;
            return this;
        }

        public HytaleAssetStore<K, T, M> build() {
            return new HytaleAssetStore<>(assetMap, path, codec, keyFunction);
        }
    }
}
