package com.fenrorel.playershops.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;
import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.persistence.RecoveryRecord;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.persistence.YamlShopRepository;
import com.fenrorel.playershops.reservation.ListingReservation;
import com.fenrorel.playershops.reservation.ListingReservationRepository;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopListing;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class ShopAdminCommandTest {
    /**
     * JUnit creates a new directory for each test, so the plug-in data written by setup and by the
     * server always starts empty.
     */
    @TempDir
    Path dir;

    /**
     * Offline-mode style ids, so a player later joined by the same name is the owner, buyer or
     * recipient these seeded records name; the delete test relies on this when Carol joins and
     * receives her gold.
     */
    private final UUID alice = playerId("Alice");
    private final UUID bob = playerId("Bob");
    private final UUID carol = playerId("Carol");
    /**
     * Kept as fields because their shop ids are generated on construction and the tests need them
     * in commands and expected output.
     */
    private final PlayerShop ironWorks = new PlayerShop(alice, "Iron Works");
    private final PlayerShop goldWorks = new PlayerShop(carol, "Gold Works");
    /**
     * Filled in setup from the seeded records, so each test can address them by id in admin
     * commands.
     */
    private UUID purchaseId;
    private UUID pendingId;
    private UUID stuckId;
    private UUID reservationId;
    private StandInServer server;

    /**
     * Twelve shops on disk before start-up. Iron Works (Alice) has a purchase by Bob left in
     * ECONOMY_IN_PROGRESS and a seller reservation left in REMOVAL_IN_PROGRESS; Bob has a PENDING
     * and a DELIVERING seller return; one shop entry is quarantined. Start-up recovery marks the
     * purchase, the DELIVERING return and the reservation RECOVERY_REQUIRED.
     */
    @BeforeEach
    void startWithRecoveryState() {
        // Where the plug-in reads its files once started; the repositories below write into it
        // before the server exists.
        Path data = dir.resolve("plugins/DratariaPlayerShops");
        // Ten diamonds in stock, so the seeded purchase of two reads as Stock 10 -> 8 in the
        // transaction detail.
        ironWorks.setListing(0, new ShopListing(new ItemStack(Material.DIAMOND), "vault", 1.0, 10));
        // Five gold ingots are the stock the delete test expects back in Carol's inventory as
        // GOLD_INGOT x5.
        goldWorks.setListing(0, new ShopListing(new ItemStack(Material.GOLD_INGOT), "vault", 1.0, 5));
        Map<UUID, PlayerShop> shops = new LinkedHashMap<>();
        shops.put(ironWorks.getShopId(), ironWorks);
        shops.put(goldWorks.getShopId(), goldWorks);
        // Ten fillers make twelve shops, one more page than the ten-per-page listing holds; the
        // zero padding keeps text order equal to number order, so Shop 09 and Shop 10 are the last
        // two entries.
        for (int n = 1; n <= 10; n++) {
            // Random owners that no joined player matches.
            PlayerShop shop = new PlayerShop(UUID.randomUUID(), String.format("Shop %02d", n));
            shops.put(shop.getShopId(), shop);
        }
        // Bob buys 2 diamonds from Alice at 1.00 each: gross 2.0, tax 0.0, seller proceeds 2.0,
        // stock 10 to 8. Leaving it in ECONOMY_IN_PROGRESS means money movement began without a
        // recorded outcome.
        ShopPurchaseTransaction purchase = ShopPurchaseTransaction.prepared(bob, alice, ironWorks.getShopId(), 0,
                new ItemStack(Material.DIAMOND), 2, "vault", 2.0, 0.0, 2.0, 10, 8)
                .transitionTo(ShopPurchaseTransaction.State.ECONOMY_IN_PROGRESS, "paying");
        // Still PENDING, so it can be retried; the delivery test expects it to give Bob 3
        // emeralds.
        PendingDelivery pending = PendingDelivery.sellerReturn(bob, UUID.randomUUID(), 0,
                new ItemStack(Material.EMERALD), 3, "returned");
        // Moved to DELIVERING, meaning insertion may already have happened; the delivery test
        // shows retry is then refused and only an operator confirmation can close it.
        PendingDelivery stuck = PendingDelivery.sellerReturn(bob, UUID.randomUUID(), 0,
                new ItemStack(Material.STONE), 2, "returned").transitionTo(PendingDelivery.State.DELIVERING, "inserting");
        purchaseId = purchase.transactionId();
        pendingId = pending.deliveryId();
        stuckId = stuck.deliveryId();
        // The quarantined entry has a key that is not a UUID, so it is not counted as a shop; it
        // is the fourth recovery-required record beside the purchase, the DELIVERING return and
        // the reservation.
        new YamlShopRepository(data.resolve("shops.yml"), 0).replace(new ShopSnapshot(shops,
                List.of(RecoveryRecord.shop("not-a-uuid", "invalid shop UUID", Map.of("name", "Broken"))),
                Map.of(purchaseId, purchase), Map.of(pendingId, pending, stuckId, stuck)));

        ItemStack reserved = new ItemStack(Material.IRON_INGOT);
        reserved.setAmount(4);
        Instant now = Instant.now();
        // A reservation of 4 iron ingots at listing position 1 of Iron Works; both timestamps
        // share one instant.
        ListingReservation reservation = new ListingReservation(UUID.randomUUID(), alice, ironWorks.getShopId(),
                1, 0, reserved, 1.0, "vault", ListingReservation.State.REMOVAL_IN_PROGRESS, now, now, "removing");
        reservationId = reservation.reservationId();
        // Reservations live in their own file; the mutation ignores the current contents and
        // leaves only this reservation.
        new ListingReservationRepository(data.resolve("reservations.yml"), 0)
                .mutate(current -> Map.of(reservationId, reservation));
        // Started only after both files are written, so start-up loading and recovery see the
        // seeded state.
        server = ShopTestServer.start(dir);
    }

    @Test
    void statusCountsEveryKindOfRecord() {
        // A bare /shopadmin must print the same lines as /shopadmin status, which the next
        // assertion checks.
        List<String> status = admin("/shopadmin");
        // Shops count 12, because the quarantined entry is not a shop; both deliveries are
        // non-complete, one PENDING and one marked RECOVERY_REQUIRED.
        assertEquals(List.of("Drataria Player Shops Status", "Shops: 12",
                "Transactions: 1 total / 1 non-terminal", "Deliveries: 2 total / 2 non-complete",
                "Seller reservations: 1 total / 1 non-terminal", "Recovery-required records: 4"), status);
        assertEquals(status, admin("/shopadmin status"));

        // Joined with false, while the operator in the tab-completion test is joined with true;
        // the command must answer this player with a permission message.
        StandInPlayer player = server.join("Dave", false);
        server.dispatch(player, "/shopadmin status");
        assertTrue(player.messages().get(0).contains("do not have permission"), player.messages()::toString);
    }

    @Test
    void shopsListTenAPageAndClampThePageNumber() {
        List<String> first = admin("/shopadmin shops");
        assertEquals("Player Shops 1/2 (12 total)", first.get(0));
        assertEquals(11, first.size());
        assertTrue(first.get(1).startsWith("- Gold Works | shop=" + goldWorks.getShopId() + " | owner=" + carol
                + " | OPEN | listings=1"), first.get(1));
        List<String> second = admin("/shopadmin shops 2");
        // Only the name part before the first " | " is compared, so ids and owners of the random
        // fillers don't matter.
        assertEquals(List.of("Player Shops 2/2 (12 total)", "- Shop 09", "- Shop 10"),
                second.stream().map(line -> line.split(" \\| ")[0]).toList());
        // Out-of-range pages clamp: 99 gives the last page, while 0 and a non-number give the
        // first.
        assertEquals(second, admin("/shopadmin shops 99"));
        assertEquals(first, admin("/shopadmin shops 0"));
        assertEquals(first, admin("/shopadmin shops abc"));
    }

    @Test
    void shopDetailCloseAndDeleteReturnTheStockToTheOwner() {
        String gold = goldWorks.getShopId().toString();
        assertTrue(admin("/shopadmin shop " + gold).containsAll(List.of("Name: Gold Works", "Owner: " + carol,
                "Status: OPEN", "Listings: 1")));
        assertEquals(List.of("Shop " + gold + " is now CLOSED."), admin("/shopadmin shop " + gold + " close"));
        assertTrue(admin("/shopadmin shop " + gold).contains("Status: CLOSED"));
        // Delete without confirm changes nothing; its second line names the confirm form of the
        // command.
        assertEquals("Run /shopadmin shop " + gold + " delete confirm to continue.",
                admin("/shopadmin shop " + gold + " delete").get(1));
        // Iron Works has an unresolved purchase, so even a confirmed delete is refused and names
        // the blocking record.
        assertTrue(admin("/shopadmin shop " + ironWorks.getShopId() + " delete confirm").get(0)
                .contains("quarantined by unresolved recovery state: PURCHASE_TRANSACTION " + purchaseId));

        // One listing means one seller return, queued for Carol rather than given at once, since
        // she is not online.
        assertEquals(List.of("Deleted shop 'Gold Works' (" + gold + ").",
                "1 seller stock return(s) were queued durably for owner " + carol + "."),
                admin("/shopadmin shop " + gold + " delete confirm"));
        assertEquals(List.of("Shop not found: " + gold), admin("/shopadmin shop " + gold));
        StandInPlayer owner = server.join("Carol", false);
        // The delivery to Carol happens on a tick after she joins, not during the join itself.
        server.tick();
        assertTrue(server.inventory(owner).contains("GOLD_INGOT x5"), server.inventory(owner));
    }

    @Test
    void recoveriesListRecoveryRequiredAndQuarantinedRecords() {
        List<String> recoveries = admin("/shopadmin recoveries");
        // One line per kind: one quarantined entry, one purchase, one delivery (only the
        // DELIVERING one, since the PENDING return is not recovery-required) and one reservation.
        assertTrue(recoveries.containsAll(List.of("Quarantined persistence records: 1", "Purchase transactions: 1",
                "Pending deliveries: 1", "Seller reservations: 1",
                "QUARANTINED SHOP not-a-uuid | invalid shop UUID")), recoveries::toString);
        assertTrue(recoveries.stream().anyMatch(line -> line.startsWith("TX " + purchaseId + " | buyer=" + bob)));
        assertTrue(recoveries.stream().anyMatch(line -> line.startsWith("DELIVERY " + stuckId + " | recipient=" + bob)));
        assertTrue(recoveries.stream().anyMatch(line -> line.startsWith("RESERVATION " + reservationId + " | owner=" + alice)));
    }

    @Test
    void transactionSettledCommitReducesStockAndQueuesTheBuyersDelivery() {
        String command = "/shopadmin transaction " + purchaseId;
        List<String> detail = admin(command);
        assertTrue(detail.containsAll(List.of("State: RECOVERY_REQUIRED", "Gross: 2.00", "Stock: 10 -> 8")),
                detail::toString);
        // The first step only shows the economy warning with the recorded terms; the status line
        // still counting one non-terminal transaction proves nothing was changed.
        List<String> warning = admin(command + " confirm-economy-settled-commit");
        assertEquals("ECONOMY RECOVERY CONFIRMATION", warning.get(0));
        assertTrue(warning.contains("Seller proceeds: 2.00"), warning::toString);
        assertEquals("Transactions: 1 total / 1 non-terminal", admin("/shopadmin status").get(2));

        // With confirm the commit uses the recorded terms: stock goes 10 to 8 and a pending
        // delivery is created under the transaction's own id.
        List<String> done = admin(command + " confirm-economy-settled-commit confirm");
        assertEquals("Transaction " + purchaseId + " committed using the recorded purchase terms. Stock was reduced "
                + "atomically and pending delivery " + purchaseId + " was created.", done.get(0));
        server.join("Alice", false);
        StandInPlayer buyer = server.join("Bob", false);
        server.dispatch(buyer, "/shop Alice");
        // The shop view shows the reduced stock, and the following tick gives Bob the 2 diamonds.
        assertTrue(server.view(buyer).contains("Stock: 8"), server.view(buyer));
        server.tick();
        assertTrue(server.inventory(buyer).contains("DIAMOND x2"), server.inventory(buyer));
        // A committed transaction is no longer RECOVERY_REQUIRED, so the other resolution is
        // refused.
        assertEquals(List.of("Only RECOVERY_REQUIRED purchase transactions can be operator-resolved."),
                admin(command + " confirm-economy-reconciled-abort confirm"));
    }

    @Test
    void deliveryRetryDeliversAPendingOneAndAStuckOneIsOnlyConfirmed() {
        // Bob is online with room, so the retry can insert the emeralds at once instead of queuing
        // them.
        StandInPlayer recipient = server.join("Bob", false);
        assertTrue(admin("/shopadmin delivery " + pendingId).contains(
                "Safe retry available: /shopadmin delivery " + pendingId + " retry"));
        assertEquals(List.of("Delivery " + pendingId + " completed successfully."),
                admin("/shopadmin delivery " + pendingId + " retry"));
        assertTrue(server.inventory(recipient).contains("EMERALD x3"), server.inventory(recipient));

        String stuck = "/shopadmin delivery " + stuckId;
        // Retry is refused for the recovery-required delivery and names its state.
        assertTrue(admin(stuck + " retry").get(0).endsWith("Current state: RECOVERY_REQUIRED"));
        // Without confirm the command only prints the warning text.
        assertTrue(admin(stuck + " confirm-delivered").get(0).startsWith("This action MUST only be used"));
        assertEquals(List.of("Delivery " + stuckId + " marked COMPLETED after operator verification."),
                admin(stuck + " confirm-delivered confirm"));
        assertTrue(admin(stuck).contains("State: COMPLETED"));
        // Confirming marks the delivery COMPLETED without inserting anything, so no stone appears.
        assertFalse(server.inventory(recipient).contains("STONE"), server.inventory(recipient));
    }

    @Test
    void reservationConfirmedRemovedQueuesTheSellerReturn() {
        String command = "/shopadmin reservation " + reservationId;
        assertTrue(admin(command).containsAll(List.of("State: RECOVERY_REQUIRED", "Item: IRON_INGOT x4")));
        List<String> warning = admin(command + " confirm-removed");
        assertEquals("Run " + command + " confirm-removed confirm after verification.", warning.get(2));
        // The seller return queued on confirmation reuses the reservation id; it gives Alice the 4
        // ingots on the next tick after she joins.
        assertEquals(List.of("Reservation " + reservationId + " resolved; deterministic seller return queued as "
                + reservationId + "."), admin(command + " confirm-removed confirm"));

        StandInPlayer owner = server.join("Alice", false);
        server.tick();
        assertTrue(server.inventory(owner).contains("IRON_INGOT x4"), server.inventory(owner));
        // A resolved reservation cannot be resolved again the other way.
        assertEquals(List.of("Only RECOVERY_REQUIRED reservations can be operator-resolved."),
                admin(command + " confirm-not-removed confirm"));
    }

    @Test
    void tabCompletionOffersSubcommandsIdsAndConfirmations() {
        StandInPlayer op = server.join("Admin", true);
        String gold = goldWorks.getShopId().toString();
        // Subcommands come in this fixed order, and a prefix keeps only those that match, as sh
        // gives shops and shop.
        assertEquals(List.of("status", "shops", "shop", "recoveries", "transaction", "delivery", "reservation"),
                server.tabComplete(op, "/shopadmin "));
        assertEquals(List.of("shops", "shop"), server.tabComplete(op, "/shopadmin sh"));
        // An eight-character prefix of a shop id completes to the full id.
        assertEquals(List.of(gold), server.tabComplete(op, "/shopadmin shop " + gold.substring(0, 8)));
        assertEquals(List.of("delete"), server.tabComplete(op, "/shopadmin shop " + gold + " d"));
        assertEquals(List.of("confirm"), server.tabComplete(op, "/shopadmin shop " + gold + " delete "));
        assertEquals(List.of("confirm-economy-settled-commit"),
                server.tabComplete(op, "/shopadmin transaction " + purchaseId + " confirm-economy-s"));
        assertEquals(List.of("retry", "confirm-delivered"), server.tabComplete(op, "/shopadmin delivery " + stuckId + " "));
        assertEquals(List.of("confirm"), server.tabComplete(op, "/shopadmin reservation " + reservationId + " confirm-removed c"));

        StandInPlayer owner = server.join("Alice", false);
        // A player without the operator flag gets no /shopadmin completions at all.
        assertEquals(List.of(), server.tabComplete(owner, "/shopadmin "));
        // The /shop completions include the online owner's name, Alice, along with the
        // subcommands.
        assertEquals(List.of("Alice", "close", "create", "delete", "edit", "open"), server.tabComplete(owner, "/shop "));
        assertEquals(List.of("confirm"), server.tabComplete(owner, "/shop delete c"));
    }

    /** The lines the console gets for one command. */
    private List<String> admin(String line) {
        // Cleared first so the result holds only this command's replies.
        server.console().messages().clear();
        server.dispatch(server.console(), line);
        // A snapshot, so a later admin call that clears the console list cannot change lines a
        // test already holds.
        return List.copyOf(server.console().messages());
    }

    private static UUID playerId(String name) {
        // The name-based UUID Bukkit uses for offline-mode players, derived from "OfflinePlayer:"
        // plus the name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
