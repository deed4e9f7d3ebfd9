// Stand-in of the game server's interaction config: decoded by its JSON "Type".
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.TypeMapCodec;

public abstract class Interaction {
    public static final TypeMapCodec<Interaction> CODEC = new TypeMapCodec<>();
}
