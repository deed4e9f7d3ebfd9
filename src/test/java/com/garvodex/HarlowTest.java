/*
 * Tests Harlow's encounter. Harlow sleeps and ignores damage until a player in its own world comes
 * near, then rises through three health phases; a phase change is cued by a death sound and
 * particle pulses and opens a 5 s invulnerability window. Phase 3 tops its adds up to fixed caps.
 * Further checks cover damage scaling by phase, no damage between Harlow and its adds, and adds
 * being despawned when Harlow dies but kept when it unloads.
 */
package com.garvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvodex.boss.components.harlow.HarlowPhaseComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.StateSupport;

import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class HarlowTest extends HostTestBase {
    private static final String[] ADDS = {"BEH_Holloway_Knight", "BEH_Holloway_Tank", "BEH_Wobblehead"};

    private HarlowPhaseComponent phase(Ref<EntityStore> harlow) {
        return store.getComponent(harlow, EntityStore.REGISTRY.getComponentType(HarlowPhaseComponent.class));
    }

    /**
     * Every NPC except Harlow itself, which in these tests means its adds.
     */
    private List<Ref<EntityStore>> adds() {
        return store.getEntities(NPCEntity.getComponentType()).stream()
                .filter(ref -> !"BEH_Harlow".equals(store.getComponent(ref, NPCEntity.getComponentType()).getNPCTypeId()))
                .toList();
    }

    /**
     * The caps after a top-up: 4 knights, 1 tank and 5 wobbleheads, 10 adds in all.
     */
    private void assertAddsAtCaps() {
        assertEquals(4, npcs(ADDS[0]).size(), "knights");
        assertEquals(1, npcs(ADDS[1]).size(), "tanks");
        assertEquals(5, npcs(ADDS[2]).size(), "wobbleheads");
    }

    /**
     * Counts the printed particle lines for the launch effect.
     */
    private static long launches(String log) {
        return log.lines().filter(line -> line.startsWith("[particles] Bow_Signature_Launch at")).count();
    }

    private String state(Ref<EntityStore> harlow) {
        return StateSupport.get(harlow, store).getStateName();
    }

    @Test
    void sleepsUntilAPlayerComesNearThenRisesThroughThePhases() throws Exception {
        Ref<EntityStore> harlow = spawn("BEH_Harlow", 0, 64, 0);
        PlayerRef far = player("Far", 20, 64, 0);
        // A player 5 blocks off, but in another world, does not wake Harlow.
        Universe.get().addPlayer(Universe.get().addWorld("elsewhere"), "Elsewhere", new Vector3d(5, 64, 0));
        tick(300);
        assertFalse(phase(harlow).isAwakened());
        // damage returns the amount that actually landed.
        assertEquals(0f, damage(harlow, far.getReference(), 50f), "asleep: no damage");
        assertEquals(1000f, health(harlow));

        PlayerRef near = player("Near", 10, 64, 0);
        String alert = printed(() -> tick(300));
        assertTrue(phase(harlow).isAwakened());
        assertTrue(alert.contains("play BEH_Harlow/Alerted") && alert.contains("[sound]"), alert);

        // Puts Harlow in the Combat state's Phase1 substate, so the phase change shows up in the
        // state name.
        StateSupport.get(harlow, store).setState(harlow, "Combat", "Phase1", store);
        // Taken just before the hit, so the invulnerability window can be measured from it.
        long hit = System.currentTimeMillis();
        // 1000 - 320 = 680 crosses into phase 2.
        assertEquals(320f, damage(harlow, near.getReference(), 320f));
        String cue = printed(() -> tick(200));
        // The two captures separate the first cue from the pulses that follow over the next 2 s.
        String pulses = printed(() -> tick(2000));
        assertEquals(2, phase(harlow).getPhase(), "680 of 1000 is phase 2");
        assertTrue(cue.contains("play BEH_Harlow/Death") && launches(cue) > 0, cue);
        assertEquals(6, launches(pulses), "six extra pulses after the cue");
        assertEquals("Combat.Phase2", state(harlow));
        long window = phase(harlow).getPhaseInvulnerableUntilMs() - hit;
        assertTrue(window >= 5000 && window < 5400, "5 s invulnerability, was " + window);
        assertEquals(0f, damage(harlow, near.getReference(), 10f), "invulnerable");

        // Ends the window early so the next hit lands.
        phase(harlow).setPhaseInvulnerableUntilMs(0);
        // 680 - 320 = 360, low enough for phase 3.
        assertEquals(320f, damage(harlow, near.getReference(), 320f));
        tick(300);
        assertEquals(3, phase(harlow).getPhase(), "360 of 1000 is phase 3");
        assertEquals("Combat.Phase3", state(harlow));
        assertAddsAtCaps();
    }

    @Test
    void phasesOnlyRiseAndTopUpStopsAtTheCaps() throws Exception {
        Ref<EntityStore> harlow = spawn("BEH_Harlow", 0, 64, 0);
        PlayerRef player = player("Hero", 5, 64, 0);
        tick(200);
        // 681 stays in phase 1, where 680 moved to phase 2 in the test above.
        damage(harlow, player.getReference(), 319f);
        tick(200);
        assertEquals(1, phase(harlow).getPhase(), "681 of 1000 is still phase 1");
        // 681 - 320 = 361 is phase 2; one more point takes it to 360 and phase 3.
        damage(harlow, player.getReference(), 320f);
        tick(200);
        assertEquals(2, phase(harlow).getPhase(), "361 of 1000 is phase 2");
        // Clears the window opened by the phase 2 change, or the single point of damage would not
        // land.
        phase(harlow).setPhaseInvulnerableUntilMs(0);
        damage(harlow, player.getReference(), 1f);
        tick(300);
        assertEquals(3, phase(harlow).getPhase());
        assertAddsAtCaps();

        EntityStatMap stats = store.getComponent(harlow, EntityStatMap.getComponentType());
        // Back to full health, to check that the phase does not fall back.
        stats.setStatValue(DefaultEntityStatTypes.getHealth(), 1000f);
        // 500 damage kills two knights (200 max) and the tank (400 max), leaving 2 knights.
        for (Ref<EntityStore> knight : npcs(ADDS[0]).subList(0, 2)) damage(knight, player.getReference(), 500f);
        damage(npcs(ADDS[1]).get(0), player.getReference(), 500f);
        assertEquals(2, npcs(ADDS[0]).size());
        // A next-summon time of 0 makes the top-up due on the next tick.
        phase(harlow).setNextSummonTimeMs(0);
        tick(300);
        assertEquals(1000f, health(harlow));
        assertEquals(3, phase(harlow).getPhase(), "healing never lowers the phase");
        assertAddsAtCaps();
        assertTrue(phase(harlow).getNextSummonTimeMs() > System.currentTimeMillis() + 10_000, "cooldown restarted");
    }

    @Test
    void harlowHitsHarderByPhaseAndSparesItsLinkedNpcs() throws Exception {
        Ref<EntityStore> harlow = spawn("BEH_Harlow", 0, 64, 0);
        PlayerRef player = player("Hero", 5, 64, 0);
        tick(200);
        Ref<EntityStore> me = player.getReference();
        // A Harlow hit of 20 lands as 20, then as 25 and 30 in phases 2 and 3: 1, 1.25 and 1.5
        // times.
        assertEquals(20f, damage(me, harlow, 20f), "phase 1");
        phase(harlow).setPhase(2);
        assertEquals(25f, damage(me, harlow, 20f), "phase 2");
        phase(harlow).setPhase(3);
        assertEquals(30f, damage(me, harlow, 20f), "phase 3");

        // Each add role, spawned next to Harlow, neither takes damage from it nor deals any to it.
        for (String role : ADDS) {
            Ref<EntityStore> add = spawn(role, 3, 64, 3);
            assertEquals(0f, damage(add, harlow, 20f), "Harlow to " + role);
            assertEquals(0f, damage(harlow, add, 20f), role + " to Harlow");
        }
        assertEquals(10f, damage(harlow, me, 10f), "a player still hurts Harlow");
        Ref<EntityStore> knight = npcs(ADDS[0]).get(0);
        Ref<EntityStore> wobble = npcs(ADDS[2]).get(0);
        // Adds can still hurt one another.
        assertEquals(20f, damage(wobble, knight, 20f), "knight to wobblehead");
        assertEquals(20f, damage(knight, wobble, 20f), "wobblehead to knight");
    }

    /** A Harlow woken by the player and hit into phase 3, once its adds have spawned. */
    private Ref<EntityStore> harlowWithAdds(PlayerRef player) throws Exception {
        Ref<EntityStore> harlow = spawn("BEH_Harlow", 0, 64, 0);
        tick(200);
        // 1000 - 640 = 360 takes Harlow from phase 1 straight to phase 3 in one hit.
        damage(harlow, player.getReference(), 640f);
        tick(300);
        // All 10 adds are present after the phase 3 top-up.
        assertEquals(10, adds().size());
        return harlow;
    }

    @Test
    void killingHarlowDespawnsItsAddsButUnloadingKeepsThem() throws Exception {
        PlayerRef player = player("Hero", 5, 64, 0);
        Ref<EntityStore> killed = harlowWithAdds(player);
        List<Ref<EntityStore>> killedAdds = adds();
        // Clears the window from the phase change so the killing blow lands.
        phase(killed).setPhaseInvulnerableUntilMs(0);
        damage(killed, player.getReference(), 1000f);
        assertFalse(killed.isValid());
        tick(100);
        assertTrue(killedAdds.stream().noneMatch(Ref::isValid), "adds despawned with Harlow");
        assertTrue(adds().isEmpty());

        Ref<EntityStore> unloaded = harlowWithAdds(player);
        List<Ref<EntityStore>> keptAdds = adds();
        // UNLOAD rather than a kill, so the adds are left in place.
        store.removeEntity(unloaded, RemoveReason.UNLOAD);
        tick(200);
        assertTrue(keptAdds.stream().allMatch(Ref::isValid), "adds stay when Harlow unloads");
    }
}
