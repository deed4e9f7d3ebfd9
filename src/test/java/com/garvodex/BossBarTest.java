/*
 * Tests the boss bar end to end: which NPCs are marked when they spawn or load, when the bar and
 * the boss music appear and go as players move, die or come nearer another boss, how the bar's
 * fill, text and trailing damaged value are computed, and that Harlow does not regenerate. Most
 * tests advance the world in real time and read the bar's shown-field map and the player's written
 * packets. The last test builds a BossBarHud directly and steps its decay with explicit
 * timestamps.
 */
package com.garvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvodex.boss.BossAsset;
import com.garvodex.boss.BossRegistry;
import com.garvodex.boss.components.common.BossComponent;
import com.garvodex.boss.components.harlow.HarlowPhaseComponent;
import com.garvodex.boss.hud.BossBarHud;
import com.garvodex.boss.hud.BossHudService;
import com.garvodex.boss.regen.BossNoHealthRegen;
import com.garvodex.cracker.CrackerMarkerComponent;
import com.hypixel.hytale.builtin.audio.components.ForcedMusicTracker;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.world.UpdateForcedMusic;
import com.hypixel.hytale.server.core.asset.type.musiccontainer.config.MusicContainer;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class BossBarTest extends HostTestBase {

    /**
     * Looks a component up by its class through the entity store registry, for the plugin's own
     * component types.
     */
    private static <T extends com.hypixel.hytale.component.Component<EntityStore>> T component(
            Ref<EntityStore> ref, Class<T> type) {
        return ref.getStore().getComponent(ref, EntityStore.REGISTRY.getComponentType(type));
    }

    /**
     * Gives the music index of each packet written to the player, in send order; the cast expects
     * every written packet to be an UpdateForcedMusic.
     */
    private static List<Integer> music(PlayerRef player) {
        return player.getPacketHandler().getWritten().stream()
                .map(p -> ((UpdateForcedMusic) p).musicIndex).toList();
    }

    /**
     * Adds an NPC with AddReason.LOAD rather than spawning it, with its current health and role
     * maximum given, to exercise the health fill applied to loaded NPCs.
     */
    private Ref<EntityStore> load(String role, float health, float max) {
        return store.addEntity(AddReason.LOAD, new NPCEntity(new Role(role, max, false)),
                new TransformComponent(new Vector3d()), new UUIDComponent(UUID.randomUUID()), new EntityStatMap(health, max));
    }

    @Test
    void registrationMarksBossesAndFillsLoadedModNpcs() {
        Ref<EntityStore> harlow = spawn("BEH_Harlow", 0, 64, 0);
        assertEquals("BEH_Harlow", component(harlow, BossComponent.class).getBossTypeId());
        assertNotNull(component(harlow, BossNoHealthRegen.class));
        assertNotNull(component(harlow, HarlowPhaseComponent.class));
        Ref<EntityStore> cracker = spawn("BEH_Cracker", 5, 64, 0);
        assertNotNull(component(cracker, CrackerMarkerComponent.class));
        assertNull(component(cracker, BossComponent.class));

        // A mod NPC loaded at 100 of 350 is filled to 350; 100 of 100, 99.5 of 350 and a role
        // outside the mod all keep the health they were loaded with.
        assertEquals(350f, health(load("BEH_Holloway_Knight", 100f, 350f)));
        assertEquals(100f, health(load("BEH_Holloway_Knight", 100f, 100f)));
        assertEquals(99.5f, health(load("BEH_Holloway_Knight", 99.5f, 350f)));
        assertEquals(100f, health(load("Other_Knight", 100f, 350f)));
    }

    @Test
    void barShowsFollowsHealthDecaysAndHidesWithMusic() throws Exception {
        Ref<EntityStore> harlow = spawn("BEH_Harlow", 0, 64, 0);
        PlayerRef player = player("Viewer", 48, 64, 0);
        // A non-zero tracked container, so that a restore on hide can be told apart from a reset
        // to zero.
        store.getComponent(player.getReference(), ForcedMusicTracker.getComponentType()).setCurrentContainerIndex(7);
        tick(300);
        assertNull(bar(player), "between the show and hide radii no bar is given");

        moveTo(player, 10);
        tick(300);
        // The same map is read again after later ticks without being fetched anew, so these checks
        // rely on the HUD updating it in place.
        Map<String, Object> bar = bar(player);
        assertEquals("Harlow", bar.get("#BEHBossBarName.Text"));
        assertEquals("#7b68ee", bar.get("#BEHBossBarName.Style.TextColor"));
        assertEquals("1000 / 1000", bar.get("#BEHBossBarHPText.Text"));
        int harlowMusic = MusicContainer.getAssetMap().getIndex("Music_BEH_Harlow");
        // Exactly one music packet, carrying Harlow's music index, by the time the bar first
        // shows.
        assertEquals(List.of(harlowMusic), music(player));

        // 400 of 1000 leaves 600, so the health fill becomes 600 / 1000 = 0.6 while the damaged
        // fill still reads 1.0.
        damage(harlow, player.getReference(), 400f);
        tick(300);
        assertEquals("600 / 1000", bar.get("#BEHBossBarHPText.Text"));
        assertEquals(0.6f, bar.get("#BEHBossBarHealth.Value"));
        assertEquals(1.0f, bar.get("#BEHBossBarDamaged.Value"), "the damaged bar holds");
        tick(3000);
        assertEquals(0.6f, (float) bar.get("#BEHBossBarDamaged.Value"), 0.01f, "then decays to the health");
        assertTrue(music(player).size() >= 2, "the music is refreshed every 2 s");

        // At 48 blocks no new bar opens, but an open one stays; at 60 blocks it closes.
        moveTo(player, 48);
        tick(300);
        assertNotNull(bar(player), "an open bar stays inside the hide radius");
        moveTo(player, 60);
        tick(300);
        assertNull(bar(player));
        List<Integer> sent = music(player);
        assertEquals(7, sent.get(sent.size() - 1), "hiding restores the tracked music");
    }

    @Test
    void showingTheSameBossAgainReplacesTheBar() throws Exception {
        Ref<EntityStore> harlow = spawn("BEH_Harlow", 0, 64, 0);
        PlayerRef player = player("Again", 500, 64, 0);
        Player playerComp = store.getComponent(player.getReference(), Player.getComponentType());
        BossHudService huds = new BossHudService();
        BossAsset.BossBarConfig config = new BossRegistry().get("BEH_Harlow");
        // The service is called directly, twice, for the same boss; the second call replaces the
        // bar's values instead of adding a second bar.
        huds.show(player, playerComp, harlow, config, 1000f, 1000f, 25);
        tick(100);
        huds.show(player, playerComp, harlow, config, 900f, 1000f, 25);
        assertEquals("900 / 1000", bar(player).get("#BEHBossBarHPText.Text"));
        huds.hide(player.getUuid(), harlow);
        tick(100);
        assertNull(bar(player));
        // There is only one Harlow index despite the two show calls, followed by 0 from the hide.
        assertEquals(List.of(MusicContainer.getAssetMap().getIndex("Music_BEH_Harlow"), 0), music(player));
    }

    @Test
    void nearerBossWins() throws Exception {
        spawn("BEH_Harlow", 0, 64, 0);
        Ref<EntityStore> far = spawn("BEH_Harlow", 30, 64, 0);
        // At x = 25 the Harlow named far, at x = 30, is 5 blocks away against 25 for the one at
        // the origin, so its 900 / 1000 is what the bar shows.
        PlayerRef player = player("Between", 25, 64, 0);
        tick(300);
        damage(far, player.getReference(), 100f);
        tick(300);
        assertEquals("900 / 1000", bar(player).get("#BEHBossBarHPText.Text"));
        // At x = 3 the origin Harlow is 3 blocks away against 27, so the bar switches to its
        // untouched 1000.
        moveTo(player, 3);
        tick(300);
        assertEquals("1000 / 1000", bar(player).get("#BEHBossBarHPText.Text"));
    }

    @Test
    void dyingPlayerLosesBarAndMusic() throws Exception {
        spawn("BEH_Harlow", 0, 64, 0);
        PlayerRef player = player("Doomed", 20, 64, 0);
        tick(300);
        assertNotNull(bar(player));
        damage(player.getReference(), null, 1000f);
        tick(100);
        assertNotNull(store.getComponent(player.getReference(), DeathComponent.getComponentType()));
        assertNull(bar(player));
        List<Packet> sent = player.getPacketHandler().getWritten();
        // The last packet written is a music update back to index 0.
        assertEquals(0, ((UpdateForcedMusic) sent.get(sent.size() - 1)).musicIndex);
    }

    @Test
    void harlowDoesNotRegenerateButOtherNpcsDo() throws Exception {
        Ref<EntityStore> harlow = spawn("BEH_Harlow", 0, 64, 0);
        Ref<EntityStore> knight = spawn("BEH_Holloway_Knight", 100, 64, 0);
        PlayerRef player = player("Striker", 5, 64, 0);
        // Lets Harlow wake first; HarlowTest shows that a sleeping Harlow takes no damage.
        tick(200);
        damage(harlow, player.getReference(), 200f);
        damage(knight, player.getReference(), 100f);
        tick(1000);
        assertEquals(800f, health(harlow));
        assertTrue(health(knight) > 100f);
        damage(harlow, player.getReference(), 50f);
        assertEquals(750f, health(harlow), "damage still lands");
    }

    @Test
    void barHudClampsRoundsHoldsDecaysAndSnaps() {
        PlayerRef player = player("Reader", 500, 64, 0);
        // Built by hand and stepped with explicit timestamps, so the decay can be checked without
        // waiting on the clock.
        BossBarHud hud = new BossBarHud(player, new BossRegistry().get("BEH_Harlow"), 1000f, 1000f);
        store.getComponent(player.getReference(), Player.getComponentType()).getHudManager().addCustomHud(player, hud);
        Map<String, Object> shown = hud.getShown();

        // 600 of 1000 sets the health fill to 0.6 and leaves the damaged fill at 1.0, trailing
        // behind it.
        hud.refreshHealth(600f, 1000f);
        long hit = System.currentTimeMillis();
        hud.stepDamageDecay(hit + 400);
        assertEquals(1.0f, shown.get("#BEHBossBarDamaged.Value"), "held for 0.5 s");
        // The gap from 1.0 down to 0.6 is 0.4; halved to 0.2, it leaves the damaged fill at 0.8.
        hud.stepDamageDecay(hit + 900);
        assertEquals(0.8f, (float) shown.get("#BEHBossBarDamaged.Value"), 0.01f, "one half-life halves the gap");
        // Five more steps, one second apart, shrink the gap until the value lands exactly on 0.6
        // and no further decay is needed.
        for (long t = hit + 1900; t <= hit + 5900; t += 1000) hud.stepDamageDecay(t);
        assertEquals(0.6f, shown.get("#BEHBossBarDamaged.Value"), "the tail snaps onto the health");
        assertTrue(!hud.needsDecay());

        // Negative health clamps the fill to 0 and shows 0 in the text.
        hud.refreshHealth(-50f, 1000f);
        assertEquals(0.0f, shown.get("#BEHBossBarHealth.Value"));
        assertEquals("0 / 1000", shown.get("#BEHBossBarHPText.Text"));
        // With a maximum of 0 the fill reads full, and 12.5 rounds to 13 in the text.
        hud.refreshHealth(12.5f, 0f);
        assertEquals(1.0f, shown.get("#BEHBossBarHealth.Value"));
        assertEquals("13 / 0", shown.get("#BEHBossBarHPText.Text"));
    }
}
