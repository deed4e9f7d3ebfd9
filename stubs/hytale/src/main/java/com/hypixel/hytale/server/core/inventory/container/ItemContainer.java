// Stand-in of the game server's item container.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class ItemContainer {
    private final List<ItemStack> stacks = new CopyOnWriteArrayList<>();

    public int countItemStacks(Predicate<ItemStack> filter) {
        return (int) stacks.stream().filter(filter).count();
    }

    public void addItemStack(ItemStack stack) {
        stacks.add(stack);
    }

    public void clear() {
        stacks.clear();
    }
}
