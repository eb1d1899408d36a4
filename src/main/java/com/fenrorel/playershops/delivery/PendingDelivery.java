/*
 * Immutable record of items owed to one player, together with the delivery's lifecycle state. The
 * constructor validates the fields and copies the ItemStack, and item() hands out a further copy,
 * so the stored stack cannot be changed from outside. Three factories create new deliveries in the
 * PENDING state. transitionTo checks a move against a fixed state graph and returns a new instance
 * that keeps the ID, item, amount and creation time.
 */
package com.fenrorel.playershops.delivery;

import java.time.Instant;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class PendingDelivery {
    private final UUID deliveryId;
    private final UUID transactionId;
    private final UUID recipientId;
    private final Type type;
    private final UUID shopId;
    /**
     * Nullable. When present it must be 0 or more.
     */
    private final Integer listingPosition;
    private final ItemStack item;
    private final int amount;
    private final State state;
    private final Instant createdAt;
    private final Instant updatedAt;
    private final String note;

    public enum Type {
        PURCHASE,
        SELLER_RETURN,
        RESERVATION_RECOVERY
    }

    public enum State {
        PENDING,
        DELIVERING,
        INSERTED_UNCONFIRMED,
        COMPLETED,
        RECOVERY_REQUIRED
    }

    public PendingDelivery(
            UUID deliveryId,
            UUID transactionId,
            UUID recipientId,
            Type type,
            UUID shopId,
            Integer listingPosition,
            ItemStack item,
            int amount,
            State state,
            Instant createdAt,
            Instant updatedAt,
            String note
    ) {
        this.deliveryId = Objects.requireNonNull(deliveryId, "deliveryId");
        // May be null except for PURCHASE deliveries, which are checked at the end of the
        // constructor.
        this.transactionId = transactionId;
        this.recipientId = Objects.requireNonNull(recipientId, "recipientId");
        this.type = Objects.requireNonNull(type, "type");
        this.shopId = shopId;
        if (listingPosition != null && listingPosition < 0) {
            throw new IllegalArgumentException("listingPosition must be non-negative when present");
        }
        this.listingPosition = listingPosition;
        // The stack is copied before validation, so the caller's stack is never kept. A null or
        // air item is rejected.
        this.item = cloneItem(item);
        if (this.item == null || this.item.getType().isAir()) {
            throw new IllegalArgumentException("item must be a non-air stack");
        }
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive");
        }
        this.amount = amount;
        this.state = Objects.requireNonNull(state, "state");
        this.createdAt = Objects.requireNonNull(createdAt, "createdAt");
        this.updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        // The timestamps must not run backwards. Equal values are allowed, as the factories pass
        // the same instant for both.
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt cannot be before createdAt");
        }
        // A null note is stored as an empty string.
        this.note = note == null ? "" : note;
        if (type == Type.PURCHASE && transactionId == null) {
            throw new IllegalArgumentException("purchase delivery requires transactionId");
        }
    }

    /**
     * Uses a primitive int listingPosition, so a purchase always records a position. A null
     * buyerId is rejected by the constructor.
     */
    public static PendingDelivery purchase(
            UUID transactionId,
            UUID buyerId,
            UUID shopId,
            int listingPosition,
            ItemStack item,
            int amount
    ) {
        Objects.requireNonNull(transactionId, "transactionId");
        Instant now = Instant.now();
        // The transaction ID doubles as the delivery ID for purchases.
        return new PendingDelivery(
                transactionId,
                transactionId,
                buyerId,
                Type.PURCHASE,
                shopId,
                listingPosition,
                item,
                amount,
                State.PENDING,
                now,
                now,
                "purchase delivery pending"
        );
    }

    public static PendingDelivery sellerReturn(
            UUID sellerId,
            UUID shopId,
            int listingPosition,
            ItemStack item,
            int amount,
            String note
    ) {
        return createNonPurchase(Type.SELLER_RETURN, sellerId, shopId, listingPosition, item, amount, note);
    }

    /**
     * Unlike sellerReturn, this factory accepts a null listingPosition.
     */
    public static PendingDelivery reservationRecovery(
            UUID sellerId,
            UUID shopId,
            Integer listingPosition,
            ItemStack item,
            int amount,
            String note
    ) {
        return createNonPurchase(Type.RESERVATION_RECOVERY, sellerId, shopId, listingPosition, item, amount, note);
    }

    /**
     * Throws IllegalStateException for any move outside canTransition, including a move to the
     * same state. If the clock reads earlier than the stored updatedAt, the old timestamp is kept.
     */
    public PendingDelivery transitionTo(State nextState, String transitionNote) {
        Objects.requireNonNull(nextState, "nextState");
        if (!canTransition(state, nextState)) {
            throw new IllegalStateException("Illegal delivery transition: " + state + " -> " + nextState);
        }
        // Never let the update timestamp move backwards.
        Instant nextUpdatedAt = Instant.now();
        if (nextUpdatedAt.isBefore(updatedAt)) {
            nextUpdatedAt = updatedAt;
        }
        // transitionNote replaces the previous note rather than being appended to it.
        return new PendingDelivery(
                deliveryId,
                transactionId,
                recipientId,
                type,
                shopId,
                listingPosition,
                item,
                amount,
                nextState,
                createdAt,
                nextUpdatedAt,
                transitionNote
        );
    }

    public boolean requiresRecovery() {
        return state == State.RECOVERY_REQUIRED;
    }

    public boolean isCompleted() {
        return state == State.COMPLETED;
    }

    public UUID deliveryId() {
        return deliveryId;
    }

    public UUID transactionId() {
        return transactionId;
    }

    public UUID recipientId() {
        return recipientId;
    }

    public Type type() {
        return type;
    }

    public UUID shopId() {
        return shopId;
    }

    public Integer listingPosition() {
        return listingPosition;
    }

    /**
     * Returns a new copy on each call, so callers may change it freely.
     */
    public ItemStack item() {
        return cloneItem(item);
    }

    public int amount() {
        return amount;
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

    /**
     * Non-purchase deliveries get a random delivery ID and no transaction ID.
     */
    private static PendingDelivery createNonPurchase(
            Type type,
            UUID recipientId,
            UUID shopId,
            Integer listingPosition,
            ItemStack item,
            int amount,
            String note
    ) {
        Instant now = Instant.now();
        return new PendingDelivery(
                UUID.randomUUID(),
                null,
                recipientId,
                type,
                shopId,
                listingPosition,
                item,
                amount,
                State.PENDING,
                now,
                now,
                note
        );
    }

    /**
     * The normal path is PENDING to DELIVERING to INSERTED_UNCONFIRMED to COMPLETED. Every state
     * except COMPLETED can move to RECOVERY_REQUIRED, and RECOVERY_REQUIRED can only move to
     * COMPLETED.
     */
    private static boolean canTransition(State current, State next) {
        Set<State> allowed = switch (current) {
            case PENDING -> EnumSet.of(State.DELIVERING, State.RECOVERY_REQUIRED);
            case DELIVERING -> EnumSet.of(State.INSERTED_UNCONFIRMED, State.RECOVERY_REQUIRED);
            case INSERTED_UNCONFIRMED -> EnumSet.of(State.COMPLETED, State.RECOVERY_REQUIRED);
            // COMPLETED is terminal, so any further transition throws.
            case COMPLETED -> EnumSet.noneOf(State.class);
            case RECOVERY_REQUIRED -> EnumSet.of(State.COMPLETED);
        };
        return allowed.contains(next);
    }

    /**
     * Passes null through so the constructor can report it as an invalid item.
     */
    private static ItemStack cloneItem(ItemStack item) {
        return item == null ? null : item.clone();
    }
}
