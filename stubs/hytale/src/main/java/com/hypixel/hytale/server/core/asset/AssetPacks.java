// Stand-in of the game server's asset packs: finds files in the loaded plugins' packs, UI documents and language lines.
package com.hypixel.hytale.server.core.asset;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class AssetPacks {
    private static final Pattern ELEMENT_ID = Pattern.compile("#(\\w+)");
    private static final List<Path> PACKS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    private AssetPacks() {}

    public static void clear() {
        PACKS.clear();
        TRANSLATIONS.clear();
    }

    /** Adds a pack and reads its Server/Languages/en-US/*.lang lines as "file.key = text". */
    public static void add(Path pack) {
        PACKS.add(pack);
        Path languages = pack.resolve("Server/Languages/en-US");
        if (!Files.isDirectory(languages)) return;
        try (Stream<Path> files = Files.list(languages)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".lang")).toList()) {
                String prefix = file.getFileName().toString().replaceFirst("\\.lang$", "") + ".";
                for (String line : Files.readAllLines(file)) {
                    int eq = line.indexOf('=');
                    if (eq <= 0 || line.startsWith("#")) continue;
                    TRANSLATIONS.put(prefix + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String translate(String key) {
        return TRANSLATIONS.getOrDefault(key, key);
    }

    /** The element ids (#Id) of Common/UI/Custom/(document); throws when no pack holds it. */
    public static Set<String> uiElementIds(String document) {
        for (Path pack : PACKS) {
            Path file = pack.resolve("Common/UI/Custom").resolve(document);
            if (!Files.isRegularFile(file)) continue;
            try {
                Set<String> ids = new HashSet<>();
                Matcher m = ELEMENT_ID.matcher(Files.readString(file));
                while (m.find()) ids.add(m.group(1));
                return ids;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        throw new IllegalArgumentException("UI document not found: Common/UI/Custom/" + document);
    }
}
