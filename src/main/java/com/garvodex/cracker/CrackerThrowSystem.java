package com.garvodex.cracker;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * El cráneo dispara proyectiles hacia el jugador más cercano dentro de su radio, desde su
 * <b>boca</b> (posición + offset de altura). La ráfaga se escalona: no sale de golpe,
 * sino una bala tras otra (spit-stagger).
 *
 *  - Query por componentes (CrackerMarkerComponent + NPC + UUID + Transform).
 *  - Blindado: barrido periódico del estado + avisos con throttle + resolve de proyectil cacheado.
 */
public final class CrackerThrowSystem extends EntityTickingSystem<EntityStore> {

    /**
     * One shared instance. The per-cracker maps are static and keyed only by UUID, so every world
     * that ticks this system shares the same burst and timer state.
     */
    public static final CrackerThrowSystem INSTANCE = new CrackerThrowSystem();

    private static final Logger LOG = Logger.getLogger("BelowEveryHeaven");

    // ── Estado por cráneo.
    private static final Map<UUID, Long> LAST_THROW_MS = new ConcurrentHashMap<>();
    /** Ráfaga a medio disparar: cuántas balas quedan y cuándo toca la siguiente. */
    private static final Map<UUID, PendingSpit> PENDING = new ConcurrentHashMap<>();

    /** Anti-spam del log: guarda el último "que+error" avisado y cuándo (ms). */
    private static final Map<String, Long> ULTIMO_AVISO = new ConcurrentHashMap<>();
    /** Tiempo mínimo entre dos avisos IDÉNTICOS, para no llenar el log. */
    private static final long AVISO_SILENCIO_MS = 30_000L;
    /** Las entradas con más de 5 min de antigüedad se borran en el barrido. */
    private static final long CADUCIDAD_MS = 300_000L;
    /** Cada cuánto se barre el estado de los cráneos. */
    private static final long BARRIDO_CADA_MS = 60_000L;
    /**
     * Starting at 0 makes the first tick that reaches barrer() sweep at once, because now minus 0
     * always exceeds BARRIDO_CADA_MS.
     */
    private static final AtomicLong ULTIMO_BARRIDO = new AtomicLong(0L);

    /** Copia volátil: se puede cambiar en caliente. */
    private volatile CrackerThrowConfig config = new CrackerThrowConfig();
    /** Cache de ProjectileConfig por id — no resolver el asset cada tick. */
    private final Map<String, ProjectileConfig> pcCache = new ConcurrentHashMap<>();

    /** Query perezosa: se construye en el primer uso. */
    private Query<EntityStore> query;

    private CrackerThrowSystem() {}

    public void setConfig(@Nullable CrackerThrowConfig newConfig) {
        if (newConfig != null) this.config = newConfig;
    }

    public CrackerThrowConfig getConfig() {
        return config;
    }

    /**
     * Encola una ráfaga escalonada para un cráneo concreto.
     * El disparo real lo hacen los siguientes ticks del cráneo, con su stagger.
     */
    public void enqueueSpit(@Nullable UUID crackerUuid, int count, @Nullable String projectileId) {
        if (crackerUuid == null || count <= 0) return;
        // Seconds are converted to whole milliseconds and the fraction is dropped, e.g. 0.25 s
        // becomes 250 ms. A negative result is clamped to 0 below.
        final long stepMs = (long) (config.getSpitStaggerSeconds() * 1000.0);
        // A new burst is due immediately, so its first bullet leaves on the cracker's next tick.
        // When merged, the running burst keeps its own timing and stepMs; only the count grows,
        // and the projectile changes only if one is given.
        PENDING.merge(crackerUuid, new PendingSpit(count, System.currentTimeMillis(), Math.max(0, stepMs), projectileId),
            (oldJob, newJob) -> {
                oldJob.remaining += count;                       // se apila sobre la ráfaga en curso
                if (projectileId != null) oldJob.projectileId = projectileId;
                return oldJob;
            });
    }

    // ── EntityTickingSystem API ─────────────────────────────────────────────

    @Nullable
    public Query<EntityStore> getQuery() {
        if (query == null) {
            query = Query.and(
                CrackerMarkerComponent.TYPE,                       // marcador del cráneo
                NPCEntity.getComponentType(),
                UUIDComponent.getComponentType(),
                TransformComponent.getComponentType());
        }
        return query;
    }

    public Set<Dependency<EntityStore>> getDependencies() {
        return Set.of();
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        try {
            // Runs on every entity tick, but barrer() limits itself to one real sweep per
            // BARRIDO_CADA_MS.
            barrer();

            final Ref<EntityStore> crackerRef = archetypeChunk.getReferenceTo(index);
            if (crackerRef == null || !crackerRef.isValid()) return;

            final UUIDComponent uuidComponent = store.getComponent(crackerRef, UUIDComponent.getComponentType());
            if (uuidComponent == null || uuidComponent.getUuid() == null) return;
            final UUID crackerUuid = uuidComponent.getUuid();

            final CrackerThrowConfig cfg = this.config;            // leer el volátil UNA vez por tick

            // ── Ráfaga en curso: suelta la siguiente bala cuando toque. No hay autoThrowEnabled aquí:
            //    una ráfaga encolada se termina siempre.
            final PendingSpit ps = PENDING.get(crackerUuid);
            // While a burst is pending, the auto-throw branch never runs. Turning off auto-throw
            // does not cut a queued burst short.
            if (ps != null) {
                final long nowMs = System.currentTimeMillis();
                // At most one bullet per tick per cracker. With stepMs 0, the burst fires one
                // bullet each tick.
                if (nowMs >= ps.nextReleaseMs) {
                    // Si la ráfaga trae su propio proyectil, se usa ése; si no, manda el config.
                    final String pid = (ps.projectileId != null && !ps.projectileId.isBlank())
                            ? ps.projectileId : cfg.getProjectileConfigId();
                    final ProjectileConfig pc = resolveProjectile(pid);
                    // El finally garantiza que se gasta la bala y la ráfaga AVANZA aunque el lanzamiento
                    // falle, para que no se quede atascada.
                    try {
                        if (pc != null) {
                            launchOneProjectile(store, commandBuffer, crackerRef, cfg, pc);
                        }
                    } catch (Throwable t) {
                        avisar("fallo en el lanzamiento", t);
                    } finally {
                        // A bullet is spent even when nothing was launched: unresolved projectile,
                        // no player in range, or a thrown error. A burst can therefore end without
                        // firing at all.
                        ps.remaining--;
                        // The next release counts from now, not from the previous schedule. A late
                        // tick pushes the rest of the burst back instead of firing to catch up.
                        ps.nextReleaseMs = nowMs + ps.stepMs;
                        if (ps.remaining <= 0) PENDING.remove(crackerUuid);
                    }
                }
                // Returning here stops auto-throw from queueing a second burst on top of one
                // already running.
                return;
            }

            // ── Auto-lanzada: encola una ráfaga cada intervalo.
            if (!cfg.isAutoThrowEnabled()) return;

            final long nowMs = System.currentTimeMillis();
            // For example, 2.5 s gives 2500 ms. A cracker with no recorded throw fires at once.
            final long intervalMs = (long) (cfg.getThrowIntervalSeconds() * 1000.0);
            final Long last = LAST_THROW_MS.get(crackerUuid);
            if (last != null && (nowMs - last) < intervalMs) return;       // aún no toca

            final ProjectileConfig pc = resolveProjectile(cfg.getProjectileConfigId());
            // The timer is only stamped after the projectile resolves, so an unknown id is looked
            // up again on every tick.
            if (pc == null) return;

            final int n = cfg.getProjectilesPerThrow();
            if (n <= 0) return;

            // The interval counts from when the burst is queued, not from when it ends.
            LAST_THROW_MS.put(crackerUuid, nowMs);
            enqueueSpit(crackerUuid, n, cfg.getProjectileConfigId());     // la 1ª bala sale en el siguiente tick

        } catch (Throwable t) {
            // Blindaje: un fallo NO debe tirar el tick-loop.
            avisar("fallo en el tick", t);
        }
    }

    // ── Blindaje: barrido de estado viejo ────────────────────────────────────

    /** Como mucho una vez cada {@link #BARRIDO_CADA_MS}, borra las entradas más viejas que {@link #CADUCIDAD_MS}. */
    private static void barrer() {
        final long ahora = System.currentTimeMillis();
        final long ultimo = ULTIMO_BARRIDO.get();
        if (ahora - ultimo < BARRIDO_CADA_MS) return;           // aún no toca
        // When ticks race, only the thread that wins the compare-and-set sweeps in this window.
        if (!ULTIMO_BARRIDO.compareAndSet(ultimo, ahora)) return;   // otro tick se adelantó

        // Drops bursts whose next release is over 5 minutes overdue, such as those of crackers
        // that stopped ticking. Bursts due in the future are kept.
        PENDING.values().removeIf(ps -> (ahora - ps.nextReleaseMs) > CADUCIDAD_MS);
        // Once removed, a cracker fires again without waiting. A throw interval longer than
        // CADUCIDAD_MS can therefore be cut short by a sweep.
        LAST_THROW_MS.values().removeIf(t -> t == null || (ahora - t) > CADUCIDAD_MS);
        ULTIMO_AVISO.values().removeIf(t -> t == null || (ahora - t) > CADUCIDAD_MS);
    }

    /** Avisa de un fallo, silenciando los avisos idénticos durante {@link #AVISO_SILENCIO_MS}. */
    private static void avisar(@Nonnull String que, @Nonnull Throwable t) {
        // The key uses the Throwable's toString, so the same exception type with a different
        // message counts as a separate warning.
        final String clave = que + "|" + t;
        final long ahora = System.currentTimeMillis();
        final Long ultimo = ULTIMO_AVISO.get(clave);
        if (ultimo != null && (ahora - ultimo) < AVISO_SILENCIO_MS) return;
        ULTIMO_AVISO.put(clave, ahora);
        // The "30 s" in the text must match AVISO_SILENCIO_MS.
        LOG.warning("[BEH-Cracker] " + que + ": " + t + " (avisos identicos silenciados 30 s)");
    }

    // ── Lanzamiento ──────────────────────────────────────────────────────────

    /** Dispara UN proyectil desde la boca del cráneo hacia el jugador más cercano. @return true si salió. */
    private boolean launchOneProjectile(@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                        @Nonnull Ref<EntityStore> crackerRef, @Nonnull CrackerThrowConfig cfg,
                                        @Nonnull ProjectileConfig pc) {
        final TransformComponent crackerTransform = store.getComponent(crackerRef, TransformComponent.getComponentType());
        if (crackerTransform == null || crackerTransform.getPosition() == null) return false;

        final Vector3d crackerPos = crackerTransform.getPosition();
        final Vector3d mouthPos = new Vector3d(crackerPos).add(0.0, cfg.getMouthHeightOffset(), 0.0);  // BOCA

        // Jugador más cercano DENTRO del radio; su posición se lee por su Ref en ESTE store.
        final double range = cfg.getTriggerRangeBlocks();
        // Comparing squared distances avoids a square root, e.g. range 16 gives 256. Distance is
        // measured from the body, not the mouth.
        double bestDistSq = range * range;
        Vector3d nearestPlayerPos = null;
        for (PlayerRef pr : Universe.get().getPlayers()) {
            if (pr == null) continue;
            final Ref<EntityStore> playerRef = pr.getReference();
            if (playerRef == null || !playerRef.isValid()) continue;
            // A player whose ref belongs to another store cannot be read with this store.
            if (playerRef.getStore() != store) continue;                       // otro mundo
            final TransformComponent pt = store.getComponent(playerRef, TransformComponent.getComponentType());
            if (pt == null || pt.getPosition() == null) continue;
            final Vector3d pp = pt.getPosition();
            final double dx = pp.x - crackerPos.x, dy = pp.y - crackerPos.y, dz = pp.z - crackerPos.z;
            final double dsq = dx * dx + dy * dy + dz * dz;
            // Using <= means a player exactly at the edge of the range counts, and on a tie the
            // later player wins.
            if (dsq <= bestDistSq) { bestDistSq = dsq; nearestPlayerPos = new Vector3d(pp); }
        }
        if (nearestPlayerPos == null) return false;                  // nadie en rango

        // Dirección BOCA → jugador, con +1 al Y.
        final Vector3d dir = new Vector3d(nearestPlayerPos.x - mouthPos.x,
                                          (nearestPlayerPos.y + 1.0) - mouthPos.y,
                                          nearestPlayerPos.z - mouthPos.z);
        // Normalizing a near-zero vector would give NaN, so the shot falls back to +Z instead.
        if (dir.length() > 1.0e-3) dir.normalize(); else dir.set(0.0, 0.0, 1.0);

        final Vector3d velocity = new Vector3d(dir).mul(cfg.getProjectileSpeed());
        // Desvío lateral pequeño para que no salgan todas idénticas.
        final Vector3d perp = new Vector3d(dir.z, 0.0, -dir.x);
        if (perp.length() > 1.0e-3) {
            perp.normalize();
            // The sideways jitter is up to ±8% of speed, e.g. ±1.6 at speed 20. It also makes the
            // total speed slightly larger than the configured speed.
            final double jitter = cfg.getProjectileSpeed() * 0.08 * (ThreadLocalRandom.current().nextDouble() * 2.0 - 1.0);
            velocity.add(perp.x * jitter, 0.0, perp.z * jitter);
        }

        final ProjectileModule module = ProjectileModule.get();
        if (module == null) {
            LOG.warning("[BEH-Cracker] ProjectileModule no disponible.");
            return false;
        }
        module.spawnProjectile(crackerRef, commandBuffer, pc, new Vector3d(mouthPos), new Vector3d(velocity));
        return true;
    }

    @Nullable
    private ProjectileConfig resolveProjectile(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        // Only successful lookups are cached. Missing ids are resolved again, and logged, on every
        // call.
        ProjectileConfig cached = pcCache.get(id);
        if (cached != null) return cached;
        try {
            ProjectileConfig pc = ProjectileConfig.getAssetMap().getAsset(id);
            if (pc != null) pcCache.put(id, pc); else LOG.warning("[BEH-Cracker] proyectil no encontrado: " + id);
            return pc;
        } catch (Throwable t) {
            LOG.warning("[BEH-Cracker] no pude resolver el proyectil '" + id + "': " + t);
            return null;
        }
    }

    /** Una ráfaga en curso: las balas pendientes y cuándo toca soltar la siguiente. */
    private static final class PendingSpit {
        private int remaining;
        private long nextReleaseMs;
        private final long stepMs;
        /** Proyectil que usa ESTA ráfaga (null = el del config). */
        private String projectileId;

        private PendingSpit(int remaining, long nextReleaseMs, long stepMs, @Nullable String projectileId) {
            this.remaining = remaining;
            this.nextReleaseMs = nextReleaseMs;
            this.stepMs = stepMs;
            this.projectileId = projectileId;
        }
    }
}
