// Stand-in of the game server's ECS: run right before or after the system of the given class.
package com.hypixel.hytale.component.dependency;

public final class SystemDependency<ECS> implements Dependency<ECS> {
    private final Order order;
    private final Class<?> type;

    public SystemDependency(Order order, Class<?> type, OrderPriority priority) {
        this.order = order;
        this.type = type;
    }

    public Order getOrder() {
        return order;
    }

    public Class<?> getType() {
        return type;
    }
}
