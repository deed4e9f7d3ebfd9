// Stand-in of the game server's ECS: how close to its anchor a dependent system goes; the stand-in always places it adjacent.
package com.hypixel.hytale.component.dependency;

public enum OrderPriority {
    CLOSEST
}
