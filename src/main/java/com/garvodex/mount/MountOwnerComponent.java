/*
 * Component that records a single owner UUID on an entity and saves it under the string key
 * "OwnerUuid". MountSpawnInteraction attaches it to the NPCs it summons. MountStateSystem uses it
 * as a query filter and to find the mount's owner.
 */
package com.garvodex.mount;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/**
 * Marca una entidad NPC invocada vía {@link MountSpawnInteraction} con el UUID de su dueño.
 */
public final class MountOwnerComponent implements Component<EntityStore> {

    /**
     * A null owner is written as "" and read back through parseUuid. That maps blank or malformed
     * text to null instead of failing the whole decode.
     */
    public static final BuilderCodec<MountOwnerComponent> CODEC = BuilderCodec.builder(
        MountOwnerComponent.class, MountOwnerComponent::new
    ).append(
        new KeyedCodec<>("OwnerUuid", Codec.STRING),
        (c, v) -> c.ownerUuid = parseUuid(v),
        c -> c.ownerUuid != null ? c.ownerUuid.toString() : ""
    ).add().build();

    /**
     * Assigned outside this class when the component is registered. Both MountSpawnInteraction and
     * MountStateSystem check it for null before putting or reading the component.
     */
    public static ComponentType<EntityStore, MountOwnerComponent> TYPE;

    private static UUID parseUuid(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }

    private UUID ownerUuid;

    public MountOwnerComponent() {}

    public MountOwnerComponent(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }

    /**
     * Copy constructor behind clone(). Sharing the reference is enough because java.util.UUID is
     * immutable.
     */
    private MountOwnerComponent(MountOwnerComponent other) {
        this.ownerUuid = other.ownerUuid;
    }

    public UUID getOwnerUuid() { return ownerUuid; }
    public void setOwnerUuid(UUID ownerUuid) { this.ownerUuid = ownerUuid; }
    /**
     * False when no owner is recorded, so a component decoded from blank text owns nothing. Also
     * false for a null argument.
     */
    public boolean isOwner(UUID uuid) { return ownerUuid != null && ownerUuid.equals(uuid); }

    @Override
    public Component<EntityStore> clone() { return new MountOwnerComponent(this); }
}
