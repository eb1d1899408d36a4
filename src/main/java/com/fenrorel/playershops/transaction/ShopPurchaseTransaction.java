/*
 * Records one player-shop purchase as an immutable value whose constructor enforces every money,
 * stock and timestamp rule, so any instance that exists is internally consistent. prepared()
 * creates the first record in PREPARED with a fresh id. transitionTo moves it through later phases
 * by checking the move against a fixed state graph, then returning a new copy in which only state,
 * updatedAt and note differ. The item stack is cloned on the way in and on the way out, so callers
 * never share the stored stack. RECOVERY_REQUIRED can be entered from every non-terminal state
 * after PREPARED, and can be left toward ECONOMY_APPLIED, COMPLETED or ABORTED.
 */
package com.fenrorel.playershops.transaction;

import com.fenrorel.playershops.shop.ShopListing;

import java.time.Instant;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Immutable snapshot of one purchase attempt.
 */
public final class ShopPurchaseTransaction {

    private final UUID transactionId;
    private final UUID buyerId;
    private final UUID sellerId;
    private final UUID shopId;
    private final int listingPosition;
    private final ItemStack item;
    private final int amount;
    private final String currencyId;
    private final double totalCost;
    private final double taxAmount;
    private final double sellerProceeds;
    private final int stockBefore;
    private final int stockAfter;
    private final State state;
    private final Instant createdAt;
    private final Instant updatedAt;

    private final String note;

    public ShopPurchaseTransaction(
            final UUID transactionId,
            final UUID buyerId,
            final UUID sellerId,
            final UUID shopId,
            final int listingPosition,
            final ItemStack item,
            final int amount,
            final String currencyId,
            final double totalCost,
            final double taxAmount,
            final double sellerProceeds,
            final int stockBefore,
            final int stockAfter,
            final State state,
            final Instant createdAt,
            final Instant updatedAt,
            final String note
    ) {
        this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
        this.buyerId = Objects.requireNonNull(buyerId, "buyerId");
        this.sellerId = Objects.requireNonNull(sellerId, "sellerId");
        this.shopId = Objects.requireNonNull(shopId, "shopId");
        if (listingPosition < 0) {
            throw new IllegalArgumentException("listingPosition must be non-negative");
        }
        this.listingPosition = listingPosition;
        // Cloning comes before the check, and cloneItem maps null to null, so a null item raises
        // IllegalArgumentException rather than a NullPointerException.
        this.item = cloneItem(item);
        if (this.item == null || this.item.getType().isAir()) {
            throw new IllegalArgumentException("item must be a non-air stack");
        }
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive");
        }
        this.amount = amount;
        if (currencyId == null || currencyId.isBlank()) {
            throw new IllegalArgumentException("currencyId is required");
        }
        this.currencyId = currencyId;
        if (!Double.isFinite(totalCost) || totalCost <= 0.0D) {
            throw new IllegalArgumentException("totalCost must be finite and positive");
        }
        // Tax may equal totalCost, which leaves zero seller proceeds; that is why sellerProceeds
        // is only required to be non-negative.
        if (!Double.isFinite(taxAmount) || taxAmount < 0.0D || taxAmount > totalCost) {
            throw new IllegalArgumentException("taxAmount must be finite and between 0 and totalCost");
        }
        if (!Double.isFinite(sellerProceeds) || sellerProceeds < 0.0D) {
            throw new IllegalArgumentException("sellerProceeds must be finite and non-negative");
        }
        final double expectedProceeds = totalCost - taxAmount;
        // The tolerance absorbs floating-point rounding: with totalCost 10.0 and taxAmount 2.5, a
        // sellerProceeds of 7.50000001 passes but 7.5001 is rejected.
        if (Math.abs(expectedProceeds - sellerProceeds) > 1e-7) {
            throw new IllegalArgumentException("sellerProceeds must equal totalCost minus taxAmount");
        }
        validateStockTransition(stockBefore, stockAfter, amount);
        this.totalCost = totalCost;
        this.taxAmount = taxAmount;
        this.sellerProceeds = sellerProceeds;
        this.stockBefore = stockBefore;
        this.stockAfter = stockAfter;
        this.state = Objects.requireNonNull(state, "state");
        this.createdAt = Objects.requireNonNull(createdAt, "createdAt");
        this.updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        // Both instants were already null-checked above, so this comparison cannot throw.
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt cannot be before createdAt");
        }
        // A null note becomes empty, so note() never returns null; this also covers a null
        // transitionNote.
        this.note = note == null ? "" : note;
    }

    /**
     * Runs every constructor check, and uses one instant for both createdAt and updatedAt so the
     * record starts with zero elapsed time.
     */
    public static ShopPurchaseTransaction prepared(
            final UUID buyerId,
            final UUID sellerId,
            final UUID shopId,
            final int listingPosition,
            final ItemStack item,
            final int amount,
            final String currencyId,
            final double totalCost,
            final double taxAmount,
            final double sellerProceeds,
            final int stockBefore,
            final int stockAfter
    ) {
        final Instant now = Instant.now();
        return new ShopPurchaseTransaction(
                UUID.randomUUID(),
                buyerId,
                sellerId,
                shopId,
                listingPosition,
                item,
                amount,
                currencyId,
                totalCost,
                taxAmount,
                sellerProceeds,
                stockBefore,
                stockAfter,
                State.PREPARED,
                now,
                now,
                "purchase prepared before economy mutation"
        );
    }

    public ShopPurchaseTransaction transitionTo(final State nextState, final String transitionNote) {
        Objects.requireNonNull(nextState, "nextState");
        // A COMPLETED or ABORTED record always fails here because those states allow no next
        // state.
        if (!canTransition(this.state, nextState)) {
            throw new IllegalStateException(
                    "Illegal purchase transaction transition: " + this.state + " -> " + nextState
            );
        }
        // If the clock has stepped backwards, the previous updatedAt is kept. This ensures
        // updatedAt never decreases and always passes the constructor's not-before-createdAt
        // check.
        final Instant nextUpdatedAt = Instant.now();
        // Identity, amounts and stock are carried over unchanged, and the constructor revalidates
        // them and clones the item again for the new copy.
        return new ShopPurchaseTransaction(
                this.transactionId,
                this.buyerId,
                this.sellerId,
                this.shopId,
                this.listingPosition,
                this.item,
                this.amount,
                this.currencyId,
                this.totalCost,
                this.taxAmount,
                this.sellerProceeds,
                this.stockBefore,
                this.stockAfter,
                nextState,
                this.createdAt,
                nextUpdatedAt.isBefore(this.updatedAt) ? this.updatedAt : nextUpdatedAt,
                transitionNote
        );
    }

    public boolean isTerminal() {
        // RECOVERY_REQUIRED is deliberately not terminal, since it still has outgoing transitions.
        return this.state == State.COMPLETED || this.state == State.ABORTED;
    }

    public boolean requiresRecovery() {
        return this.state == State.RECOVERY_REQUIRED;
    }

    public UUID transactionId() {
        return this.transactionId;
    }

    public UUID buyerId() {
        return this.buyerId;
    }

    public UUID sellerId() {
        return this.sellerId;
    }

    public UUID shopId() {
        return this.shopId;
    }

    public int listingPosition() {
        return this.listingPosition;
    }

    /**
     * Changes to the returned stack do not affect this record.
     */
    public ItemStack item() {
        return cloneItem(this.item);
    }

    public int amount() {
        return this.amount;
    }

    public String currencyId() {
        return this.currencyId;
    }

    public double totalCost() {
        return this.totalCost;
    }

    public double taxAmount() {
        return this.taxAmount;
    }

    public double sellerProceeds() {
        return this.sellerProceeds;
    }

    public int stockBefore() {
        return this.stockBefore;
    }

    public int stockAfter() {
        return this.stockAfter;
    }

    public State state() {
        return this.state;
    }

    public Instant createdAt() {
        return this.createdAt;
    }

    public Instant updatedAt() {
        return this.updatedAt;
    }

    public String note() {
        return this.note;
    }

    private static boolean canTransition(final State current, final State next) {
        // A switch expression over an enum must cover every constant, so adding a State without a
        // case here fails to compile.
        final Set<State> allowed = switch (current) {
            case PREPARED -> EnumSet.of(State.ECONOMY_IN_PROGRESS, State.ABORTED);
            case ECONOMY_IN_PROGRESS -> EnumSet.of(State.ECONOMY_APPLIED, State.RECOVERY_REQUIRED, State.ABORTED);
            case ECONOMY_APPLIED -> EnumSet.of(State.SHOP_AND_DELIVERY_COMMITTED, State.RECOVERY_REQUIRED);
            case SHOP_AND_DELIVERY_COMMITTED -> EnumSet.of(State.DELIVERY_PREPARED, State.RECOVERY_REQUIRED);
            case DELIVERY_PREPARED -> EnumSet.of(State.DELIVERING, State.RECOVERY_REQUIRED);
            case DELIVERING -> EnumSet.of(State.DELIVERY_INSERTED_UNCONFIRMED, State.RECOVERY_REQUIRED);
            case DELIVERY_INSERTED_UNCONFIRMED -> EnumSet.of(State.COMPLETED, State.RECOVERY_REQUIRED);
            case COMPLETED, ABORTED -> EnumSet.noneOf(State.class);
            // Returning to ECONOMY_APPLIED lets a recovered purchase resume at the shop and
            // delivery commit step instead of restarting the payment.
            case RECOVERY_REQUIRED -> EnumSet.of(
                    State.ECONOMY_APPLIED,
                    State.COMPLETED,
                    State.ABORTED
            );
        };
        return allowed.contains(next);
    }

    // A stock value of -1 marks infinite stock.
    private static void validateStockTransition(
            final int stockBefore,
            final int stockAfter,
            final int amount
    ) {
        // Infinite stock must appear on both sides or on neither, and the amount is not compared
        // against it.
        if (stockBefore == ShopListing.INFINITE_STOCK
                || stockAfter == ShopListing.INFINITE_STOCK) {
            if (stockBefore != ShopListing.INFINITE_STOCK
                    || stockAfter != ShopListing.INFINITE_STOCK) {
                throw new IllegalArgumentException(
                        "infinite stock must remain -1 before and after purchase"
                );
            }
            return;
        }
        if (stockBefore < 0 || stockAfter < 0) {
            throw new IllegalArgumentException("finite stock values cannot be negative");
        }
        // Example: stockBefore 10 with amount 3 requires stockAfter 7. Because a negative
        // stockAfter is rejected above, a purchase larger than the finite stock can never be
        // recorded.
        if (stockBefore - amount != stockAfter) {
            throw new IllegalArgumentException("stockAfter must equal stockBefore minus amount");
        }
    }

    private static ItemStack cloneItem(final ItemStack item) {
        return item == null ? null : item.clone();
    }

    /**
     * Purchase phase.
     */
    public enum State {
        /**
         * Only prepared() produces this state, before any economy change.
         */
        PREPARED,
        ECONOMY_IN_PROGRESS,
        ECONOMY_APPLIED,
        SHOP_AND_DELIVERY_COMMITTED,
        DELIVERY_PREPARED,
        DELIVERING,
        DELIVERY_INSERTED_UNCONFIRMED,
        COMPLETED,
        /**
         * Holds a purchase that stopped partway, until it is resolved to ECONOMY_APPLIED,
         * COMPLETED or ABORTED.
         */
        RECOVERY_REQUIRED,
        ABORTED
    }
}
