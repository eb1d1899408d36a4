/*
 * Turns a ShopSnapshot into YAML text and back, using Bukkit's YamlConfiguration. encode writes
 * schema-version, each shop under shops.<shopId> with listings under their integer positions, and
 * recovery records under recovery.entries.<index>. decode checks the version, reads earlier
 * recovery entries strictly so any bad one aborts the load, then reads shops leniently: a
 * malformed shop or listing becomes a new RecoveryRecord holding its raw data instead of failing.
 * The returned snapshot therefore carries the usable shops plus old and new recovery records,
 * which the next encode writes back out.
 */
package com.fenrorel.playershops.persistence;

import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopListing;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** Schema-versioned YAML codec for shop snapshots; shop and owner IDs are stored as UUID strings. */
public final class ShopSnapshotCodec {
    /**
     * decode refuses any file whose schema-version differs from this value.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public String encode(ShopSnapshot snapshot) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", CURRENT_SCHEMA_VERSION);
        for (PlayerShop shop : snapshot.shops().values()) {
            String shopPath = "shops." + shop.getShopId();
            yaml.set(shopPath + ".owner-id", shop.getOwnerId().toString());
            yaml.set(shopPath + ".name", shop.getName());
            yaml.set(shopPath + ".description", shop.getDescription());
            yaml.set(shopPath + ".open", shop.isOpen());
            for (Map.Entry<Integer, ShopListing> entry : shop.getListings().entrySet()) {
                ShopListing listing = entry.getValue();
                String listingPath = shopPath + ".listings." + entry.getKey();
                // The ItemStack object is stored directly and YAML serialization handles it;
                // readItem accepts it back either as an ItemStack or as a map.
                yaml.set(listingPath + ".item", listing.getItem());
                yaml.set(listingPath + ".currency-id", listing.getCurrencyId());
                yaml.set(listingPath + ".price", listing.getPrice());
                yaml.set(listingPath + ".stock", listing.getStock());
                yaml.set(listingPath + ".enabled", listing.isEnabled());
            }
        }
        // Entries are keyed 0, 1, 2 … in list order; decode only needs the keys to be sections,
        // not a particular numbering.
        int recoveryIndex = 0;
        for (RecoveryRecord record : snapshot.recovery()) {
            String path = "recovery.entries." + recoveryIndex++;
            yaml.set(path + ".kind", record.kind().name());
            yaml.set(path + ".source-key", record.sourceKey());
            // Null optional fields are left out, and decode reads an absent shop-id, owner-id or
            // position back as null.
            if (record.shopId() != null) yaml.set(path + ".shop-id", record.shopId().toString());
            if (record.ownerId() != null) yaml.set(path + ".owner-id", record.ownerId().toString());
            if (record.position() != null) yaml.set(path + ".position", record.position());
            yaml.set(path + ".reason", record.reason());
            // Instant.toString gives ISO-8601 text, the form Instant.parse in
            // decodeExistingRecovery expects.
            yaml.set(path + ".timestamp", record.timestamp().toString());
            yaml.set(path + ".raw", record.rawData());
        }
        return yaml.saveToString();
    }

    public ShopSnapshot decode(String yamlContent) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(yamlContent);
        } catch (InvalidConfigurationException exception) {
            throw new ShopPersistenceException("Player Shops state is not valid YAML", exception);
        }
        // isInt fails for a quoted value such as "1", so a version stored as text is rejected
        // instead of coerced.
        if (!yaml.isInt("schema-version")) {
            throw new ShopPersistenceException("Player Shops state is missing a valid schema-version");
        }
        int schemaVersion = yaml.getInt("schema-version");
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new ShopPersistenceException("Unsupported Player Shops schema version " + schemaVersion
                    + "; expected " + CURRENT_SCHEMA_VERSION);
        }
        // Earlier records come first so new ones append after them; wrapped in ArrayList because
        // the helper may return an immutable List.of().
        List<RecoveryRecord> recovery = new ArrayList<>(decodeExistingRecovery(yaml));
        Map<UUID, PlayerShop> shops = new LinkedHashMap<>();
        // Reading the raw value first separates an absent root, which yields an empty snapshot,
        // from one of the wrong type, which is an error.
        Object shopsRaw = yaml.get("shops");
        if (shopsRaw == null) {
            return new ShopSnapshot(shops, recovery);
        }
        ConfigurationSection shopsSection = yaml.getConfigurationSection("shops");
        if (shopsSection == null) {
            throw new ShopPersistenceException("Player Shops 'shops' root is not a section");
        }
        for (String sourceKey : shopsSection.getKeys(false)) {
            Object rawShop = shopsSection.get(sourceKey);
            // The raw data is captured before any checks so a rejected shop keeps its original
            // content in the recovery record.
            Map<String, Object> rawShopMap = rawToMap(rawShop);
            ConfigurationSection shopSection = shopsSection.getConfigurationSection(sourceKey);
            if (shopSection == null) {
                recovery.add(RecoveryRecord.shop(sourceKey, "shop entry is not a section", rawShopMap));
                continue;
            }
            UUID shopId = parseUuid(sourceKey);
            UUID ownerId = parseUuid(shopSection.getString("owner-id"));
            String name = shopSection.getString("name");
            // All failures produce one record, whose reason from invalidShopReason names the first
            // check that failed, in this order.
            if (shopId == null || ownerId == null || name == null || name.isBlank() || !shopSection.isBoolean("open")) {
                recovery.add(new RecoveryRecord(RecoveryRecord.Kind.SHOP, sourceKey, shopId, ownerId, null,
                        invalidShopReason(shopId, ownerId, name, shopSection), Instant.now(), rawShopMap));
                continue;
            }

            // A missing description defaults to the empty string rather than failing the shop.
            String description = shopSection.getString("description", "");
            Map<Integer, ShopListing> listings = new LinkedHashMap<>();
            Object listingsRaw = shopSection.get("listings");
            if (listingsRaw != null) {
                ConfigurationSection listingsSection = shopSection.getConfigurationSection("listings");
                if (listingsSection == null) {
                    recovery.add(new RecoveryRecord(RecoveryRecord.Kind.SHOP, sourceKey, shopId, ownerId, null,
                            "listings root is not a section", Instant.now(), rawShopMap));
                    // A non-section listings root diverts the whole shop, while a single bad
                    // listing below only drops that listing.
                    continue;
                }
                decodeListings(shopId, ownerId, listingsSection, listings, recovery);
            }
            PlayerShop shop = PlayerShop.restore(shopId, ownerId, name, description,
                    shopSection.getBoolean("open"), listings);
            shops.put(shopId, shop);
        }
        return new ShopSnapshot(shops, recovery);
    }

    /**
     * Validates each listing independently, adding good ones to listings by position and bad ones
     * to recovery. Keys must parse as non-negative integers; "01" and "1" both give position 1, so
     * a later key replaces an earlier one. Every RuntimeException in the try, whether from item
     * deserialization, type checks, the constructor or validate(), becomes a record whose reason
     * is the exception message, e.g. stock 3.5 gives "listing stock must be an integer".
     */
    private void decodeListings(UUID shopId, UUID ownerId, ConfigurationSection listingsSection,
                                Map<Integer, ShopListing> listings, List<RecoveryRecord> recovery) {
        for (String sourceKey : listingsSection.getKeys(false)) {
            Object rawListing = listingsSection.get(sourceKey);
            Map<String, Object> rawListingMap = rawToMap(rawListing);
            Integer position = parseNonNegativeInt(sourceKey);
            ConfigurationSection listingSection = listingsSection.getConfigurationSection(sourceKey);
            if (position == null || listingSection == null) {
                recovery.add(RecoveryRecord.listing(sourceKey, shopId, ownerId, position,
                        position == null ? "invalid listing position" : "listing entry is not a section",
                        rawListingMap));
                continue;
            }
            try {
                ItemStack item = readItem(listingSection, "item");
                String currencyId = listingSection.getString("currency-id");
                Object priceRaw = listingSection.get("price");
                Object stockRaw = listingSection.get("stock");
                Object enabledRaw = listingSection.get("enabled");
                // Price may be any Number, so 5 becomes 5.0; a quoted "5" or a non-boolean enabled
                // fails here.
                if (!(priceRaw instanceof Number priceNumber) || !(enabledRaw instanceof Boolean enabled)) {
                    throw new IllegalArgumentException("listing price or enabled state has an invalid type");
                }
                int stock = requiredExactInt(stockRaw, "listing stock");
                ShopListing listing = new ShopListing(item, currencyId, priceNumber.doubleValue(), stock);
                listing.setEnabled(enabled);
                String validationError = listing.validate();
                if (validationError != null) throw new IllegalArgumentException(validationError);
                listings.put(position, listing);
            } catch (RuntimeException exception) {
                recovery.add(RecoveryRecord.listing(sourceKey, shopId, ownerId, position,
                        exception.getMessage() == null ? "invalid listing" : exception.getMessage(), rawListingMap));
            }
        }
    }

    /**
     * Unlike shops, recovery entries cannot themselves be recovered, so any malformed entry throws
     * ShopPersistenceException and the whole decode fails. Kind is matched case-insensitively via
     * toUpperCase(Locale.ROOT); an unknown name makes valueOf throw, which is wrapped with the
     * entry key.
     */
    private List<RecoveryRecord> decodeExistingRecovery(YamlConfiguration yaml) {
        Object recoveryRaw = yaml.get("recovery");
        if (recoveryRaw == null) return List.of();
        ConfigurationSection recoverySection = yaml.getConfigurationSection("recovery");
        if (recoverySection == null) throw new ShopPersistenceException("Player Shops recovery root is not a section");
        Object entriesRaw = recoverySection.get("entries");
        if (entriesRaw == null) return List.of();
        ConfigurationSection entriesSection = recoverySection.getConfigurationSection("entries");
        if (entriesSection == null) {
            throw new ShopPersistenceException("Player Shops recovery entries root is not a section");
        }
        List<RecoveryRecord> result = new ArrayList<>();
        for (String entryKey : entriesSection.getKeys(false)) {
            ConfigurationSection entry = entriesSection.getConfigurationSection(entryKey);
            if (entry == null) throw new ShopPersistenceException("Recovery entry " + entryKey + " is not a section");
            try {
                RecoveryRecord.Kind kind = RecoveryRecord.Kind.valueOf(
                        requiredString(entry, "kind").toUpperCase(Locale.ROOT));
                String sourceKey = requiredString(entry, "source-key");
                // An absent ID stays null, but one present and unparseable throws.
                UUID shopId = optionalUuid(entry.getString("shop-id"));
                UUID ownerId = optionalUuid(entry.getString("owner-id"));
                Integer position = null;
                // contains is used so an absent position stays null while a present one must be an
                // exact non-negative integer.
                if (entry.contains("position")) {
                    position = requiredExactInt(entry.get("position"), "recovery position");
                    if (position < 0) throw new IllegalArgumentException("recovery position must be non-negative");
                }
                String reason = requiredString(entry, "reason");
                Instant timestamp = Instant.parse(requiredString(entry, "timestamp"));
                // An absent raw block becomes an empty map through rawToMap.
                Map<String, Object> raw = rawToMap(entry.get("raw"));
                result.add(new RecoveryRecord(kind, sourceKey, shopId, ownerId, position, reason, timestamp, raw));
            } catch (IllegalArgumentException | DateTimeParseException exception) {
                throw new ShopPersistenceException("Invalid recovery entry " + entryKey, exception);
            }
        }
        return result;
    }

    /**
     * Accepts the three shapes the value can take after loading; the ItemStack is cloned so the
     * listing does not share the instance held by the configuration, and anything else yields
     * null.
     */
    private static ItemStack readItem(ConfigurationSection section, String path) {
        Object raw = section.get(path);
        if (raw instanceof ItemStack itemStack) return itemStack.clone();
        if (raw instanceof ConfigurationSection itemSection) return ItemStack.deserialize(rawToMap(itemSection));
        if (raw instanceof Map<?, ?> map) return ItemStack.deserialize(stringKeyMap(map));
        return null;
    }

    /**
     * Repeats the checks from decode in the same order so the reason names the first one that
     * failed.
     */
    private static String invalidShopReason(UUID shopId, UUID ownerId, String name, ConfigurationSection shopSection) {
        if (shopId == null) return "invalid shop UUID";
        if (ownerId == null) return "missing or invalid owner UUID";
        if (name == null || name.isBlank()) return "missing or empty shop name";
        if (!shopSection.isBoolean("open")) return "missing or invalid open state";
        return "invalid shop";
    }

    private static String requiredString(ConfigurationSection section, String path) {
        String value = section.getString(path);
        // A blank value counts as missing.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required string: " + path);
        }
        return value;
    }

    /**
     * Accepts only numbers whose double and int values agree. Examples: 7L gives 7; 2.5 truncates
     * to 2 and fails; 3000000000L wraps to -1294967296, differs from 3.0E9 and fails; NaN and
     * infinities fail isFinite.
     */
    private static int requiredExactInt(Object value, String field) {
        if (value instanceof Number number) {
            double asDouble = number.doubleValue();
            int asInt = number.intValue();
            if (Double.isFinite(asDouble) && asDouble == asInt) return asInt;
        }
        throw new IllegalArgumentException(field + " must be an integer");
    }

    /**
     * Null, blank and malformed text all give null, leaving the caller to decide whether that is
     * an error.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) return null;
        try { return UUID.fromString(value); } catch (IllegalArgumentException ignored) { return null; }
    }

    private static UUID optionalUuid(String value) {
        if (value == null) return null;
        UUID parsed = parseUuid(value);
        if (parsed == null) throw new IllegalArgumentException("Invalid UUID: " + value);
        return parsed;
    }

    /**
     * "-1" and "abc" both give null, marking the listing key invalid.
     */
    private static Integer parseNonNegativeInt(String value) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= 0 ? parsed : null;
        } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Converts whatever sat at a path into a plain string-keyed map for recovery records. Sections
     * are flattened recursively with ItemStacks cloned, maps go through stringKeyMap, a scalar
     * such as "oops" becomes {value=oops}, and null becomes an empty map.
     */
    private static Map<String, Object> rawToMap(Object raw) {
        if (raw instanceof ConfigurationSection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                Object value = section.get(key);
                if (value instanceof ConfigurationSection nested) result.put(key, rawToMap(nested));
                else if (value instanceof ItemStack itemStack) result.put(key, itemStack.clone());
                else result.put(key, value);
            }
            return result;
        }
        if (raw instanceof Map<?, ?> map) return stringKeyMap(map);
        Map<String, Object> result = new LinkedHashMap<>();
        if (raw != null) result.put("value", raw);
        return result;
    }

    /**
     * Null keys are dropped and other keys are turned into strings, so key 3 becomes "3"; nested
     * maps are converted recursively, but lists are copied by reference without converting their
     * elements.
     */
    private static Map<String, Object> stringKeyMap(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> {
            if (key == null) return;
            if (value instanceof Map<?, ?> nested) result.put(String.valueOf(key), stringKeyMap(nested));
            else if (value instanceof ItemStack itemStack) result.put(String.valueOf(key), itemStack.clone());
            else result.put(String.valueOf(key), value);
        });
        return result;
    }
}
