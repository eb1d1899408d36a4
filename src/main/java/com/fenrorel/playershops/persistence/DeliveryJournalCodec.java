/*
 * Writes pending deliveries into, and reads them back from, the "deliveries" section of a larger
 * Player Shops YAML document. append loads the existing document, replaces only that section with
 * the given map, and returns the whole document as text. decode reads the section back, validates
 * every key and entry, and stops at the first malformed one. Field helpers throw
 * IllegalArgumentException, which decodeDelivery wraps with the delivery ID, so decode's failures
 * surface as ShopPersistenceException.
 */
package com.fenrorel.playershops.persistence;

import com.fenrorel.playershops.delivery.PendingDelivery;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** YAML codec for the pending-delivery ledger section. */
public final class DeliveryJournalCodec {

    private static final String ROOT = "deliveries";

    /**
     * Clearing the section first drops any delivery that is absent from the map. A null map leaves
     * no section at all, which decode reads as empty. The rest of baseYaml is kept.
     */
    public String append(String baseYaml, Map<UUID, PendingDelivery> deliveries) {
        YamlConfiguration yaml = load(baseYaml);
        yaml.set(ROOT, null);
        if (deliveries != null) {
            for (Map.Entry<UUID, PendingDelivery> entry : deliveries.entrySet()) {
                UUID deliveryId = entry.getKey();
                PendingDelivery delivery = entry.getValue();
                // Each map key must equal the record's own deliveryId, because decode rebuilds the
                // ID from the key alone.
                if (deliveryId == null || delivery == null
                        || !deliveryId.equals(delivery.deliveryId())) {
                    throw new ShopPersistenceException("Invalid delivery journal entry while encoding");
                }
                String path = ROOT + "." + deliveryId;
                // Optional fields are written only when present. An omitted listing-position
                // decodes back to null, because decode tests contains instead of reading a
                // default.
                if (delivery.transactionId() != null) {
                    yaml.set(path + ".transaction-id", delivery.transactionId().toString());
                }
                yaml.set(path + ".recipient-id", delivery.recipientId().toString());
                yaml.set(path + ".type", delivery.type().name());
                if (delivery.shopId() != null) {
                    yaml.set(path + ".shop-id", delivery.shopId().toString());
                }
                if (delivery.listingPosition() != null) {
                    yaml.set(path + ".listing-position", delivery.listingPosition());
                }
                // The ItemStack is stored as a YAML-serialised object. On decode, requiredItem
                // accepts it as an ItemStack, a section or a raw map.
                yaml.set(path + ".item", delivery.item());
                yaml.set(path + ".amount", delivery.amount());
                yaml.set(path + ".state", delivery.state().name());
                yaml.set(path + ".created-at", delivery.createdAt().toString());
                yaml.set(path + ".updated-at", delivery.updatedAt().toString());
                yaml.set(path + ".note", delivery.note());
            }
        }
        return yaml.saveToString();
    }

    /** Decodes the delivery ledger and rejects malformed entries. */
    public Map<UUID, PendingDelivery> decode(String yamlContent) {
        YamlConfiguration yaml = load(yamlContent);
        Object rawRoot = yaml.get(ROOT);
        // A missing section means there are no pending deliveries. A value that is present but is
        // not a section fails.
        if (rawRoot == null) {
            return Map.of();
        }
        ConfigurationSection section = yaml.getConfigurationSection(ROOT);
        if (section == null) {
            throw new ShopPersistenceException("Player Shops delivery journal root is not a section");
        }
        Map<UUID, PendingDelivery> result = new LinkedHashMap<>();
        for (String deliveryKey : section.getKeys(false)) {
            UUID deliveryId;
            try {
                deliveryId = requiredUuid(deliveryKey, "delivery key");
            } catch (IllegalArgumentException exception) {
                throw new ShopPersistenceException("Invalid delivery key: " + deliveryKey, exception);
            }
            ConfigurationSection deliverySection = section.getConfigurationSection(deliveryKey);
            if (deliverySection == null) {
                throw new ShopPersistenceException("Delivery " + deliveryKey + " is not a section");
            }
            PendingDelivery delivery = decodeDelivery(deliveryId, deliverySection);
            // getKeys yields distinct strings, but two keys that differ only in the letter case of
            // their hex digits parse to the same UUID, and this check catches that.
            if (result.put(deliveryId, delivery) != null) {
                throw new ShopPersistenceException("Duplicate delivery ID: " + deliveryId);
            }
        }
        // The returned map is an unmodifiable copy.
        return Map.copyOf(result);
    }

    private PendingDelivery decodeDelivery(UUID deliveryId, ConfigurationSection section) {
        try {
            UUID transactionId = optionalUuid(section.getString("transaction-id"), "transaction-id");
            UUID recipientId = requiredUuid(requiredString(section, "recipient-id"), "recipient-id");
            PendingDelivery.Type type = PendingDelivery.Type.valueOf(requiredString(section, "type"));
            UUID shopId = optionalUuid(section.getString("shop-id"), "shop-id");
            Integer listingPosition = section.contains("listing-position")
                    ? requiredInt(section, "listing-position")
                    : null;
            ItemStack item = requiredItem(section, "item");
            int amount = requiredInt(section, "amount");
            PendingDelivery.State state = PendingDelivery.State.valueOf(requiredString(section, "state"));
            Instant createdAt = Instant.parse(requiredString(section, "created-at"));
            Instant updatedAt = Instant.parse(requiredString(section, "updated-at"));
            String note = section.getString("note", "");
            // A purchase delivery is keyed by its transaction, so the delivery ID must equal
            // transaction-id, and shop-id and listing-position must both be present. Any other
            // type must carry no transaction-id.
            if (type == PendingDelivery.Type.PURCHASE) {
                if (transactionId == null || !deliveryId.equals(transactionId)) {
                    throw new IllegalArgumentException("purchase delivery ID must match transaction ID");
                }
                if (shopId == null || listingPosition == null) {
                    throw new IllegalArgumentException("purchase delivery requires shop and listing position");
                }
            } else if (transactionId != null) {
                throw new IllegalArgumentException("non-purchase delivery cannot reference a purchase transaction");
            }
            return new PendingDelivery(
                    deliveryId,
                    transactionId,
                    recipientId,
                    type,
                    shopId,
                    listingPosition,
                    item,
                    amount,
                    state,
                    createdAt,
                    updatedAt,
                    note);
        } catch (RuntimeException exception) {
            // A ShopPersistenceException passes through unchanged. Any other runtime failure is
            // wrapped with the delivery ID, such as an unknown enum name from valueOf or a bad
            // timestamp from Instant.parse.
            if (exception instanceof ShopPersistenceException persistenceException) {
                throw persistenceException;
            }
            throw new ShopPersistenceException(
                    "Invalid pending delivery " + deliveryId + ": " + exception.getMessage(),
                    exception);
        }
    }

    private static YamlConfiguration load(String yamlContent) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(yamlContent);
        } catch (InvalidConfigurationException exception) {
            // Unparseable YAML fails the whole decode or append instead of being treated as an
            // empty document.
            throw new ShopPersistenceException("Player Shops state is not valid YAML", exception);
        }
        return yaml;
    }

    private static String requiredString(ConfigurationSection section, String path) {
        String value = section.getString(path);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required string: " + path);
        }
        return value;
    }

    /**
     * Accepts any Number that holds a whole value in int range. 3.0 gives 3, but 3.5 fails because
     * 3.5 != 3. A long 5000000000 fails because intValue truncates it to a different value. A
     * string such as "3" is not a Number and fails.
     */
    private static int requiredInt(ConfigurationSection section, String path) {
        Object value = section.get(path);
        if (!(value instanceof Number number)) {
            throw new IllegalArgumentException("Missing or invalid integer: " + path);
        }
        double asDouble = number.doubleValue();
        int asInt = number.intValue();
        if (!Double.isFinite(asDouble) || asDouble != asInt) {
            throw new IllegalArgumentException("Invalid integer: " + path);
        }
        return asInt;
    }

    /**
     * A null or blank value counts as missing here, whereas optionalUuid returns null for it. A
     * non-blank string that is not a UUID fails in both.
     */
    private static UUID requiredUuid(String value, String field) {
        UUID parsed = optionalUuid(value, field);
        if (parsed == null) {
            throw new IllegalArgumentException("Missing UUID for " + field);
        }
        return parsed;
    }

    private static UUID optionalUuid(String value, String field) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid UUID for " + field, exception);
        }
    }

    private static ItemStack requiredItem(ConfigurationSection section, String path) {
        Object raw = section.get(path);
        ItemStack item;
        // The clone keeps the returned item independent of the stack held by the loaded
        // configuration. An air item is rejected as if it were missing.
        if (raw instanceof ItemStack itemStack) {
            item = itemStack.clone();
        } else if (raw instanceof ConfigurationSection itemSection) {
            // ItemStack.deserialize is given plain maps, so nested sections are converted
            // recursively first.
            item = ItemStack.deserialize(toStringMap(itemSection));
        } else if (raw instanceof Map<?, ?> map) {
            item = ItemStack.deserialize(toStringMap(map));
        } else {
            item = null;
        }
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Missing or invalid item");
        }
        return item;
    }

    private static Map<String, Object> toStringMap(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection nested) {
                result.put(key, toStringMap(nested));
            } else {
                result.put(key, value);
            }
        }
        return result;
    }

    private static Map<String, Object> toStringMap(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> {
            // Null keys are dropped and all other keys are turned into strings, so an integer key
            // 1 becomes "1".
            if (key == null) {
                return;
            }
            if (value instanceof Map<?, ?> nested) {
                result.put(String.valueOf(key), toStringMap(nested));
            } else {
                result.put(String.valueOf(key), value);
            }
        });
        return result;
    }
}
