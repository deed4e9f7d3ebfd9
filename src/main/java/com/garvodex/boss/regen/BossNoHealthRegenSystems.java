/*
 * Two ticking systems bracket the NPC stat regen system so that entities carrying the marker gain
 * no health from it. The copy system, ordered just before regen, writes the current health into
 * the marker's savedHealth field. The restore system, ordered just after, writes that saved value
 * back if health has risen above it. The marker component is the only state the two share, so both
 * must be built with the same marker type. Restore only ever lowers health, so any drop in health
 * is kept.
 */
package com.garvodex.boss.regen;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.OrderPriority;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsSystems;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Two-anchor system that neutralizes health regeneration on entities tagged with
 * {@link BossNoHealthRegen}.
 *
 * <ul>
 *   <li>{@link CopyHealthPreRegenSystem} captures health <em>before</em>
 *       NPCEntityRegenerateStatsSystem runs;
 *   <li>{@link RestoreHealthPostRegenSystem} undoes any health increase <em>after</em>
 *       NPCEntityRegenerateStatsSystem has run.
 * </ul>
 */
public final class BossNoHealthRegenSystems {
    /**
     * Holder for the two nested systems; never instantiated.
     */
    private BossNoHealthRegenSystems() {}

    /**
     * Captures boss health <em>before</em> the regen system runs.
     */
    public static final class CopyHealthPreRegenSystem extends EntityTickingSystem<EntityStore> {
        /**
         * Used both to build the query and to read the marker's savedHealth for each matched
         * entity.
         */
        private final ComponentType<EntityStore, BossNoHealthRegen> markerType;
        /**
         * Cached only once the stat map type is available; until then a marker-only query is built
         * on every call.
         */
        private Query<EntityStore> query;

        public CopyHealthPreRegenSystem(ComponentType<EntityStore, BossNoHealthRegen> markerType) {
            this.markerType = markerType;
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            // Running before the regen system is what makes the snapshot a pre-regen value; if
            // this ran after it, restore would see no increase and the regen would stand.
            return Set.of(new SystemDependency(Order.BEFORE, NPCPlugin.NPCEntityRegenerateStatsSystem.class, OrderPriority.CLOSEST));
        }

        @Override
        public Query<EntityStore> getQuery() {
            if (query != null) return query;
            ComponentType<EntityStore, EntityStatMap> statsType = EntityStatMap.getComponentType();
            if (statsType != null) {
                query = Query.and(markerType, statsType);
                return query;
            }
            // Fallback query can match entities with no stat map, which tick handles by skipping
            // them.
            return Query.and(markerType);
        }

        @Override
        public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cmd) {
            BossNoHealthRegen marker = chunk.getComponent(index, markerType);
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            // Needed because the fallback query does not require a stat map.
            if (marker == null || stats == null) return;

            EntityStatValue hp = stats.get(DefaultEntityStatTypes.getHealth());
            // A missing health stat stores null rather than leaving an older value, so restore
            // skips this tick instead of clamping to a stale number.
            marker.savedHealth = (hp != null) ? hp.get() : null;
        }
    }

    /**
     * Restores the captured health <em>after</em> the regen system has run.
     * If the current health is higher than the saved value (regen was applied),
     * the value is clamped back.
     */
    public static final class RestoreHealthPostRegenSystem extends EntityTickingSystem<EntityStore> implements EntityStatsSystems.StatModifyingSystem {
        private final ComponentType<EntityStore, BossNoHealthRegen> markerType;
        private Query<EntityStore> query;

        public RestoreHealthPostRegenSystem(ComponentType<EntityStore, BossNoHealthRegen> markerType) {
            this.markerType = markerType;
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            // Must run after regen, or there is no increase to undo.
            return Set.of(new SystemDependency(Order.AFTER, NPCPlugin.NPCEntityRegenerateStatsSystem.class, OrderPriority.CLOSEST));
        }

        @Override
        public Query<EntityStore> getQuery() {
            if (query != null) return query;
            ComponentType<EntityStore, EntityStatMap> statsType = EntityStatMap.getComponentType();
            if (statsType != null) {
                query = Query.and(markerType, statsType);
                return query;
            }
            // Same fallback as the copy system: not cached, retried until the stat map type
            // exists.
            return Query.and(markerType);
        }

        @Override
        public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cmd) {
            BossNoHealthRegen marker = chunk.getComponent(index, markerType);
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            if (marker == null || stats == null) return;
            // Null means no health was captured this tick, so nothing is restored.
            if (marker.savedHealth == null) return;

            EntityStatValue hp = stats.get(DefaultEntityStatTypes.getHealth());
            if (hp == null) return;

            // Example: saved 400, health after regen 412, so it is set back to 400; at 380 it is
            // lower than saved and left as is.
            if (hp.get() > marker.savedHealth) {
                stats.setStatValue(DefaultEntityStatTypes.getHealth(), marker.savedHealth);
            }
        }
    }
}
