// Stand-in of the game server's ECS: why an entity was removed.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE,
    UNLOAD
}
