// Stand-in of the game server's world: its entity store and a queue of tasks run at the start of each tick.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class World {
    private final String name;
    private final EntityStore entityStore;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean alive = true;

    public World(String name) {
        this.name = name;
        this.entityStore = new EntityStore(this);
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public boolean isAlive() {
        return alive;
    }

    /** Queues the task for the world's next tick; any thread may call it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, then the store's systems. */
    public void tick(float dt) {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        entityStore.getStore().tick(dt);
    }

    public void stop() {
        alive = false;
    }

    @Override
    public String toString() {
        return "World " + name;
    }
}
