/*
 * Tests the Cracker's spit attack and its impact spawn by decoding the plugin's interactions from
 * JSON and running them against the test store. Projectiles are counted by creator after real-time
 * ticks. The checks cover how many projectiles each attack queues, the spacing between launches,
 * the launch point and aim, the trigger range, the projectile override and the optional timed
 * auto-throw. They also cover where impact spawns land and the fallbacks that CrackerThrowConfig's
 * getters apply to bad values.
 */
package com.garvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvodex.cracker.CrackerThrowConfig;
import com.garvodex.cracker.CrackerThrowSystem;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule.Projectile;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CrackerTest extends HostTestBase {

    /**
     * setConfig changes the single shared CrackerThrowSystem instance, so each test ends by
     * putting a default config back.
     */
    @AfterEach
    void defaultConfig() {
        CrackerThrowSystem.INSTANCE.setConfig(new CrackerThrowConfig());
    }

    /**
     * Builds the JSON from the type and the keys, so keys must be empty or start with a comma; for
     * example, BEHSpit with ,"Attack":"Wave" decodes {"Type":"BEHSpit","Attack":"Wave"}. The
     * interaction then runs as a Primary use, with a command buffer over the store.
     */
    private void run(String type, String keys, Ref<EntityStore> entity, Ref<EntityStore> owner) {
        ((SimpleInstantInteraction) Interaction.CODEC.decode("{\"Type\":\"" + type + "\"" + keys + "}"))
                .run(InteractionType.Primary, new InteractionContext(entity, owner, new CommandBuffer<>(store), null));
    }

    private void spit(String keys, Ref<EntityStore> cracker) {
        run("BEHSpit", keys, cracker, cracker);
    }

    /**
     * Matches the creator by reference identity, so each Cracker's projectiles are counted
     * separately.
     */
    private List<Projectile> projectiles(Ref<EntityStore> creator) {
        return store.getEntities(Query.and(Projectile.getComponentType())).stream()
                .map(r -> store.getComponent(r, Projectile.getComponentType())).filter(p -> p.getCreator() == creator).toList();
    }

    @Test
    void bigWaveStreamsFiveFromTheMouthTowardTheNearestPlayer() throws Exception {
        Ref<EntityStore> cracker = spawn("BEH_Cracker", 0, 64, 0);
        player("Near", 6, 64, 0);
        player("Far", -9, 64, 0);
        spit(",\"Attack\":\"BigWave\"", cracker);

        List<Long> launches = new ArrayList<>();
        long end = System.currentTimeMillis() + 1800;
        while (System.currentTimeMillis() < end) {
            // Counting before and after each tick shows how many launches that single tick made.
            int before = projectiles(cracker).size();
            world.tick(0.05f);
            int added = projectiles(cracker).size() - before;
            assertTrue(added <= 1, "at most one per tick");
            if (added == 1) launches.add(System.currentTimeMillis());
            Thread.sleep(50);
        }
        // A BigWave gives five launches, each about 0.25 s after the last; the 240 to 600 ms
        // bounds allow for tick timing.
        assertEquals(5, launches.size());
        for (int i = 1; i < launches.size(); i++) {
            long gap = launches.get(i) - launches.get(i - 1);
            assertTrue(gap >= 240 && gap <= 600, "0.25 s apart, was " + gap);
        }
        for (Ref<EntityStore> ref : store.getEntities(Query.and(Projectile.getComponentType()))) {
            // Launched from the mouth, 4 blocks above the Cracker's feet at y = 64.
            assertEquals(new Vector3d(0, 68, 0), position(ref));
            Projectile p = store.getComponent(ref, Projectile.getComponentType());
            assertEquals("BEH_Wobblehead_Projectile", p.getConfig().getId());
            // Aimed at Near's feet plus one, (6, 65, 0), from (0, 68, 0): the offset (6, -3, 0)
            // has length √45, so at speed 16 each component is 16 times its share of that length.
            // Aiming at Far would give a negative x.
            assertEquals(16 * 6 / Math.sqrt(45), p.getVelocity().x, 1e-9, "toward Near, not Far");
            assertEquals(-16 * 3 / Math.sqrt(45), p.getVelocity().y, 1e-9, "at feet + 1");
        }
    }

    @Test
    void waveQueuesTwoAndAnyOtherAttackOne() throws Exception {
        String[] attacks = {",\"Attack\":\"Wave\"", ",\"Attack\":\"Slam\"", ""};
        List<Ref<EntityStore>> crackers = new ArrayList<>();
        for (int i = 0; i < attacks.length; i++) {
            // Crackers stand 100 blocks apart, each with its own player 3 blocks off, so no
            // Cracker reaches another's target.
            crackers.add(spawn("BEH_Cracker", 100 * i, 64, 0));
            player("P" + i, 100 * i + 3, 64, 0);
            spit(attacks[i], crackers.get(i));
        }
        tick(1000);
        // Wave queues two projectiles, Slam queues one, and a spit with no Attack key queues one.
        assertEquals(List.of(2, 1, 1), crackers.stream().map(c -> projectiles(c).size()).toList());
    }

    @Test
    void withNobodyInRangeTheBurstIsSpentWithoutLaunching() throws Exception {
        Ref<EntityStore> cracker = spawn("BEH_Cracker", 0, 64, 0);
        // 12.5 blocks is just outside the 12-block range; the returned position is later set in
        // place to move the player.
        Vector3d away = position(player("Away", 12.5, 64, 0).getReference());
        spit(",\"Attack\":\"BigWave\"", cracker);
        tick(1600);
        assertEquals(0, projectiles(cracker).size());

        away.set(12, 64, 0); // exactly at the edge counts
        tick(400);
        // The BigWave was used up while no one was in range, rather than held until someone came.
        assertEquals(0, projectiles(cracker).size(), "the spent burst does not wait for a target");
        spit(",\"Attack\":\"Wave\"", cracker);
        tick(700);
        // A fresh Wave at exactly 12 blocks launches both of its projectiles.
        assertEquals(2, projectiles(cracker).size());
    }

    @Test
    void projectileConfigKeyOverridesTheProjectile() throws Exception {
        ProjectileConfig.getAssetMap().put("BEH_Test_Spit", new ProjectileConfig("BEH_Test_Spit"));
        // Two Crackers side by side, with one target 4 and 3 blocks away from them.
        Ref<EntityStore> cracker = spawn("BEH_Cracker", 0, 64, 0), unknown = spawn("BEH_Cracker", 1, 64, 0);
        player("Target", 4, 64, 0);
        spit(",\"Attack\":\"Wave\",\"ProjectileConfig\":\"BEH_Test_Spit\"", cracker);
        // With no Attack key one projectile would be queued, but its config id is not registered.
        spit(",\"ProjectileConfig\":\"BEH_No_Such_Spit\"", unknown);
        tick(700);
        assertEquals(List.of("BEH_Test_Spit", "BEH_Test_Spit"),
                projectiles(cracker).stream().map(p -> p.getConfig().getId()).toList());
        assertEquals(0, projectiles(unknown).size(), "an unknown projectile launches nothing");
    }

    @Test
    void autoThrowQueuesBurstsOnItsOwnWhenTurnedOn() throws Exception {
        Ref<EntityStore> cracker = spawn("BEH_Cracker", 0, 64, 0);
        player("Target", 4, 64, 0);
        tick(500);
        assertEquals(0, projectiles(cracker).size(), "off by default");

        CrackerThrowConfig cfg = new CrackerThrowConfig();
        // With auto-throw on, a burst of 2 every 1 s: over 1.7 s, bursts start at about 0 s and 1
        // s, giving 4 projectiles.
        cfg.autoThrowEnabled = true;
        cfg.throwIntervalSeconds = 1.0;
        cfg.projectilesPerThrow = 2;
        CrackerThrowSystem.INSTANCE.setConfig(cfg);
        tick(1700);
        assertEquals(4, projectiles(cracker).size(), "bursts of 2 at 0 s and 1 s");
    }

    @Test
    void impactSpawnsTheNpcWhereTheEntityStands() {
        // A player entity acts as the landed spit, at (3, 64, 4).
        Ref<EntityStore> spit = player("Spit", 3, 64, 4).getReference();
        Ref<EntityStore> owner = player("Owner", 0, 64, 0).getReference();
        run("BEHImpactSpawn", ",\"EntityId\":\"BEH_Wobblehead\"", spit, owner);
        assertEquals(1, npcs("BEH_Wobblehead").size());
        assertEquals(new Vector3d(3, 64, 4), position(npcs("BEH_Wobblehead").get(0)));

        // Once the spit entity is removed, the spawn uses the owner's position at the origin.
        store.removeEntity(spit, RemoveReason.REMOVE);
        run("BEHImpactSpawn", ",\"EntityId\":\"BEH_Wobblehead\"", spit, owner);
        assertEquals(new Vector3d(0, 64, 0), position(npcs("BEH_Wobblehead").get(1)), "gone entity: owner's place");
    }

    @Test
    void impactWithUnknownOrBlankRoleSpawnsNothing() {
        List<String> warnings = new ArrayList<>();
        Logger log = Logger.getLogger("BelowEveryHeaven");
        // The filter records each warning's message and still lets every record through, because
        // add returns true.
        log.setFilter(r -> r.getLevel() != Level.WARNING || warnings.add(r.getMessage()));
        try {
            Ref<EntityStore> spit = player("Spit", 3, 64, 4).getReference();
            run("BEHImpactSpawn", ",\"EntityId\":\"BEH_Nobody\"", spit, spit);
            assertEquals(1, warnings.size());
            assertTrue(warnings.get(0).contains("BEH_Nobody"));
            // A blank id and a missing EntityId key both spawn nothing and log no further warning.
            run("BEHImpactSpawn", ",\"EntityId\":\"  \"", spit, spit);
            run("BEHImpactSpawn", "", spit, spit);
            assertEquals(1, warnings.size(), "blank is skipped silently");
            assertEquals(0, store.getEntities(Query.and(NPCEntity.getComponentType())).size());
        } finally {
            // Removes the filter so the named logger is left as other tests expect it.
            log.setFilter(null);
        }
    }

    @Test
    void throwConfigGettersFallBackOnInvalidValues() {
        CrackerThrowConfig c = new CrackerThrowConfig();
        // Each field is set outside its valid range, and every getter below then returns its
        // fallback.
        c.throwIntervalSeconds = c.projectileSpeed = 0.1;
        c.triggerRangeBlocks = c.mouthHeightOffset = 0;
        c.projectilesPerThrow = c.bigWaveProjectiles = 0;
        c.waveProjectiles = -2;
        c.spitStaggerSeconds = -1;
        c.projectileConfigId = " ";
        assertEquals(4.0, c.getThrowIntervalSeconds());
        assertEquals(12.0, c.getTriggerRangeBlocks());
        assertEquals(16.0, c.getProjectileSpeed());
        assertEquals(1, c.getProjectilesPerThrow());
        // With bigWaveProjectiles at 0 the count falls back to 1, not to a full BigWave burst;
        // Wave's -2 likewise gives 1.
        assertEquals(1, c.getProjectilesForAttack("BigWave"));
        assertEquals(1, c.getProjectilesForAttack("Wave"));
        assertEquals(0.25, c.getSpitStaggerSeconds());
        assertEquals(0.0, c.getMouthHeightOffset());
        assertEquals("BEH_Wobblehead_Projectile", c.getProjectileConfigId());

        // Small but valid values are kept: an interval of 0.2 where 0.1 fell back, a range of 0.5,
        // and a stagger of exactly 0.
        c.throwIntervalSeconds = 0.2;
        c.triggerRangeBlocks = 0.5;
        c.bigWaveProjectiles = 7;
        c.spitStaggerSeconds = 0;
        c.projectileConfigId = null;
        assertEquals(0.2, c.getThrowIntervalSeconds());
        assertEquals(0.5, c.getTriggerRangeBlocks());
        // The attack name matches regardless of case.
        assertEquals(7, c.getProjectilesForAttack("bigwave"));
        assertEquals(0.0, c.getSpitStaggerSeconds());
        assertEquals("BEH_Wobblehead_Projectile", c.getProjectileConfigId());
    }
}
