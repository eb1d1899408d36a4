/*
 * Walks a shop owner through the listing editor and shop settings, using Bob's storefront view to
 * check what visitors see after each change. A fresh server and both players are made before every
 * test. Prices, names and descriptions are typed as chat answers. The answer helper sends a line
 * for Alice and then advances one tick, since the line is taken from the chat event and applied on
 * the next tick.
 */
package com.fenrorel.playershops.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class ShopOwnerEditorControllerTest {
    @TempDir
    Path dir;

    private StandInServer server;
    private StandInPlayer alice;
    private StandInPlayer bob;

    @BeforeEach
    void startServer() {
        server = ShopTestServer.start(dir);
        alice = server.join("Alice", false);
        bob = server.join("Bob", false);
    }

    @Test
    void aPriceTypedInChatCreatesAListingAndEditsItsPrice() {
        server.dispatch(alice, "/shop create Iron Works");
        server.give(alice, Material.DIAMOND, 10, 0);
        server.dispatch(alice, "/shop edit");
        server.click(alice, 0);   // empty shop position 0
        // 81 is 54 + 27, the first hotbar slot below the 54-slot editor, which holds the 10
        // diamonds just given.
        server.click(alice, 81);  // hotbar slot 0
        server.click(alice, 16);  // custom price
        // Grouping commas are accepted, and the whole 10-diamond stack becomes the listing's
        // stock.
        answer("1,250.50");
        assertTrue(storefront().contains("Price: 1,250.50 | Stock: 10"), storefront());

        server.dispatch(alice, "/shop edit");
        server.click(alice, 0);   // the listing
        server.click(alice, 12);  // edit price
        server.click(alice, 16);
        // A non-number keeps the price menu open with the format hint; 0.5 is then refused as
        // below the 1.00 minimum, and only 7 is stored, returning the owner to Manage Listing.
        answer("cheap");
        assertEquals("Choose Price", alice.openTitle());
        server.click(alice, 16);
        answer("0.5");
        server.click(alice, 16);
        answer("7");
        assertEquals("Manage Listing", alice.openTitle());
        assertTrue(storefront().contains("Price: 7.00 | Stock: 10"), storefront());
        assertTrue(alice.messages().containsAll(List.of("Listing created at 1,250.50.",
                "Enter a valid number such as 125 or 125.50.", "Price must be between 1.00 and 100,000.00.",
                "Listing price updated to 7.00.")), alice.messages()::toString);
    }

    @Test
    void aDisabledListingLeavesTheStorefrontUntilEnabledAgain() {
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 10);
        server.dispatch(alice, "/shop edit");
        server.click(alice, 0);
        // Slot 10 of Manage Listing toggles the listing: the first click hides it so the
        // storefront shows No Listings, and the second brings it back with its stock of 10.
        server.click(alice, 10);
        assertTrue(server.view(alice).contains("\"Enable Listing\""), server.view(alice));
        assertTrue(storefront().contains("No Listings"), storefront());

        server.dispatch(alice, "/shop edit");
        server.click(alice, 0);
        server.click(alice, 10);
        assertTrue(storefront().contains("DIAMOND x1 [Price: 1.00 | Stock: 10"), storefront());
        assertTrue(alice.messages().containsAll(List.of("Listing disabled.", "Listing enabled.")),
                alice.messages()::toString);
    }

    @Test
    void removingAListingReturnsItsRemainingStock() {
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 10);
        server.dispatch(alice, "/shop edit");
        server.click(alice, 0);
        server.click(alice, 14);  // remove listing
        assertEquals("Remove Listing?", alice.openTitle());
        // Confirming returns the 10 diamonds to Alice's first slot and frees shop position 0,
        // which shows as an empty slot again.
        server.click(alice, 11);  // confirm

        assertEquals(10, alice.getInventory().getItem(0).getAmount());
        assertTrue(server.view(alice).contains("0: CHEST x1 \"Empty Listing Slot\""), server.view(alice));
        assertTrue(alice.messages().containsAll(List.of("Listing removed.",
                "Stock returns: 1 delivered, 0 waiting for inventory space.")), alice.messages()::toString);
        assertTrue(storefront().contains("No Listings"), storefront());
    }

    @Test
    void aSoldOutListingIsRestockedWithOneMatchingStack() {
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 1);
        server.economy().setBalance(bob.getUniqueId(), 10);
        server.dispatch(bob, "/shop Alice");
        server.click(bob, 9);     // the listing
        // Bob's 10 covers the 1.00 listing, and buying its only item sells it out.
        server.click(bob, 9);     // quantity 1: sells out
        // Emeralds in hotbar slot 1 and 20 diamonds in hotbar slot 2 give the restock dialog one
        // wrong stack and one matching stack.
        server.give(alice, Material.EMERALD, 5, 1);
        server.give(alice, Material.DIAMOND, 20, 2);

        server.dispatch(alice, "/shop edit");
        server.click(alice, 0);
        server.click(alice, 16);  // restock
        assertEquals("Restock Listing", alice.openTitle());
        server.click(alice, 55);  // hotbar slot 1 below the 27-slot dialog: emeralds
        // 56 is 27 + 27 + 2; the diamond stack is taken whole, emptying slot 2 and setting stock
        // to 20 at the unchanged 1.00 price.
        server.click(alice, 56);  // hotbar slot 2: diamonds

        // The refused emerald stack stays untouched at 5.
        assertEquals(5, alice.getInventory().getItem(1).getAmount());
        assertNull(alice.getInventory().getItem(2));
        assertTrue(alice.messages().containsAll(List.of("That stack does not exactly match this listing item.",
                "Listing restocked with 20 item(s) at the existing per-item price.")), alice.messages()::toString);
        assertTrue(storefront().contains("Price: 1.00 | Stock: 20"), storefront());
    }

    @Test
    void renameAndDescriptionAreTypedInChatAndClearEmptiesTheDescription() {
        server.dispatch(alice, "/shop create Iron Works");
        // Creating a shop leaves the owner's menu open, where slot 46 asks for a new name and slot
        // 47 for a description, both answered in chat.
        server.click(alice, 46);
        answer("Gold Works");
        server.click(alice, 47);
        answer("Best gold in town");
        assertTrue(server.view(alice).contains("Current: Gold Works"), server.view(alice));
        assertTrue(server.view(alice).contains("Current: Best gold in town"), server.view(alice));

        server.click(alice, 47);
        // The word clear empties the description, shown as (none), and the new name becomes the
        // title visitors see.
        answer("clear");
        assertTrue(server.view(alice).contains("Current: (none)"), server.view(alice));
        server.dispatch(bob, "/shop Alice");
        assertEquals("Gold Works", bob.openTitle());
        assertTrue(alice.messages().containsAll(List.of("Shop renamed.", "Shop description updated.")),
                alice.messages()::toString);
    }

    private void answer(String line) {
        server.chat(alice, line);
        server.tick();
    }

    /**
     * Opens Alice's shop as Bob and returns its text, so each check sees the saved state as a
     * visitor would.
     */
    private String storefront() {
        server.dispatch(bob, "/shop Alice");
        return server.view(bob);
    }
}
