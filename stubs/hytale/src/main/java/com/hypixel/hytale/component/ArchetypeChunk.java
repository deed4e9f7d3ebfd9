// Stand-in of the game server's ECS: the entities a system is run over, by index.
package com.hypixel.hytale.component;

import java.util.List;

public final class ArchetypeChunk<ECS> {
    private final Store<ECS> store;
    private final List<Ref<ECS>> refs;

    ArchetypeChunk(Store<ECS> store, List<Ref<ECS>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }

    public <T extends Component<ECS>> T getComponent(int index, ComponentType<ECS, T> type) {
        return store.getComponent(refs.get(index), type);
    }

    int size() {
        return refs.size();
    }
}
