// Stand-in of the game server's projectile config asset (game content the host registers).
package com.hypixel.hytale.server.core.modules.projectile.config;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

public final class ProjectileConfig {
    private static final DefaultAssetMap<String, ProjectileConfig> ASSET_MAP = new DefaultAssetMap<>();

    private final String id;

    public ProjectileConfig(String id) {
        this.id = id;
    }

    public static DefaultAssetMap<String, ProjectileConfig> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }
}
