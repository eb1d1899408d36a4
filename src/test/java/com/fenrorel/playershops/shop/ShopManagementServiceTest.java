/*
 * Drives shop management end to end through commands and menu clicks on a fresh StandInServer per
 * test, with the plug-in's data kept under the JUnit temporary directory. Each test joins players
 * and dispatches commands as they would type them. It then checks the chat lines, open menus and
 * inventories that result. The checks follow what a player sees from creating a shop through
 * closing, reopening and deleting it.
 */
package com.fenrorel.playershops.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class ShopManagementServiceTest {
    /**
     * One line serves both a visitor to a closed shop and a visitor to a deleted one, so the
     * constant is shared by both cases.
     */
    private static final String NOT_VIEWABLE = "That player does not have a shop you can view.";

    @TempDir
    Path dir;

    @Test
    void createShopChecksTheNameLengthAndTheFreeLimitOfOneShop() {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);

        // A name of 33 characters, one past the 32 allowed, is rejected before any shop exists, so
        // no menu opens and the first message is the length error.
        server.dispatch(alice, "/shop create " + "x".repeat(33));
        assertNull(alice.openMenu());
        server.dispatch(alice, "/shop create Iron Works");
        // A successful create opens the owner's management menu at once.
        assertEquals("Manage Your Shop", alice.openTitle());
        server.dispatch(alice, "/shop create Second Shop");

        assertEquals(List.of(
                "shop name must be between 1 and 32 characters",
                "Created shop 'Iron Works'.",
                "You already own the maximum number of shops allowed by this edition."), alice.messages());
        // The console's status report shows the refused second create stored nothing: one shop in
        // total.
        server.dispatch(server.console(), "/shopadmin status");
        assertTrue(server.console().messages().contains("Shops: 1"), server.console().messages()::toString);
    }

    @Test
    void ownerClosesByCommandAndReopensWithEditorSlot45() {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        StandInPlayer bob = server.join("Bob", false);
        server.dispatch(alice, "/shop create Iron Works");

        server.dispatch(alice, "/shop close");
        server.dispatch(bob, "/shop Alice");
        assertEquals(List.of(NOT_VIEWABLE), bob.messages());

        server.dispatch(alice, "/shop edit");
        // Slot 45 of the editor toggles the open state; after the click it reads OPEN and Bob can
        // open the storefront again.
        server.click(alice, 45);
        assertTrue(server.view(alice).contains("45: LIME_DYE x1 \"Shop Status: OPEN\""), server.view(alice));
        server.dispatch(bob, "/shop Alice");
        assertEquals("Iron Works", bob.openTitle());
        assertTrue(alice.messages().containsAll(List.of(
                "Your shop is now closed to the public.", "Your shop is now OPEN.")), alice.messages()::toString);
    }

    @Test
    void deleteWarnsFirstThenDeletesAndReturnsTheRemainingStock() {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        StandInPlayer bob = server.join("Bob", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 10);
        alice.messages().clear();

        // The first delete only warns, and the shop stays visible to Bob until the confirm form is
        // run.
        server.dispatch(alice, "/shop delete");
        server.dispatch(bob, "/shop Alice");
        assertEquals("Iron Works", bob.openTitle());

        server.dispatch(alice, "/shop delete confirm");
        assertEquals(List.of(
                "Deleting your shop returns all remaining finite stock.",
                "Run /shop delete confirm to permanently delete it.",
                "Your shop has been deleted.",
                "Queued 1 unsold stock return(s); 1 delivered now and 0 waiting for inventory space."),
                alice.messages());
        // The 10 listed diamonds come back into the first inventory slot, matching the report of
        // one return delivered and none waiting.
        assertEquals(Material.DIAMOND, alice.getInventory().getItem(0).getType());
        assertEquals(10, alice.getInventory().getItem(0).getAmount());
        bob.messages().clear();
        server.dispatch(bob, "/shop Alice");
        assertEquals(List.of(NOT_VIEWABLE), bob.messages());
    }
}
