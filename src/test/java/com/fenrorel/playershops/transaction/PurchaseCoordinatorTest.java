/*
 * Checks that a purchase whose money movement cannot be relied on is parked for recovery instead
 * of completed. The test builds a PurchaseCoordinator directly over the repository file the
 * running plug-in wrote. Its Vault bridge wraps an economy that answers from the answers queue, so
 * the outcome of each economy call is set in advance. After each purchase, assertRecoveryRequired
 * reads the repository snapshot to check the saved transaction state, the untouched stock and the
 * empty delivery list.
 */
package com.fenrorel.playershops.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;
import com.fenrorel.playershops.config.PlayerShopsSettings;
import com.fenrorel.playershops.economy.VaultEconomyBridge;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.persistence.YamlShopRepository;
import com.fenrorel.playershops.shop.ShopLockManager;
import com.fenrorel.playershops.transaction.PurchaseCoordinator.PurchaseResult;
import com.fenrorel.playershops.transaction.PurchaseCoordinator.Status;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class PurchaseCoordinatorTest {
    @TempDir
    Path dir;

    /** Each economy call takes the next answer: a response to return or an exception to throw. */
    private final Deque<Object> answers = new ArrayDeque<>();

    @Test
    void anAmbiguousWithdrawalOrAFailedSellerDepositLocksThePurchaseForRecoveryAndMovesNoStock() {
        StandInServer server = new StandInServer(dir);
        JavaPlugin plugin = server.loadPlugin(getClass().getClassLoader());
        // Two shops, each with 64 diamonds in listing 0, give each case its own shop; since both
        // are built the same way, the order in which keySet returns them does not matter.
        ShopTestServer.createShopWithListing(server, server.join("Alice", false), Material.DIAMOND, 64);
        ShopTestServer.createShopWithListing(server, server.join("Carl", false), Material.DIAMOND, 64);
        UUID buyer = server.join("Bob", false).getUniqueId();
        YamlShopRepository repository = new YamlShopRepository(
                dir.resolve("plugins/DratariaPlayerShops/shops.yml"), 0);
        UUID[] shops = repository.load().shops().keySet().toArray(UUID[]::new);
        PurchaseCoordinator coordinator = new PurchaseCoordinator(repository, new ShopLockManager(),
                new VaultEconomyBridge(scriptedEconomy(), "vault"), PlayerShopsSettings.load(plugin.getConfig()),
                PurchaseCoordinator.TaxPolicy.noTax());

        // The withdrawal reports SUCCESS but only 4 moved, where the second case reports 8 for the
        // same 8-item purchase; the expected outcome is recovery, not a completed sale.
        answers.add(new EconomyResponse(4, 0, ResponseType.SUCCESS, null));
        assertRecoveryRequired(repository, coordinator.purchase(buyer, shops[0], 0, 8),
                "Buyer withdrawal requires recovery review");

        answers.add(new EconomyResponse(8, 0, ResponseType.SUCCESS, null));
        // Here the buyer's 8 is taken in full and the seller deposit then throws, so the money has
        // left the buyer without reaching the seller.
        answers.add(new IllegalStateException("economy backend offline"));
        assertRecoveryRequired(repository, coordinator.purchase(buyer, shops[1], 0, 8),
                "Seller payment requires recovery review");
        // An empty queue shows every scripted answer was used; an extra economy call would find
        // nothing left and remove() would throw NoSuchElementException.
        assertTrue(answers.isEmpty());
    }

    private static void assertRecoveryRequired(YamlShopRepository repository, PurchaseResult result, String message) {
        assertEquals(Status.RECOVERY_REQUIRED, result.status(), result::toString);
        assertEquals(message, result.message());
        ShopSnapshot snapshot = repository.snapshot();
        ShopPurchaseTransaction transaction = snapshot.transactions().get(result.transactionId());
        assertEquals(ShopPurchaseTransaction.State.RECOVERY_REQUIRED, transaction.state());
        // 64 is the stock each listing was created with, so no item left the listing.
        assertEquals(64, snapshot.shops().get(transaction.shopId()).getListing(0).getStock());
        assertTrue(snapshot.deliveries().isEmpty());
    }

    private Economy scriptedEconomy() {
        return new Economy() {
            @Override
            public String getName() {
                return "Scripted";
            }

            @Override
            public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
                return next();
            }

            @Override
            public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
                return next();
            }

            private EconomyResponse next() {
                // remove() hands out answers in the order they were added and throws
                // NoSuchElementException when none is left.
                Object answer = answers.remove();
                // A queued RuntimeException is thrown from the economy call itself, as a failing
                // backend would throw it.
                if (answer instanceof RuntimeException exception) {
                    throw exception;
                }
                return (EconomyResponse) answer;
            }
        };
    }
}
