/*
 * Tracks, for each player UUID, at most one boss health bar shown as a custom HUD, and pairs each
 * shown bar with boss music through the owned BossMusicService. show installs a BossBarHud and
 * replaces a different boss only when the new one is strictly closer by squared distance, while
 * pushHealth, hide and the hideAll methods update or remove entries. startDecayLoop runs a
 * shared-executor tick that posts each entry's damage-decay step onto its world's thread. The tick
 * also drops entries whose boss, player or world is gone or whose HUD was taken off, and removal
 * paths notify the music service so its per-player entries follow.
 */
package com.garvodex.boss.hud;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.garvodex.boss.BossAsset;
import com.garvodex.boss.utils.EntityUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class BossHudService {

    /**
     * About 30 ticks per second (1000 / 33), so a draining bar animates smoothly.
     */
    private static final long DECAY_INTERVAL_MS = 33L;
    /**
     * Bars that are not animating are only checked for staleness this often; an idle bar checked
     * at t=1000 is skipped until t>=1500.
     */
    private static final long SUPERVISION_INTERVAL_MS = 500L;

    /**
     * Keyed by player UUID, so a player sees one boss bar at a time; concurrent because the
     * executor tick iterates while world threads and callers add and remove entries.
     */
    private final Map<UUID, ActiveBoss> activeBosses = new ConcurrentHashMap<>();
    private final BossMusicService musicService = new BossMusicService();
    /**
     * Null while the loop is not running; the start and stop methods use it to detect that state.
     */
    private ScheduledFuture<?> decayTask;

    public BossMusicService getMusicService() {
        return musicService;
    }

    public void startDecayLoop() {
        // A second call is a no-op, so two periodic tasks never run side by side.
        if (decayTask != null) return;
        decayTask = com.hypixel.hytale.server.core.HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::stepAllDecays,
                DECAY_INTERVAL_MS, DECAY_INTERVAL_MS, TimeUnit.MILLISECONDS);
        musicService.start();
    }

    public void stopDecayLoop() {
        if (decayTask != null) {
            // cancel(false) lets a tick already running finish rather than interrupting it;
            // entries stay in the map.
            decayTask.cancel(false);
            decayTask = null;
        }
        musicService.stop();
    }

    /**
     * Runs on the scheduler thread and does no HUD work itself: it only checks world liveness and
     * posts stepOne to the world that owns the player.
     */
    private void stepAllDecays() {
        long now = System.currentTimeMillis();
        for (var e : activeBosses.entrySet()) {
            UUID uuid = e.getKey();
            ActiveBoss ab = e.getValue();

            boolean animando = ab.hud.needsDecay();
            // Skips the entry when it has no decay to animate and the supervision interval has not
            // yet passed.
            if (!animando && now - ab.lastSupervisionMs < SUPERVISION_INTERVAL_MS) continue;
            // Stamped before posting, so the next ticks do not post again for this entry within
            // 500 ms unless it is animating.
            ab.lastSupervisionMs = now;

            World world = worldOf(ab);
            // With no live world there is no thread to run HUD code on, so the entry is dropped
            // without detaching the HUD.
            if (world == null || !world.isAlive()) { drop(uuid, ab); continue; }

            try {
                // now is taken on the scheduler thread, so the decay step uses the tick's time
                // rather than the time the world runs the task.
                world.execute(() -> stepOne(uuid, ab, now));
            } catch (Throwable ignored) {
                // If the world refuses the task, the entry is dropped.
                drop(uuid, ab);
            }
        }
    }

    private void stepOne(UUID uuid, ActiveBoss ab, long now) {
        // Identity check: between posting and running, show may have replaced the entry or a hide
        // removed it, and then this queued step does nothing.
        if (activeBosses.get(uuid) != ab) return;
        // A stale boss or a HUD removed from the manager ends the entry; clearHud only removes the
        // slot if it still holds this bar.
        if (isStale(ab) || !isHudAttached(ab)) { try { clearHud(ab); } catch (Throwable ignored) {} drop(uuid, ab); return; }
        try { ab.hud.stepDamageDecay(now); } catch (Throwable ignored) { clearHud(ab); drop(uuid, ab); }
    }

    private void drop(UUID uuid, ActiveBoss ab) {
        // remove(key, value) succeeds only if the map still holds this exact entry, so a newer bar
        // for the same player is neither dropped nor has its music hidden.
        if (activeBosses.remove(uuid, ab)) musicService.onHide(uuid, ab.bossRef);
    }

    /**
     * Resolves the world through the player's entity store; an invalid reference or any exception
     * yields null.
     */
    private static World worldOf(ActiveBoss ab) {
        try {
            Ref<EntityStore> playerEntity = ab.playerRef.getReference();
            if (playerEntity == null || !playerEntity.isValid()) return null;
            Store<EntityStore> store = playerEntity.getStore();
            return store == null ? null : store.getExternalData().getWorld();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Stale when the boss reference is invalid, the player reference is invalid, or the two live
     * in different stores, for example after the player changes world.
     */
    private static boolean isStale(ActiveBoss ab) {
        Ref<EntityStore> bossRef = ab.bossRef;
        if (bossRef == null || !bossRef.isValid()) return true;
        Ref<EntityStore> playerEntity = ab.playerRef.getReference();
        if (playerEntity == null || !playerEntity.isValid()) return true;
        return playerEntity.getStore() != bossRef.getStore();
    }

    public boolean isShowing(UUID playerUuid, Ref<EntityStore> bossRef) {
        ActiveBoss ab = activeBosses.get(playerUuid);
        return ab != null && ab.bossRef.equals(bossRef);
    }

    /**
     * distSq is the squared player-to-boss distance; smaller means closer.
     */
    public void show(PlayerRef playerRef, Player playerComp, Ref<EntityStore> bossRef,
                     BossAsset.BossBarConfig config, float hp, float max, double distSq) {
        UUID uuid = EntityUtils.getUuid(playerRef);
        // Without a UUID there is no key to store the entry under.
        if (uuid == null) return;

        Ref<EntityStore> playerEntity = playerRef.getReference();
        if (playerEntity == null || !playerEntity.isValid()) return;

        ActiveBoss existing = activeBosses.get(uuid);
        if (existing != null && !existing.bossRef.equals(bossRef)) {
            // Keeps the current boss when it is as close or closer: existing 100 vs new 144
            // returns, a tie also returns, and new 64 replaces it.
            if (existing.distSq <= distSq) return;
            // Before a different boss takes over, its bar is detached and its music restored.
            try { clearHud(existing); } catch (Throwable ignored) {}
            musicService.onHide(uuid, existing.bossRef);
        } else if (existing != null) {
            // The same boss keeps its music; only the old bar is taken off, so the new one can use
            // its key.
            clearHud(existing);
        }

        BossBarHud hud = new BossBarHud(playerRef, config, hp, max);
        ActiveBoss ab = new ActiveBoss(bossRef, hud, playerRef, playerComp, distSq);
        // Stored before the HUD is registered, so the failure paths below can use drop, which
        // removes only this exact entry.
        activeBosses.put(uuid, ab);

        // solo se añade si no hay ya un hud con esta key
        try {
            HudManager hm = playerComp.getHudManager();
            // If some other HUD already holds this key, the show is abandoned and music is not
            // started; music still playing for this boss is hidden with it.
            if (hm == null || hm.getCustomHud(hud.getKey()) != null) { drop(uuid, ab); return; }
            hm.addCustomHud(playerRef, hud);
            hud.initialFlush();
        } catch (Throwable t) {
            // A failure partway may already have registered the bar, so it is removed if it holds
            // the slot.
            clearHud(ab);
            drop(uuid, ab);
            return;
        }
        // Music starts only after the bar is attached; when the same boss is shown again, onShow
        // returns early on a matching boss and ambience, so the track is not resent.
        musicService.onShow(uuid, playerRef, playerComp, bossRef, config.getMusic());
    }

    /**
     * Only acts when the current entry is for this boss, so a late hide for an earlier boss leaves
     * a newer bar alone.
     */
    public void hide(UUID playerUuid, Ref<EntityStore> bossRef) {
        ActiveBoss ab = activeBosses.get(playerUuid);
        if (ab == null || !ab.bossRef.equals(bossRef)) return;
        activeBosses.remove(playerUuid);
        clearHud(ab);
        musicService.onHide(playerUuid, bossRef);
    }

    /**
     * Every entry for this boss is removed through the iterator, then its music entries are
     * cleared in one call instead of per-player onHide.
     */
    public void hideAllForBoss(Ref<EntityStore> bossRef) {
        var it = activeBosses.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue().bossRef.equals(bossRef)) {
                clearHud(e.getValue());
                it.remove();
            }
        }
        musicService.onBossRemoved(bossRef);
    }

    /**
     * Returns a new set, so later show or hide calls do not change it.
     */
    public java.util.Set<UUID> getActivePlayersFor(Ref<EntityStore> bossRef) {
        java.util.Set<UUID> out = new java.util.HashSet<>();
        for (var e : activeBosses.entrySet())
            if (e.getValue().bossRef.equals(bossRef)) out.add(e.getKey());
        return out;
    }

    public void hideAllForPlayer(UUID playerUuid) {
        ActiveBoss ab = activeBosses.remove(playerUuid);
        if (ab != null) clearHud(ab);
        // Called even when no bar entry existed, so any music entry for the player is still
        // cleared.
        musicService.onPlayerGone(playerUuid);
    }

    public void pushHealth(UUID playerUuid, Ref<EntityStore> bossRef, float hp, float max, double distSq) {
        ActiveBoss ab = activeBosses.get(playerUuid);
        if (ab == null || !ab.bossRef.equals(bossRef)) return;
        // Distance is updated before the attach check, so later show comparisons use the latest
        // value.
        ab.distSq = distSq;
        // The bar is no longer in the manager, so there is nothing to detach; the entry is only
        // removed and its music restored.
        if (!isHudAttached(ab)) { activeBosses.remove(playerUuid); musicService.onHide(playerUuid, bossRef); return; }
        try { ab.hud.refreshHealth(hp, max); }
        catch (Throwable ignored) { clearHud(ab); activeBosses.remove(playerUuid); musicService.onHide(playerUuid, bossRef); }
    }

    /**
     * Removes the slot only when it holds this exact instance, so a newer bar registered under the
     * same key survives.
     */
    private void clearHud(ActiveBoss ab) {
        try {
            HudManager hm = ab.playerComp.getHudManager();
            if (hm != null && hm.getCustomHud(ab.hud.getKey()) == ab.hud)
                hm.removeCustomHud(ab.playerRef, ab.hud.getKey());
        } catch (Throwable ignored) {}
    }

    /**
     * An exception counts as attached, so a failed lookup does not end the bar; stepOne still
     * applies isStale.
     */
    private static boolean isHudAttached(ActiveBoss ab) {
        try {
            HudManager hm = ab.playerComp.getHudManager();
            return hm != null && hm.getCustomHud(ab.hud.getKey()) == ab.hud;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Per-player record; the final fields are fixed at show, while the volatile ones are written
     * and read from different threads.
     */
    private static final class ActiveBoss {
        final Ref<EntityStore> bossRef;
        final BossBarHud hud;
        final PlayerRef playerRef;
        final Player playerComp;
        volatile double distSq;
        /**
         * Starts at 0, so the first tick after show always supervises the entry.
         */
        volatile long lastSupervisionMs;

        ActiveBoss(Ref<EntityStore> bossRef, BossBarHud hud, PlayerRef playerRef, Player playerComp, double distSq) {
            this.bossRef = bossRef;
            this.hud = hud;
            this.playerRef = playerRef;
            this.playerComp = playerComp;
            this.distSq = distSq;
        }
    }
}
