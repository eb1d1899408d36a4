/*
 * Exercises the player-facing menus through the StandInServer: the paged shop browser, visiting a
 * shop by owner name, and the rule that plug-in menus swallow every click and drag. Menus are read
 * back with server.view, whose text gives each filled slot as number, material, amount, quoted
 * name and bracketed details. This lets the assertions pin both slot positions and labels.
 */
package com.fenrorel.playershops.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;

import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class ShopMenuControllerTest {
    @TempDir
    Path dir;

    @Test
    void browseOpenShopsWithPagingOwnShopCreatePromptAndClose() {
        StandInServer server = ShopTestServer.start(dir);
        for (int i = 1; i <= 22; i++) {
            // Zero-padded names make text order match number order, so Shop 01 comes first and
            // Shop 22 last.
            server.dispatch(server.join("Owner" + i, false), String.format("/shop create Shop %02d", i));
        }
        StandInPlayer bob = server.join("Bob", false);
        server.dispatch(bob, "/shop");
        String page1 = server.view(bob);
        // Bob owns no shop, so all 22 are listed; page 1 starts the grid at slot 10 and holds 21
        // of them, leaving Shop 22 alone on page 2.
        assertTrue(page1.startsWith("Player Shops") && page1.contains("10: CHEST x1 \"Shop 01\" [Owner: Owner1 | Listings: 0")
                && page1.contains("45: NAME_TAG x1 \"Create a Shop\"") && page1.contains("50: ARROW x1 \"Next Page\"")
                && page1.contains("\"Page 1/2\""), page1);
        // Slot 50 moves forward a page and slot 48 moves back.
        server.click(bob, 50);
        String page2 = server.view(bob);
        assertTrue(page2.contains("10: CHEST x1 \"Shop 22\"") && !page2.contains("11: CHEST")
                && page2.contains("48: ARROW x1 \"Previous Page\"") && page2.contains("\"Page 2/2\""), page2);
        server.click(bob, 48);
        assertTrue(server.view(bob).contains("\"Page 1/2\""), server.view(bob));
        server.click(bob, 10);
        assertEquals("Shop 01", bob.openTitle());
        server.dispatch(bob, "/shop");
        // For a player without a shop, slot 45 closes the menu and prints the create command
        // instead of opening a form.
        server.click(bob, 45);
        assertNull(bob.openMenu());
        assertTrue(bob.messages().contains("Create your shop with /shop create <shop name>"), bob.messages()::toString);

        StandInPlayer owner = server.player("Owner1");
        server.dispatch(owner, "/shop");
        String own = server.view(owner);
        // The owner's own shop moves to slot 45 and drops out of the grid, so 21 shops remain and
        // they fit on a single page.
        assertTrue(own.contains("45: ENDER_CHEST x1 \"Your Shop\" [Shop 01 | Status: Open") && own.contains("\"Page 1/1\"")
                && !own.contains("\"Shop 01\" [Owner"), own);
        server.click(owner, 45);
        assertEquals("Shop 01", owner.openTitle());
        server.dispatch(owner, "/shop");
        // Slot 49 closes the browser.
        server.click(owner, 49);
        assertNull(owner.openMenu());

        // The console has no inventory, so /shop only answers it with a message.
        server.dispatch(server.console(), "/shop");
        assertTrue(server.console().messages().contains("Player Shops can only be opened by a player."),
                server.console().messages()::toString);
    }

    @Test
    void visitAShopByPlayerName() {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        StandInPlayer bob = server.join("Bob", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 10);

        // Carl is refused as not online until he joins; once online but without a shop, he gets
        // the same not-viewable line as a closed shop.
        server.dispatch(bob, "/shop Carl");
        assertTrue(bob.messages().contains("Player 'Carl' is not online."), bob.messages()::toString);
        server.join("Carl", false);
        server.dispatch(bob, "/shop Carl");
        assertTrue(bob.messages().contains("That player does not have a shop you can view."), bob.messages()::toString);

        server.dispatch(bob, "/shop Alice");
        String storefront = server.view(bob);
        // The storefront header sits in slot 4 and the first listing in slot 9; the empty entry
        // between stock and hint is part of the expected text.
        assertTrue(storefront.startsWith("Iron Works") && storefront.contains("4: ENDER_CHEST x1 \"Iron Works\" [Owner: Alice | Status: Open")
                && storefront.contains("9: DIAMOND x1 [Price: 1.00 | Stock: 10 |  | Click to choose a purchase quantity.]"), storefront);
        // Slot 45 of the storefront leads back to the browser.
        server.click(bob, 45);
        assertEquals("Player Shops", bob.openTitle());

        server.dispatch(alice, "/shop close");
        bob.messages().clear();
        server.dispatch(bob, "/shop Alice");
        // A closed shop sends visitors to the browser with the not-viewable message, while its
        // owner can still open it and sees Status: Closed.
        assertEquals("Player Shops", bob.openTitle());
        assertTrue(bob.messages().contains("That player does not have a shop you can view."), bob.messages()::toString);
        server.dispatch(alice, "/shop Alice");
        assertTrue(server.view(alice).contains("Status: Closed"), server.view(alice));
    }

    @Test
    void everyClickAndDragInAPluginMenuIsCancelledAndNothingMoves() {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        StandInPlayer bob = server.join("Bob", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 10);
        // Bob's five emeralds give the inventory snapshot something that a click or drag could
        // move.
        server.give(bob, Material.EMERALD, 5, 0);
        String bobInventory = server.inventory(bob);

        server.dispatch(bob, "/shop");
        // Slot numbers at or past the menu's size land in the player's own inventory, so each menu
        // is hit both inside the window and below it.
        assertAllCancelled(server, bob, 0, 81);
        server.dispatch(bob, "/shop Alice");
        String storefront = server.view(bob);
        assertAllCancelled(server, bob, 0, 81);
        assertEquals(storefront, server.view(bob));
        server.click(bob, 9);
        assertEquals("Choose Quantity", bob.openTitle());
        assertAllCancelled(server, bob, 4, 54);
        // Bob's inventory text is unchanged after all the cancelled clicks and drags, so none of
        // them moved his emeralds.
        assertEquals(bobInventory, server.inventory(bob));

        server.dispatch(alice, "/shop edit");
        String editor = server.view(alice);
        assertAllCancelled(server, alice, 53, 60);
        assertEquals(editor, server.view(alice));
    }

    /** A click on the menu slot, on the player's own slot below and outside the window, and a drag on each. */
    private static void assertAllCancelled(StandInServer server, StandInPlayer player, int menuSlot, int ownSlot) {
        String title = player.openTitle();
        // Click and drag must both report true for the menu slot, the own-inventory slot and the
        // outside slot; the title in the failure message tells which menu failed.
        for (int slot : new int[] {menuSlot, ownSlot, -999}) {
            assertTrue(server.click(player, slot), title + " click " + slot);
            assertTrue(server.drag(player, slot), title + " drag " + slot);
        }
    }
}
