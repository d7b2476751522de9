// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.Locale;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;

/** Plain block data: only a material. Made by Material.createBlockData(). */
public class StandinBlockData implements BlockData {
    protected final Material material;

    public StandinBlockData(Material material) {
        this.material = Objects.requireNonNull(material, "material");
    }

    @Override public Material getMaterial() { return material; }

    @Override
    public String getAsString() {
        // Plain data has no properties here, so the string is only minecraft:<name>, whereas the
        // game's string also lists the states that block has.
        String props = properties();
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + (props.isEmpty() ? "" : "[" + props + "]");
    }

    protected String properties() { return ""; }

    @Override
    public StandinBlockData clone() {
        try {
            return (StandinBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsString().equals(((StandinBlockData) o).getAsString());
    }

    @Override public int hashCode() { return getAsString().hashCode(); }
    @Override public String toString() { return getAsString(); }

    /** Crop data with an age. */
    public static class AgeableData extends StandinBlockData implements Ageable {
        private final int maximumAge;
        private int age;

        public AgeableData(Material material, int age, int maximumAge) {
            super(material);
            this.maximumAge = maximumAge;
            setAge(age);
        }

        @Override public int getAge() { return age; }
        @Override public int getMaximumAge() { return maximumAge; }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > maximumAge)
                throw new IllegalArgumentException("age " + age + " out of 0.." + maximumAge + " for " + material);
            this.age = age;
        }

        @Override protected String properties() { return "age=" + age; }
        @Override public AgeableData clone() { return (AgeableData) super.clone(); }
    }

    /** Data of a block that can be lit. */
    public static class LightableData extends StandinBlockData implements Lightable {
        private boolean lit;

        public LightableData(Material material, boolean lit) {
            super(material);
            this.lit = lit;
        }

        @Override public boolean isLit() { return lit; }
        @Override public void setLit(boolean lit) { this.lit = lit; }
        /**
         * Only the lit state is written (lit=false), whereas the game's string also lists a
         * block's other states, such as a furnace's facing.
         */
        @Override protected String properties() { return "lit=" + lit; }
        @Override public LightableData clone() { return (LightableData) super.clone(); }
    }
}
