// Stand-in of the game server's ECS: what every system offers the registry.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public interface ISystem<ECS> {
    Query<ECS> getQuery();

    default Set<Dependency<ECS>> getDependencies() {
        return Set.of();
    }

    /** Null for a system the world runs itself. */
    default SystemGroup<ECS> getGroup() {
        return null;
    }
}
