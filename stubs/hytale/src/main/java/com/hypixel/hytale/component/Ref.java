// Stand-in of the game server's ECS: a handle on an entity of a store; invalid once it is removed.
package com.hypixel.hytale.component;

public final class Ref<ECS> {
    private final Store<ECS> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(Store<ECS> store, int index) {
        this.store = store;
        this.index = index;
    }

    public Store<ECS> getStore() {
        return store;
    }

    public int getIndex() {
        return index;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return "Ref#" + index;
    }
}
