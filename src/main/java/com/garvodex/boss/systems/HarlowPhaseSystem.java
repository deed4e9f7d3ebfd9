/*
 * Runs a boss fight for NPCs whose BossComponent type id is BEH_Harlow, switching the boss between
 * three combat phases as its health fraction drops. Each boss is processed at most once per 100
 * ms. A boss does nothing until a player comes within 14 blocks. After that, falling health raises
 * the phase, which stores an invulnerability deadline, plays cues, queues delayed particle pulses,
 * and in phase three summons adds on a cooldown. Per-boss memory lives in concurrent maps keyed by
 * entity ref, and onBossRemoved must be called to clear it. Spawning, despawning and delayed
 * particles run through world.execute, while immediate cues go through the tick's command buffer.
 */
package com.garvodex.boss.systems;

import com.hypixel.hytale.builtin.npccombatactionevaluator.evaluator.CombatActionEvaluator;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.StateSupport;
import com.garvodex.boss.components.common.BossComponent;
import com.garvodex.boss.components.harlow.HarlowPhaseComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3d;

public final class HarlowPhaseSystem extends EntityTickingSystem<EntityStore> {
    /**
     * Bosses whose BossComponent reports another id are skipped in tick, but only after their
     * throttle timestamp has been stored.
     */
    public static final String HARLOW_ID = "BEH_Harlow";
    
    /**
     * Pairs an NPC type id with how many of that type one boss may have alive at once.
     */
    private static final class SummonSpec {
        private final String npcTypeId;
        private final int maxLive;

        private SummonSpec(@NonNullDecl String npcTypeId, int maxLive) {
            this.npcTypeId = npcTypeId;
            this.maxLive = maxLive;
        }
    }

    /**
     * Phase-three roster. summonPhaseThreeAdds tops each type back up to its maxLive, so one boss
     * keeps at most 4 + 1 + 5 = 10 tracked adds.
     */
    private static final SummonSpec[] PHASE_THREE_SUMMONS = new SummonSpec[] {
        new SummonSpec("BEH_Holloway_Knight", 4),
        new SummonSpec("BEH_Holloway_Tank", 1),
        new SummonSpec("BEH_Wobblehead", 5)
    };

    /**
     * Names must match the NPC role's state definitions, because ensureCombatPhaseState looks up
     * the Combat state and its sub-states by these strings.
     */
    private static final String COMBAT_STATE = "Combat";
    private static final String PHASE_ONE_SUB_STATE = "Phase1";
    private static final String PHASE_TWO_SUB_STATE = "Phase2";
    private static final String PHASE_THREE_SUB_STATE = "Phase3";
    /**
     * Minimum wall-clock gap between processed ticks for one boss. Ticks that arrive sooner return
     * at once.
     */
    private static final long TICK_INTERVAL_MS = 100L;
    /**
     * Added to now on each phase change and stored in the phase component. This system only stores
     * the deadline and never reads it.
     */
    private static final long PHASE_INVULNERABILITY_MS = 5000L; // 5 segundos
    /**
     * 12 beams on a radius of 12 places one every 30 degrees, about 6.2 blocks apart along the
     * ring.
     */
    private static final double PHASE_BLUE_BEAM_RADIUS = 12.0;
    private static final int PHASE_BLUE_BEAM_COUNT = 12;
    /**
     * After the immediate burst, six more rings follow at 300, 600, 900, 1200, 1500 and 1800 ms.
     */
    private static final int PHASE_PARTICLE_EXTRA_PULSES = 6;
    private static final long PHASE_PARTICLE_PULSE_INTERVAL_MS = 300L;
    private static final float PHASE_TITLE_DURATION_SECONDS = 3.0f;
    private static final float PHASE_TITLE_FADE_IN_SECONDS = 0.2f;
    private static final float PHASE_TITLE_FADE_OUT_SECONDS = 0.8f;
    private static final String PHASE_TITLE_ICON = "Void";
    /**
     * Delay between periodic top-up summons while the boss is in phase three.
     */
    private static final long SUMMON_COOLDOWN_MS = 15_000L;
    /**
     * Evaluates to 10. PHASE_THREE_SUMMONS must stay declared above this field: static
     * initializers run in order, and the loop would otherwise read a null array.
     */
    private static final int MAX_LIVE_SUMMONS = maxLiveSummons();
    /**
     * Offsets are drawn from [-4.5, 4.5) on X and Z, so adds appear inside a 9 by 9 square centred
     * on the boss.
     */
    private static final double SUMMON_SQUARE_HALF_EXTENT = 4.5;
    /**
     * Kept squared so it can be compared with distanceSquared without a square root. 196
     * corresponds to 14 blocks.
     */
    private static final double AWAKEN_RADIUS_SQ = 14.0 * 14.0;

    /**
     * Injected at construction. Together with phaseType, it also forms the fallback query.
     */
    private final ComponentType<EntityStore, BossComponent> bossType;
    private final ComponentType<EntityStore, HarlowPhaseComponent> phaseType;

    // Umbrales de fase por fracción de HP
    private static final float PHASE_TWO_THRESHOLD = 0.68f;
    /**
     * A ratio at or below 0.36 gives phase three and at or below 0.68 gives phase two, so exactly
     * 680 of 1000 health already counts as phase two.
     */
    private static final float PHASE_THREE_THRESHOLD = 0.36f;

    /**
     * Last processed time in ms per boss. A missing entry reads as 0, so the first tick for a boss
     * always runs.
     */
    private final Map<Ref<EntityStore>, Long> lastTickByBoss = new ConcurrentHashMap<>();
    /**
     * Refs of adds spawned for each boss, held in a synchronized list. Code that iterates or
     * copies the list also locks on it explicitly.
     */
    private final Map<Ref<EntityStore>, List<Ref<EntityStore>>> summonedByBoss = new ConcurrentHashMap<>();
    /**
     * Last state name seen per boss, used by logStateChange to tell a new state from a repeat.
     */
    private final Map<Ref<EntityStore>, String> lastStateByBoss = new ConcurrentHashMap<>();
    /**
     * Last attack name seen per boss. It is removed when the boss has no attack, so the next one
     * counts as new.
     */
    private final Map<Ref<EntityStore>, String> lastActionByBoss = new ConcurrentHashMap<>();
    /**
     * Phase for which the sub-state was last pushed. It is stored even when ensureCombatPhaseState
     * returns early, so the push is not retried until the phase changes.
     */
    private final Map<Ref<EntityStore>, Integer> lastForcedPhaseByBoss = new ConcurrentHashMap<>();

    /**
     * Cached only after all three engine component types have resolved.
     */
    private Query<EntityStore> query;

    /**
     * Sums maxLive across the roster.
     */
    private static int maxLiveSummons() {
        int total = 0;
        for (SummonSpec spec : PHASE_THREE_SUMMONS) {
            total += spec.maxLive;
        }
        return total;
    }

    public HarlowPhaseSystem(@NonNullDecl ComponentType<EntityStore, BossComponent> bossType,
                             @NonNullDecl ComponentType<EntityStore, HarlowPhaseComponent> phaseType) {
        this.bossType = bossType;
        this.phaseType = phaseType;
    }

    @Override
    public Query<EntityStore> getQuery() {
        // If any engine type is not registered yet, a narrower query is returned without caching
        // it, so later calls retry and then cache the full five-component query.
        if (this.query != null) return this.query;
        var npcType = NPCEntity.getComponentType();
        var transformType = TransformComponent.getComponentType();
        var statsType = EntityStatMap.getComponentType();
        if (npcType == null || transformType == null || statsType == null) {
            return Query.and(this.bossType, this.phaseType);
        }

        this.query = Query.and(
            this.bossType,
            this.phaseType,
            npcType,
            transformType,
            statsType
        );
        return this.query;
    }

    /**
     * Passes null for reason and store, so this only forgets the boss and leaves its adds in the
     * world.
     */
    public void onBossRemoved(@NonNullDecl Ref<EntityStore> bossRef) {
        onBossRemoved(bossRef, null, null);
    }

    /**
     * Always drops the boss from all five maps. Adds are despawned only when the reason is REMOVE,
     * a store is given and adds were tracked. Otherwise their refs are forgotten and the entities
     * stay.
     */
    public void onBossRemoved(@NonNullDecl Ref<EntityStore> bossRef,
                              @org.jetbrains.annotations.Nullable RemoveReason reason,
                              @org.jetbrains.annotations.Nullable Store<EntityStore> store) {
        List<Ref<EntityStore>> adds = this.summonedByBoss.remove(bossRef);
        this.lastTickByBoss.remove(bossRef);
        this.lastStateByBoss.remove(bossRef);
        this.lastActionByBoss.remove(bossRef);
        this.lastForcedPhaseByBoss.remove(bossRef);

        if (reason != RemoveReason.REMOVE || store == null || adds == null) {
            return;
        }

        despawnAdds(adds, store);
    }

    private void despawnAdds(@NonNullDecl List<Ref<EntityStore>> adds,
                             @NonNullDecl Store<EntityStore> store) {
        // Copies and clears under the list's own lock, so the removal loop below works on a
        // snapshot without holding that lock.
        List<Ref<EntityStore>> copia;
        synchronized (adds) {
            copia = new ArrayList<>(adds);
            adds.clear();
        }
        if (copia.isEmpty()) return;

        EntityStore entityStore = store.getExternalData();
        World world = entityStore.getWorld();
        // With no live world, nothing is removed, although the tracked list has already been
        // cleared.
        if (world == null || !world.isAlive()) {
            return;
        }

        // Removal is deferred to the world thread, where each ref is checked again because it may
        // have died or changed store since the snapshot. A failing removal is swallowed so the
        // rest still run.
        world.execute(() -> {
            Store<EntityStore> worldStore = world.getEntityStore().getStore();
            for (Ref<EntityStore> add : copia) {
                if (add == null || !add.isValid()) continue;
                if (add.getStore() != worldStore) continue;
                try {
                    worldStore.removeEntity(add, RemoveReason.REMOVE);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    @Override
    public void tick(float dt, int entityIdx,
                     @NonNullDecl ArchetypeChunk<EntityStore> chunk,
                     @NonNullDecl Store<EntityStore> store,
                     @NonNullDecl CommandBuffer<EntityStore> cmd) {
        // Throttle: if a tick arrives within 100 ms of the last processed one for this boss, it
        // returns before any component is read.
        var bossRef = chunk.getReferenceTo(entityIdx);
        long now = System.currentTimeMillis();
        long last = this.lastTickByBoss.getOrDefault(bossRef, 0L);
        if (now - last < TICK_INTERVAL_MS) {
            return;
        }
        this.lastTickByBoss.put(bossRef, now);

        var boss = chunk.getComponent(entityIdx, this.bossType);
        if (boss == null || !HARLOW_ID.equals(boss.getBossTypeId())) {
            return;
        }

        var phase = chunk.getComponent(entityIdx, this.phaseType);
        // Throws if the NPC component type is not registered.
        var npc = chunk.getComponent(entityIdx, Objects.requireNonNull(NPCEntity.getComponentType()));
        var transform = chunk.getComponent(entityIdx, TransformComponent.getComponentType());
        var stats = chunk.getComponent(entityIdx, EntityStatMap.getComponentType());
        if (phase == null || npc == null || transform == null || stats == null) {
            return;
        }

        var bossPos = transform.getPosition();
        // Until awakened, the tick stops here. Awakening is one-way and plays the alert cue
        // exactly once.
        if (!phase.isAwakened()) {
            if (!hasPlayerNearby(store, bossPos)) {
                return;
            }
            phase.setAwakened(true);
            playStateCue(bossRef, npc, bossPos, cmd);
        }

        // The phase only rises; healing back above a threshold never lowers it. A drop from full
        // health to 30% in one tick jumps straight to phase three, runs a single transition and
        // summons at once.
        int targetPhase = calculatePhase(stats);
        if (targetPhase > phase.getPhase()) {
            phase.setPhase(targetPhase);
            phase.setPhaseInvulnerableUntilMs(now + PHASE_INVULNERABILITY_MS);
            playPhaseTransitionCue(bossRef, npc, bossPos, cmd);
            schedulePhaseTransitionParticles(bossRef, store);

            if (targetPhase >= 3) {
                summonPhaseThreeAdds(bossRef, store);
                // Pushing the next summon time 15 s ahead keeps the periodic check below from
                // summoning a second time in the same tick.
                phase.setNextSummonTimeMs(now + SUMMON_COOLDOWN_MS);
            }
        }

        // The null check comes first because comparing a null Integer with an int would unbox it
        // and throw.
        Integer lastForcedPhase = this.lastForcedPhaseByBoss.get(bossRef);
        if (lastForcedPhase == null || lastForcedPhase != phase.getPhase()) {
            ensureCombatPhaseState(bossRef, npc, phase.getPhase(), store, bossPos, cmd);
            this.lastForcedPhaseByBoss.put(bossRef, phase.getPhase());
        }
        // Both calls only update the per-boss memory maps.
        logStateChange(bossRef, npc, store, bossPos);
        logCombatAction(bossRef, store, bossPos);

        // Periodic top-up: every 15 s in phase three, any adds that have died are replaced up to
        // the roster limits.
        if (phase.getPhase() >= 3 && now >= phase.getNextSummonTimeMs()) {
            summonPhaseThreeAdds(bossRef, store);
            phase.setNextSummonTimeMs(now + SUMMON_COOLDOWN_MS);
        }
    }

    /**
     * Scans every player in the universe and keeps only those whose entity is valid, in the boss's
     * store, and has both Player and Transform components. It returns true at the first one within
     * 14 blocks, and false when the boss position is null.
     */
    private boolean hasPlayerNearby(@NonNullDecl Store<EntityStore> store,
                                    @org.jetbrains.annotations.Nullable Vector3d bossPos) {
        if (bossPos == null) return false;
        var players = Universe.get().getPlayers();
        for (PlayerRef playerRef : players) {
            var playerEntity = playerRef.getReference();
            if (playerEntity == null || !playerEntity.isValid() || playerEntity.getStore() != store) {
                continue;
            }
            var player = store.getComponent(playerEntity, Player.getComponentType());
            var playerTransform = store.getComponent(playerEntity, TransformComponent.getComponentType());
            if (player == null || playerTransform == null) continue;
            var playerPos = playerTransform.getPosition();
            if (bossPos.distanceSquared(playerPos) <= AWAKEN_RADIUS_SQ) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing health stat or a non-positive max gives phase one and avoids dividing by zero. For
     * example, 300/1000 is 0.30 and gives phase three, 500/1000 gives phase two, and 700/1000
     * gives phase one.
     */
    private int calculatePhase(@NonNullDecl EntityStatMap stats) {
        var health = stats.get(DefaultEntityStatTypes.getHealth());
        if (health == null || health.getMax() <= 0.0f) return 1;
        float ratio = health.get() / health.getMax();
        if (ratio <= PHASE_THREE_THRESHOLD) return 3;
        if (ratio <= PHASE_TWO_THRESHOLD) return 2;
        return 1;
    }

    /**
     * Only switches sub-states while the NPC is already in Combat; it never moves the NPC into
     * combat. Integer.MIN_VALUE from the helper is treated as Combat not being defined, and a
     * failing setState is swallowed.
     */
    private void ensureCombatPhaseState(@NonNullDecl Ref<EntityStore> bossRef,
                                        @NonNullDecl NPCEntity npc,
                                        int phase,
                                        @NonNullDecl Store<EntityStore> store,
                                        @org.jetbrains.annotations.Nullable Vector3d bossPos,
                                        @NonNullDecl CommandBuffer<EntityStore> cmd) {
        if (bossRef == null || npc == null) return;
        var role = npc.getRole();
        if (role == null) {
            return;
        }
        var states = StateSupport.get(bossRef, store);
        if (states == null) return;
        var helper = states.getStateHelper();
        if (helper == null) return;
        int combatIndex = helper.getStateIndex(COMBAT_STATE);
        if (combatIndex == Integer.MIN_VALUE) return;
        if (states.getStateIndex() != combatIndex) return;

        String subState = subStateForPhase(phase);
        if (states.inState(COMBAT_STATE, subState)) {
            return;
        }

        try {
            states.setState(bossRef, COMBAT_STATE, subState, cmd);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Phases above three map to Phase3, and anything below two, including zero or negative values,
     * maps to Phase1.
     */
    private String subStateForPhase(int phase) {
        if (phase >= 3) return PHASE_THREE_SUB_STATE;
        if (phase >= 2) return PHASE_TWO_SUB_STATE;
        return PHASE_ONE_SUB_STATE;
    }

    /**
     * Stores the current state name for the boss and returns early when it equals the previous
     * one.
     */
    private void logStateChange(@NonNullDecl Ref<EntityStore> bossRef,
                                @NonNullDecl NPCEntity npc,
                                @NonNullDecl Store<EntityStore> store,
                                @org.jetbrains.annotations.Nullable Vector3d bossPos) {
        if (bossRef == null || npc == null) return;
        var role = npc.getRole();
        if (role == null) return;
        var states = StateSupport.get(bossRef, store);
        if (states == null) return;
        String state = states.getStateName();
        String previous = this.lastStateByBoss.put(bossRef, state);
        if (state.equals(previous)) return;

    }

    /**
     * Prefers the current special attack and falls back to the basic attack. When neither exists,
     * the entry is cleared.
     */
    private void logCombatAction(@NonNullDecl Ref<EntityStore> bossRef,
                                 @NonNullDecl Store<EntityStore> store,
                                 @org.jetbrains.annotations.Nullable Vector3d bossPos) {
        var evaluatorType = CombatActionEvaluator.getComponentType();
        if (evaluatorType == null) return;
        var evaluator = store.getComponent(bossRef, evaluatorType);
        if (evaluator == null) return;
        String action = evaluator.getCurrentAttack();
        if (action == null) {
            action = evaluator.getCurrentBasicAttack();
        }
        if (action == null) {
            this.lastActionByBoss.remove(bossRef);
            return;
        }
        String previous = this.lastActionByBoss.put(bossRef, action);
        if (action.equals(previous)) return;

    }

    /**
     * A failing animation is swallowed so the sound and particle still play. The sound is looked
     * up by name, and -1 from a missing asset skips it.
     */
    private void playStateCue(Ref<EntityStore> bossRef, NPCEntity npc, Vector3d pos, CommandBuffer<EntityStore> cmd) {
        try {

            npc.playAnimation(bossRef, AnimationSlot.Status, "Alerted", cmd);
        } catch (Throwable ignored) {
        }
        if (pos != null) {
            int soundIndex = SoundEvent.getAssetMap().getIndexOrDefault("SFX_Harlow_Alerted", -1);
            if (soundIndex >= 0) {
                SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, pos, cmd);
            }

            ParticleUtil.spawnParticleEffect("Impact_Sword_Charged", pos, cmd);
        }
    }

    /**
     * Plays the Death animation on the Status slot as the transition cue, then the first particle
     * ring through the command buffer.
     */
    private void playPhaseTransitionCue(Ref<EntityStore> bossRef, NPCEntity npc, Vector3d pos, CommandBuffer<EntityStore> cmd) {
        try {

            npc.playAnimation(bossRef, AnimationSlot.Status, "Death", cmd);
        } catch (Throwable ignored) {
        }

        if (pos == null) return;

        spawnPhaseTransitionParticles(pos, cmd);
    }

    /**
     * Each pulse waits on the shared scheduled executor and then runs on the world thread. There
     * it rereads the boss's current position, so the rings follow a moving boss and stop once its
     * ref is invalid.
     */
    private void schedulePhaseTransitionParticles(@NonNullDecl Ref<EntityStore> bossRef,
                                                  @NonNullDecl Store<EntityStore> store) {
        if (bossRef == null || !bossRef.isValid() || store == null) return;

        EntityStore entityStore = store.getExternalData();
        World world = entityStore.getWorld();
        if (world == null || !world.isAlive()) {
            return;
        }

        for (int pulse = 1; pulse <= PHASE_PARTICLE_EXTRA_PULSES; pulse++) {
            // Pulse 1 fires after 300 ms and pulse 6 after 1800 ms.
            long delayMs = pulse * PHASE_PARTICLE_PULSE_INTERVAL_MS;
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> {
                    if (!bossRef.isValid()) return;
                    Store<EntityStore> worldStore = world.getEntityStore().getStore();
                    var transform = worldStore.getComponent(bossRef, TransformComponent.getComponentType());
                    if (transform == null || transform.getPosition() == null) return;
                    spawnPhaseTransitionParticles(transform.getPosition(), worldStore);
                });
            }, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Store variant used by the delayed pulses, which run outside any command buffer. It draws a
     * central burst plus 12 Blue_Beam effects. For example, i = 3 gives an angle of pi/2 and
     * places that beam 12 blocks along +z.
     */
    private void spawnPhaseTransitionParticles(@org.jetbrains.annotations.Nullable Vector3d pos,
                                               @NonNullDecl Store<EntityStore> accessor) {
        if (pos == null || accessor == null) return;

        // Impacto central
        ParticleUtil.spawnParticleEffect("Bow_Signature_Launch", pos, accessor);
        // Halo circular a la altura pos.y + 0.25
        for (int i = 0; i < PHASE_BLUE_BEAM_COUNT; i++) {
            double angle = (2.0 * Math.PI * i) / PHASE_BLUE_BEAM_COUNT;
            Vector3d beamPos = new Vector3d(
                pos.x + (Math.cos(angle) * PHASE_BLUE_BEAM_RADIUS),
                pos.y + 0.25,
                pos.z + (Math.sin(angle) * PHASE_BLUE_BEAM_RADIUS)
            );
            ParticleUtil.spawnParticleEffect("Blue_Beam", beamPos, accessor);
        }
    }

    /**
     * Command-buffer variant for the first ring. It also spawns Bow_Signature_Launch at each ring
     * point, so this burst is denser than the later pulses.
     */
    private void spawnPhaseTransitionParticles(@org.jetbrains.annotations.Nullable Vector3d pos,
                                               @NonNullDecl CommandBuffer<EntityStore> accessor) {
        if (pos == null || accessor == null) return;

        ParticleUtil.spawnParticleEffect("Bow_Signature_Launch", pos, accessor);
        for (int i = 0; i < PHASE_BLUE_BEAM_COUNT; i++) {
            double angle = (2.0 * Math.PI * i) / PHASE_BLUE_BEAM_COUNT;
            Vector3d beamPos = new Vector3d(
                pos.x + (Math.cos(angle) * PHASE_BLUE_BEAM_RADIUS),
                pos.y + 0.25,
                pos.z + (Math.sin(angle) * PHASE_BLUE_BEAM_RADIUS)
            );
            ParticleUtil.spawnParticleEffect("Bow_Signature_Launch", beamPos, accessor);
            ParticleUtil.spawnParticleEffect("Blue_Beam", beamPos, accessor);
        }
    }

    /**
     * Counts live adds on the calling thread and builds the list of missing ids, then spawns them
     * on the world thread. It returns how many were requested, not how many spawned. With 2
     * knights, 1 tank and no wobbleheads alive, it requests 2 knights and 5 wobbleheads, for 7.
     */
    private int summonPhaseThreeAdds(@NonNullDecl Ref<EntityStore> bossRef,
                                     @NonNullDecl Store<EntityStore> store) {
        if (bossRef == null || !bossRef.isValid()) return 0;
        EntityStore entityStore = store.getExternalData();
        World world = entityStore.getWorld();
        if (!world.isAlive()) return 0;

        // Reading the counts also prunes dead refs from the tracked list.
        Map<String, Integer> liveByType = countLiveSummonsByType(bossRef);
        List<String> npcIdsToSpawn = new ArrayList<>();
        for (SummonSpec spec : PHASE_THREE_SUMMONS) {
            int live = liveByType.getOrDefault(spec.npcTypeId, 0);
            for (int i = live; i < spec.maxLive; i++) {
                npcIdsToSpawn.add(spec.npcTypeId);
            }
        }

        if (npcIdsToSpawn.isEmpty()) {
            return 0;
        }

        // The list is created here so the world task and later counts share the same object.
        List<Ref<EntityStore>> tracked = this.summonedByBoss.computeIfAbsent(bossRef, ignored -> Collections.synchronizedList(new ArrayList<>()));
        world.execute(() -> {
            if (!bossRef.isValid()) {
                return;
            }
            Store<EntityStore> worldStore = world.getEntityStore().getStore();
            var transform = worldStore.getComponent(bossRef, TransformComponent.getComponentType());
            if (transform == null) {
                return;
            }
            var bossPos = transform.getPosition();
            for (String npcId : npcIdsToSpawn) {
                // Each add gets an independent random X and Z offset and a random yaw from 0 to
                // 360 degrees.
                double offsetX = ThreadLocalRandom.current().nextDouble(-SUMMON_SQUARE_HALF_EXTENT, SUMMON_SQUARE_HALF_EXTENT);
                double offsetZ = ThreadLocalRandom.current().nextDouble(-SUMMON_SQUARE_HALF_EXTENT, SUMMON_SQUARE_HALF_EXTENT);
                Vector3d spawnPos = new Vector3d(bossPos.x + offsetX, bossPos.y + 0.25, bossPos.z + offsetZ);
                Rotation3f rotation = new Rotation3f(0.0f, ThreadLocalRandom.current().nextFloat() * 360.0f, 0.0f);
                var spawned = NPCPlugin.get().spawnNPC(worldStore, npcId, null, spawnPos, rotation);
                // Only successful spawns are tracked, but the impact particle plays at every
                // attempted position.
                if (spawned != null && spawned.left() != null) {
                    synchronized (tracked) {
                        tracked.add(spawned.left());
                    }
                }
                ParticleUtil.spawnParticleEffect("Impact_Sword_Basic", spawnPos, worldStore);
            }
        });

        return npcIdsToSpawn.size();
    }

    /**
     * Walks the tracked list under its lock, because the world task may add to it concurrently.
     * Invalid refs, or refs with no NPC component, are removed. Refs with a null type id are kept
     * but not counted.
     */
    private Map<String, Integer> countLiveSummonsByType(@NonNullDecl Ref<EntityStore> bossRef) {
        Map<String, Integer> liveByType = new HashMap<>();
        List<Ref<EntityStore>> tracked = this.summonedByBoss.get(bossRef);
        if (tracked == null) {
            return liveByType;
        }
        synchronized (tracked) {
            if (tracked.isEmpty()) {
                return liveByType;
            }
            Iterator<Ref<EntityStore>> iterator = tracked.iterator();
            while (iterator.hasNext()) {
                Ref<EntityStore> summon = iterator.next();
                var npc = summon == null || !summon.isValid()
                    ? null
                    : summon.getStore().getComponent(summon, Objects.requireNonNull(NPCEntity.getComponentType()));
                if (npc == null) {
                    iterator.remove();
                    continue;
                }
                String npcTypeId = npc.getNPCTypeId();
                if (npcTypeId != null) {
                    liveByType.merge(npcTypeId, 1, Integer::sum);
                }
            }
        }
        return liveByType;
    }

    /**
     * Lowercases the tag with the ROOT locale, so any tag starting with "es" gives Spanish and
     * null gives English. Phases other than 2 and 3 get the bare word with no number.
     */
    private String phaseSubtitleForLanguage(@org.jetbrains.annotations.Nullable String language, int targetPhase) {
        String normalizedLanguage = language == null ? "" : language.toLowerCase(Locale.ROOT);
        boolean spanish = normalizedLanguage.startsWith("es");
        
        String subtitle;
        // Mostramos "Phase X" o "Fase X"
        switch (targetPhase) {
            case 2: subtitle = spanish ? "Fase 2" : "Phase 2"; break;
            case 3: subtitle = spanish ? "Fase 3" : "Phase 3"; break;
            default: subtitle = spanish ? "Fase" : "Phase"; break;
        }

        return subtitle;
    }
}
