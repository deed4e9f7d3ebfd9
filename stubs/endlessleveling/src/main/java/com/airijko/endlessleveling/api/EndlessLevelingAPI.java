// Stand-in of the EndlessLeveling API (the plugin can't be had here): only what the Below Every Heaven wrapper calls.
package com.airijko.endlessleveling.api;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Levels come from the XP a player holds: level 1 plus one per 1000 XP. Level overrides are kept per entity index.
 * One instance lives for the process; each setup of the plugin publishes it again with its data folder.
 */
public final class EndlessLevelingAPI {
    private static final double XP_PER_LEVEL = 1000.0;
    private static final EndlessLevelingAPI INSTANCE = new EndlessLevelingAPI();
    private static volatile EndlessLevelingAPI published;

    private final Map<UUID, Double> xpByPlayer = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> levelOverrides = new ConcurrentHashMap<>();
    private volatile Path dataFolder;

    /** Null until the plugin is set up. */
    public static EndlessLevelingAPI get() {
        return published;
    }

    public static void publish(Path dataFolder) {
        INSTANCE.dataFolder = dataFolder;
        published = INSTANCE;
    }

    public int getPlayerLevel(UUID uuid) {
        return 1 + (int) (xpByPlayer.getOrDefault(uuid, 0.0) / XP_PER_LEVEL);
    }

    public void setMobEntityLevelOverride(int entityIndex, int level) {
        levelOverrides.put(entityIndex, level);
        System.out.println("[EndlessLeveling] entity #" + entityIndex + " level override " + level);
    }

    public void clearMobEntityLevelOverride(int entityIndex) {
        levelOverrides.remove(entityIndex);
        System.out.println("[EndlessLeveling] entity #" + entityIndex + " level override cleared");
    }

    /** Null when the entity has no override. */
    public Integer getMobEntityLevelOverride(int entityIndex) {
        return levelOverrides.get(entityIndex);
    }

    /** Splits the XP evenly among the players of the killer's world within the radius of the killer. */
    public void grantSharedXpInRange(UUID killerUuid, double totalXp, double radius) {
        List<PlayerRef> sharers = new ArrayList<>();
        PlayerRef killer = Universe.get().getPlayers().stream()
                .filter(p -> p.getUuid().equals(killerUuid)).findFirst().orElse(null);
        Ref<EntityStore> killerRef = killer == null ? null : killer.getReference();
        if (killerRef == null || !killerRef.isValid()) {
            xpByPlayer.merge(killerUuid, totalXp, Double::sum);
            System.out.println("[EndlessLeveling] " + totalXp + " XP to " + killerUuid);
            return;
        }
        TransformComponent at = killerRef.getStore().getComponent(killerRef, TransformComponent.getComponentType());
        for (PlayerRef player : Universe.get().getPlayers()) {
            Ref<EntityStore> ref = player.getReference();
            if (ref == null || !ref.isValid() || ref.getStore() != killerRef.getStore()) continue;
            TransformComponent t = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
            if (t.getPosition().distance(at.getPosition()) <= radius) sharers.add(player);
        }
        double share = totalXp / sharers.size();
        for (PlayerRef player : sharers) {
            xpByPlayer.merge(player.getUuid(), share, Double::sum);
            System.out.println("[EndlessLeveling] " + share + " XP to " + player.getUsername()
                    + " (now level " + getPlayerLevel(player.getUuid()) + ")");
        }
    }

    /** Reads the world-settings/*.json files of the data folder; returns how many there are. */
    public int reloadWorldSettings() {
        Path folder = dataFolder.resolve("world-settings");
        if (!Files.isDirectory(folder)) return 0;
        try (Stream<Path> files = Files.list(folder)) {
            List<String> names = files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json")).sorted().toList();
            for (String name : names) Files.readString(folder.resolve(name));
            System.out.println("[EndlessLeveling] world settings reloaded: " + names);
            return names.size();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
