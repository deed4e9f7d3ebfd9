// Stand-in of the game server's ECS: a named group of systems that the host runs together.
package com.hypixel.hytale.component;

public final class SystemGroup<ECS> {
    private final String name;

    public SystemGroup(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
