// Stand-in of the game server's NPC component: its role and state.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.StateSupport;

public final class NPCEntity implements Component<EntityStore> {
    private final Role role;
    private final StateSupport stateSupport;

    public NPCEntity(Role role) {
        this.role = role;
        this.stateSupport = new StateSupport(role.getStates());
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return EntityStore.REGISTRY.getComponentType(NPCEntity.class);
    }

    public String getNPCTypeId() {
        return role.getId();
    }

    public Role getRole() {
        return role;
    }

    public StateSupport getStateSupport() {
        return stateSupport;
    }

    public void playAnimation(Ref<EntityStore> ref, AnimationSlot slot, String animation, ComponentAccessor<EntityStore> accessor) {
        AnimationUtils.playAnimation(ref, slot, role.getId(), animation, false, accessor);
    }

    @Override
    public Component<EntityStore> clone() {
        return new NPCEntity(role);
    }
}
