/*
 * Checks that creating a listing takes the stack from the owner's inventory and that the resulting
 * seller reservation is saved. After the shop is created, the owner's first slot is empty and the
 * shop view shows the DIAMOND listing with price 1.00 and stock 10. After a restart, the admin
 * status reports one reservation and none in a non-terminal state.
 */
package com.fenrorel.playershops.reservation;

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

class ListingReservationCoordinatorTest {
    @TempDir
    Path dir;

    @Test
    void anOwnerListsAStackFromTheInventoryAndTheReservationSurvivesRestart() {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 10);

        // An empty first slot shows that the listed stack was removed from the owner's inventory.
        assertNull(alice.getInventory().getItem(0));
        server.dispatch(alice, "/shop Alice");
        assertTrue(server.view(alice).contains("DIAMOND x1 [Price: 1.00 | Stock: 10"), server.view(alice));

        // Status is read after a restart so the reservation count comes from the saved journal.
        server.restart();
        server.dispatch(server.console(), "/shopadmin status");
        List<String> status = server.console().messages();
        assertTrue(status.contains("Seller reservations: 1 total / 0 non-terminal"), status::toString);
    }
}
