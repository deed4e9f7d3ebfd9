// Stand-in of the game server's asset codec: decodes an asset and gives it its key and extra info.
package com.hypixel.hytale.assetstore.codec;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.function.BiConsumer;
import java.util.function.Function;

public final class AssetBuilderCodec<K, T> {
    private final BuilderCodec<T> codec;
    private final Codec<K> keyCodec;
    private final BiConsumer<T, K> keySetter;
    private final BiConsumer<T, AssetExtraInfo.Data> dataSetter;

    private AssetBuilderCodec(BuilderCodec<T> codec, Codec<K> keyCodec, BiConsumer<T, K> keySetter,
                              BiConsumer<T, AssetExtraInfo.Data> dataSetter) {
        this.codec = codec;
        this.keyCodec = keyCodec;
        this.keySetter = keySetter;
        this.dataSetter = dataSetter;
    }

    public static <K, T> AssetBuilderCodec<K, T> wrap(BuilderCodec<T> codec, Codec<K> keyCodec,
                                                      BiConsumer<T, K> keySetter, Function<T, K> keyGetter,
                                                      BiConsumer<T, AssetExtraInfo.Data> dataSetter,
                                                      Function<T, AssetExtraInfo.Data> dataGetter) {
        return new AssetBuilderCodec<>(codec, keyCodec, keySetter, dataSetter);
    }

    public T decode(String fileKey, JsonElement json, AssetExtraInfo.Data data) {
        T asset = codec.decode(json);
        keySetter.accept(asset, keyCodec.decode(new JsonPrimitive(fileKey)));
        dataSetter.accept(asset, data);
        return asset;
    }
}
