// Stand-in of the game server's protocol: a packet sent to a client.
package com.hypixel.hytale.protocol;

public interface Packet {
}
