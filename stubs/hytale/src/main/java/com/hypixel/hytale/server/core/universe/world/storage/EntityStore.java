// Stand-in of the game server's entity store of a world.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

public final class EntityStore {
    /** The one registry of component types and systems. */
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(REGISTRY, this);
    }

    public World getWorld() {
        return world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    /** Null when no entity of this store has the UUID. */
    public Ref<EntityStore> getRefFromUUID(UUID uuid) {
        for (Ref<EntityStore> ref : store.getEntities(UUIDComponent.getComponentType())) {
            if (uuid.equals(store.getComponent(ref, UUIDComponent.getComponentType()).getUuid())) return ref;
        }
        return null;
    }
}
