// Stand-in of the game server's sounds: no audio here, so each sound prints one line.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class SoundUtil {
    private SoundUtil() {}

    public static void playSoundEvent3d(int soundEventIndex, SoundCategory category, Vector3d position,
                                        ComponentAccessor<EntityStore> accessor) {
        System.out.println("[sound] #" + soundEventIndex + " " + category + " at " + position);
    }
}
