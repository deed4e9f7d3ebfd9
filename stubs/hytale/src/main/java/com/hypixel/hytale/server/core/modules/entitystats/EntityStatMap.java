// Stand-in of the game server's stat map: an entity's stats by index (health only).
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class EntityStatMap implements Component<EntityStore> {
    private final EntityStatValue health;

    public EntityStatMap(float health, float maxHealth) {
        this.health = new EntityStatValue(health, maxHealth);
    }

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return EntityStore.REGISTRY.getComponentType(EntityStatMap.class);
    }

    public EntityStatValue get(int index) {
        return index == DefaultEntityStatTypes.getHealth() ? health : null;
    }

    /** Clamped to 0..max. */
    public void setStatValue(int index, float value) {
        EntityStatValue stat = get(index);
        if (stat != null) stat.set(value);
    }

    public void maximizeStatValue(int index) {
        EntityStatValue stat = get(index);
        if (stat != null) stat.set(stat.getMax());
    }

    @Override
    public Component<EntityStore> clone() {
        return new EntityStatMap(health.get(), health.getMax());
    }
}
