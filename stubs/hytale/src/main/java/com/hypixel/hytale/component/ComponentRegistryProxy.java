// Stand-in of the game server's ECS: a plugin's view of the registry; its systems go when the plugin shuts down.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ComponentRegistryProxy<ECS> {
    private final ComponentRegistry<ECS> registry;
    private final List<ISystem<ECS>> registered = new ArrayList<>();

    public ComponentRegistryProxy(ComponentRegistry<ECS> registry) {
        this.registry = registry;
    }

    public <T extends Component<ECS>> ComponentType<ECS, T> registerComponent(Class<T> type, Supplier<T> supplier) {
        return registry.registerComponent(type);
    }

    /**
     * This stub drops the id and codec, which the game registers to save and load the component.
     */
    public <T extends Component<ECS>> ComponentType<ECS, T> registerComponent(Class<T> type, String id, BuilderCodec<T> codec) {
        return registry.registerComponent(type);
    }

    public void registerSystem(ISystem<ECS> system) {
        registry.registerSystem(system);
        registered.add(system);
    }

    public void shutdown() {
        registered.forEach(registry::unregisterSystem);
        registered.clear();
    }
}
