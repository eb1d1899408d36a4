/*
 * Holds one seller's reservation of an item for a shop listing, for either a new listing or a
 * restock of a sold-out one, as it moves through a fixed state machine. The two factory methods
 * start a reservation in PREPARED with a random id and equal created and updated times. Each later
 * step goes through transitionTo, which checks the edge against canTransition and returns a new
 * instance, leaving this one unchanged. The reserved item is cloned when it comes in and on every
 * read, so no caller holds the stored stack.
 */
package com.fenrorel.playershops.reservation;

import java.time.Instant;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class ListingReservation {
    /**
     * Purpose is set at construction and carried unchanged through every transition.
     */
    public enum Purpose {
        CREATE,
        RESTOCK_SOLD_OUT
    }

    /**
     * States move only along the edges in canTransition: PREPARED, then REMOVAL_IN_PROGRESS, then
     * REMOVED, then LISTING_COMMITTED or RETURN_QUEUED. ABORTED and RECOVERY_REQUIRED are exits to
     * the side, and RECOVERY_REQUIRED can still lead to either outcome or to ABORTED.
     */
    public enum State {
        PREPARED,
        REMOVAL_IN_PROGRESS,
        REMOVED,
        LISTING_COMMITTED,
        RETURN_QUEUED,
        RECOVERY_REQUIRED,
        ABORTED
    }

    private final UUID reservationId;
    private final UUID ownerId;
    private final UUID shopId;
    private final int listingPosition;
    private final int inventorySlot;
    private final ItemStack reservedStack;
    private final double price;
    private final String currencyId;
    private final Purpose purpose;
    private final State state;
    private final Instant createdAt;
    private final Instant updatedAt;
    private final String note;

    public ListingReservation(
            UUID reservationId,
            UUID ownerId,
            UUID shopId,
            int listingPosition,
            int inventorySlot,
            ItemStack reservedStack,
            double price,
            String currencyId,
            State state,
            Instant createdAt,
            Instant updatedAt,
            String note) {
        // This constructor passes Purpose.CREATE, so anything built through it counts as a new
        // listing; all validation lives in the full constructor.
        this(reservationId, ownerId, shopId, listingPosition, inventorySlot, reservedStack, price, currencyId,
                Purpose.CREATE, state, createdAt, updatedAt, note);
    }

    public ListingReservation(
            UUID reservationId,
            UUID ownerId,
            UUID shopId,
            int listingPosition,
            int inventorySlot,
            ItemStack reservedStack,
            double price,
            String currencyId,
            Purpose purpose,
            State state,
            Instant createdAt,
            Instant updatedAt,
            String note) {
        this.reservationId = Objects.requireNonNull(reservationId, "reservationId");
        this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
        this.shopId = Objects.requireNonNull(shopId, "shopId");
        if (listingPosition < 0) {
            throw new IllegalArgumentException("listingPosition must be non-negative");
        }
        if (inventorySlot < 0) {
            throw new IllegalArgumentException("inventorySlot must be non-negative");
        }
        this.listingPosition = listingPosition;
        this.inventorySlot = inventorySlot;
        // The stack is cloned before it is checked, so the checks and the stored field see the
        // same copy, and later edits to the caller's stack cannot reach this reservation.
        this.reservedStack = cloneItem(reservedStack);
        // This rejects a null stack, an air stack, or an amount of zero or less.
        if (this.reservedStack == null || this.reservedStack.getType().isAir() || this.reservedStack.getAmount() <= 0) {
            throw new IllegalArgumentException("reservedStack must be a positive non-air stack");
        }
        // The isFinite check is needed because NaN would pass price <= 0.0D, since every
        // comparison with NaN is false. It also rejects both infinities.
        if (!Double.isFinite(price) || price <= 0.0D) {
            throw new IllegalArgumentException("price must be finite and positive");
        }
        if (currencyId == null || currencyId.isBlank()) {
            throw new IllegalArgumentException("currencyId is required");
        }
        this.price = price;
        this.currencyId = currencyId;
        this.purpose = Objects.requireNonNull(purpose, "purpose");
        this.state = Objects.requireNonNull(state, "state");
        this.createdAt = Objects.requireNonNull(createdAt, "createdAt");
        this.updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        // Equal instants are allowed, because the factories pass the same now for both times.
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt cannot be before createdAt");
        }
        // A null note becomes an empty string, so note() never returns null; transitionTo depends
        // on this when its transitionNote is null.
        this.note = note == null ? "" : note;
    }

    public static ListingReservation prepared(
            UUID ownerId,
            UUID shopId,
            int listingPosition,
            int inventorySlot,
            ItemStack reservedStack,
            double price,
        String currencyId) {
        Instant now = Instant.now();
        return new ListingReservation(
                UUID.randomUUID(),
                ownerId,
                shopId,
                listingPosition,
                inventorySlot,
                reservedStack,
                price,
            currencyId,
                Purpose.CREATE,
                State.PREPARED,
                now,
                now,
                "seller listing reservation prepared before inventory mutation");
    }

    public static ListingReservation preparedRestock(
            UUID ownerId,
            UUID shopId,
            int listingPosition,
            int inventorySlot,
            ItemStack reservedStack,
            double price,
            String currencyId) {
        Instant now = Instant.now();
        return new ListingReservation(
                UUID.randomUUID(),
                ownerId,
                shopId,
                listingPosition,
                inventorySlot,
                reservedStack,
                price,
                currencyId,
                Purpose.RESTOCK_SOLD_OUT,
                State.PREPARED,
                now,
                now,
            "seller restock reservation prepared before inventory mutation");
    }

    /**
     * The new instance copies every field except state, updatedAt and note. createdAt stays fixed
     * across the whole chain of transitions.
     */
    public ListingReservation transitionTo(State nextState, String transitionNote) {
        Objects.requireNonNull(nextState, "nextState");
        // An edge that is not allowed throws before anything is built. For example, REMOVED to
        // ABORTED fails, because REMOVED may only go to LISTING_COMMITTED, RETURN_QUEUED or
        // RECOVERY_REQUIRED.
        if (!canTransition(state, nextState)) {
            throw new IllegalStateException("Illegal listing reservation transition: " + state + " -> " + nextState);
        }
        Instant nextUpdatedAt = Instant.now();
        // If the clock has gone backwards, the time is held at the previous updatedAt. For
        // example, a stored 10:00:05 and a now of 10:00:03 gives 10:00:05, which keeps updatedAt
        // at or after createdAt as the constructor requires.
        if (nextUpdatedAt.isBefore(updatedAt)) {
            nextUpdatedAt = updatedAt;
        }
        return new ListingReservation(
                reservationId,
                ownerId,
                shopId,
                listingPosition,
                inventorySlot,
                reservedStack,
            price,
            currencyId,
            purpose,
                nextState,
                createdAt,
                nextUpdatedAt,
                transitionNote);
    }

    /**
     * RECOVERY_REQUIRED is left out here because it still has outgoing edges. requiresRecovery
     * reports that state separately.
     */
    public boolean isTerminal() {
        return state == State.LISTING_COMMITTED
                || state == State.RETURN_QUEUED
                || state == State.ABORTED;
    }

    public boolean requiresRecovery() {
        return state == State.RECOVERY_REQUIRED;
    }

    public UUID reservationId() {
        return reservationId;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public UUID shopId() {
        return shopId;
    }

    public int listingPosition() {
        return listingPosition;
    }

    public int inventorySlot() {
        return inventorySlot;
    }

    /**
     * The getter returns a fresh clone, so a caller that changes the result cannot change the
     * reservation.
     */
    public ItemStack reservedStack() {
        return cloneItem(reservedStack);
    }

    /**
     * This reads the stored stack directly, without a clone, because it only reads the amount.
     */
    public int amount() {
        return reservedStack.getAmount();
    }

    public double price() {
        return price;
    }

    public String currencyId() {
        return currencyId;
    }

    public Purpose purpose() {
        return purpose;
    }

    public State state() {
        return state;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant updatedAt() {
        return updatedAt;
    }

    public String note() {
        return note;
    }

    // Allowed state machine edges; terminal states have no successors.
    private static boolean canTransition(State current, State next) {
        // The switch expression has no default, so the compiler requires a case for every State.
        Set<State> allowed = switch (current) {
            case PREPARED -> EnumSet.of(State.REMOVAL_IN_PROGRESS, State.ABORTED);
            case REMOVAL_IN_PROGRESS -> EnumSet.of(State.REMOVED, State.ABORTED, State.RECOVERY_REQUIRED);
            case REMOVED -> EnumSet.of(State.LISTING_COMMITTED, State.RETURN_QUEUED, State.RECOVERY_REQUIRED);
            case LISTING_COMMITTED, RETURN_QUEUED, ABORTED -> EnumSet.noneOf(State.class);
            case RECOVERY_REQUIRED -> EnumSet.of(State.LISTING_COMMITTED, State.RETURN_QUEUED, State.ABORTED);
        };
        return allowed.contains(next);
    }

    private static ItemStack cloneItem(ItemStack item) {
        // A null item passes through as null, and the constructor then rejects it as a missing
        // stack.
        return item == null ? null : item.clone();
    }
}
