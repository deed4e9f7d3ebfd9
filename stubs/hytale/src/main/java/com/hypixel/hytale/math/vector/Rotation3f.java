// Stand-in of the game server's math: a rotation as pitch, yaw and roll in degrees.
package com.hypixel.hytale.math.vector;

public final class Rotation3f {
    public static final Rotation3f ZERO = new Rotation3f(0.0f, 0.0f, 0.0f);

    public final float pitch;
    public final float yaw;
    public final float roll;

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }
}
