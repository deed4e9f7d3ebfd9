package com.garvodex.mount;

import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Vigila cada montura con dueño: la despawnea si su dueño (online en este store) deja de llevar
 * el BOX durante varios chequeos seguidos, y aplica la animación de estado sólo en la
 * transición montada/desmontada ({@link #LAST_RIDDEN} = último estado aplicado por montura).
 */
public final class MountStateSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Single instance with a private constructor. All per-mount state lives in static maps.
     */
    public static final MountStateSystem INSTANCE = new MountStateSystem();

    private static final Logger LOG = Logger.getLogger("BelowEveryHeaven");

    /** ID del ítem BOX de esta montura. */
    public static final String BOX_ITEM_ID = "Mount_Harlow_Box";

    /** Cadencia del chequeo por NPC-montura. */
    private static final long CHECK_INTERVAL_MS = 1_000L;

    /** Chequeos "sin BOX" antes de despawnear (~3 s). */
    private static final int STRIKES_TO_DESPAWN = 3;

    /** Entradas sin tocar más que esto se olvidan. */
    private static final long CADUCIDAD_MS = 5L * 60L * 1000L;
    /** Frecuencia del barrido de caducidad. */
    private static final long BARRIDO_CADA_MS = 60L * 1000L;
    /**
     * Starts at 0, so the first tick always passes the interval and sweeps.
     */
    private static final AtomicLong ULTIMO_BARRIDO = new AtomicLong(0L);
    private static final Map<UUID, Long> LAST_CHECK_MS = new ConcurrentHashMap<>();

    /** Último estado (montado?) aplicado, por montura = por NPC. */
    private static final Map<UUID, Boolean> LAST_RIDDEN = new ConcurrentHashMap<>();
    /** Chequeos consecutivos de cada montura en que su dueño no tenía el BOX (por NPC). */
    private static final Map<UUID, Integer> NO_BOX_STRIKES = new ConcurrentHashMap<>();

    private Query<EntityStore> query;

    private MountStateSystem() {}

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        if (query != null) return query;
        ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
        ComponentType<EntityStore, UUIDComponent> uuidType = UUIDComponent.getComponentType();
        // Con tipos aún no disponibles se consulta sólo por MountOwnerComponent, sin cachear.
        if (npcType == null || uuidType == null) {
            // This fallback query is not cached, so later calls retry until both types exist and
            // the full query can be stored.
            return Query.and(MountOwnerComponent.TYPE);
        }
        // Sólo monturas con dueño: nunca toca NPCs ajenos.
        return query = Query.and(MountOwnerComponent.TYPE, npcType, uuidType);
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return Set.of();
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> npcRef = archetypeChunk.getReferenceTo(index);
        if (npcRef == null || !npcRef.isValid()) return;

        UUIDComponent u = store.getComponent(npcRef, UUIDComponent.getComponentType());
        UUID npcUuid = u != null ? u.getUuid() : null;
        if (npcUuid == null) return;

        // Cadencia por NPC + barrido periódico de los mapas de control.
        long nowMs = System.currentTimeMillis();
        // Any mount's tick can trigger the sweep. barrer limits it to once per BARRIDO_CADA_MS.
        barrer(nowMs);

        Long last = LAST_CHECK_MS.get(npcUuid);
        // Per-NPC throttle. The timestamp is stored before checking, so a check that bails out
        // early also waits a full interval.
        if (last != null && nowMs - last < CHECK_INTERVAL_MS) return;
        LAST_CHECK_MS.put(npcUuid, nowMs);

        // Stop once despawned so no animation is applied to a removed entity.
        if (!checkOwnerStillHasBox(store, commandBuffer, npcRef, npcUuid)) return;

        boolean ridden;
        try {
            NPCMountComponent mountComp = store.getComponent(npcRef, NPCMountComponent.getComponentType());
            ridden = mountComp != null && mountComp.getOwnerPlayerRef() != null;
        } catch (Throwable t) {
            LOG.warning("[BEH-Mount] no pude leer NPCMountComponent: " + t);
            // Skip this round on a read failure. The timestamp is already set, so the next try
            // comes an interval later.
            return;
        }

        Boolean prev = LAST_RIDDEN.get(npcUuid);
        // The first check always applies an animation, because there is no previous state yet.
        if (prev != null && prev == ridden) return; // sin transición: idempotencia
        // State is recorded before the animation call. A failed animation is not retried until the
        // ridden state flips.
        LAST_RIDDEN.put(npcUuid, ridden);

        try {
            if (ridden) {
                // Montada: se para lo que haya jugando en el slot Status.
                AnimationUtils.stopAnimation(npcRef, AnimationSlot.Status, false, store);
            } else {
                // Desmontada: se reanuda la animación "Box" (force=true).
                AnimationUtils.playAnimation(npcRef, AnimationSlot.Status,
                        "Default", "Box", true, store);
            }
            LOG.info("[BEH-Mount] estado " + npcUuid + " ridden=" + ridden + " -> animacion aplicada");
        } catch (Throwable t) {
            // Un fallo de animación no afecta a la montura.
            LOG.warning("[BEH-Mount] FALLO al aplicar animacion (ridden=" + ridden + "): " + t);
        }
    }

    /**
     * Una vez por {@link #BARRIDO_CADA_MS} olvida las entradas caducas de los mapas de control.
     */
    private static void barrer(long ahora) {
        long ultimo = ULTIMO_BARRIDO.get();
        if (ahora - ultimo < BARRIDO_CADA_MS) return;
        // Only the thread that wins the compare-and-set sweeps. Others return at once.
        if (!ULTIMO_BARRIDO.compareAndSet(ultimo, ahora)) return; // alguien ya está barriendo

        // LAST_CHECK_MS must be pruned first, because the other two maps are pruned by its keys. A
        // forgotten mount starts over: its animation is reapplied and its strikes restart from
        // zero.
        LAST_CHECK_MS.entrySet().removeIf(e -> e.getValue() == null || ahora - e.getValue() > CADUCIDAD_MS);
        LAST_RIDDEN.keySet().removeIf(npcId -> !LAST_CHECK_MS.containsKey(npcId));
        NO_BOX_STRIKES.keySet().removeIf(npcId -> !LAST_CHECK_MS.containsKey(npcId));
    }

    /** false si la montura se despawneó por falta del BOX en su dueño. */
    private boolean checkOwnerStillHasBox(@Nonnull Store<EntityStore> store,
                                          @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                          @Nonnull Ref<EntityStore> npcRef,
                                          @Nonnull UUID npcUuid) {
        // Without the registered type, mounts are never despawned for a missing BOX.
        if (MountOwnerComponent.TYPE == null) return true;
        MountOwnerComponent ownerComp = store.getComponent(npcRef, MountOwnerComponent.TYPE);
        UUID ownerUuid = ownerComp != null ? ownerComp.getOwnerUuid() : null;
        // A mount with no recorded owner is never despawned here.
        if (ownerUuid == null) return true;

        PlayerRef owner = findOnlineOwner(store, ownerUuid);
        // An owner who is offline or in another store counts as lacking the BOX, so strikes build
        // up.
        boolean hasBox = owner != null && playerHasBox(store, owner);
        if (hasBox) {
            NO_BOX_STRIKES.remove(npcUuid);
            return true;
        }
        // Any check that finds the BOX resets the count. With 1 s checks, the third miss in a row
        // despawns, about 2 s after the first miss.
        int strikes = NO_BOX_STRIKES.merge(npcUuid, 1, Integer::sum);
        if (strikes < STRIKES_TO_DESPAWN) return true;

        despawn(store, commandBuffer, npcRef, npcUuid, ownerUuid, owner);
        return false;
    }

    /** El dueño, sólo si está online y en este mismo store. */
    @Nullable
    private static PlayerRef findOnlineOwner(@Nonnull Store<EntityStore> store, @Nonnull UUID ownerUuid) {
        try {
            for (PlayerRef playerRef : Universe.get().getPlayers()) {
                if (playerRef == null || !ownerUuid.equals(playerRef.getUuid())) continue;
                Ref<EntityStore> playerEntity = playerRef.getReference();
                if (playerEntity == null || !playerEntity.isValid()) return null;
                // Stops at the first UUID match. An invalid ref or a different store gives null.
                return playerEntity.getStore() == store ? playerRef : null;
            }
            return null;
        } catch (Throwable t) {
            LOG.warning("[BEH-Mount] no pude listar jugadores: " + t);
            return null;
        }
    }

    private static boolean playerHasBox(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef owner) {
        Ref<EntityStore> playerEntity = owner.getReference();
        if (playerEntity == null || !playerEntity.isValid()) return false;
        // Only these four containers are searched. The search stops at the first one holding the
        // BOX.
        return containerHasBox(store, playerEntity, InventoryComponent.Hotbar.getComponentType())
                || containerHasBox(store, playerEntity, InventoryComponent.Backpack.getComponentType())
                || containerHasBox(store, playerEntity, InventoryComponent.Storage.getComponentType())
                || containerHasBox(store, playerEntity, InventoryComponent.Utility.getComponentType());
    }

    private static <C extends InventoryComponent> boolean containerHasBox(@Nonnull Store<EntityStore> store,
                                                                          @Nonnull Ref<EntityStore> playerEntity,
                                                                          @Nullable ComponentType<EntityStore, C> type) {
        // A container type that is not available counts as holding no BOX.
        if (type == null) return false;
        try {
            C component = store.getComponent(playerEntity, type);
            if (component == null) return false;
            ItemContainer container = component.getInventory();
            if (container == null) return false;
            return container.countItemStacks(MountStateSystem::isBox) > 0;
        } catch (Throwable t) {
            LOG.warning("[BEH-Mount] no pude leer un contenedor del inventario: " + t);
            // Ante un error de lectura se asume que lo tiene (no despawnear por error).
            return true;
        }
    }

    private static boolean isBox(@Nullable ItemStack stack) {
        // Needs an exact, case-sensitive item ID match on a non-empty stack.
        return stack != null && !stack.isEmpty() && BOX_ITEM_ID.equals(stack.getItemId());
    }

    private static void despawn(@Nonnull Store<EntityStore> store,
                                @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                @Nonnull Ref<EntityStore> npcRef,
                                @Nonnull UUID npcUuid,
                                @Nonnull UUID ownerUuid,
                                @Nullable PlayerRef owner) {
        try {
            // If buffered removal throws, direct removal from the store is tried, and its failure
            // is ignored.
            commandBuffer.tryRemoveEntity(npcRef, RemoveReason.REMOVE);
        } catch (Throwable t) {
            try { store.removeEntity(npcRef, RemoveReason.REMOVE); }
            catch (Throwable ignored) {}
        }
        // Passing npcUuid clears the player's tracking only if it still points at this NPC.
        MountSpawnInteraction.forget(ownerUuid, npcUuid);
        // Per-NPC state is cleared now instead of waiting for the sweep.
        NO_BOX_STRIKES.remove(npcUuid);
        LAST_RIDDEN.remove(npcUuid);
        LAST_CHECK_MS.remove(npcUuid);
        // The warning is sent only when the owner is online in this store.
        if (owner != null) {
            try {
                owner.sendMessage(Message.translation("server.beh.mount.lost_box").color("#ff7b72"));
            } catch (Throwable ignored) {
            }
        }
        LOG.info("[BEH-Mount] montura " + npcUuid + " despawneada: su dueno " + ownerUuid
                + " ya no tiene " + BOX_ITEM_ID);
    }
}
