// Stand-in of the game server's codec API (the game can't be had here): decodes JSON through gson.
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public interface Codec<T> {
    Codec<String> STRING = JsonElement::getAsString;
    Codec<Float> FLOAT = JsonElement::getAsFloat;
    Codec<Double> DOUBLE = JsonElement::getAsDouble;
    Codec<Integer> INTEGER = JsonElement::getAsInt;
    Codec<Long> LONG = JsonElement::getAsLong;
    Codec<Boolean> BOOLEAN = JsonElement::getAsBoolean;

    T decode(JsonElement json);

    default T decode(String json) {
        return decode(JsonParser.parseString(json));
    }
}
