// Stand-in of the game server's ECS: a component an entity holds.
package com.hypixel.hytale.component;

public interface Component<ECS> {
    Component<ECS> clone();
}
