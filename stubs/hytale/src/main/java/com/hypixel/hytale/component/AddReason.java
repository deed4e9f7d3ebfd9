// Stand-in of the game server's ECS: why an entity was added.
package com.hypixel.hytale.component;

public enum AddReason {
    SPAWN,
    LOAD
}
