/*
 * Drives the mount feature through a BEHMountSpawn interaction decoded from JSON, then checks
 * where the mount appears, the messages it sends, who may ride it and the upkeep rule that ends it
 * when its box is gone. The same toggle call summons and stores: a second call while the mount is
 * alive removes it, and a call after it vanished summons a new one. Upkeep checks are driven by
 * real sleeps of just over a second before each world tick, so the upkeep tests run for several
 * seconds.
 */
package com.garvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvodex.mount.MountOwnerComponent;
import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class MountTest extends HostTestBase {
    /**
     * A JSON fragment with a leading comma, appended after the Type key in toggle.
     */
    private static final String HARLOW = ",\"EntityId\":\"BEH_Mount_Harlow\"";
    private static final String SUMMONED = "Your mount has been summoned.";

    /** Runs BEHMountSpawn as the player; returns the player's mount afterwards, or null. */
    private Ref<EntityStore> toggle(PlayerRef player, String keys, BlockPosition block) {
        ((SimpleInstantInteraction) Interaction.CODEC.decode("{\"Type\":\"BEHMountSpawn\"" + keys + "}")).run(
                InteractionType.Primary,
                new InteractionContext(player.getReference(), player.getReference(), new CommandBuffer<>(store), block));
        // Scans every entity with a MountOwnerComponent and returns the first one the player owns,
        // so null means the player owns no mount after the call.
        for (Ref<EntityStore> ref : store.getEntities(Query.and(MountOwnerComponent.TYPE))) {
            if (store.getComponent(ref, MountOwnerComponent.TYPE).isOwner(player.getUuid())) return ref;
        }
        return null;
    }

    /**
     * Adds one Mount_Harlow_Box to the given inventory section and returns that section, so the
     * test can clear it later.
     */
    private ItemContainer box(PlayerRef player, ComponentType<EntityStore, ? extends InventoryComponent> part) {
        ItemContainer items = store.getComponent(player.getReference(), part).getInventory();
        items.addItemStack(new ItemStack("Mount_Harlow_Box", 1));
        return items;
    }

    /** One upkeep check: the mount is checked at most once a second. */
    private void check(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // 1010 ms, just over a second, so every tick that follows is allowed to run a check.
            Thread.sleep(1010);
            world.tick(0.05f);
        }
    }

    @Test
    void summonsOnTheClickedBlockThenStoresIt() {
        PlayerRef rider = player("Rider", 0, 64, 0);
        Ref<EntityStore> mount = toggle(rider, HARLOW, new BlockPosition(10, 64, -3));
        // Block (10, 64, -3) gives (10.5, 65, -2.5): the middle of the block, one block up.
        assertEquals(new Vector3d(10.5, 65, -2.5), position(mount));
        assertEquals(List.of(SUMMONED), rider.getMessages());

        // The second toggle stores the live mount, so no mount remains for this player.
        assertNull(toggle(rider, HARLOW, null));
        assertFalse(mount.isValid());
        assertEquals("Your mount has been stored.", rider.getMessages().get(1));

        Ref<EntityStore> again = toggle(rider, HARLOW, null);
        // The mount is removed outside toggle, so the next toggle finds none and summons instead
        // of storing.
        store.removeEntity(again, RemoveReason.REMOVE);
        assertTrue(toggle(rider, HARLOW, null).isValid(), "a mount gone elsewhere is summoned anew");
        // Messages 2 and 3 are the summons of again and of the mount after it.
        assertEquals(List.of(SUMMONED, SUMMONED), rider.getMessages().subList(2, 4));
    }

    @Test
    void spawnsBesideThePlayerWithSpawnOffsetAppliedAndRefusesUnknownRoles() {
        String offset = ",\"SpawnOffset\":{\"X\":2,\"Y\":0,\"Z\":0}";
        // From a player at (0, 64, 0) the default spot is (1.5, 64.5, 1.5); with SpawnOffset X=2,
        // Y=0, Z=0 it is (2, 64.5, 0).
        assertEquals(new Vector3d(1.5, 64.5, 1.5), position(toggle(player("A", 0, 64, 0), HARLOW, null)));
        assertEquals(new Vector3d(2, 64.5, 0), position(toggle(player("B", 0, 64, 0), HARLOW + offset, null)));

        PlayerRef unlucky = player("C", 0, 64, 0);
        int entities = store.getEntities(Query.any()).size();
        assertNull(toggle(unlucky, ",\"EntityId\":\"BEH_Mount_Nobody\"", null));
        // An unknown role spawns nothing, not even a partial entity.
        assertEquals(entities, store.getEntities(Query.any()).size());
        assertEquals(List.of("Your mount could not be summoned: its kind is unknown."), unlucky.getMessages());
    }

    @Test
    void onlyTheOwnerRidesTheMount() {
        PlayerRef owner = player("Owner", 0, 64, 0);
        PlayerRef other = player("Other", 2, 64, 0);
        Ref<EntityStore> mount = toggle(owner, HARLOW, null);
        NPCMountComponent seat = store.getComponent(mount, NPCMountComponent.getComponentType());

        // Refused use leaves the seat empty and sends the refusal to the player who tried.
        assertFalse(UseEntityEvent.use(store, other.getReference(), mount));
        assertNull(seat.getOwnerPlayerRef());
        assertEquals(List.of("This mount belongs to someone else."), other.getMessages());
        // A non-player user is refused as well.
        assertFalse(UseEntityEvent.use(store, spawn("BEH_Wobblehead", 1, 64, 1), mount), "an NPC is refused too");

        assertTrue(UseEntityEvent.use(store, owner.getReference(), mount));
        assertEquals(owner, seat.getOwnerPlayerRef());
        // The owner gets no refusal, so only the summon message is there.
        assertEquals(List.of(SUMMONED), owner.getMessages());
        // This mount comes from spawn, not toggle, so it has no owner and anyone may ride it.
        assertTrue(UseEntityEvent.use(store, other.getReference(), spawn("BEH_Mount_Harlow", 3, 64, 3)),
                "a mount nobody summoned is free");
    }

    @Test
    void mountLeavesAfterThreeChecksInARowWithoutTheBox() throws Exception {
        PlayerRef owner = player("Owner", 0, 64, 0);
        ItemContainer items = box(owner, InventoryComponent.Hotbar.getComponentType());
        Ref<EntityStore> mount = toggle(owner, HARLOW, null);
        // In each section the pattern is one check with the box, then two without: two misses,
        // then a hit that resets the count.
        check(1);
        items.clear();
        check(2);
        items = box(owner, InventoryComponent.Backpack.getComponentType());
        check(1);
        items.clear();
        check(2);
        items = box(owner, InventoryComponent.Storage.getComponentType());
        check(1);
        items.clear();
        check(2);
        items = box(owner, InventoryComponent.Utility.getComponentType());
        check(1);
        items.clear();
        check(2);
        // Passing through all four sections shows that each section counts as carrying the box.
        assertTrue(mount.isValid());
        // The third miss in a row ends the mount.
        check(1);
        assertFalse(mount.isValid());
        // Message 0 is the summon, so the leave notice is message 1.
        assertEquals("Your mount left: you no longer carry its box.", owner.getMessages().get(1));
    }

    @Test
    void ridingStopsTheStatusAnimationAndGettingOffPlaysBox() throws Exception {
        PlayerRef owner = player("Owner", 0, 64, 0);
        box(owner, InventoryComponent.Hotbar.getComponentType());
        Ref<EntityStore> mount = toggle(owner, HARLOW, null);
        // The animation log line is keyed by the mount's toString, so it matches only this mount.
        String line = "[animation] " + mount + " Status: ";
        // Carried box and no rider: a check plays Default/Box.
        assertTrue(printed(() -> check(1)).contains(line + "play Default/Box"));

        UseEntityEvent.use(store, owner.getReference(), mount);
        String ridden = printed(() -> check(2));
        assertTrue(ridden.contains(line + "stop"));
        // Over two checks the status line appears once, so it is printed only when the state
        // changes.
        assertEquals(ridden.indexOf(line), ridden.lastIndexOf(line), "once, then nothing without a change");

        // Clearing the rider is getting off, so the next check plays the box animation again.
        store.getComponent(mount, NPCMountComponent.getComponentType()).setOwnerPlayerRef(null);
        assertTrue(printed(() -> check(1)).contains(line + "play Default/Box"));
    }
}
