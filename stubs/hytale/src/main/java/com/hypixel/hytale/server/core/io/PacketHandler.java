// Stand-in of the game server's connection to a client (no network here): packets are kept and printed.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PacketHandler {
    private final String username;
    private final List<Packet> written = new CopyOnWriteArrayList<>();

    public PacketHandler(String username) {
        this.username = username;
    }

    public void write(Packet packet) {
        written.add(packet);
        System.out.println("[packet -> " + username + "] " + packet);
    }

    public List<Packet> getWritten() {
        return written;
    }
}
