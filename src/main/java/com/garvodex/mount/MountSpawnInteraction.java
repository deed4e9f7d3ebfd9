/*
 * Toggles a per-player summoned NPC mount. One use spawns the role named by "EntityId" on the
 * clicked block or beside the player, tags it with MountOwnerComponent, and records owner to mount
 * UUIDs in the static ACTIVE map. The next use resolves that UUID back to an entity and removes
 * it. MountStateSystem shares the map through forget when it despawns a mount whose owner lost the
 * box item. All work happens in firstRun, deferred into the command buffer; simulateFirstRun does
 * nothing.
 */
package com.garvodex.mount;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import it.unimi.dsi.fastutil.Pair;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Si el dueño NO tiene su montura activa, la invoca (NPC configurado en "EntityId");
 * si YA la tiene, la GUARDA/despawnea (toggle).
 */
public class MountSpawnInteraction extends SimpleInstantInteraction {

    private static final Logger LOG = Logger.getLogger("BelowEveryHeaven");

    /**
     * Monturas vivas por jugador (UUID del dueño -> UUID del NPC).
     */
    private static final Map<UUID, UUID> ACTIVE =
            new ConcurrentHashMap<>();

    /**
     * Quita del tracking la montura del jugador. Con {@code mountUuid} no nulo, sólo si coincide
     * con la registrada.
     */
    public static void forget(@Nonnull UUID ownerUuid,
                              @Nullable UUID mountUuid) {
        // With no mount UUID the owner's entry is dropped outright. Otherwise the two-argument
        // remove drops it only while it still points at that mount, so despawning an old mount
        // cannot erase the record of a newer one.
        if (mountUuid == null) {
            ACTIVE.remove(ownerUuid);
        } else {
            ACTIVE.remove(ownerUuid, mountUuid);
        }
    }

    /** ID del rol NPC a invocar. */
    private String entityId;

    /** Offset global sumado a la posición de spawn (configurable desde el JSON). */
    @Nonnull
    private Vector3d spawnOffset = new Vector3d();

    /** Contenedor X/Y/Z para serializar el offset. */
    private static final class OffsetData {
        /**
         * Each axis is its own key. The outer codec copies the decoded values into spawnOffset.
         */
        static final BuilderCodec<OffsetData> CODEC = BuilderCodec.builder(OffsetData.class, OffsetData::new)
            .append(new KeyedCodec<>("X", Codec.DOUBLE), (o, v) -> o.x = v, o -> o.x).add()
            .append(new KeyedCodec<>("Y", Codec.DOUBLE), (o, v) -> o.y = v, o -> o.y).add()
            .append(new KeyedCodec<>("Z", Codec.DOUBLE), (o, v) -> o.z = v, o -> o.z).add()
            .build();
        private double x, y, z;
        private OffsetData() {}
        private OffsetData(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    }

    /**
     * Extends the base interaction codec with "EntityId" and "SpawnOffset". Decoding the offset
     * calls set on the existing vector rather than replacing it, so spawnOffset stays non-null and
     * starts from zero.
     */
    public static final BuilderCodec<MountSpawnInteraction> CODEC = BuilderCodec.builder(
        MountSpawnInteraction.class, MountSpawnInteraction::new, SimpleInstantInteraction.CODEC
    ).append(
        new KeyedCodec<>("EntityId", Codec.STRING),
        (i, s) -> i.entityId = s,
        i -> i.entityId
    ).add().append(
        new KeyedCodec<>("SpawnOffset", OffsetData.CODEC),
        (i, o) -> i.spawnOffset.set(o.x, o.y, o.z),
        i -> new OffsetData(i.spawnOffset.x, i.spawnOffset.y, i.spawnOffset.z)
    ).add().build();

    /**
     * With no command buffer the interaction silently does nothing. Otherwise the toggle runs when
     * the buffer executes, with the store it provides.
     */
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> buffer = context.getCommandBuffer();
        if (buffer == null) return;
        buffer.run(store -> toggleMount(store, buffer, context));
    }

    protected void simulateFirstRun(@Nonnull InteractionType type,
                                    @Nonnull InteractionContext context,
                                    @Nonnull CooldownHandler cooldownHandler) {
        // Toda la lógica corre en firstRun.
    }

    private void toggleMount(@Nonnull Store<EntityStore> store,
                             @Nonnull CommandBuffer<EntityStore> buffer,
                             @Nonnull InteractionContext context) {
        // Falls back to the acting entity when the owning entity is missing or no longer valid.
        Ref<EntityStore> playerRef = context.getOwningEntity();
        if (playerRef == null || !playerRef.isValid()) {
            playerRef = context.getEntity();
        }
        if (playerRef == null || !playerRef.isValid()) return;

        // An entity without a PlayerRef cannot own a mount, so the toggle stops here.
        PlayerRef pr = store.getComponent(playerRef, PlayerRef.getComponentType());
        if (pr == null) return;
        UUID ownerUuid = pr.getUuid();
        if (ownerUuid == null) return;

        // ¿Mount ACTIVA de este jugador? Click de nuevo = guardarla/despawnearla (toggle).
        UUID mountUuid = ACTIVE.get(ownerUuid);
        // The stored mount UUID is looked up through the store's external data. A null or invalid
        // ref is treated as no live mount.
        Ref<EntityStore> mountRef = mountUuid != null
                ? store.getExternalData().getRefFromUUID(mountUuid) : null;
        LOG.info("[BEH-Mount] toggle de " + ownerUuid + ": mountUuid=" + mountUuid
                + " resuelto=" + (mountRef == null ? "null" : "valid=" + mountRef.isValid()));
        if (mountRef != null && mountRef.isValid()) {
            try {
                // Removal is queued on the buffer. If that throws, the entity is removed directly
                // from its own store, and errors are swallowed so the map entry below is still
                // cleared.
                buffer.tryRemoveEntity(mountRef, RemoveReason.REMOVE);
            } catch (Exception e) {
                try { mountRef.getStore().removeEntity(mountRef, RemoveReason.REMOVE); }
                catch (Exception ignored) {}
            }
            ACTIVE.remove(ownerUuid);
            safeMessage(pr, "server.beh.mount.stored");
            LOG.info("[BEH-Mount] guardada por " + ownerUuid);
            return;
        }
        ACTIVE.remove(ownerUuid); // tracking huérfano (murió solo / se limpió)

        TransformComponent transform = store.getComponent(playerRef, TransformComponent.getComponentType());
        if (transform == null) return;

        Vector3d pos = resolveSpawnPosition(context, transform);

        // A negative role index is treated as an unknown "EntityId". The player gets a failure
        // message and nothing spawns.
        NPCPlugin npcs = NPCPlugin.get();
        int roleIndex = npcs.getIndex(entityId);
        LOG.info("[BEH-Mount] invocando " + entityId + " (idx=" + roleIndex + ") en " + pos);
        if (roleIndex < 0) {
            safeMessage(pr, "server.beh.mount.spawn_failed_role");
            return;
        }

        Pair<Ref<EntityStore>, NPCEntity> result;
        try {
            // A thrown exception is only logged, with no message to the player. This differs from
            // the null or invalid result handled just below.
            result = npcs.spawnEntity(store, roleIndex, pos, Rotation3f.ZERO, null, null, null);
        } catch (Exception ex) {
            LOG.warning("[BEH-Mount] excepcion al invocar: " + ex.getMessage());
            return;
        }
        if (result == null || result.first() == null || !result.first().isValid()) {
            safeMessage(pr, "server.beh.mount.spawn_failed");
            return;
        }

        Ref<EntityStore> spawned = result.first();
        // Without a registered TYPE the mount still spawns and is tracked, but it carries no owner
        // tag.
        if (MountOwnerComponent.TYPE != null) {
            buffer.putComponent(spawned, MountOwnerComponent.TYPE, new MountOwnerComponent(ownerUuid));
        }

        // Trackear la montura por su UUID (se resuelve luego vía external data).
        UUIDComponent spawnedUuidComp = store.getComponent(spawned, UUIDComponent.getComponentType());
        UUID spawnedUuid = spawnedUuidComp != null ? spawnedUuidComp.getUuid() : null;
        // If the spawned entity has no UUID component, nothing is tracked. The next use then
        // summons another mount instead of storing this one.
        if (spawnedUuid != null) ACTIVE.put(ownerUuid, spawnedUuid);

        LOG.info("[BEH-Mount] invocada por " + ownerUuid + " | mountUuid=" + spawnedUuid);
        safeMessage(pr, "server.beh.mount.summoned");
    }

    /**
     * Si el click cayó sobre un bloque, invoca encima de ese bloque (centrado, Y+1).
     * Si no, cerca del jugador.
     */
    private Vector3d resolveSpawnPosition(@Nonnull InteractionContext context,
                                          @Nonnull TransformComponent transform) {
        BlockPosition target = context.getTargetBlock();
        if (target != null) {
            // The offset is used exactly as configured here. For example, block (10, 64, -3) with
            // a zero offset gives (10.5, 65.0, -2.5), the top centre of that block.
            return new Vector3d(spawnOffset).add(target.x, target.y, target.z).add(0.5, 1.0, 0.5);
        }
        // For example, a player at (0, 70, 0) with no offset configured spawns the mount at (1.5,
        // 70.5, 1.5).
        Vector3d offset = new Vector3d(spawnOffset);
        // Only when both X and Z are near zero do they default to 1.5. If just one is non-zero,
        // both keep their configured values.
        if (Math.abs(offset.x) < 0.001 && Math.abs(offset.z) < 0.001) {
            offset.x = 1.5;
            offset.z = 1.5;
        }
        // Y is checked on its own, so a zero Y becomes 0.5 even when X or Z were configured.
        if (Math.abs(offset.y) < 0.001) offset.y = 0.5;
        return new Vector3d(transform.getPosition()).add(offset);
    }

    /**
     * Any failure while messaging is swallowed, so a message error never aborts the toggle after
     * the mount has already been spawned or removed.
     */
    private void safeMessage(@Nonnull PlayerRef pr, @Nonnull String translationKey) {
        try {
            pr.sendMessage(Message.translation(translationKey).color("#ffffff"));
        } catch (Throwable ignored) {
        }
    }
}
