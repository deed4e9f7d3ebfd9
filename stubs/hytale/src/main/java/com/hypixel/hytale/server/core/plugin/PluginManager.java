// Stand-in of the game server's plugin loader: manifests on the classpath, data folders, dependency order.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.asset.AssetPacks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginManager {
    private final List<JavaPlugin> plugins;

    private PluginManager(List<JavaPlugin> plugins) {
        this.plugins = plugins;
    }

    public static PluginManager boot(Path root) {
        try {
            Map<PluginManifest, Path> found = new LinkedHashMap<>();
            for (URL url : Collections.list(PluginManager.class.getClassLoader().getResources("manifest.json"))) {
                Path pack = packRoot(url);
                found.put(new PluginManifest(Files.readString(pack.resolve("manifest.json"))), pack);
            }
            List<PluginManifest> order = dependencyOrder(found.keySet());
            AssetPacks.clear();
            for (PluginManifest manifest : order) {
                Files.createDirectories(root.resolve("mods").resolve(manifest.getFolderName()));
                if (manifest.includesAssetPack()) AssetPacks.add(found.get(manifest));
            }
            List<JavaPlugin> plugins = new ArrayList<>();
            for (PluginManifest manifest : order) {
                JavaPluginInit init = new JavaPluginInit(manifest,
                        root.resolve("mods").resolve(manifest.getFolderName()), found.get(manifest));
                plugins.add((JavaPlugin) Class.forName(manifest.getMain())
                        .getConstructor(JavaPluginInit.class).newInstance(init));
                System.out.println("[host] loaded plugin " + manifest.getId() + " " + manifest.getVersion());
            }
            plugins.forEach(JavaPlugin::setup);
            plugins.forEach(JavaPlugin::start);
            return new PluginManager(plugins);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load a plugin", e);
        }
    }

    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).shutdown();
            plugins.get(i).getEntityStoreRegistry().shutdown();
        }
    }

    /** A plugin comes after every present plugin it names as a dependency. */
    private static List<PluginManifest> dependencyOrder(Iterable<PluginManifest> manifests) {
        Map<String, PluginManifest> pending = new LinkedHashMap<>();
        manifests.forEach(m -> pending.put(m.getId(), m));
        List<PluginManifest> order = new ArrayList<>();
        while (!pending.isEmpty()) {
            PluginManifest next = pending.values().stream()
                    .filter(m -> m.getDependencies().stream().noneMatch(pending::containsKey))
                    .findFirst().orElseThrow(() -> new IllegalStateException("Dependency cycle among " + pending.keySet()));
            order.add(next);
            pending.remove(next.getId());
        }
        return order;
    }

    /** The classpath root holding this manifest: a folder or a jar. */
    private static Path packRoot(URL manifest) throws IOException {
        String spec = manifest.toString();
        if (spec.startsWith("jar:")) {
            Path jar = Path.of(URI.create(spec.substring(4, spec.indexOf("!/"))));
            return FileSystems.newFileSystem(jar).getPath("/");
        }
        return Path.of(URI.create(spec)).getParent();
    }
}
