// Stand-in of the game server's protocol: the mixer category of a sound.
package com.hypixel.hytale.protocol;

public enum SoundCategory {
    SFX
}
