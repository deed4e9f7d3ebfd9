// Stand-in of the game server's interaction cooldowns; the plugin's interactions keep none.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public final class CooldownHandler {
}
