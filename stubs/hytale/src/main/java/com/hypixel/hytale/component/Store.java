// Stand-in of the game server's ECS: a world's entities and their components; runs the registry's systems on them.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store<ECS> implements ComponentAccessor<ECS> {
    /** Entity indexes are unique in the process, so a plugin keying state by index never sees one twice. */
    private static final AtomicInteger NEXT_INDEX = new AtomicInteger();

    private final ComponentRegistry<ECS> registry;
    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Component<ECS>>> entities = new LinkedHashMap<>();

    public Store(ComponentRegistry<ECS> registry, ECS externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    @Override
    public ECS getExternalData() {
        return externalData;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Component<ECS>> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    /** Adds an entity holding these components, then runs each matching RefSystem. */
    @SafeVarargs
    public final Ref<ECS> addEntity(AddReason reason, Component<ECS>... components) {
        Ref<ECS> ref = new Ref<>(this, NEXT_INDEX.incrementAndGet());
        Map<ComponentType<ECS, ?>, Component<ECS>> map = new HashMap<>();
        for (Component<ECS> component : components) map.put(registry.typeOf(component.getClass()), component);
        synchronized (this) {
            entities.put(ref, map);
        }
        for (ISystem<ECS> system : registry.getSystems()) {
            if (system instanceof RefSystem<ECS> refSystem && matches(ref, system.getQuery())) {
                CommandBuffer<ECS> cmd = new CommandBuffer<>(this);
                refSystem.onEntityAdded(ref, reason, this, cmd);
                cmd.apply();
            }
        }
        return ref;
    }

    /** Runs each matching RefSystem, then drops the entity and invalidates its ref. */
    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        if (!ref.isValid() || ref.getStore() != this) throw new IllegalArgumentException("Not an entity of this store: " + ref);
        for (ISystem<ECS> system : registry.getSystems()) {
            if (system instanceof RefSystem<ECS> refSystem && matches(ref, system.getQuery())) {
                CommandBuffer<ECS> cmd = new CommandBuffer<>(this);
                refSystem.onEntityRemove(ref, reason, this, cmd);
                cmd.apply();
            }
        }
        synchronized (this) {
            entities.remove(ref);
        }
        ref.invalidate();
    }

    /** Sets the component, then runs the RefChangeSystems of its type. */
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS>> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        T old;
        synchronized (this) {
            Map<ComponentType<ECS, ?>, Component<ECS>> components = entities.get(ref);
            if (components == null) return;
            old = (T) components.put(type, component);
        }
        for (ISystem<ECS> system : registry.getSystems()) {
            if (system instanceof RefChangeSystem<?, ?> change && change.componentType() == type
                    && matches(ref, system.getQuery())) {
                RefChangeSystem<ECS, T> typed = (RefChangeSystem<ECS, T>) change;
                CommandBuffer<ECS> cmd = new CommandBuffer<>(this);
                if (old == null) typed.onComponentAdded(ref, component, this, cmd);
                else typed.onComponentSet(ref, old, component, this, cmd);
                cmd.apply();
            }
        }
    }

    /** The entities the query matches now, in the order they were added. */
    public synchronized List<Ref<ECS>> getEntities(Query<ECS> query) {
        List<Ref<ECS>> out = new ArrayList<>();
        for (Ref<ECS> ref : entities.keySet()) if (query.test(archetypeOf(ref))) out.add(ref);
        return out;
    }

    /** Runs every ticking system outside a group, in dependency order, each followed by its command buffer. */
    public void tick(float dt) {
        for (ISystem<ECS> system : registry.getSystems()) {
            if (!(system instanceof EntityTickingSystem<ECS> ticking) || system.getGroup() != null) continue;
            ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, getEntities(system.getQuery()));
            CommandBuffer<ECS> cmd = new CommandBuffer<>(this);
            for (int i = 0; i < chunk.size(); i++) {
                if (chunk.getReferenceTo(i).isValid()) ticking.tick(dt, i, chunk, this, cmd);
            }
            cmd.apply();
        }
    }

    /** Hands the event to each event system of its type whose query matches the entity. */
    @SuppressWarnings("unchecked")
    public <E extends EcsEvent> void invoke(Ref<ECS> ref, E event) {
        for (ISystem<ECS> system : registry.getSystems()) {
            if (system instanceof EntityEventSystem<?, ?> events && events.getEventType().isInstance(event)
                    && ref.isValid() && matches(ref, system.getQuery())) {
                CommandBuffer<ECS> cmd = new CommandBuffer<>(this);
                ((EntityEventSystem<ECS, E>) events).handle(0, new ArchetypeChunk<>(this, List.of(ref)), this, cmd, event);
                cmd.apply();
            }
        }
    }

    private boolean matches(Ref<ECS> ref, Query<ECS> query) {
        return query.test(archetypeOf(ref));
    }

    private synchronized Archetype<ECS> archetypeOf(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Component<ECS>> components = entities.get(ref);
        return new Archetype<>(components == null ? Set.of() : new HashSet<>(components.keySet()));
    }
}
