// Stand-in of the game server's custom HUD: keeps what it shows; an unknown document or element id throws.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.asset.AssetPacks;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CustomUIHud {
    private final PlayerRef playerRef;
    private final String key;
    private final Set<String> elementIds = new HashSet<>();
    private final Map<String, Object> shown = new ConcurrentHashMap<>();

    protected CustomUIHud(PlayerRef playerRef, String key) {
        this.playerRef = playerRef;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    protected abstract void build(UICommandBuilder builder);

    public void update(boolean clear, UICommandBuilder builder) {
        if (clear) shown.clear();
        apply(builder);
    }

    /** What the HUD shows now, by "#Id.Property". */
    public Map<String, Object> getShown() {
        return shown;
    }

    void show() {
        UICommandBuilder builder = new UICommandBuilder();
        build(builder);
        apply(builder);
    }

    private synchronized void apply(UICommandBuilder builder) {
        for (UICommandBuilder.Command command : builder.getCommands()) {
            if (command.append()) {
                elementIds.addAll(AssetPacks.uiElementIds(command.target()));
                continue;
            }
            String selector = command.target();
            int dot = selector.indexOf('.');
            String id = selector.substring(1, dot < 0 ? selector.length() : dot);
            if (!elementIds.contains(id)) {
                throw new IllegalArgumentException("No element #" + id + " in the HUD of " + playerRef.getUsername());
            }
            shown.put(selector, command.value());
        }
    }
}
