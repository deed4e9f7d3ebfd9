// Stand-in of the game server's instant interaction; run() is the host's part of running one.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

public abstract class SimpleInstantInteraction extends Interaction {
    public static final BuilderCodec<SimpleInstantInteraction> CODEC =
            BuilderCodec.builder(SimpleInstantInteraction.class, () -> null).build();

    protected abstract void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    protected abstract void simulateFirstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    /** Runs firstRun, then applies the context's command buffer. */
    public final void run(InteractionType type, InteractionContext context) {
        firstRun(type, context, new CooldownHandler());
        if (context.getCommandBuffer() != null) context.getCommandBuffer().apply();
    }
}
