/*
 * Tests the EndlessLeveling integration through its API: the world-settings file installed at
 * start, the installer's choice of folder and its version check, and how Harlow's level override
 * and kill XP depend on the players near it. Player levels read back as 1 plus each full thousand
 * XP, so 4000 XP is level 5.
 */
package com.garvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airijko.endlessleveling.api.EndlessLevelingAPI;
import com.garvodex.boss.utils.EndlessLevelingConfigInstaller;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class EndlessLevelingTest extends HostTestBase {
    private static final String SETTINGS = "world-settings/below-every-heaven.json";

    private static EndlessLevelingAPI leveling() {
        return EndlessLevelingAPI.get();
    }

    /** XP through the stand-in: shared within radius 0 it all goes to the player. */
    private static void giveXp(PlayerRef player, double xp) {
        leveling().grantSharedXpInRange(player.getUuid(), xp, 0.0);
    }

    @Test
    void startInstallsBundledSettingsAndReloads() throws Exception {
        // The installed copy under mods/Airijko_EndlessLevelingCore must equal the bundled
        // resource at the same relative path.
        Path installed = root.resolve("mods/Airijko_EndlessLevelingCore").resolve(SETTINGS);
        String bundled = new String(getClass().getResourceAsStream("/EndlessLeveling/" + SETTINGS).readAllBytes());
        assertEquals(bundled, Files.readString(installed));
        assertEquals(1, leveling().reloadWorldSettings());
    }

    @Test
    void installerKeepsEqualOrHigherVersionsAndReplacesOthers() throws Exception {
        Path mods = Files.createTempDirectory("beh-mods");
        Path dataDir = mods.resolve("Garvodex_BelowEveryHeaven");
        // With no EndlessLeveling folder beside the data folder, install reports failure.
        assertFalse(EndlessLevelingConfigInstaller.install(dataDir).success, "no EndlessLeveling folder");

        Path target = mods.resolve("EndlessLeveling").resolve(SETTINGS);
        Files.createDirectories(target.getParent());
        // Each file content is paired with its expected outcome: versions 2 and 1 survive, while
        // version 0 and a file without the version key are overwritten, as the lost Mine key
        // shows.
        String[][] cases = {
                {"{\"_BEH_ConfigVersion\": 2, \"Mine\": true}", "kept"},
                {"{\"_BEH_ConfigVersion\": 1, \"Mine\": true}", "kept"},
                {"{\"_BEH_ConfigVersion\": 0, \"Mine\": true}", "replaced"},
                {"{\"Mine\": true}", "replaced"},
        };
        for (String[] c : cases) {
            Files.writeString(target, c[0]);
            EndlessLevelingConfigInstaller.InstallResult result = EndlessLevelingConfigInstaller.install(dataDir);
            assertTrue(result.success);
            assertEquals(target, result.target);
            assertEquals(c[1].equals("kept"), Files.readString(target).contains("Mine"), c[0]);
        }
        Files.createDirectories(mods.resolve("Airijko_EndlessLevelingCore"));
        // When both folders are present, Airijko_EndlessLevelingCore is chosen over
        // EndlessLeveling.
        assertEquals(mods.resolve("Airijko_EndlessLevelingCore").resolve(SETTINGS),
                EndlessLevelingConfigInstaller.install(dataDir).target, "the first known folder wins");
    }

    @Test
    void bossLevelFollowsHighestPlayerInRangeAndXpGoesToViewers() throws Exception {
        Ref<EntityStore> harlow = spawn("BEH_Harlow", 0, 64, 0);
        PlayerRef veteran = player("Veteran", 8, 64, 0);
        PlayerRef novice = player("Novice", -8, 64, 0);
        PlayerRef farAway = player("FarAway", 300, 64, 0);
        giveXp(veteran, 4000);
        giveXp(farAway, 20000);
        tick(300);
        // Veteran, 8 blocks away at level 5, sets 5 + 10 = 15; FarAway's higher level, 300 blocks
        // away, is ignored.
        assertEquals(15, leveling().getMobEntityLevelOverride(harlow.getIndex()), "level 5 + 10");

        moveTo(veteran, 100);
        moveTo(novice, 100);
        // With nobody in range the last override is kept, and no new one is logged.
        String quiet = printed(() -> tick(500));
        assertEquals(15, leveling().getMobEntityLevelOverride(harlow.getIndex()), "kept with nobody in range");
        assertFalse(quiet.contains("level override"), "sent again only when it changes");

        moveTo(novice, 5);
        tick(300);
        // Novice, back in range at level 1, gives 1 + 10 = 11.
        assertEquals(11, leveling().getMobEntityLevelOverride(harlow.getIndex()));

        damage(harlow, novice.getReference(), 5000f);
        assertFalse(harlow.isValid());
        // The kill gives Novice 1000 + 250 * 11 = 3750 XP, which is level 1 + 3 = 4.
        assertEquals(1 + (int) (1000 + 250 * 11) / 1000, leveling().getPlayerLevel(novice.getUuid()));
        assertEquals(5, leveling().getPlayerLevel(veteran.getUuid()), "the veteran no longer had the bar");
        // The override is cleared once Harlow is gone.
        assertNull(leveling().getMobEntityLevelOverride(harlow.getIndex()));
    }
}
