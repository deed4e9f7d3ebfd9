// Stand-in of the game server's codec API: picks the codec registered for a JSON object's "Type".
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TypeMapCodec<T> implements Codec<T> {
    private final Map<String, Codec<? extends T>> codecs = new ConcurrentHashMap<>();

    public <C extends T> void register(String id, Class<C> type, Codec<C> codec) {
        codecs.put(id, codec);
    }

    @Override
    public T decode(JsonElement json) {
        String id = json.getAsJsonObject().get("Type").getAsString();
        Codec<? extends T> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("No codec registered for Type " + id);
        return codec.decode(json);
    }
}
