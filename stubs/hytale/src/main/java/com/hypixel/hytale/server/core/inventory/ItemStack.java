// Stand-in of the game server's item stack.
package com.hypixel.hytale.server.core.inventory;

public final class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isEmpty() {
        return quantity <= 0;
    }
}
