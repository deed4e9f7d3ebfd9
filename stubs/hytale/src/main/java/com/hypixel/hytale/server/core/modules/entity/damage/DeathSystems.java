// Stand-in of the game server's death systems.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DeathSystems {
    private DeathSystems() {}

    /** Told when a DeathComponent is put on a matching entity. */
    public abstract static class OnDeathSystem extends RefChangeSystem<EntityStore, DeathComponent> {
    }
}
