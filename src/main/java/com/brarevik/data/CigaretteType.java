/*
 * Builds an enum-like set of cigarette types that can grow at run time. Each instance takes the
 * next number from a static counter, and register() indexes it by its upper-cased id in insertion
 * order. values(), valueOf(), name() and ordinal() copy the enum API, so code such as BlendData's
 * parser can use these types as if they were enum constants. The eight built-in flavors are
 * registered by the static field initializers below.
 */
package com.brarevik.data;

import com.brarevik.BrarevikColors;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;

public class CigaretteType {
    private final String id;
    private final String displayName;
    private final TextColor color;
    private final Material rawMaterial;
    private final int textureOffset;
    private final int ordinal;

    /**
     * REGISTRY and nextOrdinal must stay declared above the built-in constants. Static
     * initializers run in textual order, and register() and the constructor use both fields.
     */
    private static final Map<String, CigaretteType> REGISTRY = new LinkedHashMap<>();
    private static int nextOrdinal = 0;

    public CigaretteType(String id, String displayName, TextColor color, Material rawMaterial, int textureOffset) {
        this.id = id.toUpperCase();
        this.displayName = displayName;
        this.color = color;
        this.rawMaterial = rawMaterial;
        this.textureOffset = textureOffset;
        // The number is taken at construction, not at registration. An instance rejected as a
        // duplicate still uses up a number, which leaves a gap in the ordinals.
        this.ordinal = nextOrdinal++;
    }

    public static CigaretteType register(CigaretteType type) {
        // putIfAbsent returns the entry already stored under that id, so a second type with the
        // same id throws and the first one is kept.
        if (REGISTRY.putIfAbsent(type.name(), type) != null) {
            throw new IllegalArgumentException("Cigarette type already registered: " + type.name());
        }
        return type;
    }

    public static Collection<CigaretteType> values() {
        // The view cannot be modified, but it does show types registered after it was obtained, in
        // their registration order.
        return Collections.unmodifiableCollection(REGISTRY.values());
    }

    public static CigaretteType valueOf(String name) {
        // Matching ignores case, so "mint" finds MINT. Unknown names throw
        // IllegalArgumentException, as Enum.valueOf does.
        CigaretteType type = REGISTRY.get(name.toUpperCase());
        if (type == null) throw new IllegalArgumentException("No enum constant " + name);
        return type;
    }

    public String name() { return id; }
    public int ordinal() { return ordinal; }
    public String getDisplayName() { return displayName; }
    public TextColor getColor() { return color; }
    public Material getRawMaterial() { return rawMaterial; }
    public int getTextureOffset() { return textureOffset; }

    /**
     * As the first instance constructed, MINT gets ordinal 0, and the following built-ins get 1
     * through 7 in declaration order.
     */
    public static final CigaretteType MINT =
            register(new CigaretteType("MINT", "Mint", BrarevikColors.MINT, Material.FERN, 0));

    public static final CigaretteType COFFEE =
            register(new CigaretteType("COFFEE", "Coffee", BrarevikColors.COFFEE, Material.COCOA_BEANS, 10));

    public static final CigaretteType CARAMEL =
            register(new CigaretteType("CARAMEL", "Caramel", BrarevikColors.CARAMEL, Material.HONEYCOMB, 20));

    public static final CigaretteType VANILLA =
            register(new CigaretteType("VANILLA", "Vanilla", BrarevikColors.VANILLA, Material.WHITE_DYE, 30));

    public static final CigaretteType CHERRY =
            register(new CigaretteType("CHERRY", "Cherry", BrarevikColors.CHERRY, Material.PINK_PETALS, 40));

    public static final CigaretteType SPICE =
            register(new CigaretteType("SPICE", "Spice", BrarevikColors.SPICE, Material.BLAZE_POWDER, 50));

    public static final CigaretteType HERBAL =
            register(new CigaretteType("HERBAL", "Herbal", BrarevikColors.HERBAL, Material.SPORE_BLOSSOM, 60));

    public static final CigaretteType SHADOW =
            register(new CigaretteType("SHADOW", "Shadow", BrarevikColors.SHADOW, Material.ECHO_SHARD, 70));
}
