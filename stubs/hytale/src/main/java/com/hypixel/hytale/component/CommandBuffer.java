// Stand-in of the game server's ECS: changes queued during a system run, applied by the store afterwards.
package com.hypixel.hytale.component;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

public class CommandBuffer<ECS> implements ComponentAccessor<ECS> {
    private final Store<ECS> store;
    private final Queue<Consumer<Store<ECS>>> actions = new ArrayDeque<>();

    public CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    @Override
    public <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return store.getComponent(ref, type);
    }

    @Override
    public ECS getExternalData() {
        return store.getExternalData();
    }

    public <T extends Component<ECS>> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        actions.add(s -> s.putComponent(ref, type, component));
    }

    public void run(Consumer<Store<ECS>> action) {
        actions.add(action);
    }

    public void tryRemoveEntity(Ref<ECS> ref, RemoveReason reason) {
        actions.add(s -> {
            if (ref.isValid()) s.removeEntity(ref, reason);
        });
    }

    /** Runs the queued actions in order, including any that they queue, until none is left. */
    public void apply() {
        Consumer<Store<ECS>> action;
        while ((action = actions.poll()) != null) action.accept(store);
    }
}
