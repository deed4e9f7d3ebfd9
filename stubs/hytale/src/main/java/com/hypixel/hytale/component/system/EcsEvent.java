// Stand-in of the game server's ECS: an event handed to entity event systems; any of them may cancel it.
package com.hypixel.hytale.component.system;

public abstract class EcsEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
