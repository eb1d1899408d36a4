/*
 * Covers how unresolved recovery state blocks shop changes. The first test corrupts a listing's
 * price in the saved file, restarts, and checks that the owner can still close the shop but cannot
 * reopen it. The second test writes four shops directly through the repositories. A
 * RECOVERY_REQUIRED purchase, delivery or seller reservation each block only the shop they
 * reference, and a delivery in its starting state blocks nothing. The management service then
 * refuses listing changes on a blocked shop but still allows a rename.
 */
package com.fenrorel.playershops.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;
import com.fenrorel.playershops.config.EconomySettings;
import com.fenrorel.playershops.config.PlayerShopsSettings;
import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.persistence.YamlShopRepository;
import com.fenrorel.playershops.recovery.ShopRecoveryGuard.Domain;
import com.fenrorel.playershops.reservation.ListingReservation;
import com.fenrorel.playershops.reservation.ListingReservationRepository;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopListing;
import com.fenrorel.playershops.shop.ShopLockManager;
import com.fenrorel.playershops.shop.ShopManagementService;
import com.fenrorel.playershops.shop.ShopManagementService.Status;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction.State;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class ShopRecoveryGuardTest {
    @TempDir
    Path dir;

    @Test
    void aQuarantinedListingLocksItsShopExceptForClosing() throws Exception {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 10);
        Path shops = dir.resolve("plugins/DratariaPlayerShops/shops.yml");
        // Replacing the numeric price with a word makes the listing fail its type check on load,
        // so the listing is quarantined rather than loaded.
        Files.writeString(shops, Files.readString(shops).replace("price: 1.0", "price: none"));
        server.restart();
        // Clears earlier output so only the replies to the two commands below are compared.
        alice.messages().clear();

        // Closing comes first and succeeds; only the reopening is refused, with the quarantine
        // reason in the message.
        server.dispatch(alice, "/shop close");
        server.dispatch(alice, "/shop open");

        assertEquals(List.of("Your shop is now closed to the public.",
                "shop is quarantined by unresolved recovery state: QUARANTINED_PERSISTENCE 0: "
                        + "listing price or enabled state has an invalid type"), alice.messages());
    }

    @Test
    void aRecoveryRequiredRecordOfAnyKindBlocksOnlyItsOwnShop() {
        // The owner id is given only to the Reserved shop, so the service calls below act on that
        // blocked shop.
        UUID owner = UUID.randomUUID();
        PlayerShop paid = new PlayerShop(UUID.randomUUID(), "Paid");
        PlayerShop delivered = new PlayerShop(UUID.randomUUID(), "Delivered");
        PlayerShop reserved = new PlayerShop(owner, "Reserved");
        reserved.setListing(0, new ShopListing(new ItemStack(Material.DIAMOND), "vault", 10.0, 5));
        PlayerShop clean = new PlayerShop(UUID.randomUUID(), "Clean");
        ItemStack item = new ItemStack(Material.DIAMOND);
        // Walks the purchase through ECONOMY_IN_PROGRESS into RECOVERY_REQUIRED for the Paid shop,
        // with that shop's owner as seller.
        ShopPurchaseTransaction transaction = ShopPurchaseTransaction.prepared(UUID.randomUUID(), paid.getOwnerId(),
                paid.getShopId(), 0, item, 1, "vault", 10.0, 0.0, 10.0, 5, 4)
                .transitionTo(State.ECONOMY_IN_PROGRESS, "paying")
                .transitionTo(State.RECOVERY_REQUIRED, "economy outcome unknown");
        PendingDelivery stuck = PendingDelivery.sellerReturn(delivered.getOwnerId(), delivered.getShopId(), 0, item, 1,
                "returning").transitionTo(PendingDelivery.State.RECOVERY_REQUIRED, "insert unconfirmed");
        // This delivery stays in its initial state and targets the Clean shop, which must remain
        // unblocked.
        PendingDelivery pending = PendingDelivery.sellerReturn(clean.getOwnerId(), clean.getShopId(), 0, item, 1,
                "returning");
        YamlShopRepository repository = new YamlShopRepository(dir.resolve("shops.yml"), 0);
        repository.replace(new ShopSnapshot(
                Map.of(paid.getShopId(), paid, delivered.getShopId(), delivered,
                        reserved.getShopId(), reserved, clean.getShopId(), clean),
                List.of(), Map.of(transaction.transactionId(), transaction),
                Map.of(stuck.deliveryId(), stuck, pending.deliveryId(), pending)));
        // Seller reservations live in their own file, so the guard has to consult both
        // repositories.
        ListingReservationRepository reservations = new ListingReservationRepository(dir.resolve("reservations.yml"), 0);
        ListingReservation reservation = new ListingReservation(UUID.randomUUID(), owner, reserved.getShopId(), 1, 0,
                item, 10.0, "vault", ListingReservation.State.RECOVERY_REQUIRED, Instant.now(), Instant.now(), "removal unknown");
        // The mutation returns a new one-entry map, replacing the whole journal.
        reservations.mutate(current -> Map.of(reservation.reservationId(), reservation));
        ShopRecoveryGuard guard = new ShopRecoveryGuard(repository, reservations);

        // Each blocked shop reports the domain of the record that blocks it: transaction, delivery
        // or reservation.
        assertEquals(Domain.PURCHASE_TRANSACTION, guard.block(paid.getShopId()).orElseThrow().domain());
        assertEquals(Domain.DELIVERY, guard.block(delivered.getShopId()).orElseThrow().domain());
        assertEquals(Domain.SELLER_RESERVATION, guard.block(reserved.getShopId()).orElseThrow().domain());
        assertFalse(guard.isBlocked(clean.getShopId()));

        ShopManagementService service = new ShopManagementService(repository, new ShopLockManager(),
                new PlayerShopsSettings(1, 36, 32, 100, 1.0, 100.0, 0), new EconomySettings("vault", false, 0.0), guard);
        // Changing the price or removing a listing on the blocked shop is refused with
        // RECOVERY_BLOCKED, while renaming the same shop still succeeds.
        assertEquals(Status.RECOVERY_BLOCKED, service.updateListingPrice(owner, 0, 20.0).status());
        assertEquals(Status.RECOVERY_BLOCKED, service.removeListing(owner, 0).status());
        assertTrue(service.renameShop(owner, "Renamed").success());
    }
}
