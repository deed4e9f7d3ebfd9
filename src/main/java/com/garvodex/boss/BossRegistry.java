/*
 * Looks up an NPC type's boss-bar settings in the shared boss asset map. It returns null for a
 * null id, an unset map or an unknown asset.
 */
package com.garvodex.boss;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

public final class BossRegistry {

    public BossAsset.BossBarConfig get(final String npcTypeId) {
        if (npcTypeId == null) return null;
        DefaultAssetMap<String, BossAsset> map = BossAsset.getAssetMap();
        if (map == null) return null;
        BossAsset asset = map.getAsset(npcTypeId);
        return asset == null ? null : asset.getBossBar();
    }
}
