// Stand-in of the game server's entity UUID component.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public final class UUIDComponent implements Component<EntityStore> {
    private final UUID uuid;

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return EntityStore.REGISTRY.getComponentType(UUIDComponent.class);
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public Component<EntityStore> clone() {
        return new UUIDComponent(uuid);
    }
}
