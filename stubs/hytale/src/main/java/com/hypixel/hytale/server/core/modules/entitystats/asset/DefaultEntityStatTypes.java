// Stand-in of the game server's stat types: only health exists here.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

public final class DefaultEntityStatTypes {
    private DefaultEntityStatTypes() {}

    public static int getHealth() {
        return 0;
    }
}
