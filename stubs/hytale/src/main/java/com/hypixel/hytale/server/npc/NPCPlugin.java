// Stand-in of the game server's NPC module: roles (content the host registers), spawns and health regeneration.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3d;

public final class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final List<Role> roles = new CopyOnWriteArrayList<>();

    public static NPCPlugin get() {
        return INSTANCE;
    }

    /** A role registered again under the same id replaces the old one. */
    public void registerRole(Role role) {
        int index = getIndex(role.getId());
        if (index >= 0) roles.set(index, role);
        else roles.add(role);
    }

    /** Negative for an unknown role. */
    public int getIndex(String roleId) {
        for (int i = 0; i < roles.size(); i++) if (roles.get(i).getId().equals(roleId)) return i;
        return -1;
    }

    /** Adds the NPC at full health; the three trailing arguments are not used by the stand-in. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Object extraA, Object extraB, Object extraC) {
        Role role = roles.get(roleIndex);
        NPCEntity npc = new NPCEntity(role);
        List<Component<EntityStore>> components = new ArrayList<>(List.of(npc, new TransformComponent(position),
                new UUIDComponent(UUID.randomUUID()), new EntityStatMap(role.getMaxHealth(), role.getMaxHealth())));
        if (role.isMountable()) components.add(new NPCMountComponent());
        @SuppressWarnings("unchecked")
        Ref<EntityStore> ref = store.addEntity(AddReason.SPAWN, components.toArray(new Component[0]));
        System.out.println("[npc] spawned " + role.getId() + " " + ref + " at " + position);
        return Pair.of(ref, npc);
    }

    /** Null for an unknown role; the third argument is not used by the stand-in. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnNPC(Store<EntityStore> store, String roleId, Object extra,
                                                      Vector3d position, Rotation3f rotation) {
        int index = getIndex(roleId);
        return index < 0 ? null : spawnEntity(store, index, position, rotation, null, null, null);
    }

    /** Regenerates NPC health, 5% of the maximum per second. */
    public static final class NPCEntityRegenerateStatsSystem extends EntityTickingSystem<EntityStore> {
        private static final float REGEN_FRACTION_PER_SECOND = 0.05f;

        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(NPCEntity.getComponentType(), EntityStatMap.getComponentType());
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> cmd) {
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            EntityStatValue health = stats.get(DefaultEntityStatTypes.getHealth());
            if (health.get() < health.getMax()) {
                stats.setStatValue(DefaultEntityStatTypes.getHealth(), health.get() + health.getMax() * REGEN_FRACTION_PER_SECOND * dt);
            }
        }
    }
}
