/*
 * Gives administrators a read-only view of shops, purchase transactions, pending deliveries and
 * listing reservations. It reads from two sources: the shop repository's snapshot holds shops,
 * transactions, deliveries and quarantined recovery records, and the reservation repository's
 * snapshot holds reservations keyed by id. Each public method takes fresh snapshots and then
 * filters, counts or sorts their contents. Nothing is written back.
 */
package com.fenrorel.playershops.admin;

import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.persistence.RecoveryRecord;
import com.fenrorel.playershops.persistence.ShopRepository;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.reservation.ListingReservation;
import com.fenrorel.playershops.reservation.ListingReservationRepository;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class ShopAdminInspectionService {
  private final ShopRepository shopRepository;
  private final ListingReservationRepository reservationRepository;

  public ShopAdminInspectionService(
      ShopRepository shopRepository,
      ListingReservationRepository reservationRepository
  ) {
    this.shopRepository = Objects.requireNonNull(shopRepository, "shopRepository");
    this.reservationRepository = Objects.requireNonNull(
        reservationRepository,
        "reservationRepository"
    );
  }

  /**
   * One snapshot is taken from each repository, and every count in the result comes from those two
   * reads. A transaction is open when it is not terminal, and a delivery is pending when it is not
   * completed. For example, 5 transactions with 2 terminal give transactions 5 and
   * openTransactions 3.
   */
  public AdminStatus status() {
    ShopSnapshot snapshot = shopRepository.snapshot();
    Map<UUID, ListingReservation> reservations = reservationRepository.snapshot();
    long openTransactions = snapshot.transactions()
        .values()
        .stream()
        .filter(transaction -> !transaction.isTerminal())
        .count();
    long pendingDeliveries = snapshot.deliveries()
        .values()
        .stream()
        .filter(delivery -> !delivery.isCompleted())
        .count();
    long openReservations = reservations.values()
        .stream()
        .filter(reservation -> !reservation.isTerminal())
        .count();
    // Passes the snapshots already taken, so the recovery counts match the other figures instead
    // of coming from a later read.
    RecoverySummary recovery = recoverySummary(snapshot, reservations);
    return new AdminStatus(
        snapshot.shops().size(),
        snapshot.transactions().size(),
        openTransactions,
        snapshot.deliveries().size(),
        pendingDeliveries,
        reservations.size(),
        openReservations,
        recovery
    );
  }

  /**
   * Sorts by name ignoring case and breaks ties with the shop id's string form. Shops named
   * "Alpha" and "alpha" therefore always come out in the same order. Each shop is returned through
   * its copy() method.
   */
  public List<PlayerShop> shops() {
    return shopRepository.snapshot()
        .shops()
        .values()
        .stream()
        .sorted(
            Comparator.comparing(PlayerShop::getName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(shop -> shop.getShopId().toString())
        )
        .map(PlayerShop::copy)
        .toList();
  }

  public Optional<PlayerShop> shop(UUID shopId) {
    // A null id gives an empty result before any map lookup is made.
    if (shopId == null) {
      return Optional.empty();
    }
    PlayerShop shop = shopRepository.snapshot().shops().get(shopId);
    return shop == null ? Optional.empty() : Optional.of(shop.copy());
  }

  /**
   * Unlike the private overload, this reads new snapshots on every call.
   */
  public RecoverySummary recoverySummary() {
    return recoverySummary(shopRepository.snapshot(), reservationRepository.snapshot());
  }

  public List<RecoveryRecord> quarantinedRecords() {
    return shopRepository.snapshot().recovery();
  }

  public List<ShopPurchaseTransaction> recoveryTransactions() {
    return shopRepository.snapshot()
        .transactions()
        .values()
        .stream()
        .filter(ShopPurchaseTransaction::requiresRecovery)
        .sorted(Comparator.comparing(ShopPurchaseTransaction::updatedAt).reversed())
        .toList();
  }

  public List<PendingDelivery> recoveryDeliveries() {
    return shopRepository.snapshot()
        .deliveries()
        .values()
        .stream()
        .filter(PendingDelivery::requiresRecovery)
        .sorted(Comparator.comparing(PendingDelivery::updatedAt).reversed())
        .toList();
  }

  public List<ListingReservation> recoveryReservations() {
    return reservationRepository.snapshot()
        .values()
        .stream()
        .filter(ListingReservation::requiresRecovery)
        .sorted(Comparator.comparing(ListingReservation::updatedAt).reversed())
        .toList();
  }

  public Optional<ShopPurchaseTransaction> transaction(UUID transactionId) {
    if (transactionId == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(shopRepository.snapshot().transactions().get(transactionId));
  }

  public Optional<PendingDelivery> delivery(UUID deliveryId) {
    if (deliveryId == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(shopRepository.snapshot().deliveries().get(deliveryId));
  }

  public Optional<ListingReservation> reservation(UUID reservationId) {
    if (reservationId == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(reservationRepository.snapshot().get(reservationId));
  }

  /**
   * Counts the items whose requiresRecovery() is true in each collection. The quarantined figure
   * is the size of the snapshot's recovery list.
   */
  private static RecoverySummary recoverySummary(
      ShopSnapshot snapshot,
      Map<UUID, ListingReservation> reservations
  ) {
    long transactions = snapshot.transactions()
        .values()
        .stream()
        .filter(ShopPurchaseTransaction::requiresRecovery)
        .count();
    long deliveries = snapshot.deliveries()
        .values()
        .stream()
        .filter(PendingDelivery::requiresRecovery)
        .count();
    long listingReservations = reservations.values()
        .stream()
        .filter(ListingReservation::requiresRecovery)
        .count();
    return new RecoverySummary(
        snapshot.recovery().size(),
        transactions,
        deliveries,
        listingReservations
    );
  }

  public record RecoverySummary(
      long quarantinedRecords,
      long transactions,
      long deliveries,
      long reservations
  ) {
    /**
     * Adds the four counts, so 1 quarantined, 2 transactions, 0 deliveries and 3 reservations give
     * 6.
     */
    public long total() {
      return quarantinedRecords + transactions + deliveries + reservations;
    }
  }

  public record AdminStatus(
      long shops,
      long transactions,
      long openTransactions,
      long deliveries,
      long pendingDeliveries,
      long reservations,
      long openReservations,
      RecoverySummary recovery
  ) {
    /**
     * Rejects a null recovery summary when the record is built, so callers can read recovery()
     * without a null check.
     */
    public AdminStatus {
      Objects.requireNonNull(recovery, "recovery");
    }
  }
}
