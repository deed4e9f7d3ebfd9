// Stand-in of the game server's universe: its worlds and online players; addWorld and addPlayer are the host's calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.builtin.audio.components.ForcedMusicTracker;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3d;

public final class Universe {
    private static final float PLAYER_HEALTH = 100.0f;
    private static volatile Universe instance = new Universe();

    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() {
        return instance;
    }

    public static void reset() {
        instance = new Universe();
    }

    public Collection<PlayerRef> getPlayers() {
        return players;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World addWorld(String name) {
        World world = new World(name);
        worlds.add(world);
        return world;
    }

    /** Adds a player's entity to the world at the position, with full health and an empty inventory. */
    public PlayerRef addPlayer(World world, String username, Vector3d position) {
        UUID uuid = UUID.randomUUID();
        PlayerRef playerRef = new PlayerRef(uuid, username);
        Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(AddReason.SPAWN, playerRef, new Player(),
                new UUIDComponent(uuid), new TransformComponent(position), new EntityStatMap(PLAYER_HEALTH, PLAYER_HEALTH),
                new InventoryComponent.Hotbar(), new InventoryComponent.Backpack(), new InventoryComponent.Storage(),
                new InventoryComponent.Utility(), new ForcedMusicTracker());
        playerRef.setReference(ref);
        players.add(playerRef);
        return playerRef;
    }
}
