package com.fenrorel.playershops.economy;

import java.util.Objects;
import java.util.UUID;

/**
 * Integration boundary for Vault or another economy provider.
 *
 * <p>Only requests the provider definitely rejected are classified as
 * {@link MutationStatus#REJECTED}. Malformed, lost, or contradictory provider state is
 * {@link MutationStatus#AMBIGUOUS}.</p>
 */
public interface EconomyBridge {

    MutationResult withdraw(UUID accountId, double amount, String currencyId);

    MutationResult deposit(UUID accountId, double amount, String currencyId);

    /** Classification of an economy mutation. */
    enum MutationStatus {
        /** The provider completed the requested mutation. */
        SUCCESS,
        /** The provider definitely rejected the request. */
        REJECTED,
        /** The provider may have changed state, or its response could not prove the final state. */
        AMBIGUOUS
    }

    /**
     * A null message becomes "", so callers can test isBlank() or concatenate it without a null
     * check.
     */
    record MutationResult(MutationStatus status, String message) {
        public MutationResult {
            Objects.requireNonNull(status, "status");
            message = message == null ? "" : message;
        }

        public static MutationResult success(String message) {
            return new MutationResult(MutationStatus.SUCCESS, message);
        }

        public static MutationResult rejected(String message) {
            return new MutationResult(MutationStatus.REJECTED, message);
        }

        public static MutationResult ambiguous(String message) {
            return new MutationResult(MutationStatus.AMBIGUOUS, message);
        }

        public boolean succeeded() {
            return status == MutationStatus.SUCCESS;
        }

        /**
         * Only REJECTED proves the balance is unchanged. An AMBIGUOUS result is neither a success
         * nor a known no-op.
         */
        public boolean isKnownNoMutation() {
            return status == MutationStatus.REJECTED;
        }

        /**
         * True only for AMBIGUOUS, where the provider may or may not have moved money.
         */
        public boolean requiresRecovery() {
            return status == MutationStatus.AMBIGUOUS;
        }
    }
}
