// Stand-in of the game server's ECS: the one registry of component types and systems.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.system.ISystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComponentRegistry<ECS> {
    private final Map<Class<?>, ComponentType<ECS, ?>> types = new ConcurrentHashMap<>();
    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();
    /** getSystems() in dependency order; null until asked for after a change. */
    private volatile List<ISystem<ECS>> ordered;

    /** A class registered before keeps its type. */
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS>> ComponentType<ECS, T> registerComponent(Class<T> type) {
        return (ComponentType<ECS, T>) types.computeIfAbsent(type, t -> new ComponentType<>(type));
    }

    /** Null until the class is registered. */
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS>> ComponentType<ECS, T> getComponentType(Class<T> type) {
        return (ComponentType<ECS, T>) types.get(type);
    }

    ComponentType<ECS, ?> typeOf(Class<?> type) {
        ComponentType<ECS, ?> componentType = types.get(type);
        if (componentType == null) throw new IllegalArgumentException("Component type not registered: " + type.getName());
        return componentType;
    }

    public void registerSystem(ISystem<ECS> system) {
        systems.add(system);
        ordered = null;
    }

    public void unregisterSystem(ISystem<ECS> system) {
        systems.remove(system);
        ordered = null;
    }

    /**
     * Registration order, each system with a SystemDependency moved right before or after the first
     * other system of the class it names.
     */
    public List<ISystem<ECS>> getSystems() {
        List<ISystem<ECS>> cached = ordered;
        if (cached != null) return cached;
        List<ISystem<ECS>> order = new ArrayList<>(systems);
        for (ISystem<ECS> system : systems) {
            for (Dependency<ECS> dependency : system.getDependencies()) {
                if (!(dependency instanceof SystemDependency<?> sd)) continue;
                ISystem<ECS> anchor = null;
                for (ISystem<ECS> other : order) {
                    if (other != system && sd.getType().isInstance(other)) { anchor = other; break; }
                }
                if (anchor == null) continue;
                order.remove(system);
                int at = order.indexOf(anchor);
                order.add(sd.getOrder() == Order.BEFORE ? at : at + 1, system);
            }
        }
        cached = List.copyOf(order);
        ordered = cached;
        return cached;
    }
}
