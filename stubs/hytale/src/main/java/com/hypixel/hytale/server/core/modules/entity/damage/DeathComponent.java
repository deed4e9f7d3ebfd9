// Stand-in of the game server's death marker, put on an entity whose health reaches 0.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DeathComponent implements Component<EntityStore> {
    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return EntityStore.REGISTRY.getComponentType(DeathComponent.class);
    }

    @Override
    public Component<EntityStore> clone() {
        return new DeathComponent();
    }
}
