/*
 * Checks how VaultEconomyBridge.classifyResponse sorts a Vault response to a request for 10: only
 * a failure that moved nothing is a rejection, only an amount equal to 10 is a success, and
 * anything else, including a missing response, is ambiguous.
 */
package com.fenrorel.playershops.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrorel.playershops.economy.EconomyBridge.MutationResult;
import com.fenrorel.playershops.economy.EconomyBridge.MutationStatus;

import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.junit.jupiter.api.Test;

class VaultEconomyBridgeTest {
    @Test
    void onlyAFailureThatMovedNothingIsARejectionAndOnlyTheExactAmountASuccess() {
        // 10.00000005 against a request of 10 still counts as exact.
        assertResult(MutationStatus.SUCCESS, null, classify(10.00000005, ResponseType.SUCCESS, null));
        // The provider's error is kept trimmed; a null error is replaced by a message built from
        // the operation name.
        assertResult(MutationStatus.REJECTED, "Insufficient funds", classify(0, ResponseType.FAILURE, "  Insufficient funds "));
        assertResult(MutationStatus.REJECTED, "withdrawal was rejected by the Vault provider",
                classify(0, ResponseType.FAILURE, null));
        // Moving 4 of 10 is ambiguous whether Vault reports success or failure, as is a NaN
        // amount.
        assertResult(MutationStatus.AMBIGUOUS, null, classify(4, ResponseType.SUCCESS, null));
        assertResult(MutationStatus.AMBIGUOUS, null, classify(4, ResponseType.FAILURE, "partial"));
        assertResult(MutationStatus.AMBIGUOUS, null, classify(Double.NaN, ResponseType.FAILURE, "broken"));
        assertResult(MutationStatus.AMBIGUOUS, "withdrawal returned no Vault response",
                VaultEconomyBridge.classifyResponse(null, 10, "withdrawal"));
    }

    private static MutationResult classify(double amount, ResponseType type, String error) {
        // The request is always 10 labelled "withdrawal"; the response balance is unused and set
        // to 0.
        return VaultEconomyBridge.classifyResponse(new EconomyResponse(amount, 0, type, error), 10, "withdrawal");
    }

    private static void assertResult(MutationStatus status, String message, MutationResult result) {
        assertEquals(status, result.status(), result::toString);
        // A null expected message skips the message check, for cases whose wording is not pinned.
        if (message != null) {
            assertEquals(message, result.message());
        }
    }
}
