// Stand-in of the game server's particles: the renderer can't be had here, so each effect prints one line.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class ParticleUtil {
    private ParticleUtil() {}

    public static void spawnParticleEffect(String effect, Vector3d position, ComponentAccessor<EntityStore> accessor) {
        System.out.println("[particles] " + effect + " at " + position);
    }
}
