/*
 * Boots a server without HostTestBase, after registering the example content, and checks what
 * startup wires in: the Harlow boss entry, the ECS systems, the BEHSpit interaction type and two
 * periodic tasks on the shared scheduled executor. Everything runs inside HostTestBase.printed, so
 * the startup and shutdown log lines can be checked in order afterwards. The second test decodes a
 * boss bar config alone to check its defaults and the squaring of its radii.
 */
package com.garvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvodex.boss.BossAsset;
import com.garvodex.boss.BossRegistry;
import com.garvodex.boss.systems.BossTickSystem;
import com.garvodex.boss.systems.HarlowPhaseSystem;
import com.garvodex.cracker.CrackerSpitInteraction;
import com.garvodex.cracker.CrackerThrowSystem;
import com.garvodex.example.BelowEveryHeavenExample;
import com.garvodex.mount.MountStateSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.Test;

class StartTest {

    /**
     * Counts only periodic tasks in the executor's queue, ignoring one-shot tasks; the cast
     * requires the executor to be a ScheduledThreadPoolExecutor.
     */
    private static long periodicTasks() {
        return ((ScheduledThreadPoolExecutor) HytaleServer.SCHEDULED_EXECUTOR).getQueue().stream()
                .filter(task -> ((RunnableScheduledFuture<?>) task).isPeriodic()).count();
    }

    @Test
    void startsRegistersTicksAndStops() throws Exception {
        BelowEveryHeavenExample.registerContent();
        String log = HostTestBase.printed(() -> {
            HytaleServer server = HytaleServer.boot(Files.createTempDirectory("beh-start"));
            BossAsset.BossBarConfig harlow = new BossRegistry().get("BEH_Harlow");
            assertEquals("Harlow", harlow.getDisplayName());
            assertTrue(harlow.getMusic().isEnabled());
            assertTrue(EntityStore.REGISTRY.getSystems().stream().anyMatch(BossTickSystem.class::isInstance));
            assertTrue(EntityStore.REGISTRY.getSystems().stream().anyMatch(HarlowPhaseSystem.class::isInstance));
            assertTrue(EntityStore.REGISTRY.getSystems().contains(MountStateSystem.INSTANCE));
            assertTrue(EntityStore.REGISTRY.getSystems().contains(CrackerThrowSystem.INSTANCE));
            assertTrue(Interaction.CODEC.decode("{\"Type\":\"BEHSpit\"}") instanceof CrackerSpitInteraction);
            assertEquals(2, periodicTasks(), "decay loop and music refresh");

            // The world ticks for 300 ms before shutdown, so shutdown happens while tasks have
            // run.
            BelowEveryHeavenExample.tick(Universe.get().addWorld("start"), 300);
            server.shutdown();
            // Shutdown must cancel both periodic tasks, leaving none queued.
            assertEquals(0, periodicTasks());
        });
        assertTrue(log.contains("[BelowEveryHeaven] Starting up..."));
        assertTrue(log.contains("[BEH-Cracker] config"));
        assertTrue(log.contains("[HStats]"));
        // Ready must be logged after the world settings line.
        assertTrue(log.indexOf("[BelowEveryHeaven] Ready.") > log.indexOf("world-settings"));
    }

    @Test
    void bossBarCodecKeepsDefaultsAndSquaresRadii() {
        BossAsset.BossBarConfig config = BossAsset.BossBarConfig.CODEC.decode("{\"ShowRadius\": 32, \"HideRadius\": -5}");
        // The radii are stored squared: 32 gives 1024.0.
        assertEquals(1024.0, config.getShowRadiusSq());
        // A negative radius squares to a positive value: -5 gives 25.0.
        assertEquals(25.0, config.getHideRadiusSq());
        assertEquals("", config.getDisplayName());
        assertEquals("#cc3333", config.getNameColor());
        assertEquals("", config.getTitleImage());
        // Without a Music key the config has no music at all.
        assertNull(config.getMusic());
        // An empty Music object still yields a music config, unlike an absent key.
        assertNotNull(BossAsset.BossBarConfig.CODEC.decode("{\"Music\": {}}").getMusic());
    }
}
