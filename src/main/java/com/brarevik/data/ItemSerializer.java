/*
 * Converts Bukkit ItemStacks and ItemStack arrays to and from Base64 text for storage, with a
 * version prefix written in front of the encoded bytes. The deserializers check that prefix first.
 * When it is absent, they treat the whole string as Base64 of an older Bukkit object stream and
 * pass it to the legacy helpers. No method throws on bad input: each failure is logged through
 * logger() and becomes an empty string, null or an empty array. Null input maps to the same
 * values, so an empty string from serialize round-trips to null or to an empty array.
 */
package com.brarevik.data;

import com.brarevik.Brarevik;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;

public class ItemSerializer {

    /**
     * The two prefixes differ at their third character, so neither passes the other's startsWith
     * check. Standard Base64 has no colon, so unprefixed legacy text never matches either prefix.
     */
    private static final String ITEM_PREFIX = "v2:";
    private static final String ARRAY_PREFIX = "v2a:";

    /**
     * Uses the plugin's logger when Brarevik.getInstance() returns an instance, and otherwise a
     * JDK logger named after this class, so the failure paths can always log.
     */
    private static Logger logger() {
        Brarevik plugin = Brarevik.getInstance();
        return plugin != null ? plugin.getLogger() : Logger.getLogger(ItemSerializer.class.getName());
    }

    /**
     * Serialize a single ItemStack to a prefixed Base64 string.
     */
    public static String serialize(ItemStack item) {
        // Null gives an empty string, the same result as a failed encode, and deserialize maps
        // that back to null.
        if (item == null) return "";
        try {
            return ITEM_PREFIX + Base64.getEncoder()
                    .encodeToString(item.serializeAsBytes());
        } catch (Exception e) {
            logger().log(Level.SEVERE, "Failed to serialize item", e);
            return "";
        }
    }

    /**
     * Deserialize a Base64 string back to a single ItemStack.
     * Supports both new (v2:) and legacy (BukkitObjectOutputStream) formats.
     */
    public static ItemStack deserialize(String data) {
        if (data == null || data.isEmpty()) return null;

        // Only the text after the prefix is Base64, so the substring skips the three prefix
        // characters before decoding.
        if (data.startsWith(ITEM_PREFIX)) {
            try {
                return ItemStack.deserializeBytes(Base64.getDecoder().decode(data.substring(ITEM_PREFIX.length())));
            } catch (Exception e) {
                logger().log(Level.SEVERE, "Failed to deserialize item", e);
                return null;
            }
        }

        // Fallback: try legacy BukkitObjectInputStream format
        return deserializeLegacy(data);
    }

    /**
     * Serialize an array of ItemStacks to a prefixed Base64 string.
     */
    public static String serializeArray(ItemStack[] items) {
        if (items == null) return "";
        try {
            return ARRAY_PREFIX + Base64.getEncoder()
                    .encodeToString(ItemStack.serializeItemsAsBytes(items));
        } catch (Exception e) {
            logger().log(Level.SEVERE, "Failed to serialize item array", e);
            return "";
        }
    }

    /**
     * Deserialize a Base64 string back to an array of ItemStacks.
     * Supports both new (v2a:) and legacy (BukkitObjectInputStream) formats.
     */
    public static ItemStack[] deserializeArray(String data) {
        // Returns a fresh zero-length array rather than null, so callers can loop over the result
        // without a null check.
        if (data == null || data.isEmpty()) return new ItemStack[0];

        if (data.startsWith(ARRAY_PREFIX)) {
            try {
                ItemStack[] items = ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(data.substring(ARRAY_PREFIX.length())));
                // Empty stacks in the decoded array are replaced with null, so callers can treat
                // null as the only marker of an empty slot.
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null && items[i].isEmpty()) items[i] = null;
                }
                return items;
            } catch (Exception e) {
                logger().log(Level.SEVERE, "Failed to deserialize item array", e);
                return new ItemStack[0];
            }
        }

        // Fallback: try legacy BukkitObjectInputStream format
        return deserializeArrayLegacy(data);
    }

    // ---- Legacy deserialization (read-only fallback for old Bukkit object stream data) ----

    @SuppressWarnings("deprecation")
    private static ItemStack deserializeLegacy(String data) {
        // Legacy single-item data is plain Base64 of a BukkitObjectInputStream holding one
        // ItemStack object; any decode, read or cast failure is logged and returns null.
        try {
            java.io.ByteArrayInputStream inputStream = new java.io.ByteArrayInputStream(
                    Base64.getDecoder().decode(data));
            org.bukkit.util.io.BukkitObjectInputStream dataInput =
                    new org.bukkit.util.io.BukkitObjectInputStream(inputStream);
            ItemStack item = (ItemStack) dataInput.readObject();
            dataInput.close();
            return item;
        } catch (Exception e) {
            logger().log(Level.SEVERE, "Failed to deserialize legacy item", e);
            return null;
        }
    }

    /**
     * Legacy array data is an int count followed by that many ItemStack objects; a negative count
     * or a stream that ends early throws and yields an empty array.
     */
    @SuppressWarnings("deprecation")
    private static ItemStack[] deserializeArrayLegacy(String data) {
        try {
            java.io.ByteArrayInputStream inputStream = new java.io.ByteArrayInputStream(
                    Base64.getDecoder().decode(data));
            org.bukkit.util.io.BukkitObjectInputStream dataInput =
                    new org.bukkit.util.io.BukkitObjectInputStream(inputStream);
            int length = dataInput.readInt();
            ItemStack[] items = new ItemStack[length];
            for (int i = 0; i < length; i++) {
                items[i] = (ItemStack) dataInput.readObject();
            }
            dataInput.close();
            return items;
        } catch (Exception e) {
            logger().log(Level.SEVERE, "Failed to deserialize legacy item array", e);
            return new ItemStack[0];
        }
    }
}
