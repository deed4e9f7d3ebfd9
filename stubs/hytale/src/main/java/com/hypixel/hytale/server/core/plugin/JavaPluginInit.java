// Stand-in of the game server's plugin API: what the host hands a plugin's constructor.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public final class JavaPluginInit {
    final PluginManifest manifest;
    final Path dataDirectory;
    final Path assetPack;

    JavaPluginInit(PluginManifest manifest, Path dataDirectory, Path assetPack) {
        this.manifest = manifest;
        this.dataDirectory = dataDirectory;
        this.assetPack = assetPack;
    }
}
