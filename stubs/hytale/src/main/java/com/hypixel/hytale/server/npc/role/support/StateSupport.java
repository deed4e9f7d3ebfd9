// Stand-in of the game server's NPC state machine (no AI here): a main state of the role's list, and a sub-state.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.List;

public final class StateSupport {
    private final List<String> states;
    private final Helper helper;
    private volatile int stateIndex;
    private volatile String subState = "";

    public StateSupport(List<String> states) {
        this.states = states;
        this.helper = new Helper();
    }

    /** The NPC's state support, or null for an entity that is no NPC. */
    public static StateSupport get(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        NPCEntity npc = accessor.getComponent(ref, NPCEntity.getComponentType());
        return npc == null ? null : npc.getStateSupport();
    }

    public Helper getStateHelper() {
        return helper;
    }

    public int getStateIndex() {
        return stateIndex;
    }

    /** "State.SubState", or the state alone when no sub-state is set; "" for a role without states. */
    public String getStateName() {
        if (states.isEmpty()) return "";
        return subState.isEmpty() ? states.get(stateIndex) : states.get(stateIndex) + "." + subState;
    }

    public boolean inState(String state, String subState) {
        return !states.isEmpty() && states.get(stateIndex).equals(state) && this.subState.equals(subState);
    }

    public void setState(Ref<EntityStore> ref, String state, String subState, ComponentAccessor<EntityStore> accessor) {
        int index = helper.getStateIndex(state);
        if (index == Integer.MIN_VALUE) throw new IllegalArgumentException("Role has no state " + state);
        stateIndex = index;
        this.subState = subState == null ? "" : subState;
        System.out.println("[npc] " + ref + " state " + getStateName());
    }

    public final class Helper {
        /** Integer.MIN_VALUE when the role has no such state. */
        public int getStateIndex(String state) {
            int index = states.indexOf(state);
            return index < 0 ? Integer.MIN_VALUE : index;
        }
    }
}
