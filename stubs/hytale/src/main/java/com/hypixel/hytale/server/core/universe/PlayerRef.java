// Stand-in of the game server's player handle, also a component of the player's entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayerRef implements Component<EntityStore> {
    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile Ref<EntityStore> reference;

    PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = new PacketHandler(username);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return EntityStore.REGISTRY.getComponentType(PlayerRef.class);
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    /** Shows the message's text in the player's chat (printed, and kept). */
    public void sendMessage(Message message) {
        String text = message.getText();
        messages.add(text);
        System.out.println("[chat -> " + username + "] " + text + (message.getColor() == null ? "" : " (" + message.getColor() + ")"));
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public Component<EntityStore> clone() {
        return this;
    }
}
