/*
 * Checks that startup completes when the EndlessLeveling API class cannot be loaded: the skip is
 * logged, the plugin reports ready, and no world-settings path appears under the server root.
 */
package com.garvodex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvodex.example.BelowEveryHeavenExample;
import com.hypixel.hytale.server.core.HytaleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Run by its own Surefire execution, with the EndlessLeveling stand-in left off the classpath. */
class EndlessLevelingAbsentTest {

    @Test
    void startWithoutEndlessLevelingLogsAndWritesNothing() throws Exception {
        // Fails fast if the API class is on the classpath, since the rest would then not test its
        // absence.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("com.airijko.endlessleveling.api.EndlessLevelingAPI"));
        BelowEveryHeavenExample.registerContent();
        Path root = Files.createTempDirectory("beh-absent");
        String log = HostTestBase.printed(() -> HytaleServer.boot(root).shutdown());
        assertTrue(log.contains("EndlessLeveling not present, skipping world-settings install."));
        assertTrue(log.contains("[BelowEveryHeaven] Ready."));
        // The walk stream is closed by the try block.
        try (Stream<Path> files = Files.walk(root)) {
            assertFalse(files.anyMatch(f -> f.toString().contains("world-settings")));
        }
    }
}
