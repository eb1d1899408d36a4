/*
 * Exercises the YAML shop repository both end to end through a test server and directly on a
 * temporary file. The end-to-end test buys a listing, restarts the server and reads the admin
 * status counts. The direct tests check that mutate runs one mutation at a time and writes nothing
 * when a mutation throws. They also cover backup rotation, a transaction round trip with a tamper
 * check, and per-shop quarantine versus a whole-file parse failure. The helpers build snapshots
 * with one extra shop, list the backup files and flatten a transaction into comparable fields.
 */
package com.fenrorel.playershops.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class YamlShopRepositoryTest {
    @TempDir
    Path dir;

    @Test
    void shopListingAndPurchaseSurviveRestart() {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        StandInPlayer bob = server.join("Bob", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 10);
        server.economy().setBalance(bob.getUniqueId(), 1000);
        server.dispatch(bob, "/shop Alice");
        server.click(bob, 9);     // the listing
        server.click(bob, 9);     // quantity 1
        // Runs two ticks before the restart because the status lines below expect the purchase and
        // its delivery to have reached terminal states by then.
        server.tick(2);

        // Restarting makes the status counts and the shop view come from what was written to disk,
        // not from memory.
        server.restart();
        server.dispatch(server.console(), "/shopadmin status");
        List<String> status = server.console().messages();
        assertTrue(status.contains("Shops: 1"), status::toString);
        assertTrue(status.contains("Transactions: 1 total / 0 non-terminal"), status::toString);
        assertTrue(status.contains("Deliveries: 1 total / 0 non-complete"), status::toString);
        server.dispatch(bob, "/shop Alice");
        assertTrue(server.view(bob).contains("DIAMOND"), server.view(bob));
    }

    @Test
    void mutateHoldsOneLockAndARejectedMutationWritesNothing() throws Exception {
        // The second argument caps how many backups are kept, as the backup test shows for 2 and
        // 0.
        YamlShopRepository repository = new YamlShopRepository(dir.resolve("shops.yml"), 3);
        repository.load();
        RuntimeException rejected = new IllegalStateException("rejected");
        // assertSame proves that mutate rethrows the mutation's own exception unwrapped.
        assertSame(rejected, assertThrows(IllegalStateException.class,
                () -> repository.mutate(current -> { throw rejected; })));
        // Loading a missing file and then rejecting the only mutation must leave no file behind.
        assertFalse(Files.exists(dir.resolve("shops.yml")));

        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first mutation signals that it is inside mutate and then blocks on release, so it
        // holds the repository while the second thread starts.
        Thread first = new Thread(() -> repository.mutate(current -> {
            entered.countDown();
            awaitQuietly(release);
            return withShop(current, "First");
        }));
        first.start();
        entered.await();
        Thread second = new Thread(() -> repository.mutate(current -> withShop(current, "Second")));
        second.start();
        // Gives the second thread time to reach mutate. If mutate did not serialize, both would
        // start from the empty snapshot and the final file would hold one shop, not two.
        Thread.sleep(100);
        release.countDown();
        first.join();
        second.join();
        // A fresh repository reads the file, so the count of 2 reflects what was written and not
        // any cached state.
        assertEquals(2, new YamlShopRepository(dir.resolve("shops.yml"), 3).load().shops().size());
    }

    @Test
    void backupsKeepOnlyTheNewestPreviousFiles() throws Exception {
        YamlShopRepository repository = new YamlShopRepository(dir.resolve("shops.yml"), 2);
        repository.load();
        String third = null;
        // Four writes with a cap of 2: by the fourth write the file holds the third write's
        // result, which is captured just before it is replaced.
        for (int write = 1; write <= 4; write++) {
            if (write == 4) third = Files.readString(dir.resolve("shops.yml"));
            repository.mutate(current -> withShop(current, "Shop"));
        }
        List<Path> backups = backups();
        assertEquals(2, backups.size());
        // Sorted by path name, the second backup must equal the file as it stood before the fourth
        // write.
        assertEquals(third, Files.readString(backups.get(1)));

        // With zero retention, a write also prunes the backups that already exist.
        new YamlShopRepository(dir.resolve("shops.yml"), 0).replace(ShopSnapshot.empty());
        assertEquals(0, backups().size());
    }

    @Test
    void transactionsRoundTripAndATamperedOneFailsTheLoad() throws Exception {
        // The worked numbers are listing position 3, amount 2, total 10.0, tax 1.5, seller
        // proceeds 8.5 (10.0 - 1.5), stock 5 before and 3 after (5 - 2).
        ShopPurchaseTransaction transaction = ShopPurchaseTransaction.prepared(UUID.randomUUID(),
                UUID.randomUUID(), UUID.randomUUID(), 3, new ItemStack(Material.DIAMOND), 2, "vault",
                10.0, 1.5, 8.5, 5, 3).transitionTo(ShopPurchaseTransaction.State.ECONOMY_IN_PROGRESS, "paying");
        Path file = dir.resolve("shops.yml");
        new YamlShopRepository(file, 0).replace(new ShopSnapshot(Map.of(), List.of(),
                Map.of(transaction.transactionId(), transaction)));

        ShopPurchaseTransaction loaded = new YamlShopRepository(file, 0).load().transactions()
                .get(transaction.transactionId());
        // Compares flattened fields because the item is compared only by its material type.
        assertEquals(fields(transaction), fields(loaded));

        // Changes only the stored stock-after, so the record no longer agrees with its
        // stock-before and amount. The load must then fail as a whole.
        Files.writeString(file, Files.readString(file).replace("stock-after: 3", "stock-after: 4"));
        assertThrows(ShopPersistenceException.class, () -> new YamlShopRepository(file, 0).load());
    }

    @Test
    void aBadShopIsQuarantinedAndKeptWhileBadYamlFailsTheLoad() throws Exception {
        Path file = dir.resolve("shops.yml");
        UUID good = UUID.randomUUID();
        // One shop is valid. The other has a key that is not a UUID and an owner that is not a
        // UUID.
        Files.writeString(file, "schema-version: 1\nshops:\n"
                + "  " + good + ":\n    owner-id: " + UUID.randomUUID() + "\n    name: Good\n    open: true\n"
                + "  not-a-uuid:\n    owner-id: nobody\n    name: Broken\n");
        YamlShopRepository repository = new YamlShopRepository(file, 0);
        ShopSnapshot loaded = repository.load();
        // Only the valid shop is loaded; the broken one does not abort the load.
        assertEquals(List.of(good), List.copyOf(loaded.shops().keySet()));
        // Writing the loaded snapshot back persists the quarantined entry as a recovery record,
        // which the next load reads.
        repository.replace(loaded);

        RecoveryRecord record = new YamlShopRepository(file, 0).load().recovery().get(0);
        assertEquals(RecoveryRecord.Kind.SHOP, record.kind());
        assertEquals("not-a-uuid", record.sourceKey());
        // The record keeps the broken shop's raw values, so an operator can still see its name.
        assertEquals("Broken", record.rawData().get("name"));

        // Unparseable YAML is treated differently from a bad shop: the whole load throws.
        Files.writeString(file, "shops: [unclosed\n  : :");
        assertThrows(ShopPersistenceException.class, () -> new YamlShopRepository(file, 0).load());
    }

    private List<Path> backups() throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting by path name gives a stable order for the index used in the backup test.
            return files.filter(path -> path.toString().endsWith(".bak")).sorted().toList();
        }
    }

    private static ShopSnapshot withShop(ShopSnapshot current, String name) {
        // Copies the map so the snapshot passed in by mutate is not modified. Recovery records,
        // transactions and deliveries carry over unchanged.
        Map<UUID, PlayerShop> shops = new LinkedHashMap<>(current.shops());
        PlayerShop shop = new PlayerShop(UUID.randomUUID(), name);
        shops.put(shop.getShopId(), shop);
        return new ShopSnapshot(shops, current.recovery(), current.transactions(), current.deliveries());
    }

    /**
     * Turns a transaction into a list so two records can be compared with one assertEquals. The
     * item is reduced to its material type.
     */
    private static List<Object> fields(ShopPurchaseTransaction tx) {
        return List.of(tx.transactionId(), tx.buyerId(), tx.sellerId(), tx.shopId(), tx.listingPosition(),
                tx.item().getType(), tx.amount(), tx.currencyId(), tx.totalCost(), tx.taxAmount(),
                tx.sellerProceeds(), tx.stockBefore(), tx.stockAfter(), tx.state(), tx.createdAt(),
                tx.updatedAt(), tx.note());
    }

    /**
     * Turns the checked InterruptedException into an unchecked one so the wait can run inside a
     * mutate lambda.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
