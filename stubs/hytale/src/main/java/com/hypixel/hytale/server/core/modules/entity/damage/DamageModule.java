// Stand-in of the game server's damage module; applyDamage is the host's damage path.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

public final class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();

    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>("FilterDamage");

    public static DamageModule get() {
        return INSTANCE;
    }

    public SystemGroup<EntityStore> getFilterDamageGroup() {
        return filterDamageGroup;
    }

    /**
     * Runs the damage systems for the target, then lowers its health unless the damage was cancelled. At 0 a
     * DeathComponent is put and a dead NPC is removed. Returns the health taken.
     */
    public float applyDamage(Store<EntityStore> store, Ref<EntityStore> target, Damage damage) {
        store.invoke(target, damage);
        EntityStatMap stats = store.getComponent(target, EntityStatMap.getComponentType());
        if (damage.isCancelled() || stats == null) return 0.0f;
        EntityStatValue health = stats.get(DefaultEntityStatTypes.getHealth());
        float before = health.get();
        stats.setStatValue(DefaultEntityStatTypes.getHealth(), before - damage.getAmount());
        if (health.get() <= 0.0f && store.getComponent(target, DeathComponent.getComponentType()) == null) {
            store.putComponent(target, DeathComponent.getComponentType(), new DeathComponent());
            if (store.getComponent(target, NPCEntity.getComponentType()) != null) store.removeEntity(target, RemoveReason.REMOVE);
        }
        return before - health.get();
    }
}
