// Stand-in of the game server's chat message: a translation key shown as the text the asset packs give it.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.asset.AssetPacks;

public final class Message {
    private final String translationKey;
    private String color;

    private Message(String translationKey) {
        this.translationKey = translationKey;
    }

    public static Message translation(String key) {
        return new Message(key);
    }

    public Message color(String color) {
        this.color = color;
        return this;
    }

    /** The translated text, or the raw key when no language file holds it. */
    public String getText() {
        return AssetPacks.translate(translationKey);
    }

    public String getColor() {
        return color;
    }
}
