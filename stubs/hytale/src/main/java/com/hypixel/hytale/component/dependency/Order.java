// Stand-in of the game server's ECS: the side of a system dependency.
package com.hypixel.hytale.component.dependency;

public enum Order {
    BEFORE,
    AFTER
}
