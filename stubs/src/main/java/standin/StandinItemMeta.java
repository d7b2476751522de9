// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionType;

/**
 * Item meta in memory. forMaterial picks the kind: Potion for potion items, Damage for items with durability,
 * this class otherwise. Equal when of the same kind with equal fields (PDC contents included).
 */
public class StandinItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private ModelData modelData;
    private Integer maxStackSize;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private StandinPersistentDataContainer pdc = new StandinPersistentDataContainer();

    /** A fresh meta of the kind that fits the material; null for air. */
    public static StandinItemMeta forMaterial(Material material) {
        if (material == null || material.isAir()) return null;
        // Only POTION gets potion meta here, while in Bukkit splash potions, lingering potions and
        // tipped arrows use PotionMeta too, so those items get plain or damage meta in this stub.
        if (material == Material.POTION) return new Potion();
        // Only items with durability get a Damageable meta here, whereas in CraftBukkit every item
        // meta implements Damageable, so a cast to Damageable fails for other items in this stub.
        if (material.getMaxDurability() > 0) return new Damage();
        return new StandinItemMeta();
    }

    /** A copy of this meta as the kind that fits the material (fields the other kind lacks are dropped). */
    public StandinItemMeta copyFor(Material material) {
        StandinItemMeta target = forMaterial(material);
        if (target != null) copyInto(target);
        return target;
    }

    protected StandinItemMeta blank() { return new StandinItemMeta(); }

    protected void copyInto(StandinItemMeta t) {
        t.displayName = displayName;
        t.lore = lore == null ? null : new ArrayList<>(lore);
        t.modelData = modelData == null ? null : modelData.copy();
        t.maxStackSize = maxStackSize;
        t.enchants.clear();
        t.enchants.putAll(enchants);
        t.pdc = pdc.copy();
    }

    @Override
    public StandinItemMeta clone() {
        StandinItemMeta t = blank();
        copyInto(t);
        return t;
    }

    /** True when nothing is set (such a meta is the same as no meta). */
    public boolean isEmpty() {
        return displayName == null && lore == null && modelData == null && maxStackSize == null && enchants.isEmpty() && pdc.isEmpty();
    }

    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }

    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lore) {
        if (lore != null) for (Component line : lore) if (line == null) throw new IllegalArgumentException("lore must not contain null");
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override public CustomModelDataComponent getCustomModelDataComponent() { return modelData == null ? new ModelData() : modelData.copy(); }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        // Only the strings and floats of the component are kept; its flags and colors, which
        // Bukkit's CustomModelDataComponent also carries, are dropped, and a component holding
        // only those counts as empty and clears the model data.
        if (component == null || component.getStrings().isEmpty() && component.getFloats().isEmpty()) {
            modelData = null;
        } else {
            modelData = new ModelData();
            modelData.setStrings(component.getStrings());
            modelData.setFloats(component.getFloats());
        }
    }

    @Override
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) throw new IllegalArgumentException("Max stack size must be 1..99: " + max);
        maxStackSize = max;
    }

    public int getMaxStackSize() {
        if (maxStackSize == null) throw new IllegalStateException("No max stack size set; check hasMaxStackSize()");
        return maxStackSize;
    }

    public boolean hasMaxStackSize() { return maxStackSize != null; }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public boolean hasEnchant(Enchantment enchantment) { return enchants.containsKey(enchantment); }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        StandinItemMeta m = (StandinItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && Objects.equals(modelData, m.modelData)
                && Objects.equals(maxStackSize, m.maxStackSize) && enchants.equals(m.enchants) && pdc.equals(m.pdc);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, modelData, maxStackSize, enchants, pdc); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + (displayName == null ? null : StandinItemCodec.plain(displayName))
                + ", lore=" + (lore == null ? null : lore.stream().map(StandinItemCodec::plain).toList())
                + ", model=" + modelData + ", maxStack=" + maxStackSize + ", enchants=" + enchants + ", pdc=" + pdc + extraString() + "}";
    }

    protected String extraString() { return ""; }

    /** Writes every field (the kind comes from the item's material). */
    void write(DataOutputStream out) throws IOException {
        StandinItemCodec.writeOptComponent(out, displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (Component c : lore) StandinItemCodec.writeComponent(out, c);
        out.writeBoolean(modelData != null);
        if (modelData != null) {
            out.writeInt(modelData.strings.size());
            for (String s : modelData.strings) StandinItemCodec.writeString(out, s);
            out.writeInt(modelData.floats.size());
            for (Float f : modelData.floats) out.writeFloat(f);
        }
        out.writeBoolean(maxStackSize != null);
        if (maxStackSize != null) out.writeInt(maxStackSize);
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            StandinItemCodec.writeString(out, e.getKey().getKey().asString());
            out.writeInt(e.getValue());
        }
        pdc.write(out);
        writeExtra(out);
    }

    /** Reads what write() wrote into this fresh meta. */
    void read(DataInputStream in) throws IOException {
        displayName = StandinItemCodec.readOptComponent(in);
        int n = in.readInt();
        if (n >= 0) {
            lore = new ArrayList<>();
            for (int i = 0; i < n; i++) lore.add(StandinItemCodec.readComponent(in));
        }
        if (in.readBoolean()) {
            modelData = new ModelData();
            int s = StandinItemCodec.readLength(in);
            for (int i = 0; i < s; i++) modelData.strings.add(StandinItemCodec.readString(in));
            int f = StandinItemCodec.readLength(in);
            for (int i = 0; i < f; i++) modelData.floats.add(in.readFloat());
        }
        if (in.readBoolean()) maxStackSize = in.readInt();
        int e = StandinItemCodec.readLength(in);
        for (int i = 0; i < e; i++) {
            String key = StandinItemCodec.readString(in);
            Enchantment ench = Registry.ENCHANTMENT.get(NamespacedKey.fromString(key));
            if (ench == null) throw new IOException("Unknown enchantment " + key);
            enchants.put(ench, in.readInt());
        }
        pdc.read(in);
        readExtra(in);
    }

    protected void writeExtra(DataOutputStream out) throws IOException { }
    protected void readExtra(DataInputStream in) throws IOException { }

    /** Meta of an item with durability. */
    public static class Damage extends StandinItemMeta implements Damageable {
        private int damage;

        @Override public int getDamage() { return damage; }
        @Override public void setDamage(int damage) { this.damage = Math.max(0, damage); }
        @Override public boolean isEmpty() { return super.isEmpty() && damage == 0; }
        @Override protected StandinItemMeta blank() { return new Damage(); }
        @Override public Damage clone() { return (Damage) super.clone(); }

        @Override
        protected void copyInto(StandinItemMeta t) {
            super.copyInto(t);
            if (t instanceof Damage d) d.damage = damage;
        }

        @Override public boolean equals(Object o) { return super.equals(o) && ((Damage) o).damage == damage; }
        @Override public int hashCode() { return 31 * super.hashCode() + damage; }
        @Override protected String extraString() { return ", damage=" + damage; }
        @Override protected void writeExtra(DataOutputStream out) throws IOException { out.writeInt(damage); }
        @Override protected void readExtra(DataInputStream in) throws IOException { damage = in.readInt(); }
    }

    /** Meta of a potion item. */
    public static class Potion extends StandinItemMeta implements PotionMeta {
        private PotionType baseType;
        private Color color;

        @Override public void setBasePotionType(PotionType type) { baseType = type; }
        @Override public boolean isEmpty() { return super.isEmpty() && baseType == null && color == null; }
        @Override protected StandinItemMeta blank() { return new Potion(); }
        @Override public Potion clone() { return (Potion) super.clone(); }

        @Override
        protected void copyInto(StandinItemMeta t) {
            super.copyInto(t);
            if (t instanceof Potion p) {
                p.baseType = baseType;
                p.color = color;
            }
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && ((Potion) o).baseType == baseType && Objects.equals(((Potion) o).color, color);
        }

        @Override public int hashCode() { return Objects.hash(super.hashCode(), baseType, color); }
        @Override protected String extraString() { return ", base=" + baseType + ", color=" + color; }

        @Override
        protected void writeExtra(DataOutputStream out) throws IOException {
            StandinItemCodec.writeOptString(out, baseType == null ? null : baseType.name());
            out.writeInt(color == null ? -1 : color.asRGB());
        }

        @Override
        protected void readExtra(DataInputStream in) throws IOException {
            String base = StandinItemCodec.readOptString(in);
            try {
                baseType = base == null ? null : PotionType.valueOf(base);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown potion type " + base);
            }
            int rgb = in.readInt();
            color = rgb < 0 ? null : Color.fromRGB(rgb);
        }
    }

    /** A custom model data component (strings and floats). */
    public static final class ModelData implements CustomModelDataComponent {
        private final List<String> strings = new ArrayList<>();
        private final List<Float> floats = new ArrayList<>();

        @Override public List<String> getStrings() { return new ArrayList<>(strings); }
        @Override public List<Float> getFloats() { return new ArrayList<>(floats); }

        @Override
        public void setStrings(List<String> values) {
            strings.clear();
            if (values != null) strings.addAll(values);
        }

        public void setFloats(List<Float> values) {
            floats.clear();
            if (values != null) floats.addAll(values);
        }

        ModelData copy() {
            ModelData d = new ModelData();
            d.strings.addAll(strings);
            d.floats.addAll(floats);
            return d;
        }

        @Override public boolean equals(Object o) { return o instanceof ModelData d && strings.equals(d.strings) && floats.equals(d.floats); }
        @Override public int hashCode() { return Objects.hash(strings, floats); }
        @Override public String toString() { return "{strings=" + strings + ", floats=" + floats + "}"; }
    }
}
