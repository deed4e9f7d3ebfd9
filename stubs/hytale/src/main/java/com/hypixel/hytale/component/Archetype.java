// Stand-in of the game server's ECS: the set of component types an entity holds; as a query it matches its supersets.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public final class Archetype<ECS> implements Query<ECS> {
    private final Set<ComponentType<ECS, ?>> types;

    Archetype(Set<ComponentType<ECS, ?>> types) {
        this.types = types;
    }

    public static <ECS> Archetype<ECS> empty() {
        return new Archetype<>(Set.of());
    }

    public boolean contains(ComponentType<ECS, ?> type) {
        return types.contains(type);
    }

    @Override
    public boolean test(Archetype<ECS> archetype) {
        return archetype.types.containsAll(types);
    }
}
