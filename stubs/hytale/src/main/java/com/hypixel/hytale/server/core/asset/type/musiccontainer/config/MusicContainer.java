// Stand-in of the game server's music container asset (game content the host registers).
package com.hypixel.hytale.server.core.asset.type.musiccontainer.config;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

public final class MusicContainer {
    private static final DefaultAssetMap<String, MusicContainer> ASSET_MAP = new DefaultAssetMap<>();

    public static DefaultAssetMap<String, MusicContainer> getAssetMap() {
        return ASSET_MAP;
    }
}
