package com.garvodex.cracker;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * Stateless marker component identifying the Cracker entity. The
 * {@code TYPE} field is populated once the component is registered.
 */
public final class CrackerMarkerComponent implements Component<EntityStore> {

    /**
     * Static and non-final, so this is null until registration assigns it. Reads before that see
     * null.
     */
    public static ComponentType<EntityStore, CrackerMarkerComponent> TYPE;

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        // There is no state, so a fresh instance is a complete copy.
        return new CrackerMarkerComponent();
    }
}
