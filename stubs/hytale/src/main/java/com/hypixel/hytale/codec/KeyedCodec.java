// Stand-in of the game server's codec API: a codec bound to one key of a JSON object.
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    /** The decoded value, or null when the key is absent. */
    public T get(JsonObject json) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : codec.decode(element);
    }
}
