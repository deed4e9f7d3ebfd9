/*
 * Hides a player's boss bars when that player dies. The system fires when a DeathComponent is
 * added to a matching entity. It looks up the entity's UUID and asks BossHudService to hide every
 * bar for that UUID. The query is limited to entities with a Player component and cached once that
 * component type resolves. Updates to an existing DeathComponent, and its removal, do nothing.
 */
package com.garvodex.boss.hud;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.garvodex.boss.utils.EntityUtils;

import java.util.UUID;

/**
 * Death listener for players: when a player dies, hides all of that player's
 * boss bars.
 */
public final class BossHudCleanup extends DeathSystems.OnDeathSystem {

    private final BossHudService huds;
    /**
     * Null until Player.getComponentType() returns a type. After that, the cached query is reused
     * on every call.
     */
    private Query<EntityStore> query;

    public BossHudCleanup(BossHudService huds) {
        this.huds = huds;
    }

    @Override
    public ComponentType<EntityStore, DeathComponent> componentType() {
        return DeathComponent.getComponentType();
    }

    @Override
    public Query<EntityStore> getQuery() {
        if (query != null) return query;
        ComponentType<EntityStore, Player> playerType = Player.getComponentType();
        if (playerType != null) {
            query = Query.and(playerType);
            return query;
        }
        // This fallback is not cached, so a later call can still build the Player query.
        return Query.any();
    }

    @Override
    public void onComponentAdded(Ref<EntityStore> ref, DeathComponent death,
                                 Store<EntityStore> store, CommandBuffer<EntityStore> cmd) {
        // If no UUID can be read for the entity, no bars are hidden.
        UUID uuid = EntityUtils.getUuid(ref);
        if (uuid != null) huds.hideAllForPlayer(uuid);
    }

    @Override
    public void onComponentSet(Ref<EntityStore> ref, DeathComponent oldC, DeathComponent newC,
                               Store<EntityStore> store, CommandBuffer<EntityStore> cmd) {
    }

    @Override
    public void onComponentRemoved(Ref<EntityStore> ref, DeathComponent death,
                                   Store<EntityStore> store, CommandBuffer<EntityStore> cmd) {
    }
}
