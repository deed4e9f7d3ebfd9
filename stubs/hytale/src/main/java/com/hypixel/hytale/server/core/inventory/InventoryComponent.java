// Stand-in of the game server's inventory components: one container for each part of a player's inventory.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class InventoryComponent implements Component<EntityStore> {
    private final ItemContainer inventory = new ItemContainer();

    public ItemContainer getInventory() {
        return inventory;
    }

    @Override
    public Component<EntityStore> clone() {
        return this;
    }

    public static final class Hotbar extends InventoryComponent {
        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return EntityStore.REGISTRY.getComponentType(Hotbar.class);
        }
    }

    public static final class Backpack extends InventoryComponent {
        public static ComponentType<EntityStore, Backpack> getComponentType() {
            return EntityStore.REGISTRY.getComponentType(Backpack.class);
        }
    }

    public static final class Storage extends InventoryComponent {
        public static ComponentType<EntityStore, Storage> getComponentType() {
            return EntityStore.REGISTRY.getComponentType(Storage.class);
        }
    }

    public static final class Utility extends InventoryComponent {
        public static ComponentType<EntityStore, Utility> getComponentType() {
            return EntityStore.REGISTRY.getComponentType(Utility.class);
        }
    }
}
