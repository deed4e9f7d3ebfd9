/*
 * Runs for each boss entity that has a transform, doing real work at most once per 200 ms per
 * boss. Each run reads the boss's health, walks every online player whose entity is in the same
 * store, and shows, hides or updates that player's boss HUD by squared distance, using a separate
 * show radius and hide radius. The highest level among players inside the show radius, plus 10,
 * becomes the boss's level override, recorded in appliedLevelByBoss. The removal system reads that
 * record through getAndClearAppliedLevel to size XP and calls onBossRemoved, which removes the
 * boss ref from both per-boss maps.
 */
package com.garvodex.boss.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.garvodex.boss.BossAsset;
import com.garvodex.boss.BossRegistry;
import com.garvodex.boss.components.common.BossComponent;
import com.garvodex.boss.hud.BossHudService;
import com.garvodex.boss.utils.EndlessLevelingAPI;
import com.garvodex.boss.utils.EntityUtils;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/**
 * Per-tick boss management. Shows, hides and refreshes boss HUDs for players in the
 * boss's store and syncs the boss level to the highest nearby player level.
 *
 * <p>Internal throttling uses {@code lastTickByBoss} to limit actual work to every
 * {@link #TICK_INTERVAL_MS} ms per boss.
 */
public final class BossTickSystem extends EntityTickingSystem<EntityStore> {
    /**
     * Measured with wall-clock time rather than dt, so the rate does not depend on the server tick
     * rate.
     */
    private static final long TICK_INTERVAL_MS = 200;
    /**
     * Example: highest nearby player level 20 gives a boss level of 30.
     */
    private static final int LEVEL_MARGIN = 10;

    private final BossRegistry registry;
    private final BossHudService huds;
    private final ComponentType<EntityStore, BossComponent> bossType;
    /**
     * Last run time per boss; a missing entry defaults to 0, so a new boss is processed on its
     * first tick.
     */
    private final Map<Ref<EntityStore>, Long> lastTickByBoss = new ConcurrentHashMap<>();
    /**
     * Holds only levels the leveling API accepted, so it reflects what is actually applied.
     */
    private final Map<Ref<EntityStore>, Integer> appliedLevelByBoss = new ConcurrentHashMap<>();
    /**
     * Only the boss-plus-transform query is cached; the boss-only fallback is rebuilt until the
     * transform type exists.
     */
    private Query<EntityStore> query;

    public BossTickSystem(BossRegistry registry,
                          BossHudService huds,
                          ComponentType<EntityStore, BossComponent> bossType) {
        this.registry = registry;
        this.huds = huds;
        this.bossType = bossType;
    }

    @Override
    public Query<EntityStore> getQuery() {
        if (query != null) return query;
        ComponentType<EntityStore, TransformComponent> transformType = TransformComponent.getComponentType();
        if (transformType != null) {
            query = Query.and(bossType, transformType);
            return query;
        }
        return Query.and(bossType);
    }

    public void onBossRemoved(Ref<EntityStore> bossRef) {
        lastTickByBoss.remove(bossRef);
        appliedLevelByBoss.remove(bossRef);
    }

    /**
     * Removing and returning in one step means a second call gets null, so XP can be derived only
     * once per boss.
     */
    public Integer getAndClearAppliedLevel(Ref<EntityStore> bossRef) {
        return appliedLevelByBoss.remove(bossRef);
    }

    @Override
    public void tick(float dt, int entityIdx, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> cmd) {
        Ref<EntityStore> bossRef = chunk.getReferenceTo(entityIdx);

        // Throttle to ~5 Hz.
        long now = System.currentTimeMillis();
        long last = lastTickByBoss.getOrDefault(bossRef, 0L);
        if (now - last < TICK_INTERVAL_MS) return;
        // Stamped before the component and config checks, so a boss with an unknown type id is
        // still only rechecked every 200 ms.
        lastTickByBoss.put(bossRef, now);

        BossComponent bossComp = chunk.getComponent(entityIdx, bossType);
        if (bossComp == null) return;
        BossAsset.BossBarConfig config = registry.get(bossComp.getBossTypeId());
        if (config == null) return;

        TransformComponent bossTransform = chunk.getComponent(entityIdx, TransformComponent.getComponentType());
        if (bossTransform == null) return;
        Vector3d bossPos = bossTransform.getPosition();

        // Defaults used when there is no stat map or health stat: the HUD gets 0 of 1.
        float hp = 0.0f;
        float maxHp = 1.0f;
        EntityStatMap stats = store.getComponent(bossRef, EntityStatMap.getComponentType());
        if (stats != null) {
            EntityStatValue hv = stats.get(DefaultEntityStatTypes.getHealth());
            if (hv != null) {
                hp = hv.get();
                maxHp = hv.getMax();
            }
        }

        Collection<PlayerRef> players = Universe.get().getPlayers();
        // -1 marks that no player is inside the show radius; the existing override is then left as
        // is, not cleared.
        int maxNearbyLevel = -1;

        // Only players living in the same store as the boss are considered.
        for (PlayerRef playerRef : players) {
            Ref<EntityStore> playerEntity = playerRef.getReference();
            // Reference comparison of stores skips players in a different world from the boss.
            if (playerEntity == null || !playerEntity.isValid() || playerEntity.getStore() != store) continue;
            Player playerComp = store.getComponent(playerEntity, Player.getComponentType());
            if (playerComp == null) continue;
            TransformComponent playerTransform = store.getComponent(playerEntity, TransformComponent.getComponentType());
            if (playerTransform == null) continue;
            UUID uuid = EntityUtils.getUuid(playerRef);
            if (uuid == null) continue;

            Vector3d pp = playerTransform.getPosition();
            double dx = pp.x - bossPos.x;
            double dy = pp.y - bossPos.y;
            double dz = pp.z - bossPos.z;
            // Compared against radii the config already gives squared, so no square root is
            // needed.
            double distSq = dx * dx + dy * dy + dz * dz;
            boolean showing = huds.isShowing(uuid, bossRef);
            // Show and hide radii differ: with show 30 (900) and hide 40 (1600), a player at 35
            // (1225) gets no new HUD, but a HUD already showing stays and keeps getting health
            // updates.
            if (!showing && distSq <= config.getShowRadiusSq()) {
                huds.show(playerRef, playerComp, bossRef, config, hp, maxHp, distSq);
            } else if (showing && distSq > config.getHideRadiusSq()) {
                huds.hide(uuid, bossRef);
            } else if (showing) {
                huds.pushHealth(uuid, bossRef, hp, maxHp, distSq);
            }
            // Level counting uses only the show radius, whatever the HUD state.
            if (distSq <= config.getShowRadiusSq()) {
                int lvl = EndlessLevelingAPI.get().getPlayerLevel(uuid);
                if (lvl > maxNearbyLevel) {
                    maxNearbyLevel = lvl;
                }
            }
        }

        // Apply player-derived level override on EndlessLeveling's runtime slot indexed
        // by entity index.
        if (maxNearbyLevel >= 0) {
            int target = maxNearbyLevel + LEVEL_MARGIN;
            Integer applied = appliedLevelByBoss.get(bossRef);
            // The API is called only when the target changes, not on every run.
            if (applied == null || applied != target) {
                // Recorded only on success, so a refused override is retried on the next run.
                if (EndlessLevelingAPI.get().setMobEntityLevelOverride(bossRef.getIndex(), target)) {
                    appliedLevelByBoss.put(bossRef, target);
                }
            }
        }
    }
}
