// Stand-in of the game server's player component: holds the player's HUDs.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Player implements Component<EntityStore> {
    private final HudManager hudManager = new HudManager();

    public static ComponentType<EntityStore, Player> getComponentType() {
        return EntityStore.REGISTRY.getComponentType(Player.class);
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    @Override
    public Component<EntityStore> clone() {
        return this;
    }
}
