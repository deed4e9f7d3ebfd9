/*
 * Registers the plugin's content during setup and stops the boss-bar decay loop on shutdown. It
 * builds the boss asset store and publishes it through a static setter, registers the entity
 * components, and then registers the systems. Each system is constructed with the component types
 * it needs. The tick, Harlow phase and removal systems also share one HUD service and one boss
 * registry. It then registers the custom interaction codecs and the mount and cracker systems, and
 * runs the optional leveling integration. Finally it starts the HUD decay loop and, depending on a
 * constant, creates the usage-stats client.
 */
package com.garvodex;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.registry.AssetRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.garvodex.boss.BossAsset;
import com.garvodex.boss.BossRegistry;
import com.garvodex.boss.components.common.BossComponent;
import com.garvodex.boss.components.harlow.HarlowPhaseComponent;
import com.garvodex.boss.events.NPCRegistrationSystem;
import com.garvodex.boss.hud.BossHudCleanup;
import com.garvodex.boss.hud.BossHudService;
import com.garvodex.boss.regen.BossNoHealthRegen;
import com.garvodex.boss.regen.BossNoHealthRegenSystems;
import com.garvodex.boss.systems.BossRemovalSystem;
import com.garvodex.boss.systems.BossTickSystem;
import com.garvodex.boss.systems.HarlowDamageSystem;
import com.garvodex.boss.systems.HarlowPhaseSystem;
import com.garvodex.cracker.CrackerMarkerComponent;
import com.garvodex.cracker.CrackerSpitInteraction;
import com.garvodex.cracker.CrackerThrowSystem;
import com.garvodex.cracker.ImpactSpawnInteraction;
import com.garvodex.mount.MountOwnerComponent;
import com.garvodex.mount.MountSpawnInteraction;
import com.garvodex.mount.MountStateSystem;
import com.garvodex.mount.PersonalMountSystem;

public final class BelowEveryHeavenPluginMain extends JavaPlugin {

    /**
     * UUID del mod en HStats.
     * Para apagarlo: deja "REPLACE_ME".
     */
    private static final String HSTATS_MOD_UUID = "YOUR_HSTATS_MOD_UUID";

    /**
     * Kept as a field so shutdown can stop the decay loop that setup starts. It stays null if
     * setup never reaches its construction, which is why shutdown checks for null.
     */
    private BossHudService hudService;

    public BelowEveryHeavenPluginMain(final JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        super.setup();
        getLogger().atInfo().log("[BelowEveryHeaven] Starting up...");

        final AssetRegistry assetRegistry = getAssetRegistry();
        final ComponentRegistryProxy<EntityStore> entities =
                getEntityStoreRegistry();

        // --- Boss asset map ------------------------------------------------
        final AssetStore<String, BossAsset, DefaultAssetMap<String, BossAsset>> store =
                HytaleAssetStore.builder(BossAsset.class, new DefaultAssetMap<String, BossAsset>())
                        .setPath("NPC/BEHBoss")
                        .setCodec(BossAsset.CODEC)
                        .setKeyFunction(BossAsset::getId)
                        .build();
        // The store is registered first, and only then handed to BossAsset. Until setAssetStore
        // runs, BossAsset.getAssetMap returns null, and every BossRegistry lookup yields null.
        assetRegistry.register(store);
        BossAsset.setAssetStore(store);

        // --- Components ----------------------------------------------------
        ComponentType<EntityStore, BossComponent> bossType = entities.registerComponent(
                BossComponent.class, BossComponent::new);

        // This one type is passed to the NPC registration system and to both regen systems. All
        // three must therefore refer to the same registered component.
        ComponentType<EntityStore, BossNoHealthRegen> noRegenType = entities.registerComponent(
                BossNoHealthRegen.class, BossNoHealthRegen::new);

        // Unlike the boss and no-regen components, this one is registered with a string id and a
        // codec, not just a constructor.
        ComponentType<EntityStore, HarlowPhaseComponent> harlowPhaseType =
                entities.registerComponent(HarlowPhaseComponent.class,
                        "BEHHarlowPhase", HarlowPhaseComponent.CODEC);

        ComponentType<EntityStore, MountOwnerComponent> mountOwnerType =
                entities.registerComponent(MountOwnerComponent.class,
                        "BEHMountOwner", MountOwnerComponent.CODEC);
        // Published through a static field so code that is not given the type by constructor can
        // reach it. It is unset until this line runs.
        MountOwnerComponent.TYPE = mountOwnerType;

        // Marcador del proyectil del cracker.
        CrackerMarkerComponent.TYPE = entities.registerComponent(
                CrackerMarkerComponent.class, CrackerMarkerComponent::new);

        // --- Boss HUD plumbing ---------------------------------------------
        BossRegistry registry = new BossRegistry();
        hudService = new BossHudService();

        // Held in locals because the removal system created below takes these same instances as
        // well as the shared HUD service.
        BossTickSystem tick = new BossTickSystem(registry, hudService, bossType);
        HarlowPhaseSystem harlowPhase = new HarlowPhaseSystem(bossType, harlowPhaseType);

        entities.registerSystem(tick);
        entities.registerSystem(harlowPhase);
        entities.registerSystem(new HarlowDamageSystem(harlowPhaseType));
        entities.registerSystem(new BossRemovalSystem(hudService, bossType, tick, harlowPhase));
        entities.registerSystem(new NPCRegistrationSystem(registry, bossType, noRegenType, harlowPhaseType));
        entities.registerSystem(new BossHudCleanup(hudService));

        // Anti-regen para bosses: copia la salud pre-regen y la
        // restaura post-regen.
        entities.registerSystem(new BossNoHealthRegenSystems.CopyHealthPreRegenSystem(noRegenType));
        entities.registerSystem(new BossNoHealthRegenSystems.RestoreHealthPostRegenSystem(noRegenType));

        // --- Interacciones personalizadas ----------------------------------
        getCodecRegistry(Interaction.CODEC).register(
                "BEHMountSpawn", MountSpawnInteraction.class, MountSpawnInteraction.CODEC);
        // IMPORTANTE: el type id del codec debe coincidir con el "Type"
        // que usan los JSONs.
        getCodecRegistry(Interaction.CODEC).register(
                "BEHImpactSpawn", ImpactSpawnInteraction.class, ImpactSpawnInteraction.CODEC);
        getCodecRegistry(Interaction.CODEC).register(
                "BEHSpit", CrackerSpitInteraction.class, CrackerSpitInteraction.CODEC);

        // --- Mount systems -------------------------------------------------
        entities.registerSystem(new PersonalMountSystem());
        entities.registerSystem(MountStateSystem.INSTANCE);

        // --- Cracker projectile system -------------------------------------
        entities.registerSystem(CrackerThrowSystem.INSTANCE);
        // Logs, at startup, the projectile configuration that the throw system was built with.
        getLogger().atInfo().log("[BEH-Cracker] config (en codigo): "
                + CrackerThrowSystem.INSTANCE.getConfig().describe());

        // --- Soft-integration hooks ----------------------------------------
        // Detecta EndlessLeveling al boot e instala el world-settings.
        com.garvodex.boss.utils.EndlessLevelingAPI.get().init();
        // The integration is initialised before the install step, because that step first asks
        // whether the integration is present.
        installEndlessLevelingConfig();

        // Arranca el decay loop del boss-bar.
        hudService.startDecayLoop();

        // --- HStats / estadisticas de uso ----------------------------
        // Para opt-out, deja HSTATS_MOD_UUID = "REPLACE_ME".
        if (HSTATS_MOD_UUID != null && !HSTATS_MOD_UUID.equals("REPLACE_ME")) {
            String version;
            // Any exception while reading the manifest version falls back to the string "Unknown",
            // so stats setup cannot abort plugin setup.
            try { version = this.getManifest().getVersion().toString(); }
            catch (Exception e) { version = "Unknown"; }
            // The instance is not stored; it is created only for the effect of its constructor.
            new com.garvodex.boss.utils.HStats(HSTATS_MOD_UUID, version);
        }

        getLogger().atInfo().log("[BelowEveryHeaven] Ready.");
    }

    @Override
    protected void shutdown() {
        // The null check covers a shutdown that happens without setup having created the service.
        if (hudService != null) hudService.stopDecayLoop();
        super.shutdown();
    }

    /**
     * Si EndlessLeveling esta activo, instala el world-settings a partir del
     * directorio de datos. Si se instala, recarga el config en EndlessLeveling.
     */
    private void installEndlessLevelingConfig() {
        // Without the integration, the method logs and returns, and nothing is written to the data
        // directory.
        if (!com.garvodex.boss.utils.EndlessLevelingAPI.get().isPresent()) {
            getLogger().atInfo().log("[BelowEveryHeaven] EndlessLeveling not present, skipping world-settings install.");
            return;
        }
        // The install works from the plugin's data directory. The result reports success, the
        // target written on success, and a message on failure.
        var result = com.garvodex.boss.utils.EndlessLevelingConfigInstaller.install(getDataDirectory());
        if (result.success) {
            getLogger().atInfo().log("[BelowEveryHeaven] EndlessLeveling world-settings installed at " + result.target);
            // Forzar relectura de settings.
            boolean reloaded = com.garvodex.boss.utils.EndlessLevelingAPI.get().reloadWorldSettings();
            if (reloaded) {
                getLogger().atInfo().log("[BelowEveryHeaven] EndlessLeveling world-settings reloaded.");
            }
        } else {
            getLogger().atInfo().log("[BelowEveryHeaven] EndlessLeveling install skipped: " + result.message);
        }
    }
}
