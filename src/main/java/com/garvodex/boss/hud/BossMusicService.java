/*
 * Forces a boss music track on a player's client while the boss bar is shown, then restores the
 * player's own forced music. Each player UUID has one ViewerEntry: onShow resolves the ambience id
 * to a music container index on the world thread and sends UpdateForcedMusic, and a 2-second task
 * re-sends the target index to entries whose player entity is valid. The hide methods remove the
 * entry, set cancelada so queued sends are skipped, and queue a restore that sends the index from
 * the player's ForcedMusicTracker, or 0. Packets are sent from tasks run by the player's world
 * through execute.
 */
package com.garvodex.boss.hud;

import com.hypixel.hytale.builtin.audio.components.ForcedMusicTracker;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.world.UpdateForcedMusic;
import com.hypixel.hytale.server.core.asset.type.ambiencefx.config.AmbienceFX;
import com.hypixel.hytale.server.core.asset.type.musiccontainer.config.MusicContainer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.garvodex.boss.BossAsset;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public final class BossMusicService {

    private static final Logger LOGGER = Logger.getLogger("BossMusic");
    private static final long REFRESH_INTERVAL_MS = 2_000L;
    private static final boolean SNAP_TO_SILENCE_ON_SWITCH = false;

    /**
     * One entry per player UUID; concurrent because the refresh task iterates it while callers add
     * and remove entries.
     */
    private final Map<UUID, ViewerEntry> entries = new ConcurrentHashMap<>();
    private ScheduledFuture<?> refreshTask;

    public void start() {
        if (refreshTask != null) return;
        refreshTask = com.hypixel.hytale.server.core.HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::refreshAll,
                REFRESH_INTERVAL_MS, REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
        // Each entry is flagged and restored before the map is cleared, so a stop ends boss music
        // for everyone.
        for (ViewerEntry entry : entries.values()) {
            entry.cancelada = true;
            restoreMusic(entry);
        }
        entries.clear();
    }

    public void onShow(UUID uuid, PlayerRef playerRef, Player playerComp, Ref<EntityStore> bossRef, BossAsset.MusicConfig cfg) {
        // A disabled or missing config creates no entry, so later hide calls for this player find
        // nothing.
        if (uuid == null || playerRef == null || cfg == null || !cfg.isEnabled()) return;

        Ref<EntityStore> playerEntity = playerRef.getReference();
        if (playerEntity == null) return;

        Store<EntityStore> store = playerEntity.getStore();
        String ambienceId = cfg.getAmbienceFx();

        ViewerEntry existing = entries.get(uuid);
        // Same boss and same ambience keeps the running entry, so showing the bar again does not
        // resend or restart the track.
        if (existing != null && existing.bossRef.equals(bossRef) && ambienceId.equals(existing.ambienceId)) return;

        ViewerEntry entry = new ViewerEntry();
        entry.bossRef = bossRef;
        entry.playerRef = playerRef;
        entry.store = store;
        entry.ambienceId = ambienceId;
        // -1 marks that no index has been sent yet.
        entry.lastSentIndex = -1;
        // Set before posting, so a restore requested before the send runs is still queued; the
        // finally clears it whether or not the send happened.
        entry.envioEnVuelo = true;
        entries.put(uuid, entry);

        store.getExternalData().getWorld().execute(() -> {
            try {
                int idx = resolveMusicContainerIndex(ambienceId);
                // An index of 0 or less means unresolved; targetIndex stays 0 so refreshAll
                // retries the lookup.
                if (idx <= 0) { LOGGER.warning("[BossMusic] Could not resolve music index for ambience '" + ambienceId + "'"); return; }
                entry.targetIndex = idx;
                sendForEntry(entry, idx, true);
            } finally {
                entry.envioEnVuelo = false;
            }
        });
    }

    /**
     * A null bossRef removes the entry whatever its boss; otherwise only a matching boss removes
     * it.
     */
    public void onHide(UUID uuid, Ref<EntityStore> bossRef) {
        ViewerEntry entry = entries.get(uuid);
        if (entry == null) return;
        if (bossRef != null && !entry.bossRef.equals(bossRef)) return;
        entries.remove(uuid);
        // Flagged before the restore is queued, so any sendForEntry still queued returns without
        // sending.
        entry.cancelada = true;
        restoreMusic(entry);
    }

    public void onBossRemoved(Ref<EntityStore> bossRef) {
        var it = entries.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ViewerEntry entry = e.getValue();
            if (entry.bossRef.equals(bossRef)) {
                it.remove();
                entry.cancelada = true;
                restoreMusic(entry);
            }
        }
    }

    public void onPlayerGone(UUID uuid) {
        ViewerEntry entry = entries.remove(uuid);
        if (entry != null) {
            entry.cancelada = true;
            restoreMusic(entry);
        }
    }

    private void refreshAll() {
        for (ViewerEntry entry : entries.values()) {
            int idx = entry.targetIndex;
            // Entries whose first lookup failed retry resolution on every refresh until it yields
            // a positive index.
            if (idx <= 0) { idx = resolveMusicContainerIndex(entry.ambienceId); entry.targetIndex = idx; }
            if (idx <= 0) continue;
            try {
                PlayerRef pr = entry.playerRef;
                Ref<EntityStore> pe = pr == null ? null : pr.getReference();
                if (pe == null || !pe.isValid()) continue;
                int sendIdx = idx;
                // sendIdx is an effectively final copy so the lambda can capture it.
                entry.store.getExternalData().getWorld().execute(() -> sendForEntry(entry, sendIdx, false));
            } catch (Throwable t) {
                LOGGER.warning("[BossMusic] refresh error: " + t.getMessage());
            }
        }
    }

    private void restoreMusic(ViewerEntry entry) {
        Store<EntityStore> store = entry.store;
        // Nothing sent and no send pending means no restore packet is needed: lastSentIndex -1
        // with envioEnVuelo false returns here.
        if (entry.lastSentIndex <= 0 && !entry.envioEnVuelo) { entry.lastSentIndex = -1; return; }
        try {
            store.getExternalData().getWorld().execute(() -> {
                PlayerRef pr = entry.playerRef;
                Ref<EntityStore> pe = pr == null ? null : pr.getReference();
                if (pe == null || !pe.isValid()) return;
                int restoreIdx = 0;
                try {
                    // The tracker's current container index is what the player hears without the
                    // boss; a missing tracker or an error gives 0.
                    ForcedMusicTracker tracker = store.getComponent(pe, ForcedMusicTracker.getComponentType());
                    restoreIdx = tracker == null ? 0 : tracker.getCurrentContainerIndex();
                } catch (Throwable ignored) {}

                // Any negative index is clamped to 0.
                int sendIdx = restoreIdx > 0 ? restoreIdx : 0;
                try {
                    sendPacket(pr, sendIdx);
                    // Sending 0 is recorded as -1, matching the nothing-sent state.
                    entry.lastSentIndex = sendIdx > 0 ? sendIdx : -1;
                } catch (Throwable t) {
                    LOGGER.warning("[BossMusic] restore send error: " + t.getMessage());
                }
            });
        } catch (Throwable t) {
            LOGGER.warning("[BossMusic] restore schedule error: " + t.getMessage());
        }
    }

    /**
     * All checks run on the world thread at send time, so a cancel or a logout between posting and
     * running suppresses the packet.
     */
    private static void sendForEntry(ViewerEntry entry, int idx, boolean isInitial) {
        try {
            if (idx <= 0) return;
            if (entry.cancelada) return;
            PlayerRef pr = entry.playerRef;
            Ref<EntityStore> pe = pr == null ? null : pr.getReference();
            if (pe == null || !pe.isValid()) return;
            sendPacket(pr, idx);
            entry.lastSentIndex = idx;
        } catch (Throwable t) {
            LOGGER.warning("[BossMusic] send error: " + t.getMessage());
        }
    }

    private static void sendPacket(PlayerRef playerRef, int index) {
        UpdateForcedMusic packet = new UpdateForcedMusic(index);
        playerRef.getPacketHandler().write(packet);
    }

    /**
     * First takes the music container index of an AmbienceFX with this id, then falls back to
     * treating the id as a MusicContainer asset id; null or empty gives -1, and callers treat any
     * value of 0 or less as unresolved.
     */
    private static int resolveMusicContainerIndex(String ambienceId) {
        if (ambienceId == null || ambienceId.isEmpty()) return -1;
        try {
            AmbienceFX fx = AmbienceFX.getAssetMap().getAsset(ambienceId);
            if (fx != null) {
                int idx = fx.getMusicContainerIndex();
                if (idx > 0) return idx;
            }
        } catch (Throwable ignored) {}
        try { return MusicContainer.getAssetMap().getIndex(ambienceId); }
        catch (Throwable ignored) { return -1; }
    }

    /**
     * Plain fields are set before the entry is published; cancelada and envioEnVuelo are volatile
     * because they are written on one thread and read on another.
     */
    private static final class ViewerEntry {
        Ref<EntityStore> bossRef;
        PlayerRef playerRef;
        Store<EntityStore> store;
        String ambienceId;
        int targetIndex;
        int lastSentIndex = -1;
        volatile boolean cancelada;
        volatile boolean envioEnVuelo;
    }
}
