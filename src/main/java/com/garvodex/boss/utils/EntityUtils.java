package com.garvodex.boss.utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/**
 * Small entity / ref helpers used across the boss module.
 *
 * <p>Refs are validated before {@code ref.getStore()} is touched, so
 * callers holding a ref to an entity that no longer exists get
 * {@code null} instead of a failure.
 */
public final class EntityUtils {

    private EntityUtils() {}

    /**
     * Resolves the player UUID for a {@link PlayerRef}, or {@code null}
     * if no valid entity is attached.
     */
    public static UUID getUuid(PlayerRef playerRef) {
        if (playerRef == null) {
            return null;
        }
        // This delegates so that a null or stale reference gets the same validity check.
        return getUuid(playerRef.getReference());
    }

    /**
     * Resolves the entity UUID for an {@link EntityStore} ref. Returns
     * {@code null} when the ref is invalid or has no UUID component.
     */
    public static UUID getUuid(Ref<EntityStore> ref) {
        // Validity is checked before getStore() so that a ref to a removed entity yields null
        // instead of failing.
        if (ref == null || !ref.isValid()) {
            return null;
        }
        Store<EntityStore> store = ref.getStore();
        UUIDComponent comp = store.getComponent(ref, UUIDComponent.getComponentType());
        return comp == null ? null : comp.getUuid();
    }
}
