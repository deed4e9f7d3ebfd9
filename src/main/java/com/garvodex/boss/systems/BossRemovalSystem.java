/*
 * When an entity with the boss component is removed, grants XP to the players whose HUD shows that
 * boss, then clears the boss's level override and per-boss state. The boss level comes from the
 * tick system's applied-level map, so XP is granted only if the tick system managed to apply an
 * override for this boss. The HUD service, the tick system and the optional phase system each drop
 * their own per-boss data afterward. Additions are ignored.
 */
package com.garvodex.boss.systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.garvodex.boss.components.common.BossComponent;
import com.garvodex.boss.hud.BossHudService;
import com.garvodex.boss.utils.EndlessLevelingAPI;

import java.util.Set;
import java.util.UUID;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Removes boss HUDs and distributes XP when a boss dies or despawns.
 */
public final class BossRemovalSystem extends RefSystem<EntityStore> {
    /**
     * XP is XP_BASE + XP_PER_LEVEL × level; a level 30 boss gives 1000 + 7500 = 8500.
     */
    private static final double XP_BASE = 1000.0;
    private static final double XP_PER_LEVEL = 250.0;
    /**
     * Passed straight to grantSharedXpInRange for each viewer.
     */
    private static final double XP_SHARE_RANGE = 50.0;

    private final BossHudService huds;
    private final ComponentType<EntityStore, BossComponent> bossType;
    private final BossTickSystem tickSystem;
    private final HarlowPhaseSystem harlowPhaseSystem;

    public BossRemovalSystem(BossHudService huds,
                             ComponentType<EntityStore, BossComponent> bossType,
                             BossTickSystem tickSystem,
                             HarlowPhaseSystem harlowPhaseSystem) {
        this.huds = huds;
        this.bossType = bossType;
        this.tickSystem = tickSystem;
        this.harlowPhaseSystem = harlowPhaseSystem;
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(bossType);
    }

    @Override
    public void onEntityAdded(@NonNullDecl Ref<EntityStore> ref, @NonNullDecl AddReason reason, @NonNullDecl Store<EntityStore> store, @NonNullDecl CommandBuffer<EntityStore> cmd) {
    }

    @Override
    public void onEntityRemove(@NonNullDecl Ref<EntityStore> ref, @NonNullDecl RemoveReason reason, @NonNullDecl Store<EntityStore> store, @NonNullDecl CommandBuffer<EntityStore> cmd) {
        // Must run before tickSystem.onBossRemoved below, which also deletes this entry; reading
        // it afterward would give null and no XP.
        Integer bossLevel = tickSystem.getAndClearAppliedLevel(ref);
        // Read before hideAllForBoss runs at the end of this method.
        Set<UUID> activePlayers = huds.getActivePlayersFor(ref);

        // No XP when nobody was watching the boss or no level was ever applied.
        if (!activePlayers.isEmpty() && bossLevel != null) {
            double xp = XP_BASE + (XP_PER_LEVEL * bossLevel);
            EndlessLevelingAPI api = EndlessLevelingAPI.get();
            for (UUID id : activePlayers) {
                api.grantSharedXpInRange(id, xp, XP_SHARE_RANGE);
            }
        }

        // Any Throwable from the external API is swallowed so the HUD and state cleanup below
        // still runs.
        try {
            EndlessLevelingAPI.get().clearMobEntityLevelOverride(ref.getIndex());
        } catch (Throwable ignored) {
        }

        huds.hideAllForBoss(ref);
        tickSystem.onBossRemoved(ref);
        // The phase system is optional and may be passed as null.
        if (harlowPhaseSystem != null) {
            harlowPhaseSystem.onBossRemoved(ref, reason, store);
        }
    }
}
