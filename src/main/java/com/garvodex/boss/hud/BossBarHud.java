package com.garvodex.boss.hud;

import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.garvodex.boss.BossAsset;

/**
 * Per-player boss bar. The front bar shows current HP. The damaged bar stays at the pre-hit value
 * for DAMAGE_HOLD_MS, then decays exponentially toward it. Both are sent as 0..1 fractions.
 */
public final class BossBarHud extends CustomUIHud {

    private static final String UI_FILE = "Pages/HUD/BEHBossBar.ui";
    private static final String EL_NAME = "#BEHBossBarName.Text";
    private static final String EL_NAME_COLOR = "#BEHBossBarName.Style.TextColor";
    private static final String EL_TITLE_IMG = "#BEHBossBarTitleImage.Background";
    private static final String EL_HEALTH = "#BEHBossBarHealth.Value";
    private static final String EL_DAMAGED = "#BEHBossBarDamaged.Value";
    private static final String EL_HP_TEXT = "#BEHBossBarHPText.Text";

    /** Delay before the damaged bar starts to decay after a hit. */
    private static final long DAMAGE_HOLD_MS = 500L;
    /** Half-life of the exponential decay (ms). At dt = half-life the gap halves. */
    private static final long DAMAGE_HALF_LIFE_MS = 400L;
    /** Threshold at which we snap the yellow bar onto the real HP (avoids asymptotic tail). */
    private static final float SNAP_EPSILON = 0.001f;

    private final BossAsset.BossBarConfig config;
    private volatile float currentHp;
    private volatile float maxHp;
    /** Yellow bar HP — lags above currentHp after a hit, then decays to it. */
    private volatile float damagedHp;
    /** System time (ms) of the last health drop. 0 = never damaged. */
    private volatile long lastDamageTime;
    /** Cached last-pushed damaged fraction to avoid resending identical UI commands. */
    private volatile float lastPushedDamaged = -1f;
    /** For exponential-decay dt; 0 until first decay step after a hit. */
    private volatile long lastDecayStepMs;

    public BossBarHud(PlayerRef playerRef, BossAsset.BossBarConfig config,
                      float currentHp, float maxHp) {
        super(playerRef, UI_FILE);
        this.config = config;
        this.currentHp = currentHp;
        this.maxHp = maxHp;
        // The damaged bar starts level with the front bar, so no trail shows until the first drop.
        this.damagedHp = currentHp;
    }

    @Override
    protected void build(UICommandBuilder b) {
        b.append(UI_FILE);

        float pct = percent(currentHp, maxHp);
        String image = config.getTitleImage();
        boolean useImage = image != null && !image.isEmpty();
        String name = config.getDisplayName();
        // An image takes precedence over the name; the name is used only when no image is set.
        boolean useName = !useImage && name != null && !name.isEmpty();

        if (useImage) {
            b.set(EL_TITLE_IMG, image);
            // Keep Name element hidden via a single space.
            b.set(EL_NAME, " ");
        } else if (useName) {
            b.set(EL_NAME, name);
            b.set(EL_NAME_COLOR, config.getNameColor());
        } else {
            b.set(EL_NAME, " ");
        }
        b.set(EL_HEALTH, pct);
        b.set(EL_DAMAGED, pct);
        b.set(EL_HP_TEXT, buildHpText(currentHp, maxHp));
        // Records what the UI now shows, so the decay step's skip threshold compares against the
        // value actually on screen.
        lastPushedDamaged = pct;
    }

    /**
     * Pushes the front-bar value, the damaged bar, the HP text, and the labels
     * (image + name) as a single update. The yellow bar is set to the current
     * HP — there is no damaged trail yet.
     */
    public void initialFlush() {
        UICommandBuilder b = new UICommandBuilder();
        float pct = percent(currentHp, maxHp);
        String image = config.getTitleImage();
        boolean useImage = image != null && !image.isEmpty();
        String name = config.getDisplayName();
        boolean useName = !useImage && name != null && !name.isEmpty();
        if (useImage) {
            b.set(EL_TITLE_IMG, image);
            b.set(EL_NAME, " ");
        } else if (useName) {
            b.set(EL_NAME, name);
            b.set(EL_NAME_COLOR, config.getNameColor());
        } else {
            b.set(EL_NAME, " ");
        }
        b.set(EL_HEALTH, pct);
        b.set(EL_DAMAGED, pct);
        b.set(EL_HP_TEXT, buildHpText(currentHp, maxHp));
        update(false, b);
        lastPushedDamaged = pct;
    }

    /** Pushes a front-bar + HP-text update. Retained damage trail starts/extends on drops. */
    public void refreshHealth(float newHp, float newMax) {
        // Unchanged values send nothing and do not restart the hold timer.
        if (newHp == currentHp && newMax == maxHp) return;
        // Starts the delay + decay window on downward transitions. Upward jumps
        // snap the yellow bar upward too.
        if (newHp < currentHp) {
            // The trail never starts below the HP from before the hit, and a higher trail still in
            // progress is kept. For example, with a trail at 900, a hit from 800 to 600 decays
            // from 900 to 600.
            if (damagedHp < currentHp) {
                // Carry forward any still-visible trail so stacked hits don't jump backwards.
                damagedHp = currentHp;
            }
            lastDamageTime = System.currentTimeMillis();
            // Each hit restarts the hold. Clearing the step time makes the first decay step
            // measure from the end of the hold.
            lastDecayStepMs = 0L;
        } else if (newHp > currentHp) {
            damagedHp = newHp; // snap yellow upward on heal
        }
        currentHp = newHp;
        // The damaged bar is not sent here; stepDamageDecay sends it.
        maxHp = newMax;

        UICommandBuilder b = new UICommandBuilder();
        b.set(EL_HEALTH, percent(newHp, newMax));
        b.set(EL_HP_TEXT, buildHpText(newHp, newMax));
        update(false, b);
    }

    /** True iff the yellow bar is still ahead of the real HP bar and needs decay ticks. */
    public boolean needsDecay() {
        // Uses SNAP_EPSILON as an absolute HP amount. The decay step snaps at SNAP_EPSILON *
        // maxHp, which is 1 HP when max is 1000.
        return damagedHp > currentHp + SNAP_EPSILON;
    }

    /**
     * Advances the yellow bar's exponential decay toward the real HP. No-op if
     * either still inside the hold window or already fully caught up.
     */
    public void stepDamageDecay(long now) {
        // Already fully applied? Make sure pct stays at the real HP and push once so UI is consistent.
        if (damagedHp <= currentHp + SNAP_EPSILON) {
            // Once close enough, the trail is forced to exactly match current HP and sent once.
            if (damagedHp != currentHp) {
                damagedHp = currentHp;
                pushDamaged(percent(damagedHp, maxHp));
            }
            return;
        }
        long sinceHit = now - lastDamageTime;
        if (sinceHit < DAMAGE_HOLD_MS) return; // still inside hold
        long anterior = lastDecayStepMs;
        // For the first step, this is the time past the end of the hold: a hit at 0 with now at
        // 700 gives dt 200. Later steps measure from the previous step.
        long dt = (anterior <= 0L) ? (sinceHit - DAMAGE_HOLD_MS) : (now - anterior);
        lastDecayStepMs = now;
        // A repeated or backwards timestamp changes nothing, but it still updates lastDecayStepMs.
        if (dt <= 0L) return;
        // Cap dt so a paused tick doesn't snap the bar in one frame.
        if (dt > 1_000L) dt = 1_000L;

        // factor = 0.5^(dt/400). dt 400 gives 0.5, and the 1000 cap gives about 0.177. Going from
        // 1000 toward 600 over 400 ms gives 800.
        float factor = (float) Math.pow(0.5, dt / (double) DAMAGE_HALF_LIFE_MS);
        float newDamaged = currentHp + (damagedHp - currentHp) * factor;
        // Snap when within epsilon of the real HP to eliminate the exponential tail.
        if (newDamaged <= currentHp + SNAP_EPSILON * maxHp) newDamaged = currentHp;
        damagedHp = newDamaged;

        float pct = percent(newDamaged, maxHp);
        // Avoid spamming identical updates once the step is too small to read; the snap is always sent.
        if (newDamaged != currentHp && Math.abs(pct - lastPushedDamaged) < 0.002f) return;
        pushDamaged(pct);
    }

    private void pushDamaged(float pct) {
        UICommandBuilder b = new UICommandBuilder();
        b.set(EL_DAMAGED, pct);
        update(false, b);
        lastPushedDamaged = pct;
    }

    private static String buildHpText(float cur, float max) {
        // Negative values show as 0, and halves round up, so 12.5 shows as 13.
        int c = Math.round(Math.max(0f, cur));
        int m = Math.round(Math.max(0f, max));
        return c + " / " + m;
    }

    private static float percent(float cur, float max) {
        // The max is raised to at least 1 to avoid dividing by zero, and the result is clamped to
        // 0..1. 250 of 1000 gives 0.25.
        return Math.max(0f, Math.min(1f, cur / Math.max(1f, max)));
    }
}
