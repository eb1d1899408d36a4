/*
 * Checks what startup recovery does with purchases left mid-flight. A first server creates a shop
 * with 64 diamonds. Four purchases in successive states and two deliveries are then written
 * straight into its shops file, and a second server is started on the same directory. The purchase
 * that never reached the economy is aborted. The one in ECONOMY_IN_PROGRESS and the one in
 * DELIVERING, along with its delivery, become RECOVERY_REQUIRED. The committed purchase moves to
 * DELIVERY_PREPARED and completes when the buyer joins and a tick runs.
 */
package com.fenrorel.playershops.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;
import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.persistence.YamlShopRepository;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction.State;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class StartupRecoveryServiceTest {
    @TempDir
    Path dir;

    @Test
    void startupAbortsPreEconomyPurchasesQuarantinesUncertainOnesAndResumesCommittedDeliveries() {
        StandInServer first = ShopTestServer.start(dir);
        ShopTestServer.createShopWithListing(first, first.join("Alice", false), Material.DIAMOND, 64);
        // Bob joins only so his id can be used as buyer. He is joined again by name on the second
        // server, and the delivery check relies on that.
        UUID bob = first.join("Bob", false).getUniqueId();
        YamlShopRepository repository = repository();
        ShopSnapshot snapshot = repository.load();
        PlayerShop shop = snapshot.shops().values().iterator().next();

        ShopPurchaseTransaction prepared = prepared(bob, shop);
        ShopPurchaseTransaction withdrawing = prepared(bob, shop).transitionTo(State.ECONOMY_IN_PROGRESS, null);
        // A purchase that reached SHOP_AND_DELIVERY_COMMITTED has finished its economy step, so
        // recovery can resume its delivery instead of flagging it.
        ShopPurchaseTransaction committed = advance(prepared(bob, shop), State.ECONOMY_IN_PROGRESS,
                State.ECONOMY_APPLIED, State.SHOP_AND_DELIVERY_COMMITTED);
        // A purchase already DELIVERING, with its delivery also DELIVERING, has an unknown insert
        // outcome. Startup flags both records.
        ShopPurchaseTransaction inserting = advance(prepared(bob, shop), State.ECONOMY_IN_PROGRESS,
                State.ECONOMY_APPLIED, State.SHOP_AND_DELIVERY_COMMITTED, State.DELIVERY_PREPARED, State.DELIVERING);
        PendingDelivery pending = delivery(committed);
        PendingDelivery insertingDelivery = delivery(inserting).transitionTo(PendingDelivery.State.DELIVERING, null);
        // Keeps the saved shops and recovery records and replaces only the transactions and
        // deliveries.
        repository.replace(new ShopSnapshot(snapshot.shops(), snapshot.recovery(),
                Map.of(prepared.transactionId(), prepared, withdrawing.transactionId(), withdrawing,
                        committed.transactionId(), committed, inserting.transactionId(), inserting),
                Map.of(pending.deliveryId(), pending, insertingDelivery.deliveryId(), insertingDelivery)));

        StandInServer second = ShopTestServer.start(dir);
        String log = String.join("\n", second.log());
        assertTrue(log.contains("Startup recovery safely aborted 1 pre-economy transaction(s) and prepared 1 delivery"), log);
        // The count of 2 transactions covers the withdrawing and the inserting purchases; the 1
        // delivery is the one that was DELIVERING.
        assertTrue(log.contains("Startup recovery marked 2 transaction(s) and 1 delivery record(s) as RECOVERY_REQUIRED."), log);
        ShopSnapshot recovered = repository().load();
        assertEquals(State.ABORTED, recovered.transactions().get(prepared.transactionId()).state());
        assertEquals(State.RECOVERY_REQUIRED, recovered.transactions().get(withdrawing.transactionId()).state());
        assertEquals(State.DELIVERY_PREPARED, recovered.transactions().get(committed.transactionId()).state());
        assertEquals(State.RECOVERY_REQUIRED, recovered.transactions().get(inserting.transactionId()).state());
        assertEquals(PendingDelivery.State.RECOVERY_REQUIRED,
                recovered.deliveries().get(insertingDelivery.deliveryId()).state());

        StandInPlayer buyer = second.join("Bob", false);
        // One tick after the join is enough for the prepared delivery to run. The buyer receives
        // the full 8 items in slot 0, and the purchase becomes COMPLETED.
        second.tick();
        assertEquals(8, buyer.getInventory().getItem(0).getAmount());
        assertEquals(State.COMPLETED, repository().load().transactions().get(committed.transactionId()).state());
    }

    private YamlShopRepository repository() {
        return new YamlShopRepository(dir.resolve("plugins/DratariaPlayerShops/shops.yml"), 0);
    }

    private static ShopPurchaseTransaction prepared(UUID buyer, PlayerShop shop) {
        // Every purchase is for 8 items from listing 0, costing 8 with 0 tax and 8 to the seller,
        // with stock going from 64 to 56.
        return ShopPurchaseTransaction.prepared(buyer, shop.getOwnerId(), shop.getShopId(), 0,
                shop.getListing(0).getItem(), 8, "vault", 8, 0, 8, 64, 56);
    }

    /**
     * Applies each transition in order with no note; the order must follow the state machine the
     * transaction accepts.
     */
    private static ShopPurchaseTransaction advance(ShopPurchaseTransaction transaction, State... states) {
        for (State state : states) {
            transaction = transaction.transitionTo(state, null);
        }
        return transaction;
    }

    /**
     * Builds the purchase delivery for listing position 0 from the transaction's buyer, shop, item
     * and amount.
     */
    private static PendingDelivery delivery(ShopPurchaseTransaction transaction) {
        return PendingDelivery.purchase(transaction.transactionId(), transaction.buyerId(), transaction.shopId(), 0,
                transaction.item(), transaction.amount());
    }
}
