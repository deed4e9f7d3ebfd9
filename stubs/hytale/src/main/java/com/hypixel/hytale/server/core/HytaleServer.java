// Stand-in of the game server (the game can't be had here): boots the plugins on the classpath and gives the host's calls.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.builtin.audio.components.ForcedMusicTracker;
import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.builtin.npccombatactionevaluator.evaluator.CombatActionEvaluator;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class HytaleServer {
    static {
        // Positions print as plain numbers rather than JOML's scientific notation.
        System.setProperty("joml.format", "false");
    }

    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = createExecutor();

    private final PluginManager plugins;

    private HytaleServer(PluginManager plugins) {
        this.plugins = plugins;
    }

    /**
     * Boots in the root folder: the game's component types and systems exist first, then every plugin whose
     * manifest.json is on the classpath is set up and started.
     */
    public static HytaleServer boot(Path root) {
        ComponentRegistry<EntityStore> registry = EntityStore.REGISTRY;
        registry.registerComponent(TransformComponent.class);
        registry.registerComponent(UUIDComponent.class);
        registry.registerComponent(EntityStatMap.class);
        registry.registerComponent(NPCEntity.class);
        registry.registerComponent(Player.class);
        registry.registerComponent(PlayerRef.class);
        registry.registerComponent(DeathComponent.class);
        registry.registerComponent(ForcedMusicTracker.class);
        registry.registerComponent(NPCMountComponent.class);
        registry.registerComponent(CombatActionEvaluator.class);
        registry.registerComponent(InventoryComponent.Hotbar.class);
        registry.registerComponent(InventoryComponent.Backpack.class);
        registry.registerComponent(InventoryComponent.Storage.class);
        registry.registerComponent(InventoryComponent.Utility.class);
        registry.registerComponent(ProjectileModule.Projectile.class);
        if (registry.getSystems().stream().noneMatch(NPCPlugin.NPCEntityRegenerateStatsSystem.class::isInstance)) {
            registry.registerSystem(new NPCPlugin.NPCEntityRegenerateStatsSystem());
        }
        Universe.reset();
        System.out.println("[host] booting in " + root.toAbsolutePath());
        return new HytaleServer(PluginManager.boot(root));
    }

    /** Shuts the plugins down in reverse order and stops the worlds. */
    public void shutdown() {
        plugins.shutdown();
        Universe.get().getWorlds().forEach(world -> world.stop());
        System.out.println("[host] stopped");
    }

    private static ScheduledExecutorService createExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }
}
