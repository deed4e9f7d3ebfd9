// Stand-in of the game server's plugin manifest: the fields of manifest.json that loading needs.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

public final class PluginManifest {
    private final String group;
    private final String name;
    private final String version;
    private final String main;
    private final boolean includesAssetPack;
    private final Set<String> dependencies = new HashSet<>();

    PluginManifest(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        group = o.get("Group").getAsString();
        name = o.get("Name").getAsString();
        version = o.has("Version") ? o.get("Version").getAsString() : "0.0.0";
        main = o.get("Main").getAsString();
        includesAssetPack = o.has("IncludesAssetPack") && o.get("IncludesAssetPack").getAsBoolean();
        for (String key : new String[] {"Dependencies", "OptionalDependencies"}) {
            JsonElement deps = o.get(key);
            if (deps != null) dependencies.addAll(deps.getAsJsonObject().keySet());
        }
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    /** "Group:Name", the form dependencies name a plugin by. */
    public String getId() {
        return group + ":" + name;
    }

    String getFolderName() {
        return group + "_" + name;
    }

    String getMain() {
        return main;
    }

    boolean includesAssetPack() {
        return includesAssetPack;
    }

    Set<String> getDependencies() {
        return dependencies;
    }
}
