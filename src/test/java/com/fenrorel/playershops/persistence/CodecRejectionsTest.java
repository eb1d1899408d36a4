/*
 * Exercises the four YAML codecs at the text level. Each test builds one valid document, either
 * written by hand or produced by a codec's append to an empty journal, checks that it decodes,
 * then changes a single piece of text and expects decode to throw ShopPersistenceException with a
 * message naming the problem. assertRejected holds that shared check, and withUpperCaseCopy builds
 * a journal whose one entry appears twice under ids that differ only by case.
 */
package com.fenrorel.playershops.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.reservation.ListingReservation;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * What each codec refuses to load. Bad YAML, a tampered transaction and a quarantined shop are
 * covered through the repository by YamlShopRepositoryTest.
 */
class CodecRejectionsTest {
    @Test
    void shopSnapshotCodecRejectsAMissingOrWrongSchemaVersionAndAMalformedRecoveryEntry() {
        ShopSnapshotCodec codec = new ShopSnapshotCodec();
        // The version must be present and an integer: a quoted '1' is refused like a missing key,
        // and 2 is refused as unsupported.
        assertRejected(codec::decode, "shops: {}\n", "missing a valid schema-version");
        assertRejected(codec::decode, "schema-version: '1'\n", "missing a valid schema-version");
        assertRejected(codec::decode, "schema-version: 2\n", "Unsupported Player Shops schema version 2; expected 1");

        // A minimal valid recovery entry under key '0'; each variant below breaks one field, and
        // all are reported by that key.
        String entry = "schema-version: 1\nrecovery:\n  entries:\n    '0':\n      kind: shop\n      source-key: x\n"
                + "      reason: broken\n      timestamp: '2024-01-01T00:00:00Z'\n";
        assertEquals(RecoveryRecord.Kind.SHOP, codec.decode(entry).recovery().get(0).kind());
        // Unknown kind, unreadable timestamp, negative position and blank shop-id each make the
        // entry invalid.
        assertRejected(codec::decode, entry.replace("kind: shop", "kind: player"), "Invalid recovery entry 0");
        assertRejected(codec::decode, entry.replace("2024-01-01T00:00:00Z", "yesterday"), "Invalid recovery entry 0");
        assertRejected(codec::decode, entry + "      position: -1\n", "Invalid recovery entry 0");
        assertRejected(codec::decode, entry + "      shop-id: ''\n", "Invalid recovery entry 0");
        assertRejected(codec::decode, "schema-version: 1\nrecovery:\n  entries:\n    '0': broken\n",
                "Recovery entry 0 is not a section");
    }

    @Test
    void deliveryJournalCodecRejectsAMalformedDelivery() {
        DeliveryJournalCodec codec = new DeliveryJournalCodec();
        UUID id = UUID.randomUUID();
        // The purchase delivery is created with the same id as its transaction, which the first
        // rejection below depends on.
        String purchase = codec.append("", Map.of(id, PendingDelivery.purchase(id, UUID.randomUUID(),
                UUID.randomUUID(), 2, new ItemStack(Material.DIAMOND), 3)));
        assertEquals(3, codec.decode(purchase).get(id).amount());

        // A changed transaction-id breaks the rule that a purchase delivery's id equals its
        // transaction's id.
        assertRejected(codec::decode, purchase.replace("transaction-id: " + id, "transaction-id: " + UUID.randomUUID()),
                "purchase delivery ID must match transaction ID");
        assertRejected(codec::decode, purchase.replace("type: PURCHASE", "type: SELLER_RETURN"),
                "non-purchase delivery cannot reference a purchase transaction");
        assertRejected(codec::decode, purchase.replace("amount: 3", "amount: 2.5"), "Invalid integer: amount");
        // UUID parsing ignores case, so the upper-case copy decodes to the same id and counts as a
        // duplicate.
        assertRejected(codec::decode, withUpperCaseCopy(purchase, id), "Duplicate delivery ID");
    }

    @Test
    void reservationJournalCodecRejectsAMalformedReservation() {
        ReservationJournalCodec codec = new ReservationJournalCodec();
        Instant now = Instant.now();
        ListingReservation reservation = new ListingReservation(UUID.randomUUID(), UUID.randomUUID(),
                UUID.randomUUID(), 1, 0, new ItemStack(Material.DIAMOND), 2.5, "vault",
                ListingReservation.State.REMOVAL_IN_PROGRESS, now, now, "removing");
        UUID id = reservation.reservationId();
        String valid = codec.append("", Map.of(id, reservation));
        assertEquals(ListingReservation.State.REMOVAL_IN_PROGRESS, codec.decode(valid).get(id).state());

        // AIR is not a valid reserved stack.
        assertRejected(codec::decode, valid.replace("type: DIAMOND", "type: AIR"), "Missing or invalid reserved stack");
        assertRejected(codec::decode, valid.replace("state: REMOVAL_IN_PROGRESS", "state: HALF_DONE"),
                "Invalid listing reservation " + id);
        // The YAML value .nan parses as a number and is rejected as invalid, while the text cheap
        // is not a number at all, hence the different message.
        assertRejected(codec::decode, valid.replace("price: 2.5", "price: .nan"), "Invalid number: price");
        assertRejected(codec::decode, valid.replace("price: 2.5", "price: cheap"), "Missing or invalid number: price");
        assertRejected(codec::decode, valid.replace("listing-position: 1", "listing-position: 1.5"),
                "Invalid integer: listing-position");
    }

    @Test
    void transactionJournalCodecRejectsAMalformedTransaction() {
        TransactionJournalCodec codec = new TransactionJournalCodec();
        // Ten total less 1.5 tax leaves 8.5 for the seller; buying 2 takes stock from 5 to 3.
        ShopPurchaseTransaction transaction = ShopPurchaseTransaction.prepared(UUID.randomUUID(), UUID.randomUUID(),
                UUID.randomUUID(), 3, new ItemStack(Material.DIAMOND), 2, "vault", 10.0, 1.5, 8.5, 5, 3);
        UUID id = transaction.transactionId();
        String valid = codec.append("", Map.of(id, transaction));
        assertEquals(2, codec.decode(valid).get(id).amount());

        // A scalar root, a scalar entry and a key that is not a UUID are each refused before any
        // field is read.
        assertRejected(codec::decode, "transactions: 5\n", "transaction journal root is not a section");
        assertRejected(codec::decode, "transactions:\n  abc: 5\n", "Purchase transaction abc is not a section");
        assertRejected(codec::decode, valid.replace(id.toString(), "not-a-uuid"), "Invalid purchase transaction not-a-uuid");
        assertRejected(codec::decode, valid.replace("amount: 2", "amount: 2.5"), "Missing or invalid integer: amount");
        assertRejected(codec::decode, valid.replace("total-cost: 10.0", "total-cost: ten"),
                "Missing or invalid number: total-cost");
        // Without Bukkit's == serialization key the map cannot be read back as an ItemStack.
        assertRejected(codec::decode, valid.replace("==: org.bukkit.inventory.ItemStack", "kind: stack"),
                "Missing or invalid item: item");
        assertRejected(codec::decode, withUpperCaseCopy(valid, id), "Duplicate purchase transaction ID");
    }

    /** The journal with its one entry repeated under the upper-case form of the same id. */
    private static String withUpperCaseCopy(String journal, UUID id) {
        // Drops the journal's first line, the root key, and appends the rest with the id
        // upper-cased, so the copy lands in the same root section.
        String entry = journal.substring(journal.indexOf('\n') + 1);
        return journal + entry.replace(id.toString(), id.toString().toUpperCase());
    }

    private static void assertRejected(Function<String, ?> decode, String yaml, String reason) {
        // Only the message's containing the reason is checked, so codecs may add context such as
        // ids around it.
        ShopPersistenceException failure = assertThrows(ShopPersistenceException.class, () -> decode.apply(yaml));
        assertTrue(failure.getMessage().contains(reason), failure.getMessage());
    }
}
