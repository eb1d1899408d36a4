// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A stack of one material with its meta. Display name and lore are kept in YAML as plain text.
 */
public class ItemStack implements Cloneable {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Material type;
    private int amount = 1;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta, or null for air. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new ItemMeta() : itemMeta.clone();
        return true;
    }

    /** Type and meta equal; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }

    /** The map YamlConfiguration writes under the ItemStack marker. */
    public Map<String, Object> serialize() {
        // Bukkit also writes a data-version entry and writes the meta as its own marked ItemMeta
        // object; this map has neither.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.name());
        result.put("amount", amount);
        Map<String, Object> metaMap = new LinkedHashMap<>();
        if (meta.displayName() != null) {
            // Kept as plain text, so colour and style are lost on reload, unlike Bukkit's meta,
            // which stores the full component.
            metaMap.put("display-name", PLAIN.serialize(meta.displayName()));
        }
        if (meta.lore() != null) {
            metaMap.put("lore", meta.lore().stream().map(PLAIN::serialize).toList());
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        if (!data.getKeys().isEmpty()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (NamespacedKey key : data.getKeys()) {
                values.put(key.toString(), data.get(key, PersistentDataType.STRING));
            }
            metaMap.put("persistent-data", values);
        }
        if (!metaMap.isEmpty()) {
            result.put("meta", metaMap);
        }
        return result;
    }

    /** Reads the map that serialize writes. An unknown type throws IllegalArgumentException. */
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack stack = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))));
        if (map.get("amount") instanceof Number number) {
            stack.setAmount(number.intValue());
        }
        if (map.get("meta") instanceof Map<?, ?> metaMap) {
            ItemMeta itemMeta = new ItemMeta();
            if (metaMap.get("display-name") != null) {
                itemMeta.displayName(Component.text(String.valueOf(metaMap.get("display-name"))));
            }
            if (metaMap.get("lore") instanceof List<?> lines) {
                List<Component> lore = new ArrayList<>();
                lines.forEach(line -> lore.add(Component.text(String.valueOf(line))));
                itemMeta.lore(lore);
            }
            if (metaMap.get("persistent-data") instanceof Map<?, ?> values) {
                values.forEach((key, value) -> {
                    String[] parts = String.valueOf(key).split(":", 2);
                    itemMeta.getPersistentDataContainer().set(new NamespacedKey(parts[0], parts[parts.length - 1]),
                            PersistentDataType.STRING, String.valueOf(value));
                });
            }
            stack.meta = itemMeta;
        }
        return stack;
    }
}
