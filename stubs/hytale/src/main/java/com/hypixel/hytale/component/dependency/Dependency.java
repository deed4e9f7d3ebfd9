// Stand-in of the game server's ECS: a constraint on where a system runs.
package com.hypixel.hytale.component.dependency;

public interface Dependency<ECS> {
}
