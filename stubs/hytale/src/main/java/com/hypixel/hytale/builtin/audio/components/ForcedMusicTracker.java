// Stand-in of the game server's forced-music tracker: the music container a player's surroundings force on it (0 for none).
package com.hypixel.hytale.builtin.audio.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ForcedMusicTracker implements Component<EntityStore> {
    private volatile int currentContainerIndex;

    public static ComponentType<EntityStore, ForcedMusicTracker> getComponentType() {
        return EntityStore.REGISTRY.getComponentType(ForcedMusicTracker.class);
    }

    public int getCurrentContainerIndex() {
        return currentContainerIndex;
    }

    public void setCurrentContainerIndex(int index) {
        this.currentContainerIndex = index;
    }

    @Override
    public Component<EntityStore> clone() {
        ForcedMusicTracker copy = new ForcedMusicTracker();
        copy.currentContainerIndex = currentContainerIndex;
        return copy;
    }
}
