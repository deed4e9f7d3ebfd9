package com.garvodex.mount;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sistema ECS que veta interacciones sobre monturas ajenas.
 *
 * <p>Se engancha al {@link UseEntityEvent.Pre} (interaccion sobre cualquier
 * entidad). Si la entidad objetivo tiene {@link MountOwnerComponent}
 * y el jugador que interactua NO es el dueno, cancela el evento y avisa al
 * jugador.</p>
 *
 * <p>{@code getQuery()} = {@code Archetype.empty()} para recibir
 * el evento ecs sin filtrar por componente.</p>
 */
public final class PersonalMountSystem extends EntityEventSystem<EntityStore, UseEntityEvent.Pre> {

    private static final Logger LOG = Logger.getLogger("BelowEveryHeaven");

    public PersonalMountSystem() {
        super(UseEntityEvent.Pre.class);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // Sin filtro de archetype: se entera de todo.
        return Archetype.empty();
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull UseEntityEvent.Pre event) {
        // Skip events another system already cancelled, so no second message or log line appears.
        if (event.isCancelled()) return;

        // Until the component type is registered nothing can be looked up, so every interaction
        // passes.
        if (MountOwnerComponent.TYPE == null) return;

        // 1) La entidad objetivo tiene que tener un MountOwnerComponent.
        Ref<EntityStore> targetRef = event.getTargetEntity();
        if (targetRef == null || !targetRef.isValid()) return;

        MountOwnerComponent owner = store.getComponent(targetRef, MountOwnerComponent.TYPE);
        if (owner == null) return; // no es una montura reclamable; paso libre

        UUID ownerUuid = owner.getOwnerUuid();
        // A mount with no recorded owner is open to everyone.
        if (ownerUuid == null) return;

        // 2) Quien interactua.
        Ref<EntityStore> userRef = event.getContext().getEntity();
        // A missing or invalid user lets the interaction through instead of blocking it.
        if (userRef == null || !userRef.isValid()) return;

        PlayerRef player = store.getComponent(userRef, PlayerRef.getComponentType());
        // A user without a PlayerRef gets null here and is blocked below like any non-owner, just
        // without a message.
        UUID who = player != null ? player.getUuid() : null;

        // 3) Dueno -> paso libre.
        if (who != null && who.equals(ownerUuid)) return;

        // 4) No es el dueno -> bloquear.
        event.setCancelled(true);
        if (player != null) {
            // The event is already cancelled, so a failed message cannot undo the block.
            try {
                player.sendMessage(Message.translation("server.beh.mount.not_owner").color("#ff7b72"));
            } catch (Throwable ignored) {
                // nunca propagar
            }
        }
        LOG.info("[BEH-Mount] interaccion bloqueada (no dueno) sobre montura de " + ownerUuid);
    }
}
