// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandinItemCodec;
import standin.StandinItemMeta;

/**
 * A stack of items: type, amount and meta. getItemMeta() gives a copy and setItemMeta() stores a copy.
 * isSimilar compares type and meta; equals also compares the amount. A meta with nothing set counts as no meta.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandinItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    /** An empty stack (air, amount 0). */
    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** The meta's max stack size when it sets one, else the material's. */
    public int getMaxStackSize() {
        return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize();
    }

    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta (a fresh one when none is set); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : StandinItemMeta.forMaterial(type);
    }

    /** Stores a copy of the meta (converted to this type's kind); null clears it. False for air with a meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) return false;
        meta = normalize(((StandinItemMeta) itemMeta).copyFor(type));
        return true;
    }

    private static StandinItemMeta normalize(StandinItemMeta m) { return m == null || m.isEmpty() ? null : m; }

    public boolean containsEnchantment(Enchantment enchantment) { return meta != null && meta.hasEnchant(enchantment); }

    /** Same type and meta (the amount may differ). */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(meta, other.meta);
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }

    /** This stack's bytes; deserializeBytes gives back an equal stack. Throws IllegalArgumentException for an empty stack. */
    public byte[] serializeAsBytes() { return StandinItemCodec.encode(this); }

    public static ItemStack deserializeBytes(byte[] bytes) { return StandinItemCodec.decode(bytes); }

    /** Null and empty entries are kept (they come back as empty stacks). */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) { return StandinItemCodec.encodeAll(items); }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) { return StandinItemCodec.decodeAll(bytes); }
}
