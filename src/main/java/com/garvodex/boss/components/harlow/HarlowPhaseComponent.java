/*
 * Per-entity phase state for Harlow. It holds the awakened flag, the current phase number, and two
 * millisecond timestamps: the end of the transition invulnerability window and the next summon
 * time. The setters write these values and the getters read them back. Time checks use a "now"
 * passed in by the caller, so the component keeps no clock of its own. CODEC saves all four
 * fields, and clone copies all four.
 */
package com.garvodex.boss.components.harlow;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Estado de fases de Harlow. Solo se añade a la entity cuyo typeId sea
 * {@code BEH_Harlow} en {@code NPCRegistrationSystem}.
 *
 * {@code awakened}, {@code phase} y los tiempos son estado per-entity, no config.
 *
 * Se persiste vía CODEC.
 */
public final class HarlowPhaseComponent implements Component<EntityStore> {

    /**
     * Decoding starts from the no-arg constructor, then each setter lambda writes its keyed value.
     * Encoding reads the same fields back through the getter lambdas.
     */
    public static final BuilderCodec<HarlowPhaseComponent> CODEC = BuilderCodec
            .builder(HarlowPhaseComponent.class, HarlowPhaseComponent::new)
            .append(new KeyedCodec<>("Awakened", Codec.BOOLEAN),
                    (c, v) -> c.awakened = v, c -> c.awakened).add()
            .append(new KeyedCodec<>("Phase", Codec.INTEGER),
                    (c, v) -> c.phase = v, c -> c.phase).add()
            .append(new KeyedCodec<>("PhaseInvulnerableUntilMs", Codec.LONG),
                    (c, v) -> c.phaseInvulnerableUntilMs = v, c -> c.phaseInvulnerableUntilMs).add()
            .append(new KeyedCodec<>("NextSummonTimeMs", Codec.LONG),
                    (c, v) -> c.nextSummonTimeMs = v, c -> c.nextSummonTimeMs).add()
            .build();

    private boolean awakened;
    /**
     * A fresh component starts in phase 1. A decoded "Phase" value replaces this default.
     */
    private int phase = 1;
    /**
     * A deadline of 0 means no invulnerability window is active for any positive current time.
     */
    private long phaseInvulnerableUntilMs;
    private long nextSummonTimeMs;

    public HarlowPhaseComponent() {}

    private HarlowPhaseComponent(HarlowPhaseComponent other) {
        this.awakened = other.awakened;
        this.phase = other.phase;
        this.phaseInvulnerableUntilMs = other.phaseInvulnerableUntilMs;
        this.nextSummonTimeMs = other.nextSummonTimeMs;
    }

    public boolean isAwakened() {
        return awakened;
    }

    public void setAwakened(boolean awakened) {
        this.awakened = awakened;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public long getPhaseInvulnerableUntilMs() {
        return phaseInvulnerableUntilMs;
    }

    public void setPhaseInvulnerableUntilMs(long t) {
        this.phaseInvulnerableUntilMs = t;
    }

    public long getNextSummonTimeMs() {
        return nextSummonTimeMs;
    }

    public void setNextSummonTimeMs(long t) {
        this.nextSummonTimeMs = t;
    }

    /** true si la entity está en la ventana de invencibilidad de transición. */
    public boolean isTemporarilyInvulnerable(long nowMs) {
        // The comparison is strict. With a deadline of 5000, now = 4999 gives true and now = 5000
        // gives false.
        return nowMs < phaseInvulnerableUntilMs;
    }

    @Override
    public Component<EntityStore> clone() {
        return new HarlowPhaseComponent(this);
    }
}
