/*
 * Defines the main-thread steps for putting a pending delivery into a player's inventory: a
 * preflight check, the insertion, and removal of the per-delivery markers from items. Each result
 * carries a status and a readable message. The compact constructors reject a null status and turn
 * a null message into an empty string, so a caller can log the message without a null check.
 */
package com.fenrorel.playershops.delivery;

import java.util.Objects;

public interface MainThreadDeliveryGateway {
    PreflightResult preflight(PendingDelivery delivery);

    InsertionResult insert(PendingDelivery delivery);

    void cleanupMarkers(PendingDelivery delivery);

    enum PreflightStatus {
        READY,
        RECIPIENT_OFFLINE,
        NO_CAPACITY,
        MARKER_CONFLICT
    }

    record PreflightResult(PreflightStatus status, String message) {
        public PreflightResult {
            Objects.requireNonNull(status, "status");
            message = message == null ? "" : message;
        }

        public static PreflightResult ready() {
            return new PreflightResult(PreflightStatus.READY, "delivery preflight passed");
        }

        public static PreflightResult offline() {
            return new PreflightResult(PreflightStatus.RECIPIENT_OFFLINE, "recipient is offline");
        }

        public static PreflightResult noCapacity() {
            return new PreflightResult(PreflightStatus.NO_CAPACITY, "recipient inventory has insufficient capacity");
        }

        public static PreflightResult markerConflict(String message) {
            return new PreflightResult(PreflightStatus.MARKER_CONFLICT, message);
        }
    }

    enum InsertionStatus {
        INSERTED,
        NOT_INSERTED,
        /**
         * In the Paper gateway, AMBIGUOUS is returned when items for the delivery may already be
         * in the inventory. NOT_INSERTED is returned only before addItem is called.
         */
        AMBIGUOUS
    }

    record InsertionResult(InsertionStatus status, String message) {
        public InsertionResult {
            Objects.requireNonNull(status, "status");
            message = message == null ? "" : message;
        }

        public static InsertionResult inserted() {
            return new InsertionResult(InsertionStatus.INSERTED, "delivery items inserted");
        }

        public static InsertionResult notInserted(String message) {
            return new InsertionResult(InsertionStatus.NOT_INSERTED, message);
        }

        public static InsertionResult ambiguous(String message) {
            return new InsertionResult(InsertionStatus.AMBIGUOUS, message);
        }
    }
}
