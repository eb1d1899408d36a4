/*
 * Writes listing reservations into, and reads them back from, the "listing-reservations" section
 * of the shared Player Shops YAML document. append replaces only that section and keeps the rest
 * of baseYaml. decode validates each key and entry, and turns any malformed one into a
 * ShopPersistenceException that carries the reservation ID. Every field except purpose and note is
 * required, and the reserved stack must have a positive amount.
 */
package com.fenrorel.playershops.persistence;

import com.fenrorel.playershops.reservation.ListingReservation;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** YAML codec for the listing-reservation journal section. */
public final class ReservationJournalCodec {

    private static final String ROOT = "listing-reservations";

    public String append(String baseYaml, Map<UUID, ListingReservation> reservations) {
        YamlConfiguration yaml = load(baseYaml);
        // Removing the section before writing drops any reservation missing from the map. A null
        // map leaves no section, which decode returns as an empty map.
        yaml.set(ROOT, null);
        if (reservations != null) {
            for (Map.Entry<UUID, ListingReservation> entry : reservations.entrySet()) {
                UUID reservationId = entry.getKey();
                ListingReservation reservation = entry.getValue();
                // The key must match the record's own reservationId, because decode derives the ID
                // from the key.
                if (reservationId == null
                        || reservation == null
                        || !reservationId.equals(reservation.reservationId())) {
                    throw new ShopPersistenceException("Invalid listing reservation while encoding");
                }
                String path = ROOT + "." + reservationId;
                yaml.set(path + ".owner-id", reservation.ownerId().toString());
                yaml.set(path + ".shop-id", reservation.shopId().toString());
                yaml.set(path + ".listing-position", reservation.listingPosition());
                yaml.set(path + ".inventory-slot", reservation.inventorySlot());
                // Stored as a serialised ItemStack. requiredItem reads it back whether YAML yields
                // an ItemStack, a section or a raw map.
                yaml.set(path + ".reserved-stack", reservation.reservedStack());
                yaml.set(path + ".price", reservation.price());
                yaml.set(path + ".currency-id", reservation.currencyId());
                yaml.set(path + ".purpose", reservation.purpose().name());
                yaml.set(path + ".state", reservation.state().name());
                yaml.set(path + ".created-at", reservation.createdAt().toString());
                yaml.set(path + ".updated-at", reservation.updatedAt().toString());
                yaml.set(path + ".note", reservation.note());
            }
        }
        return yaml.saveToString();
    }

    /** Decodes the journal; absence is valid, malformed present state is not. */
    public Map<UUID, ListingReservation> decode(String yamlContent) {
        YamlConfiguration yaml = load(yamlContent);
        Object rawRoot = yaml.get(ROOT);
        // Absence means no reservations. A root that is present but is not a section fails instead
        // of being ignored.
        if (rawRoot == null) {
            return Map.of();
        }
        ConfigurationSection root = yaml.getConfigurationSection(ROOT);
        if (root == null) {
            throw new ShopPersistenceException("Player Shops listing reservation root is not a section");
        }
        Map<UUID, ListingReservation> result = new LinkedHashMap<>();
        for (String key : root.getKeys(false)) {
            UUID reservationId;
            try {
                reservationId = requiredUuid(key, "reservation key");
            } catch (IllegalArgumentException exception) {
                throw new ShopPersistenceException("Invalid listing reservation key: " + key, exception);
            }
            ConfigurationSection section = root.getConfigurationSection(key);
            if (section == null) {
                throw new ShopPersistenceException("Listing reservation " + key + " is not a section");
            }
            ListingReservation reservation = decodeReservation(reservationId, section);
            // Keys that differ only in the letter case of their hex digits parse to the same UUID
            // and are rejected here as duplicates.
            if (result.put(reservationId, reservation) != null) {
                throw new ShopPersistenceException("Duplicate listing reservation ID: " + reservationId);
            }
        }
        return Map.copyOf(result);
    }

    private ListingReservation decodeReservation(UUID reservationId, ConfigurationSection section) {
        try {
            // Arguments are evaluated left to right, so the first missing or malformed field
            // decides the error message. A missing purpose defaults to CREATE, but an unrecognised
            // name fails in valueOf.
            return new ListingReservation(
                    reservationId,
                    requiredUuid(requiredString(section, "owner-id"), "owner-id"),
                    requiredUuid(requiredString(section, "shop-id"), "shop-id"),
                    requiredInt(section, "listing-position"),
                    requiredInt(section, "inventory-slot"),
                    requiredItem(section, "reserved-stack"),
                    requiredNumber(section, "price"),
                    requiredString(section, "currency-id"),
                    ListingReservation.Purpose.valueOf(section.getString("purpose",
                            ListingReservation.Purpose.CREATE.name())),
                    ListingReservation.State.valueOf(requiredString(section, "state")),
                    Instant.parse(requiredString(section, "created-at")),
                    Instant.parse(requiredString(section, "updated-at")),
                    section.getString("note", ""));
        } catch (IllegalArgumentException | DateTimeParseException exception) {
            // The field helpers, valueOf and UUID parsing throw IllegalArgumentException, and
            // Instant.parse throws DateTimeParseException. Each is rethrown with the reservation
            // ID in the message.
            throw new ShopPersistenceException(
                    "Invalid listing reservation " + reservationId + ": " + exception.getMessage(),
                    exception);
        }
    }

    private static YamlConfiguration load(String yamlContent) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(yamlContent);
        } catch (InvalidConfigurationException exception) {
            // Unparseable YAML fails the whole decode or append instead of being read as an empty
            // document.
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
     * Only whole Number values in int range pass. 7.0 gives 7, while 7.5 fails because 7.5 != 7.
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
     * Any finite Number is accepted, including zero and negative values. NaN and infinities fail,
     * as do non-numeric values such as the string "5".
     */
    private static double requiredNumber(ConfigurationSection section, String path) {
        Object value = section.get(path);
        if (!(value instanceof Number number)) {
            throw new IllegalArgumentException("Missing or invalid number: " + path);
        }
        double result = number.doubleValue();
        if (!Double.isFinite(result)) {
            throw new IllegalArgumentException("Invalid number: " + path);
        }
        return result;
    }

    /**
     * This has no null or blank check of its own. Its callers pass either a getKeys key or a value
     * already checked by requiredString.
     */
    private static UUID requiredUuid(String value, String field) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid UUID for " + field, exception);
        }
    }

    private static ItemStack requiredItem(ConfigurationSection section, String path) {
        Object raw = section.get(path);
        ItemStack item;
        if (raw instanceof ItemStack stack) {
            item = stack.clone();
        } else if (raw instanceof ConfigurationSection itemSection) {
            item = ItemStack.deserialize(toStringMap(itemSection));
        } else if (raw instanceof Map<?, ?> map) {
            item = ItemStack.deserialize(toStringMap(map));
        } else {
            item = null;
        }
        // Besides rejecting air, this also fails on a stack amount of zero or less, so every
        // decoded reservation holds at least one item.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalArgumentException("Missing or invalid reserved stack");
        }
        return item;
    }

    private static Map<String, Object> toStringMap(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            // Nested sections become plain maps because ItemStack.deserialize is given a Map
            // instead of a configuration section.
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
            // 2 becomes "2".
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
