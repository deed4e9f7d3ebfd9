// Stand-in of the game server's mount component: on a mountable NPC, the player riding it (null when nobody does).
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class NPCMountComponent implements Component<EntityStore> {
    private volatile PlayerRef ownerPlayerRef;

    public static ComponentType<EntityStore, NPCMountComponent> getComponentType() {
        return EntityStore.REGISTRY.getComponentType(NPCMountComponent.class);
    }

    public PlayerRef getOwnerPlayerRef() {
        return ownerPlayerRef;
    }

    public void setOwnerPlayerRef(PlayerRef ownerPlayerRef) {
        this.ownerPlayerRef = ownerPlayerRef;
    }

    @Override
    public Component<EntityStore> clone() {
        NPCMountComponent copy = new NPCMountComponent();
        copy.ownerPlayerRef = ownerPlayerRef;
        return copy;
    }
}
