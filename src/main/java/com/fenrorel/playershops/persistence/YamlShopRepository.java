package com.fenrorel.playershops.persistence;

import java.nio.file.Path;
import java.util.function.UnaryOperator;

/**
 * shops.yml holds the whole snapshot: shops and recovery records, deliveries and purchase
 * transactions. Every write replaces the file atomically and keeps the newest backupRetention
 * copies of the previous file beside it as shops.yml.&lt;millis&gt;.bak.
 */
public final class YamlShopRepository implements ShopRepository {
    private final StateFile file;
    private final ShopSnapshotCodec shopCodec = new ShopSnapshotCodec();
    private final DeliveryJournalCodec deliveryCodec = new DeliveryJournalCodec();
    private final TransactionJournalCodec transactionCodec = new TransactionJournalCodec();
    /** One repository-wide lock serializes load, replace and mutate. */
    private final Object lock = new Object();
    private volatile ShopSnapshot current;

    public YamlShopRepository(Path file, int backupRetention) {
        this.file = new StateFile(file, backupRetention);
    }

    /** A missing file is an empty snapshot; an unreadable or invalid one throws. */
    @Override
    public ShopSnapshot load() {
        synchronized (lock) {
            String content = file.read();
            if (content == null) {
                current = ShopSnapshot.empty();
                return current;
            }
            ShopSnapshot base = shopCodec.decode(content);
            current = new ShopSnapshot(base.shops(), base.recovery(),
                    transactionCodec.decode(content), deliveryCodec.decode(content));
            return current;
        }
    }

    /** Loads first if nothing was loaded yet, so a write never replaces a file unread. */
    @Override
    public ShopSnapshot snapshot() {
        ShopSnapshot snapshot = current;
        return snapshot != null ? snapshot : load();
    }

    @Override
    public void replace(ShopSnapshot snapshot) {
        synchronized (lock) {
            write(snapshot);
        }
    }

    /** An exception from the mutation passes out unchanged and nothing is written. */
    @Override
    public ShopSnapshot mutate(UnaryOperator<ShopSnapshot> mutation) {
        synchronized (lock) {
            ShopSnapshot result = mutation.apply(snapshot());
            write(result);
            return result;
        }
    }

    private void write(ShopSnapshot snapshot) {
        file.write(transactionCodec.append(
                deliveryCodec.append(shopCodec.encode(snapshot), snapshot.deliveries()),
                snapshot.transactions()));
        current = snapshot;
    }
}
