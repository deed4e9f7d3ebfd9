// Stand-in of the game server's transform component: an entity's position.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class TransformComponent implements Component<EntityStore> {
    private final Vector3d position;

    public TransformComponent(Vector3d position) {
        this.position = new Vector3d(position);
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return EntityStore.REGISTRY.getComponentType(TransformComponent.class);
    }

    /** The live position: moving an entity is setting it. */
    public Vector3d getPosition() {
        return position;
    }

    @Override
    public Component<EntityStore> clone() {
        return new TransformComponent(position);
    }
}
