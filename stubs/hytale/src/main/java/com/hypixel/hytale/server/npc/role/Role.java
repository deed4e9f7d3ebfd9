// Stand-in of the game server's NPC role (game content the host registers): id, max health, states, mountable.
package com.hypixel.hytale.server.npc.role;

import java.util.List;

public final class Role {
    private final String id;
    private final float maxHealth;
    private final boolean mountable;
    private final List<String> states;

    public Role(String id, float maxHealth, boolean mountable, String... states) {
        this.id = id;
        this.maxHealth = maxHealth;
        this.mountable = mountable;
        this.states = List.of(states);
    }

    public String getId() {
        return id;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public boolean isMountable() {
        return mountable;
    }

    /** The main states by index; an NPC starts in the first. */
    public List<String> getStates() {
        return states;
    }
}
