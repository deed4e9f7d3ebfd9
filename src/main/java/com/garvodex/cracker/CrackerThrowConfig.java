package com.garvodex.cracker;

/**
 * Tuning values for the Cracker's projectile throw. A plain POJO with
 * public fields; the getters fall back to defaults for invalid values.
 */
public final class CrackerThrowConfig {

    /** Projectiles spat on a regular {@code Wave}. */
    public int waveProjectiles = 2;

    /** Projectiles spat on a {@code BigWave}. */
    public int bigWaveProjectiles = 5;

    /** Seconds between successive bichos in the stream. */
    public double spitStaggerSeconds = 0.25;

    /** Projectile speed. */
    public double projectileSpeed = 16.0;

    /** How far above the boss's entity position to fire from — the mouth. */
    public double mouthHeightOffset = 4.0;

    /** Max distance (blocks) from the boss to its closest live player for
     *  the throw to be considered "in range". */
    public double triggerRangeBlocks = 12.0;

    /** Projectile config id the bicho uses. */
    public String projectileConfigId = "BEH_Wobblehead_Projectile";

    /** When true, also periodically throw projectiles on top of the
     *  wave-driven spits (off by default). */
    public boolean autoThrowEnabled = false;
    /** Seconds between auto-throws. */
    public double throwIntervalSeconds = 4.0;
    /** Projectiles spat per auto-throw tick. */
    public int projectilesPerThrow = 1;

    /**
     * Anything at or below 0.1 falls back to the default, so 0.05 becomes 4.0.
     */
    public double getThrowIntervalSeconds() {
        return throwIntervalSeconds > 0.1 ? throwIntervalSeconds : 4.0;
    }

    /**
     * Zero or negative falls back to 12.0.
     */
    public double getTriggerRangeBlocks() {
        return triggerRangeBlocks > 0 ? triggerRangeBlocks : 12.0;
    }

    public double getMouthHeightOffset() {
        return mouthHeightOffset; // 0 is valid (fire at the entity feet)
    }

    public double getProjectileSpeed() {
        // This uses the same 0.1 floor as the throw interval, so 0 becomes 16.0.
        return projectileSpeed > 0.1 ? projectileSpeed : 16.0;
    }

    public int getProjectilesPerThrow() {
        // Zero or negative becomes 1.
        return projectilesPerThrow > 0 ? projectilesPerThrow : 1;
    }

    /**
     * The match is case-insensitive, so "bigwave" selects BigWave. A count of zero or less gives
     * 1, not the field default. A null attack gives 1.
     */
    public int getProjectilesForAttack(String attack) {
        if ("BigWave".equalsIgnoreCase(attack)) {
            return bigWaveProjectiles > 0 ? bigWaveProjectiles : 1;
        }
        if ("Wave".equalsIgnoreCase(attack)) {
            return waveProjectiles > 0 ? waveProjectiles : 1;
        }
        return 1;
    }

    public double getSpitStaggerSeconds() {
        // Zero is kept; only a negative value resets to 0.25.
        return spitStaggerSeconds >= 0 ? spitStaggerSeconds : 0.25;
    }

    public boolean isAutoThrowEnabled() {
        return autoThrowEnabled;
    }

    public String getProjectileConfigId() {
        // A null or blank id falls back to the bundled default.
        return (projectileConfigId != null && !projectileConfigId.isBlank())
                ? projectileConfigId : "BEH_Wobblehead_Projectile";
    }

    /** Human-readable summary of the effective settings. */
    public String describe() {
        // Built from the getters, so it reports the effective values after fallbacks, not the raw
        // fields.
        return "Wave=" + getProjectilesForAttack("Wave")
                + " bichos, BigWave=" + getProjectilesForAttack("BigWave")
                + " bichos, stagger=" + getSpitStaggerSeconds() + "s, autoThrow="
                + isAutoThrowEnabled()
                + ", rango=" + getTriggerRangeBlocks()
                + ", proyectil='" + getProjectileConfigId() + "'";
    }
}
