// Stand-in of the EndlessLeveling plugin (it can't be had here): its setup publishes the API.
package com.airijko.endlessleveling;

import com.airijko.endlessleveling.api.EndlessLevelingAPI;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

public final class EndlessLevelingPlugin extends JavaPlugin {

    public EndlessLevelingPlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        EndlessLevelingAPI.publish(getDataDirectory());
        getLogger().atInfo().log("[EndlessLeveling stand-in] API published, data folder " + getDataDirectory());
    }
}
