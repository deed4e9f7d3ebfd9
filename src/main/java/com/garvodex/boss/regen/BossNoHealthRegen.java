package com.garvodex.boss.regen;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Marker component that prevents a boss from regaining health via NPC stat regen.
 *
 * <p>The saved health is stored as Float (nullable) to distinguish "never saved" from "saved 0".
 */
public final class BossNoHealthRegen implements Component<EntityStore> {
    /**
     * Overwritten every tick by the pre-regen capture. Null also when the entity has no health
     * stat, so the restore step skips it.
     */
    public Float savedHealth;

    public BossNoHealthRegen() {}

    /**
     * Copy constructor for clone, so a cloned marker keeps the last captured health.
     */
    private BossNoHealthRegen(BossNoHealthRegen other) {
        this.savedHealth = other.savedHealth;
    }

    @Override
    public Component<EntityStore> clone() {
        return new BossNoHealthRegen(this);
    }
}
