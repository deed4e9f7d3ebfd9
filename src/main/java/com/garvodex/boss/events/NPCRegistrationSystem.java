package com.garvodex.boss.events;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.garvodex.boss.BossAsset;
import com.garvodex.boss.BossRegistry;
import com.garvodex.boss.components.common.BossComponent;
import com.garvodex.boss.components.harlow.HarlowPhaseComponent;
import com.garvodex.boss.regen.BossNoHealthRegen;
import com.garvodex.cracker.CrackerMarkerComponent;

import java.util.Set;

/**
 * Sees every added entity and keeps only NPCs. Boss components are queued on the command buffer,
 * so they are not readable from the store during the same call.
 */
public final class NPCRegistrationSystem extends RefSystem<EntityStore> {

    /**
     * Valor de vida con el que una entity del mod puede quedar congelada al
     * venir de un prefab, aunque su máximo sea más alto. Sirve para detectar
     * ese caso y llenar la vida.
     */
    private static final float VIDA_CONGELADA_EN_PREFAB = 100f;

    private static final String PREFIJO_NPC_DEL_MOD = "BEH_";

    /** Bosses que NO regeneran vida por sí solos. */
    private static final Set<String> NO_HEALTH_REGEN_BOSSES = Set.of("BEH_Harlow");

    private final BossRegistry bossRegistry;
    private final ComponentType<EntityStore, BossComponent> bossType;
    private final ComponentType<EntityStore, BossNoHealthRegen> noRegenType;
    private final ComponentType<EntityStore, HarlowPhaseComponent> harlowPhaseType;

    public NPCRegistrationSystem(BossRegistry bossRegistry,
                                 ComponentType<EntityStore, BossComponent> bossType,
                                 ComponentType<EntityStore, BossNoHealthRegen> noRegenType,
                                 ComponentType<EntityStore, HarlowPhaseComponent> harlowPhaseType) {
        this.bossRegistry = bossRegistry;
        this.bossType = bossType;
        this.noRegenType = noRegenType;
        this.harlowPhaseType = harlowPhaseType;
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public void onEntityAdded(Ref<EntityStore> ref, AddReason reason, Store<EntityStore> store,
                              CommandBuffer<EntityStore> cmd) {
        // If the NPC component type is not available yet, the system does nothing.
        ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
        if (npcType == null) return;
        NPCEntity npc = store.getComponent(ref, npcType);
        if (npc == null) return;
        String npcTypeId = npc.getNPCTypeId();
        if (npcTypeId == null) return;

        // NPCs de este mod (prefijo BEH_) que no vienen de un spawn pueden traer
        // la vida congelada en el valor del prefab; se rellena al máximo.
        if (npcTypeId.startsWith(PREFIJO_NPC_DEL_MOD)) {
            // This runs before the boss-registry lookup, so every BEH_ NPC is checked, whether or
            // not it is a boss.
            rellenarSiVieneDeUnPrefab(ref, reason, store);
        }

        // Marcador para BEH_Cracker. Filtro por typeId exacto (no patrón).
        if (CrackerMarkerComponent.TYPE != null
                && "BEH_Cracker".equals(npcTypeId)
                && store.getComponent(ref, CrackerMarkerComponent.TYPE) == null) {
            // The store check stops a second marker being queued for an entity that already
            // carries one.
            cmd.putComponent(ref, CrackerMarkerComponent.TYPE, new CrackerMarkerComponent());
        }

        // Only NPC types that have a registered bar config become bosses.
        BossAsset.BossBarConfig config = bossRegistry.get(npcTypeId);
        if (config == null) return;
        // This return also skips the no-regen and Harlow phase components, so an entity that
        // already has a BossComponent never gets them from here.
        if (store.getComponent(ref, bossType) != null) return;

        // Queued, not applied at once; store.getComponent(ref, bossType) still returns null until
        // the buffer is applied.
        cmd.putComponent(ref, bossType, new BossComponent(npcTypeId));

        // Removemos la regeneración de vida para bosses que no deberían
        // curarse solos.
        if (noRegenType != null
                && NO_HEALTH_REGEN_BOSSES.contains(npcTypeId)
                && store.getComponent(ref, noRegenType) == null) {
            cmd.putComponent(ref, noRegenType, new BossNoHealthRegen());
        }

        // Tracking de fases (solo Harlow).
        if (harlowPhaseType != null
                && "BEH_Harlow".equals(npcTypeId)
                && store.getComponent(ref, harlowPhaseType) == null) {
            cmd.putComponent(ref, harlowPhaseType, new HarlowPhaseComponent());
        }
    }

    // Solo si el motivo del add NO es un spawn. Se distingue la vida congelada
    // con (valor == 100 && max > 100); en ese caso se lleva la vida al máximo.
    private static void rellenarSiVieneDeUnPrefab(Ref<EntityStore> ref, AddReason reason,
                                                  Store<EntityStore> store) {
        // Spawned entities keep their health as they are. Only other add reasons are checked.
        if (reason == AddReason.SPAWN) return;
        try {
            EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
            if (stats == null) return;
            int indiceVida = DefaultEntityStatTypes.getHealth();
            EntityStatValue vida = stats.get(indiceVida);
            if (vida == null) return;
            // Exact float equality. Health 100 with max 350 is raised to 350; health 100 with max
            // 100, or health 99.5, is left unchanged.
            if (vida.get() == VIDA_CONGELADA_EN_PREFAB && vida.getMax() > VIDA_CONGELADA_EN_PREFAB) {
                // Written straight to the stat map, not through the command buffer.
                stats.maximizeStatValue(indiceVida);
            }
        } catch (Throwable ignore) {
            // Lectura best-effort: nunca debe romper el registro del boss.
        }
    }

    @Override
    public void onEntityRemove(Ref<EntityStore> ref, RemoveReason reason,
                               Store<EntityStore> store, CommandBuffer<EntityStore> cmd) {
    }
}
