// Stand-in of the game server's protocol: the slot an animation plays in.
package com.hypixel.hytale.protocol;

public enum AnimationSlot {
    Status
}
