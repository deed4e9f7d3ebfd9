// Stand-in of the game server's use-entity event; use() is the host's part of a player using an entity.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class UseEntityEvent {
    private UseEntityEvent() {}

    /**
     * Dispatches Pre on the player's entity; when nothing cancels it and the target is a mount, the player rides it.
     * Returns whether the use went ahead.
     */
    public static boolean use(Store<EntityStore> store, Ref<EntityStore> player, Ref<EntityStore> target) {
        Pre event = new Pre(new InteractionContext(player, player, new CommandBuffer<>(store), null), target);
        store.invoke(player, event);
        if (event.isCancelled()) return false;
        NPCMountComponent mount = store.getComponent(target, NPCMountComponent.getComponentType());
        if (mount != null) mount.setOwnerPlayerRef(store.getComponent(player, PlayerRef.getComponentType()));
        return true;
    }

    public static final class Pre extends EcsEvent {
        private final InteractionContext context;
        private final Ref<EntityStore> targetEntity;

        public Pre(InteractionContext context, Ref<EntityStore> targetEntity) {
            this.context = context;
            this.targetEntity = targetEntity;
        }

        public InteractionContext getContext() {
            return context;
        }

        public Ref<EntityStore> getTargetEntity() {
            return targetEntity;
        }
    }
}
