// Stand-in of the game server's interaction context: who runs the interaction, on what, with which command buffer.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class InteractionContext {
    private final Ref<EntityStore> entity;
    private final Ref<EntityStore> owningEntity;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final BlockPosition targetBlock;

    public InteractionContext(Ref<EntityStore> entity, Ref<EntityStore> owningEntity,
                              CommandBuffer<EntityStore> commandBuffer, BlockPosition targetBlock) {
        this.entity = entity;
        this.owningEntity = owningEntity;
        this.commandBuffer = commandBuffer;
        this.targetBlock = targetBlock;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public Ref<EntityStore> getOwningEntity() {
        return owningEntity;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    public BlockPosition getTargetBlock() {
        return targetBlock;
    }
}
