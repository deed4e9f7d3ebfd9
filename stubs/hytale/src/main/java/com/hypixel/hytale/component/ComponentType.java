// Stand-in of the game server's ECS: a registered component type; as a query it matches entities holding it.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public final class ComponentType<ECS, T extends Component<ECS>> implements Query<ECS> {
    private final Class<T> type;

    ComponentType(Class<T> type) {
        this.type = type;
    }

    @Override
    public boolean test(Archetype<ECS> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return type.getSimpleName();
    }
}
