package com.garvodex.cracker;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Server-side interaction fired when the Cracker spits a wave. It only
 * decides which kind of wave fired (via the {@link #attack} field, set by
 * the JSON {@code "Attack"} key) and enqueues that many projectiles on
 * {@link CrackerThrowSystem}, which fires them one at a time.
 *
 * <p>The effect runs from {@link #firstRun} through
 * {@code commandBuffer.run(store -> ...)}; {@link #simulateFirstRun} does
 * nothing.
 */
@SuppressWarnings("removal")
public class CrackerSpitInteraction extends SimpleInstantInteraction {

    private static final Logger LOG = Logger.getLogger("BelowEveryHeaven");

    /**
     * Codec keys: {@code ProjectileConfig} optionally overrides the projectile
     * id (falling back to {@link CrackerThrowConfig#getProjectileConfigId()});
     * {@code Attack} selects Wave vs BigWave.
     */
    public static final BuilderCodec<CrackerSpitInteraction> CODEC =
            BuilderCodec.builder(CrackerSpitInteraction.class, CrackerSpitInteraction::new, SimpleInstantInteraction.CODEC)
                    .append(new KeyedCodec<>("ProjectileConfig", Codec.STRING),
                            (interaction, s) -> interaction.projectileConfigId = s,
                            interaction -> interaction.projectileConfigId)
                    .add()
                    .append(new KeyedCodec<>("Attack", Codec.STRING),
                            (interaction, s) -> interaction.attack = s,
                            interaction -> interaction.attack).add().build();

    /** Optional projectile config id override; when blank the throw
     *  config's id is used. */
    private String projectileConfigId;

    /** Attack kind from the JSON {@code "Attack"} key; selects how many
     *  projectiles are enqueued (Wave vs BigWave). */
    private String attack;

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // Without a command buffer nothing is enqueued, and the spit is skipped silently.
        if (commandBuffer == null) {
            return;
        }
        // The enqueue is deferred through the command buffer and runs against the store it
        // supplies.
        commandBuffer.run(store -> spit(store, commandBuffer, context));
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    private void spit(@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        try {
            // Identify the Cracker (owning entity first, then the
            // interaction's entity) and enqueue this attack's
            // projectiles from the Cracker's own UUID.
            Ref<EntityStore> crackerRef = context.getOwningEntity();
            // This falls back to the interaction's entity when there is no valid owning entity.
            if (crackerRef == null || !crackerRef.isValid()) {
                crackerRef = context.getEntity();
            }
            if (crackerRef == null || !crackerRef.isValid()) {
                return;
            }

            UUIDComponent uuidComp = store.getComponent(crackerRef, UUIDComponent.getComponentType());
            // Spits are queued by UUID, so an entity without one cannot be enqueued.
            if (uuidComp == null || uuidComp.getUuid() == null) {
                LOG.warning("[BEH-Cracker] el Cracker no tiene UUID; no se puede encolar el escupitajo.");
                return;
            }
            UUID crackerUuid = uuidComp.getUuid();
            CrackerThrowConfig cfg = CrackerThrowSystem.INSTANCE.getConfig();
            // A null or unknown attack name yields 1 projectile.
            int count = cfg.getProjectilesForAttack(attack);
            // A null or blank override falls back to the throw config's id.
            String pid = (projectileConfigId != null && !projectileConfigId.isBlank())
                    ? projectileConfigId : cfg.getProjectileConfigId();
            CrackerThrowSystem.INSTANCE.enqueueSpit(crackerUuid, count, pid);
            LOG.info("[BEH-Cracker] ataque '" + attack + "' -> encola " + count + " bicho(s) '" + pid + "' (de uno en uno)");
        } catch (Throwable t) {
            LOG.warning("[BEH-Cracker] fallo al encolar el escupitajo: " + t);
        }
    }
}
