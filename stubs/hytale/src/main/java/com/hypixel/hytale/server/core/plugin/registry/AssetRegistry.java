// Stand-in of the game server's plugin API: loads a store's assets from the plugin's own asset pack.
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.assetstore.AssetStore;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public final class AssetRegistry {
    private final Path assetPack;

    public AssetRegistry(Path assetPack) {
        this.assetPack = assetPack;
    }

    /** Loads every *.json under Server/(store path), keyed by its file name less .json. */
    public AssetRegistry register(AssetStore<?, ?, ?> store) {
        if (assetPack == null) return this;
        Path folder = assetPack.resolve("Server").resolve(store.getPath());
        if (!Files.isDirectory(folder)) return this;
        try (Stream<Path> walk = Files.walk(folder)) {
            List<Path> files = walk.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList();
            for (Path file : files) {
                String name = file.getFileName().toString();
                store.load(name.substring(0, name.length() - ".json".length()),
                        JsonParser.parseString(Files.readString(file)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }
}
