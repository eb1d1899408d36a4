/*
 * Buys from a storefront through the quantity menu, using both a preset button and a quantity
 * typed in chat. After each attempt it checks balances, delivered items and remaining stock. Every
 * test starts a new server, gives Alice a diamond listing priced at 1.00 and funds Bob through the
 * server economy. At that price, each expected balance is a plain count of items.
 */
package com.fenrorel.playershops.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;

import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class ShopPurchaseControllerTest {
    @TempDir
    Path dir;

    @Test
    void buyAPresetQuantityAndTooLittleMoneyMovesNothing() {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        StandInPlayer bob = server.join("Bob", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 64);
        server.economy().setBalance(bob.getUniqueId(), 10);
        server.dispatch(bob, "/shop Alice");
        server.click(bob, 9);
        String menu = server.view(bob);
        // With 64 in stock the presets run 1, 8, 16, 32, 64 across slots 9 to 13, and the last is
        // labelled as the maximum; each total is quantity times 1.00.
        assertTrue(menu.startsWith("Choose Quantity") && menu.contains("9: GOLD_NUGGET x1 \"Buy 1\" [Total: 1.00")
                && menu.contains("10: IRON_INGOT x1 \"Buy 8\" [Total: 8.00")
                && menu.contains("13: EMERALD_BLOCK x1 \"Buy Maximum (64)\" [Total: 64.00"), menu);

        // The maximum costs 64 against a balance of 10, so the purchase is refused before any
        // money or item moves, and the menu stays open.
        server.click(bob, 13);
        assertTrue(bob.messages().contains("Insufficient funds"), bob.messages()::toString);
        assertEquals("Choose Quantity", bob.openTitle());
        assertEquals(10, server.economy().balance(bob.getUniqueId()));
        assertEquals(0, server.economy().balance(alice.getUniqueId()));
        assertNull(bob.getInventory().getItem(0));

        // Eight items cost 8: Bob goes from 10 to 2, Alice from 0 to 8, and the listing from 64 to
        // 56.
        server.click(bob, 10);
        assertTrue(bob.messages().contains("Purchase complete. Bought 8 items."), bob.messages()::toString);
        assertTrue(bob.messages().contains("Your purchase was delivered to your inventory."), bob.messages()::toString);
        assertEquals(2, server.economy().balance(bob.getUniqueId()));
        assertEquals(8, server.economy().balance(alice.getUniqueId()));
        assertEquals(Material.DIAMOND, bob.getInventory().getItem(0).getType());
        assertEquals(8, bob.getInventory().getItem(0).getAmount());
        assertTrue(server.view(bob).contains("9: DIAMOND x1 [Price: 1.00 | Stock: 56"), server.view(bob));
    }

    @Test
    void buyACustomQuantityByChat() {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        StandInPlayer bob = server.join("Bob", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 20);
        server.economy().setBalance(bob.getUniqueId(), 100);
        server.dispatch(bob, "/shop Alice");
        server.click(bob, 9);

        // Slot 16 closes the menu and asks for a quantity in chat, with the range ending at the
        // stock of 20.
        server.click(bob, 16);
        assertNull(bob.openMenu());
        assertTrue(bob.messages().contains("Type a quantity from 1 to 20.\nType 'cancel' to return without purchasing."),
                bob.messages()::toString);
        // Text that is not a whole number, and 21 (one past the stock), both reopen the quantity
        // menu with an error.
        chat(server, bob, "a dozen");
        assertTrue(bob.messages().contains("Enter a whole number such as 3 or 24."), bob.messages()::toString);
        assertEquals("Choose Quantity", bob.openTitle());
        server.click(bob, 16);
        chat(server, bob, "21");
        assertTrue(bob.messages().contains("Quantity must be between 1 and 20."), bob.messages()::toString);
        assertEquals("Choose Quantity", bob.openTitle());
        server.click(bob, 16);
        // Typing cancel goes back to the storefront with Bob's 100 untouched.
        chat(server, bob, "cancel");
        assertEquals("Iron Works", bob.openTitle());
        assertEquals(100, server.economy().balance(bob.getUniqueId()));

        server.click(bob, 9);
        server.click(bob, 16);
        // The grouping comma is dropped, so 1,2 reads as 12: at 1.00 each that leaves 88, and
        // stock 20 - 12 = 8.
        chat(server, bob, "1,2");
        assertTrue(bob.messages().contains("Purchase complete. Bought 12 items."), bob.messages()::toString);
        assertEquals(88, server.economy().balance(bob.getUniqueId()));
        assertEquals(12, bob.getInventory().getItem(0).getAmount());
        assertTrue(server.view(bob).contains("Stock: 8"), server.view(bob));
        // No line starting with <Bob> reaches Alice, so the quantity answers stayed out of public
        // chat.
        assertFalse(alice.messages().stream().anyMatch(line -> line.startsWith("<Bob>")), alice.messages()::toString);
    }

    /** The answer is taken on the chat thread and handled on the next tick. */
    private static void chat(StandInServer server, StandInPlayer player, String text) {
        server.chat(player, text);
        server.tick();
    }
}
