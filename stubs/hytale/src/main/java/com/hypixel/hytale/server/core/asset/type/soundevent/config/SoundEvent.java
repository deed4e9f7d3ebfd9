// Stand-in of the game server's sound event asset (game content the host registers).
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

public final class SoundEvent {
    private static final DefaultAssetMap<String, SoundEvent> ASSET_MAP = new DefaultAssetMap<>();

    public static DefaultAssetMap<String, SoundEvent> getAssetMap() {
        return ASSET_MAP;
    }
}
