/*
 * Shared palette of Adventure TextColor constants for plugin text, with lookups that map cigarette
 * type, quality and drying level to a color. Several constants are separate fields with the same
 * RGB value, for example GOLD, VINTAGE, PERFECT and WARNING, so editing one leaves the others
 * unchanged.
 */
package com.brarevik;

import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.DryingLevel;

import net.kyori.adventure.text.format.TextColor;

public final class BrarevikColors {
    /**
     * Private constructor so the class holds only static members and is never instantiated.
     */
    private BrarevikColors() {}

    public static final TextColor DARK        = TextColor.color(0x8B7355);
    public static final TextColor GOLD        = TextColor.color(0xC4A055);
    public static final TextColor SMOKE       = TextColor.color(0x9E9E9E);
    public static final TextColor EMBER       = TextColor.color(0xB85C38);
    public static final TextColor ASH         = TextColor.color(0x6B6B6B);
    public static final TextColor CHERRY      = TextColor.color(0xC2185B);
    public static final TextColor SPICE       = TextColor.color(0xBF360C);
    public static final TextColor HERBAL      = TextColor.color(0x558B2F);
    public static final TextColor SHADOW      = TextColor.color(0x37474F);
    public static final TextColor MINT        = TextColor.color(0x7BA68C);
    public static final TextColor COFFEE      = TextColor.color(0x6F4E37);
    public static final TextColor CARAMEL     = TextColor.color(0xC68E47);
    public static final TextColor VANILLA     = TextColor.color(0xD4C5A9);
    /**
     * Quality colors, returned by forQuality.
     */
    public static final TextColor STANDARD = TextColor.color(0x808080);
    public static final TextColor GOLDEN   = TextColor.color(0x8FAF7E);
    public static final TextColor BLUE     = TextColor.color(0x7E9AB0);
    public static final TextColor VINTAGE  = TextColor.color(0xC4A055);
    /**
     * Drying level colors, returned by forDrying.
     */
    public static final TextColor RAW        = TextColor.color(0x7A9E6B);
    public static final TextColor DAMP       = TextColor.color(0x9E9E6B);
    public static final TextColor DRIED      = TextColor.color(0xA68B5B);
    public static final TextColor PERFECT    = TextColor.color(0xC4A055);
    public static final TextColor OVERDRIED  = TextColor.color(0x8B4513);

    /**
     * Status colors for messages, set apart from the item colors above.
     */
    public static final TextColor SUCCESS = TextColor.color(0x8FAF7E);
    public static final TextColor WARNING = TextColor.color(0xC4A055);
    public static final TextColor ERROR   = TextColor.color(0xB85C38);
    public static final TextColor INFO    = TextColor.color(0x9E9E9E);

    /**
     * Delegates to the enum, so type colors live on CigaretteType rather than here; a null type
     * throws NullPointerException.
     */
    public static TextColor forType(CigaretteType type) {
        return type.getColor();
    }

    public static TextColor forQuality(CigaretteQuality quality) {
        // A switch expression with no default must cover every constant, so adding a
        // CigaretteQuality value stops this compiling until a case is added; a null quality throws
        // NullPointerException.
        return switch (quality) {
            case STANDARD -> STANDARD;
            case GOLDEN   -> GOLDEN;
            case BLUE     -> BLUE;
            case VINTAGE  -> VINTAGE;
        };
    }

    public static TextColor forDrying(DryingLevel level) {
        // Same exhaustive rule as forQuality: a new DryingLevel constant needs a case here before
        // the code compiles, and null throws.
        return switch (level) {
            case RAW       -> RAW;
            case DAMP      -> DAMP;
            case DRIED     -> DRIED;
            case PERFECT   -> PERFECT;
            case OVERDRIED -> OVERDRIED;
        };
    }
}
