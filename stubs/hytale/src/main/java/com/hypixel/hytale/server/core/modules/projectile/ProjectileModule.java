// Stand-in of the game server's projectile module: a projectile is an entity with a position and a velocity (no physics).
package com.hypixel.hytale.server.core.modules.projectile;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import org.joml.Vector3d;

public final class ProjectileModule {
    private static final ProjectileModule INSTANCE = new ProjectileModule();

    public static ProjectileModule get() {
        return INSTANCE;
    }

    /** Queues the projectile entity on the command buffer. */
    public void spawnProjectile(Ref<EntityStore> creator, CommandBuffer<EntityStore> cmd, ProjectileConfig config,
                                Vector3d position, Vector3d velocity) {
        cmd.run(store -> {
            store.addEntity(AddReason.SPAWN, new TransformComponent(position), new UUIDComponent(UUID.randomUUID()),
                    new Projectile(config, creator, velocity));
            System.out.println("[projectile] " + config.getId() + " from " + creator + " at " + position + " velocity " + velocity);
        });
    }

    public static final class Projectile implements Component<EntityStore> {
        private final ProjectileConfig config;
        private final Ref<EntityStore> creator;
        private final Vector3d velocity;

        public Projectile(ProjectileConfig config, Ref<EntityStore> creator, Vector3d velocity) {
            this.config = config;
            this.creator = creator;
            this.velocity = new Vector3d(velocity);
        }

        public static ComponentType<EntityStore, Projectile> getComponentType() {
            return EntityStore.REGISTRY.getComponentType(Projectile.class);
        }

        public ProjectileConfig getConfig() {
            return config;
        }

        public Ref<EntityStore> getCreator() {
            return creator;
        }

        public Vector3d getVelocity() {
            return velocity;
        }

        @Override
        public Component<EntityStore> clone() {
            return new Projectile(config, creator, velocity);
        }
    }
}
