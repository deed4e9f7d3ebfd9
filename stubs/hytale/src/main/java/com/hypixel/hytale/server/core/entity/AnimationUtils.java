// Stand-in of the game server's animation calls: the renderer can't be had here, so each call prints one line.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class AnimationUtils {
    private AnimationUtils() {}

    public static void playAnimation(Ref<EntityStore> ref, AnimationSlot slot, String animationSet, String animation,
                                     boolean force, ComponentAccessor<EntityStore> accessor) {
        System.out.println("[animation] " + ref + " " + slot + ": play " + animationSet + "/" + animation);
    }

    public static void stopAnimation(Ref<EntityStore> ref, AnimationSlot slot, boolean force,
                                     ComponentAccessor<EntityStore> accessor) {
        System.out.println("[animation] " + ref + " " + slot + ": stop");
    }
}
