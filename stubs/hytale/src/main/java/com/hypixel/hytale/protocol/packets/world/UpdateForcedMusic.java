// Stand-in of the game server's protocol: forces the music container with this index on the client (0 lifts it).
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;

public final class UpdateForcedMusic implements Packet {
    public final int musicIndex;

    public UpdateForcedMusic(int musicIndex) {
        this.musicIndex = musicIndex;
    }

    @Override
    public String toString() {
        return "UpdateForcedMusic(" + musicIndex + ")";
    }
}
