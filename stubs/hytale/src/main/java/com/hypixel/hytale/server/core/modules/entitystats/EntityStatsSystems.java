// Stand-in of the game server's stat systems.
package com.hypixel.hytale.server.core.modules.entitystats;

public final class EntityStatsSystems {
    private EntityStatsSystems() {}

    /** Marks a system that changes stat values. */
    public interface StatModifyingSystem {
    }
}
