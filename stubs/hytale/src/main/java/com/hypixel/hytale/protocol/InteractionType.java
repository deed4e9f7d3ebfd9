// Stand-in of the game server's protocol: what started an interaction.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary,
    Use
}
