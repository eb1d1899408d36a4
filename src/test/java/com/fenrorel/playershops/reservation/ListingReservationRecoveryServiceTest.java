/*
 * Tests reservation recovery against one shop whose listings are set up per test. Each test adds
 * DIAMOND x5 reservations at chosen positions with a given purpose and state. It then runs startup
 * recovery or operator resolutions and checks both the reservation journal and the shop file's
 * deliveries. The outcome depends on what the shop holds at the reservation's position: a matching
 * listing, nothing, a sold-out listing, or a different item.
 */
package com.fenrorel.playershops.reservation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.persistence.YamlShopRepository;
import com.fenrorel.playershops.reservation.ListingReservation.Purpose;
import com.fenrorel.playershops.reservation.ListingReservation.State;
import com.fenrorel.playershops.reservation.ListingReservationRecoveryService.ResolutionStatus;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopListing;

import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListingReservationRecoveryServiceTest {
    @TempDir
    Path dir;

    private final UUID ownerId = UUID.randomUUID();
    private final PlayerShop shop = new PlayerShop(ownerId, "Iron Works");
    /**
     * Holds every reservation added so far in insertion order, so each add can rewrite the whole
     * journal and tests can look reservations up again.
     */
    private final Map<UUID, ListingReservation> reservations = new LinkedHashMap<>();
    private YamlShopRepository shops;
    private ListingReservationRepository journal;
    private ListingReservationRecoveryService service;

    /** Slot 1 holds the exact listing of a DIAMOND x5 reservation, 3 another item, 4 it sold out. */
    @BeforeEach
    void shopWithListings() {
        shop.setListing(1, new ShopListing(new ItemStack(Material.DIAMOND), "vault", 10.0, 5));
        shop.setListing(3, new ShopListing(new ItemStack(Material.EMERALD), "vault", 2.0, 4));
        shop.setListing(4, new ShopListing(new ItemStack(Material.DIAMOND), "vault", 10.0, 0));
        // Both files use zero backups, and the recovery service is built over the same two
        // repositories the assertions reload.
        shops = new YamlShopRepository(dir.resolve("shops.yml"), 0);
        shops.replace(new ShopSnapshot(Map.of(shop.getShopId(), shop), List.of()));
        journal = new ListingReservationRepository(dir.resolve("reservations.yml"), 0);
        service = new ListingReservationRecoveryService(journal, shops);
    }

    @Test
    void startupAbortsPreparedFlagsRemovalInProgressAndSettlesRemovedFromTheShop() {
        // Positions 0, 2 and 5 are empty in the shop, 1 matches, 3 holds another item and 4 is
        // sold out.
        UUID prepared = add(0, Purpose.CREATE, State.PREPARED);
        UUID inProgress = add(2, Purpose.CREATE, State.REMOVAL_IN_PROGRESS);
        UUID committed = add(1, Purpose.CREATE, State.REMOVED);
        UUID emptyPosition = add(2, Purpose.CREATE, State.REMOVED);
        UUID soldOutRestock = add(4, Purpose.RESTOCK_SOLD_OUT, State.REMOVED);
        UUID conflict = add(3, Purpose.CREATE, State.REMOVED);
        UUID alreadyFlagged = add(5, Purpose.CREATE, State.RECOVERY_REQUIRED);

        ListingReservationRecoveryService.RecoverySummary summary = service.recover();

        // The numbers trace as 1 aborted (prepared), 1 confirmed (position 1) and 2 returns queued
        // (positions 2 and 4). Total changed is 1 + 1 + 2 = 4. Recovery required counts only the 2
        // newly flagged records (in-progress and conflict), not the one that was already flagged.
        assertEquals(List.of(1, 1, 2, 4, 2), List.of(summary.autoAborted(), summary.listingsConfirmed(),
                summary.returnsQueued(), summary.totalChanged(), summary.totalRecoveryRequired()));
        // Reloads the journal through a new repository so the states come from the file.
        Map<UUID, ListingReservation> stored =
                new ListingReservationRepository(dir.resolve("reservations.yml"), 0).load();
        assertEquals(State.ABORTED, stored.get(prepared).state());
        assertEquals(State.RECOVERY_REQUIRED, stored.get(inProgress).state());
        assertEquals(State.LISTING_COMMITTED, stored.get(committed).state());
        assertEquals(State.RETURN_QUEUED, stored.get(emptyPosition).state());
        assertEquals(State.RETURN_QUEUED, stored.get(soldOutRestock).state());
        assertEquals(State.RECOVERY_REQUIRED, stored.get(conflict).state());
        assertEquals(State.RECOVERY_REQUIRED, stored.get(alreadyFlagged).state());
        Map<UUID, PendingDelivery> deliveries =
                new YamlShopRepository(dir.resolve("shops.yml"), 0).load().deliveries();
        // Deliveries are keyed by the reservation id, and only the two queued returns create one.
        assertEquals(Set.of(emptyPosition, soldOutRestock), deliveries.keySet());
        PendingDelivery sellerReturn = deliveries.get(emptyPosition);
        assertEquals(PendingDelivery.Type.RESERVATION_RECOVERY, sellerReturn.type());
        assertEquals(ownerId, sellerReturn.recipientId());
        // The return goes to the shop owner for the reservation's full stack of 5.
        assertEquals(5, sellerReturn.amount());
    }

    @Test
    void operatorResolutionsFollowTheShopEvidence() {
        // Positions 1 and 3 hold a matching listing and another item. Positions 2, 5 and 6 are
        // empty, and 5 already has a return queued.
        UUID listed = add(1, Purpose.CREATE, State.RECOVERY_REQUIRED);
        UUID empty = add(2, Purpose.CREATE, State.RECOVERY_REQUIRED);
        UUID conflict = add(3, Purpose.CREATE, State.RECOVERY_REQUIRED);
        UUID returned = add(5, Purpose.CREATE, State.RECOVERY_REQUIRED);
        UUID neverRemoved = add(6, Purpose.CREATE, State.RECOVERY_REQUIRED);
        // Queues a return for one reservation straight into the shop file without changing its
        // journal state, so a delivery serves as evidence of removal.
        ListingReservationCoordinator.queueDeterministicRecoveryReturn(shops, reservations.get(returned), "earlier");

        // Claiming "not removed" is refused when the shop shows a matching listing or a queued
        // return. With neither, the reservation is aborted.
        assertEquals(ResolutionStatus.EVIDENCE_OF_REMOVAL, service.resolveConfirmedNotRemoved(listed, "op").status());
        assertEquals(ResolutionStatus.EVIDENCE_OF_REMOVAL, service.resolveConfirmedNotRemoved(returned, "op").status());
        assertEquals(ResolutionStatus.ABORTED_NOT_REMOVED, service.resolveConfirmedNotRemoved(neverRemoved, "op").status());
        // The refused call above left this reservation RECOVERY_REQUIRED, so confirming removal
        // can still mark the listing as committed.
        assertEquals(ResolutionStatus.LISTING_CONFIRMED, service.resolveConfirmedRemoved(listed, "op").status());
        ListingReservationRecoveryService.ResolutionResult queued = service.resolveConfirmedRemoved(empty, "op");
        assertTrue(queued.success());
        // The queued return's delivery id is the reservation id.
        assertEquals(empty, queued.deliveryId());
        ListingReservationRecoveryService.ResolutionResult conflicted = service.resolveConfirmedRemoved(conflict, "op");
        assertFalse(conflicted.success(), conflicted.message());
        // The same reservation is now RETURN_QUEUED, so a second resolution is refused instead of
        // queuing another return.
        assertEquals(ResolutionStatus.NOT_RECOVERY_REQUIRED, service.resolveConfirmedRemoved(empty, "op").status());

        Map<UUID, ListingReservation> stored = journal.load();
        assertEquals(State.ABORTED, stored.get(neverRemoved).state());
        assertEquals(State.LISTING_COMMITTED, stored.get(listed).state());
        assertEquals(State.RETURN_QUEUED, stored.get(empty).state());
        // A failed resolution leaves the reservation RECOVERY_REQUIRED, and so does a refused "not
        // removed" claim.
        assertEquals(State.RECOVERY_REQUIRED, stored.get(conflict).state());
        assertEquals(State.RECOVERY_REQUIRED, stored.get(returned).state());
        Map<UUID, PendingDelivery> deliveries = shops.load().deliveries();
        assertTrue(deliveries.containsKey(empty));
        // Aborting a never-removed reservation queues no return.
        assertFalse(deliveries.containsKey(neverRemoved));
    }

    private UUID add(int position, Purpose purpose, State state) {
        Instant now = Instant.now();
        ItemStack stack = new ItemStack(Material.DIAMOND);
        // The amount of 5 becomes the amount of any return queued for this reservation.
        stack.setAmount(5);
        ListingReservation reservation = new ListingReservation(UUID.randomUUID(), ownerId, shop.getShopId(),
                position, 0, stack, 10.0, "vault", purpose, state, now, now, "test");
        reservations.put(reservation.reservationId(), reservation);
        // Writes the whole accumulated map, so the journal always holds every reservation added in
        // this test.
        journal.mutate(current -> reservations);
        return reservation.reservationId();
    }
}
