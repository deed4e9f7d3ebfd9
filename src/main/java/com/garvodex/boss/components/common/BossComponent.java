/*
 * Per-entity boss state: a boss type id plus the set of attacker UUIDs. The copy constructor gives
 * each clone its own attacker set, so an attacker added to the clone does not appear in the
 * original, and the reverse holds too.
 */
package com.garvodex.boss.components.common;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class BossComponent implements Component<EntityStore> {

    private String bossTypeId;
    private final Set<UUID> attackers = new HashSet<>();

    public BossComponent() {
    }

    public BossComponent(String bossTypeId) {
        this.bossTypeId = bossTypeId;
    }

    private BossComponent(BossComponent other) {
        this.bossTypeId = other.bossTypeId;
        this.attackers.addAll(other.attackers);
    }

    public String getBossTypeId() {
        return bossTypeId;
    }

    public Set<UUID> getAttackers() {
        return attackers;
    }

    public void addAttacker(UUID uuid) {
        // Null UUIDs are skipped, and adding a UUID already in the set leaves it unchanged.
        if (uuid != null) attackers.add(uuid);
    }

    @Override
    public Component<EntityStore> clone() {
        return new BossComponent(this);
    }
}
