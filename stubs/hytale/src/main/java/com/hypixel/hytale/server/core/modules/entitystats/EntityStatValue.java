// Stand-in of the game server's stat value: current and maximum.
package com.hypixel.hytale.server.core.modules.entitystats;

public final class EntityStatValue {
    private volatile float value;
    private final float max;

    EntityStatValue(float value, float max) {
        this.value = value;
        this.max = max;
    }

    public float get() {
        return value;
    }

    public float getMax() {
        return max;
    }

    void set(float value) {
        this.value = Math.max(0.0f, Math.min(max, value));
    }
}
