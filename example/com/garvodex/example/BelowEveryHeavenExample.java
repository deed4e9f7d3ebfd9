/*
 * Runs one scripted Harlow encounter from start to finish on a server booted in a temporary
 * folder. registerContent puts the NPC roles and assets named by the plugin's jobs in place before
 * boot. main then creates a world, spawns Harlow with a player nearby, and calls tick to advance
 * the world in real time between steps. Between hits it prints what the player was shown and sent,
 * and at the end it checks that the killed boss's reference is no longer valid.
 */
package com.garvodex.example;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.ambiencefx.config.AmbienceFX;
import com.hypixel.hytale.server.core.asset.type.musiccontainer.config.MusicContainer;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.role.Role;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

import org.joml.Vector3d;

/**
 * Plays the host's part: boots the stand-in server with the plugin in a fresh folder, spawns BEH_Harlow and a player
 * near it, ticks in real time, hits the boss, prints the player's bar and packets, kills the boss and shuts down.
 */
public final class BelowEveryHeavenExample {

    private BelowEveryHeavenExample() {}

    public static void main(String[] args) throws Exception {
        registerContent();
        // A new temporary directory each run, so nothing written by an earlier run is read back.
        HytaleServer server = HytaleServer.boot(Files.createTempDirectory("beh-server"));
        World world = Universe.get().addWorld("default");
        Store<EntityStore> store = world.getEntityStore().getStore();

        // spawnNPC returns a pair; left() is the entity reference that the later damage calls
        // target.
        Ref<EntityStore> harlow = NPCPlugin.get()
                .spawnNPC(store, "BEH_Harlow", null, new Vector3d(0, 64, 0), Rotation3f.ZERO).left();
        // Six blocks off, nearer than the 10 blocks at which the tests see Harlow wake and the bar
        // appear.
        PlayerRef player = Universe.get().addPlayer(world, "Wanderer", new Vector3d(6, 64, 0));
        tick(world, 2000);

        // The player is credited as the source; once Harlow is awake, 150 of its 1000 health
        // leaves 850.
        DamageModule.get().applyDamage(store, harlow, new Damage(new Damage.EntitySource(player.getReference()), 150f));
        tick(world, 1500);
        Player playerComp = store.getComponent(player.getReference(), Player.getComponentType());
        // Copying into a TreeMap prints the bar's fields in key order, so the output is stable
        // from run to run.
        System.out.println("Bar shown to " + player.getUsername() + ": "
                + new TreeMap<>(playerComp.getHudManager().getCustomHud("Pages/HUD/BEHBossBar.ui").getShown()));
        System.out.println("Packets sent to " + player.getUsername() + ": " + player.getPacketHandler().getWritten());

        // 5000 is far above the health that is left, so this hit kills Harlow and its entity is
        // removed.
        DamageModule.get().applyDamage(store, harlow, new Damage(new Damage.EntitySource(player.getReference()), 5000f));
        tick(world, 200);
        System.out.println("Harlow removed: " + !harlow.isValid());
        server.shutdown();
    }

    /** Game content the plugin's jobs name: NPC roles, the boss music, a sound and the Cracker's projectile. */
    public static void registerContent() {
        NPCPlugin npcs = NPCPlugin.get();
        // 1000 is the maximum health that the bar later shows as the right-hand number.
        npcs.registerRole(new Role("BEH_Harlow", 1000f, false, "Idle", "Combat"));
        npcs.registerRole(new Role("BEH_Holloway_Knight", 200f, false, "Idle", "Combat"));
        npcs.registerRole(new Role("BEH_Holloway_Tank", 400f, false, "Idle", "Combat"));
        npcs.registerRole(new Role("BEH_Wobblehead", 60f, false, "Idle", "Combat"));
        npcs.registerRole(new Role("BEH_Cracker", 350f, false, "Idle", "Combat"));
        npcs.registerRole(new Role("BEH_Mount_Harlow", 300f, true, "Idle"));
        MusicContainer.getAssetMap().put("Music_BEH_Harlow", new MusicContainer());
        // Names the music container registered just above by its id.
        AmbienceFX.getAssetMap().put("AmbFX_BEH_Harlow_Boss", new AmbienceFX("Music_BEH_Harlow"));
        SoundEvent.getAssetMap().put("SFX_Harlow_Alerted", new SoundEvent());
        // The id CrackerThrowConfig falls back to when its own projectile id is blank or null.
        ProjectileConfig.getAssetMap().put("BEH_Wobblehead_Projectile", new ProjectileConfig("BEH_Wobblehead_Projectile"));
    }

    /** Ticks the world every 50 ms of wall-clock time for the given span: the plugin's timers read the clock. */
    public static void tick(World world, long millis) throws InterruptedException {
        // A wall-clock deadline rather than a tick count, so the number of ticks is about millis /
        // 50, and fewer if ticks run slowly.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // 0.05 s per tick matches the 50 ms sleep, so world time keeps pace with the clock the
            // plugin reads.
            world.tick(0.05f);
            Thread.sleep(50);
        }
    }
}
