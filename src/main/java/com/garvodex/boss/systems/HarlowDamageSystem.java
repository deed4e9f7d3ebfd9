/*
 * Filters damage events for every NPC or player target, applying three rules in order, each ending
 * handling once it applies. A target with a Harlow phase component that is not yet awakened, or is
 * temporarily invulnerable, takes no damage from any source. Damage between Harlow and a linked
 * NPC type, in either direction, is cancelled. Otherwise damage from an awakened source with a
 * phase component is scaled by its phase.
 */
package com.garvodex.boss.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.garvodex.boss.components.harlow.HarlowPhaseComponent;

import java.util.Set;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public final class HarlowDamageSystem extends DamageEventSystem {
    /**
     * NPC types whose damage to or from Harlow is cancelled.
     */
    private static final Set<String> HARLOW_LINKED_NPC_IDS = Set.of(
            "BEH_Holloway_Knight",
            "BEH_Holloway_Tank",
            "BEH_Wobblehead",
            "BEH_Crimson_Crawler",
            "BEH_Crimson_Eye",
            "BEH_Harlow",
            "BEH_Holloway_Lancer");

    private final ComponentType<EntityStore, HarlowPhaseComponent> phaseType;
    private Query<EntityStore> query;

    public HarlowDamageSystem(ComponentType<EntityStore, HarlowPhaseComponent> phaseType) {
        this.phaseType = phaseType;
    }

    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Only the NPC-or-player query is cached; the fallbacks are rebuilt on each call.
        if (query != null) return query;
        ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
        ComponentType<EntityStore, Player> playerType = Player.getComponentType();
        if (npcType != null && playerType != null) {
            query = Query.or(npcType, playerType);
            return query;
        } else if (npcType != null) {
            return Query.or(npcType);
        } else if (playerType != null) {
            return Query.or(playerType);
        } else {
            // Last resort when neither NPC nor player types exist: only entities with a phase
            // component are matched.
            return Query.and(phaseType);
        }
    }

    @Override
    public void handle(int index, ArchetypeChunk<EntityStore> chunk, @NonNullDecl Store<EntityStore> store, @NonNullDecl CommandBuffer<EntityStore> cmd, @NonNullDecl Damage damage) {
        Ref<EntityStore> targetRef = chunk.getReferenceTo(index);
        if (!targetRef.isValid()) return;

        HarlowPhaseComponent targetPhase = store.getComponent(targetRef, phaseType);
        // Checked before the source is resolved, so the block also covers damage with no entity
        // source.
        if (targetPhase != null && shouldBlockIncomingDamage(targetPhase)) {
            damage.setAmount(0.0f);
            damage.setCancelled(true);
            return;
        }

        Ref<EntityStore> sourceRef = resolveEntitySource(damage);
        // Non-entity sources stop here: no linked-NPC cancellation and no multiplier.
        if (sourceRef == null) return;

        // The source may live in a different store from the target, so it is looked up in its own.
        String sourceNpcTypeId = getNpcTypeId(sourceRef.getStore(), sourceRef);
        String targetNpcTypeId = getNpcTypeId(store, targetRef);

        if (shouldCancelHarlowLinkedNpcDamage(sourceNpcTypeId, targetNpcTypeId)) {
            cancelDamage(damage);
            return;
        }

        HarlowPhaseComponent sourcePhase = sourceRef.getStore().getComponent(sourceRef, phaseType);
        // The multiplier applies only while the attacking source is awakened.
        if (sourcePhase == null || !sourcePhase.isAwakened()) return;

        float multiplier = damageMultiplierFor(sourcePhase.getPhase());
        // Skips the write when the multiplier is 1, which is phases below 2.
        if (Math.abs(multiplier - 1.0f) > 0.001f) {
            damage.setAmount(damage.getAmount() * multiplier);
        }
    }

    private boolean shouldBlockIncomingDamage(HarlowPhaseComponent phase) {
        // Invulnerability is checked against the current wall-clock milliseconds.
        return !phase.isAwakened() || phase.isTemporarilyInvulnerable(System.currentTimeMillis());
    }

    private boolean shouldCancelHarlowLinkedNpcDamage(String sourceNpcTypeId, String targetNpcTypeId) {
        // A player, or any entity without an NPC component, yields null and is never cancelled by
        // this rule.
        if (sourceNpcTypeId == null || targetNpcTypeId == null) return false;

        boolean sourceIsHarlow = "BEH_Harlow".equals(sourceNpcTypeId);
        boolean targetIsHarlow = "BEH_Harlow".equals(targetNpcTypeId);

        return (sourceIsHarlow && HARLOW_LINKED_NPC_IDS.contains(targetNpcTypeId))
                || (targetIsHarlow && HARLOW_LINKED_NPC_IDS.contains(sourceNpcTypeId));
    }

    private String getNpcTypeId(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null || !ref.isValid()) return null;
        ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
        if (npcType == null) return null;
        NPCEntity npc = store.getComponent(ref, npcType);
        return npc == null ? null : npc.getNPCTypeId();
    }

    private void cancelDamage(Damage damage) {
        damage.setAmount(0.0f);
        damage.setCancelled(true);
    }

    private Ref<EntityStore> resolveEntitySource(Damage damage) {
        Damage.Source source = damage.getSource();
        if (!(source instanceof Damage.EntitySource)) return null;
        Ref<EntityStore> ref = ((Damage.EntitySource) source).getRef();
        // An invalid attacker ref is treated as having no entity source.
        return ref.isValid() ? ref : null;
    }

    private float damageMultiplierFor(int phase) {
        // Example: 20 damage becomes 30 at phase 3 or above, 25 at phase 2.
        if (phase >= 3) return 1.50f;
        if (phase >= 2) return 1.25f;
        return 1.0f;
    }
}
