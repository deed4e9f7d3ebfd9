// Stand-in of the game server's AmbienceFX asset (game content the host registers): names its music container.
package com.hypixel.hytale.server.core.asset.type.ambiencefx.config;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.asset.type.musiccontainer.config.MusicContainer;

public final class AmbienceFX {
    private static final DefaultAssetMap<String, AmbienceFX> ASSET_MAP = new DefaultAssetMap<>();

    private final String musicContainerId;

    public AmbienceFX(String musicContainerId) {
        this.musicContainerId = musicContainerId;
    }

    public static DefaultAssetMap<String, AmbienceFX> getAssetMap() {
        return ASSET_MAP;
    }

    /** Negative when the container is unknown. */
    public int getMusicContainerIndex() {
        return MusicContainer.getAssetMap().getIndex(musicContainerId);
    }
}
