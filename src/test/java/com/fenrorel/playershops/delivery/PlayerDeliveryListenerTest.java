/*
 * Follows one buyer through four purchases to show how queued deliveries wait and when they
 * arrive. Bob's inventory has no empty slot, so a purchase is paid but queued; the queued items
 * then arrive after a rejoin, after a server restart, and together with the next purchase once two
 * slots are free. Diamonds are counted over the whole storage inventory, and delivery states are
 * read back from the journal on disk.
 */
package com.fenrorel.playershops.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;
import com.fenrorel.playershops.persistence.YamlShopRepository;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class PlayerDeliveryListenerTest {
    @TempDir
    Path dir;

    @Test
    void queuedItemsWaitForAnEmptySlotAndArriveOnJoinOnEnableAndAfterTheNextPurchase() {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        StandInPlayer bob = server.join("Bob", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 64);
        server.economy().setBalance(bob.getUniqueId(), 100);
        server.give(bob, Material.DIAMOND, 1, 0);   // room to stack onto, but no empty slot
        // Slots 1 to 35 filled with stone, so with slot 0 holding one diamond no storage slot is
        // left empty.
        for (int slot = 1; slot < 36; slot++) {
            server.give(bob, Material.STONE, 64, slot);
        }

        // The purchase goes through and Alice is paid 8, but the diamonds are queued rather than
        // stacked onto slot 0, because delivery needs an empty slot.
        buyEight(server, bob);
        assertTrue(bob.messages().contains("Your inventory needs an empty slot. The purchase is safely queued for delivery."),
                bob.messages()::toString);
        assertEquals(1, diamonds(bob));
        assertEquals(8, server.economy().balance(alice.getUniqueId()));
        assertEquals(List.of(PendingDelivery.State.PENDING), deliveryStates());

        // Slot 35 is freed while Bob is offline; after the rejoin and a tick the queued 8 arrive,
        // 1 + 8 = 9.
        server.quit("Bob");
        bob.getInventory().setItem(35, null);
        server.join("Bob", false);
        server.tick();
        assertEquals(9, diamonds(bob));

        buyEight(server, bob);   // the delivered stack filled the last empty slot
        // After restart and a tick the second queued delivery arrives, 9 + 8 = 17.
        bob.getInventory().setItem(34, null);
        server.restart();
        server.tick();
        assertEquals(17, diamonds(bob));

        // The third purchase is queued again; freeing slots 32 and 33 lets the fourth purchase
        // deliver both, 17 + 8 + 8 = 33.
        buyEight(server, bob);
        bob.getInventory().setItem(32, null);
        bob.getInventory().setItem(33, null);
        buyEight(server, bob);
        assertEquals(33, diamonds(bob));
        // Every delivery ever journaled ends COMPLETED; distinct collapses the four entries to one
        // state.
        assertEquals(List.of(PendingDelivery.State.COMPLETED), deliveryStates().stream().distinct().toList());
    }

    private static void buyEight(StandInServer server, StandInPlayer buyer) {
        server.dispatch(buyer, "/shop Alice");
        // Slot 9 picks the listing and slot 10 buys 8 at 1.00, as in ShopTaxTest.
        server.click(buyer, 9);
        server.click(buyer, 10);
    }

    private static int diamonds(StandInPlayer player) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            count += stack != null && stack.getType() == Material.DIAMOND ? stack.getAmount() : 0;
        }
        return count;
    }

    private List<PendingDelivery.State> deliveryStates() {
        // A new repository reads shops.yml from disk, so the states are those persisted, not those
        // held in memory.
        return new YamlShopRepository(dir.resolve("plugins/DratariaPlayerShops/shops.yml"), 0).load()
                .deliveries().values().stream().map(PendingDelivery::state).toList();
    }
}
