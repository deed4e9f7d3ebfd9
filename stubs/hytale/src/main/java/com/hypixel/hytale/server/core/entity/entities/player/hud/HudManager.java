// Stand-in of the game server's HUD manager: a player's custom HUDs by key.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HudManager {
    private final Map<String, CustomUIHud> customHuds = new ConcurrentHashMap<>();

    public CustomUIHud getCustomHud(String key) {
        return customHuds.get(key);
    }

    /** Shows the HUD: its build() commands are applied at once. */
    public void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        hud.show();
        customHuds.put(hud.getKey(), hud);
    }

    public void removeCustomHud(PlayerRef playerRef, String key) {
        customHuds.remove(key);
    }
}
