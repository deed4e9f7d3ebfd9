// Stand-in of the game server's ECS: read access shared by a store and its command buffers.
package com.hypixel.hytale.component;

public interface ComponentAccessor<ECS> {
    <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type);

    ECS getExternalData();
}
