/*
 * Adapts one Vault Economy provider to EconomyBridge for a single configured currency. withdraw
 * and deposit both run through mutate, which first rejects bad input without touching the
 * provider. It then calls withdrawPlayer or depositPlayer and hands the response to
 * classifyResponse. REJECTED comes only from those early checks or from a failed response that
 * modified nothing. A thrown exception, a missing or non-finite response amount, or any mismatch
 * between the requested and reported amounts yields AMBIGUOUS.
 */
package com.fenrorel.playershops.economy;

import java.util.Objects;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Vault service adapter for a single configured currency. */
public final class VaultEconomyBridge implements EconomyBridge {

    /**
     * Tolerance for comparing double amounts. For a request of 10.0, a reported 10.00000005
     * differs by 5e-8 and counts as the same amount, while 9.99 does not.
     */
    private static final double AMOUNT_EPSILON = 0.0000001D;

    private final Economy provider;
    private final String currencyId;

    public VaultEconomyBridge(Economy provider, String currencyId) {
        this.provider = Objects.requireNonNull(provider, "provider");
        if (currencyId == null || currencyId.isBlank()) {
            throw new IllegalArgumentException("currencyId is required");
        }
        this.currencyId = currencyId;
    }

    @Override
    public MutationResult withdraw(UUID accountId, double amount, String requestedCurrencyId) {
        return mutate(accountId, amount, requestedCurrencyId, true);
    }

    @Override
    public MutationResult deposit(UUID accountId, double amount, String requestedCurrencyId) {
        return mutate(accountId, amount, requestedCurrencyId, false);
    }

    /**
     * Returns a presentation-safe provider name and never forwards provider exceptions to
     * callers.
     */
    public String providerName() {
        try {
            String name = provider.getName();
            return name == null || name.isBlank() ? "unknown" : name;
        } catch (RuntimeException exception) {
            return "unknown";
        }
    }

    private MutationResult mutate(
            UUID accountId,
            double amount,
            String requestedCurrencyId,
            boolean withdrawal) {
        // These checks run before the provider is called, so a REJECTED result from here means no
        // balance change was ever requested.
        if (accountId == null) {
            return MutationResult.rejected("economy account is required");
        }
        if (!Double.isFinite(amount) || amount <= 0) {
            return MutationResult.rejected("economy amount must be finite and positive");
        }
        // Currency matching ignores case, so "Coins" matches a configured "coins". A null request
        // becomes "", and because currencyId is never blank it is always rejected.
        String requested = requestedCurrencyId == null ? "" : requestedCurrencyId;
        if (!currencyId.equalsIgnoreCase(requested)) {
            return MutationResult.rejected("unsupported currency: " + requestedCurrencyId);
        }

        OfflinePlayer account = Bukkit.getOfflinePlayer(accountId);
        try {
            EconomyResponse response = withdrawal
                    ? provider.withdrawPlayer(account, amount)
                    : provider.depositPlayer(account, amount);
            return classifyResponse(
                    response,
                    amount,
                    withdrawal ? "withdrawal" : "deposit");
        } catch (RuntimeException exception) {
            // A provider exception may have come after the balance changed, so it is returned as
            // AMBIGUOUS with the exception's simple class name and trimmed message instead of
            // being propagated.
            return MutationResult.ambiguous((withdrawal ? "withdrawal" : "deposit")
                    + " threw " + exception.getClass().getSimpleName() + ": "
                    + safeMessage(exception.getMessage()));
        }
    }

    /**
     * Converts a Vault response into a mutation result.
     *
     * <p>A failed response with a zero modified amount is a rejection. A failed response with a
     * non-zero amount, or a success with a different amount, is ambiguous.</p>
     */
    static MutationResult classifyResponse(
            EconomyResponse response,
            double requestedAmount,
            String operation) {
        String safeOperation = operation == null || operation.isBlank()
                ? "economy mutation" : operation;
        if (response == null) {
            return MutationResult.ambiguous(safeOperation + " returned no Vault response");
        }
        // The reported amount is checked before transactionSuccess, because a NaN or infinite
        // value cannot prove either outcome.
        double modifiedAmount = response.amount;
        if (!Double.isFinite(modifiedAmount)) {
            return MutationResult.ambiguous(
                    safeOperation + " returned a non-finite modified amount");
        }
        if (response.transactionSuccess()) {
            // Success needs the reported amount to match the request within AMOUNT_EPSILON. A
            // success that reports 5.0 for a request of 10.0 is ambiguous, since the provider
            // changed something other than what was asked.
            if (sameAmount(modifiedAmount, requestedAmount)) {
                return MutationResult.success(safeOperation + " completed through Vault");
            }
            return MutationResult.ambiguous(safeOperation + " reported success but modified "
                    + modifiedAmount + " instead of " + requestedAmount);
        }
        String providerMessage = safeMessage(response.errorMessage);
        // A failure that modified nothing is the only provider outcome treated as a definite
        // rejection. The provider's own error text is used when it is non-blank.
        if (sameAmount(modifiedAmount, 0D)) {
            return MutationResult.rejected(providerMessage.isBlank()
                    ? safeOperation + " was rejected by the Vault provider"
                    : providerMessage);
        }
        return MutationResult.ambiguous(safeOperation + " failed after reporting a non-zero "
                + "modified amount (" + modifiedAmount + ")"
                + (providerMessage.isBlank() ? "" : ": " + providerMessage));
    }

    private static boolean sameAmount(double first, double second) {
        return Math.abs(first - second) <= AMOUNT_EPSILON;
    }

    private static String safeMessage(String message) {
        return message == null ? "" : message.trim();
    }
}
