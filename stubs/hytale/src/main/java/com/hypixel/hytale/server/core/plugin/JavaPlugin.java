// Stand-in of the game server's plugin API: the base of a plugin, with its registries, logger and data folder.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.TypeMapCodec;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.registry.AssetRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final HytaleLogger logger;
    private final AssetRegistry assetRegistry;
    private final ComponentRegistryProxy<EntityStore> entityStoreRegistry = new ComponentRegistryProxy<>(EntityStore.REGISTRY);

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = new HytaleLogger(init.manifest.getName());
        this.assetRegistry = new AssetRegistry(init.assetPack);
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public PluginManifest getManifest() {
        return init.manifest;
    }

    public Path getDataDirectory() {
        return init.dataDirectory;
    }

    public AssetRegistry getAssetRegistry() {
        return assetRegistry;
    }

    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public <T> TypeMapCodec<T> getCodecRegistry(TypeMapCodec<T> codec) {
        return codec;
    }
}
