/*
 * Instant interaction that spawns an NPC where the interacting entity stands. firstRun reads that
 * position right away, falling back to the owning entity, and hands the actual spawn to the
 * command buffer. The deferred spawnEnImpacto then receives the store together with the captured
 * position and role id. Every failure along this path is logged or dropped rather than thrown, and
 * simulateFirstRun spawns nothing.
 */
package com.garvodex.cracker;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Interacción instantánea: en {@code firstRun} spawnea, en la posición de la entidad que la ejecuta,
 * el NPC cuyo rol indica {@link #entityId}, vía
 * {@code NPCPlugin.get().getIndex(roleId)} + {@code NPCPlugin.spawnEntity(store, index, pos, ...)}.
 */
public class ImpactSpawnInteraction extends SimpleInstantInteraction {

    private static final Logger LOG = Logger.getLogger("BelowEveryHeaven");

    /**
     * Extends the parent interaction codec with an "EntityId" string key that writes and reads
     * entityId; a null or blank value later makes spawnEnImpacto return without spawning.
     */
    public static final BuilderCodec<ImpactSpawnInteraction> CODEC = BuilderCodec.builder(
            ImpactSpawnInteraction.class, ImpactSpawnInteraction::new, SimpleInstantInteraction.CODEC)
        .append(new KeyedCodec<>("EntityId", Codec.STRING),
            (interaction, s) -> interaction.entityId = s,
            interaction -> interaction.entityId).add()
        .build();

    private String entityId;

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;
        // The role id and position are read into locals now, so the deferred lambda uses the
        // values as they were at firstRun time.
        String roleId = this.entityId;
        Vector3d impacto = posicionDe(commandBuffer, context);
        // Without a position nothing is queued on the command buffer, so this warning is the only
        // effect.
        if (impacto == null) {
            LOG.warning("[BEH-Cracker] impacto sin posicion; no se spawnea.");
            return;
        }
        // El spawn se difiere con commandBuffer.run(...) en lugar de hacerse durante este tick.
        commandBuffer.run(store -> spawnEnImpacto(store, impacto, roleId));
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                    @Nonnull CooldownHandler cooldownHandler) {
        // no-op
    }

    /**
     * Posición de la entidad de la interacción (o, si no es válida, de su dueño);
     * null si no se puede leer.
     */
    @Nullable
    private static Vector3d posicionDe(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull InteractionContext context) {
        try {
            Ref<EntityStore> selfRef = context.getEntity();
            // If the interaction's own entity is missing or no longer valid, the owning entity's
            // position is used instead.
            if (selfRef == null || !selfRef.isValid()) selfRef = context.getOwningEntity();
            if (selfRef == null || !selfRef.isValid()) return null;
            TransformComponent tc = commandBuffer.getComponent(selfRef, TransformComponent.getComponentType());
            if (tc == null || tc.getPosition() == null) return null;
            // Copies the vector so later changes to the transform do not move the spawn point.
            return new Vector3d(tc.getPosition());
        } catch (Throwable t) {
            // Any exception while reading the position counts as "no position", so firstRun logs
            // and skips the spawn.
            return null;
        }
    }

    private void spawnEnImpacto(@Nonnull Store<EntityStore> store, @Nonnull Vector3d pos, String roleId) {
        if (roleId == null || roleId.isBlank()) return;
        try {
            NPCPlugin npcPlugin = NPCPlugin.get();
            if (npcPlugin == null) { LOG.warning("[BEH-Cracker] NPCPlugin no disponible al impactar."); return; }
            // A negative index means the role id is unknown to the NPC plugin; it is logged and
            // nothing is spawned.
            int roleIndex = npcPlugin.getIndex(roleId);
            if (roleIndex < 0) { LOG.warning("[BEH-Cracker] rol no encontrado al impactar: " + roleId); return; }
            // The NPC always spawns with zero rotation and null for the remaining optional
            // arguments.
            npcPlugin.spawnEntity(store, roleIndex, pos, Rotation3f.ZERO, null, null, null);
        } catch (Throwable t) {
            LOG.warning("[BEH-Cracker] fallo al spawnear en el impacto: " + t);
        }
    }
}
