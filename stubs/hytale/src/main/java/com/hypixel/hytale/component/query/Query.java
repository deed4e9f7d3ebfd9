// Stand-in of the game server's ECS: which entities a system sees.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

import java.util.Arrays;

public interface Query<ECS> {
    boolean test(Archetype<ECS> archetype);

    static <ECS> Query<ECS> any() {
        return archetype -> true;
    }

    @SafeVarargs
    static <ECS> Query<ECS> and(Query<ECS>... queries) {
        return archetype -> Arrays.stream(queries).allMatch(q -> q.test(archetype));
    }

    @SafeVarargs
    static <ECS> Query<ECS> or(Query<ECS>... queries) {
        return archetype -> Arrays.stream(queries).anyMatch(q -> q.test(archetype));
    }
}
