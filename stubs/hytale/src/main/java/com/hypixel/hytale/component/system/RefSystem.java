// Stand-in of the game server's ECS: told when a matching entity is added or removed.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

public abstract class RefSystem<ECS> implements ISystem<ECS> {
    public abstract void onEntityAdded(Ref<ECS> ref, AddReason reason, Store<ECS> store, CommandBuffer<ECS> cmd);

    public abstract void onEntityRemove(Ref<ECS> ref, RemoveReason reason, Store<ECS> store, CommandBuffer<ECS> cmd);
}
