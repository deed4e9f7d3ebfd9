/*
 * Boots one host server per test class in a temporary folder, with the example content registered
 * first, and gives each test a fresh world whose entity store all helpers share. Spawning, player
 * creation, damage, health and boss bar reads all go through the store field, so they act on the
 * current test's world. The printed helper copies standard output into a buffer, so a test can
 * assert on log lines that still reach the console.
 */
package com.garvodex;

import com.garvodex.example.BelowEveryHeavenExample;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Boots the stand-in host with the plugin, as the server loads it, in a fresh folder; each test gets a new world. */
public abstract class HostTestBase {
    /**
     * Static and reassigned by each test class's boot, so subclasses share the field but each
     * class gets its own folder.
     */
    protected static Path root;
    protected static HytaleServer server;
    protected World world;
    protected Store<EntityStore> store;

    @BeforeAll
    static void boot() throws Exception {
        // Content is registered before boot, the same order StartTest uses.
        BelowEveryHeavenExample.registerContent();
        root = Files.createTempDirectory("beh-test");
        server = HytaleServer.boot(root);
    }

    @AfterAll
    static void stop() {
        // Runs once after every test of the class has finished.
        server.shutdown();
    }

    @BeforeEach
    void newWorld() {
        world = Universe.get().addWorld("test");
        // Cached here so every helper below reads and writes this test's world and no earlier one.
        store = world.getEntityStore().getStore();
    }

    protected Ref<EntityStore> spawn(String role, double x, double y, double z) {
        // spawnNPC returns a pair, and its left side is the entity reference; the NPC is placed
        // with zero rotation.
        return NPCPlugin.get().spawnNPC(store, role, null, new Vector3d(x, y, z), Rotation3f.ZERO).left();
    }

    protected PlayerRef player(String name, double x, double y, double z) {
        return Universe.get().addPlayer(world, name, new Vector3d(x, y, z));
    }

    /** The live position: setting it moves the entity. */
    protected Vector3d position(Ref<EntityStore> ref) {
        return store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
    }

    protected void moveTo(PlayerRef player, double x) {
        // Only x changes, and this works because position hands back the live vector rather than a
        // copy.
        position(player.getReference()).x = x;
    }

    protected List<Ref<EntityStore>> npcs(String role) {
        // Keeps each NPC whose type id equals role exactly, so a null role throws; Stream.toList
        // gives an unmodifiable list.
        return store.getEntities(NPCEntity.getComponentType()).stream()
                .filter(r -> role.equals(store.getComponent(r, NPCEntity.getComponentType()).getNPCTypeId())).toList();
    }

    /** Ticks in real time, every 50 ms. */
    protected void tick(long millis) throws InterruptedException {
        // Delegates to the example's tick, passing this test's world and the span to run.
        BelowEveryHeavenExample.tick(world, millis);
    }

    /** From the source entity, or from no entity when it is null. */
    protected float damage(Ref<EntityStore> target, Ref<EntityStore> source, float amount) {
        // An empty anonymous Damage.Source gives damage that no entity dealt.
        Damage.Source from = source == null ? new Damage.Source() {} : new Damage.EntitySource(source);
        return DamageModule.get().applyDamage(store, target, new Damage(from, amount));
    }

    protected float health(Ref<EntityStore> ref) {
        // Reads the current value of the health stat from the entity's stat map.
        return store.getComponent(ref, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).get();
    }

    /** What the player's boss bar shows, or null when it has none. */
    protected Map<String, Object> bar(PlayerRef player) {
        // The boss bar is found by its UI path among the player's custom HUDs.
        CustomUIHud hud = store.getComponent(player.getReference(), Player.getComponentType())
                .getHudManager().getCustomHud("Pages/HUD/BEHBossBar.ui");
        return hud == null ? null : hud.getShown();
    }

    /** Runs the action and returns what it printed, while still printing it. */
    protected static String printed(ThrowingRunnable action) throws Exception {
        // The original stream is kept both to echo each byte to and to put back afterwards.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Each byte goes to the buffer and the original stream, and autoflush is on, so console
        // output still appears as it is written.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                buffer.write(b);
                out.write(b);
            }
        }, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so output is never left pointing at this buffer when the action
            // throws.
            System.setOut(out);
        }
        // Decodes with the platform default charset, which ByteArrayOutputStream.toString() uses.
        return buffer.toString();
    }

    /**
     * Lets the lambdas passed to printed throw checked exceptions, such as the
     * InterruptedException from sleeping.
     */
    protected interface ThrowingRunnable {
        void run() throws Exception;
    }
}
