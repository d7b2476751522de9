/*
 * Maps a tobacco type and a flavor to a FlavorHarmony. The built-in types use fixed profiles of
 * matched and clashed flavors, caravan has its own rule, and add-on types can register profiles by
 * name at runtime. A lookup checks matched before clashed and falls back to NEUTRAL.
 */
package com.brarevik.mechanic;

import com.brarevik.data.CigaretteType;
import com.brarevik.data.FlavorHarmony;
import com.brarevik.data.TobaccoType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Static compatibility table — flavor harmony depends only on (tobacco, flavor), never on player state. */
public final class TobaccoFlavorCompatibility {

    private TobaccoFlavorCompatibility() {
    }

    /**
     * A pair of flavor sets for one tobacco: the flavors it matches and the flavors it clashes
     * with.
     */
    private record Profile(Set<CigaretteType> matched, Set<CigaretteType> clashed) {
    }

    /** Profiles registered by add-ons, keyed by tobacco type name. */
    private static final Map<String, Profile> ADDON_PROFILES = new HashMap<>();

    /** Registers an add-on profile; rejects overlapping flavor sets and duplicate registrations. */
    public static void registerProfile(TobaccoType type, Set<CigaretteType> matched, Set<CigaretteType> clashed) {
        // A null type throws, and Set.copyOf rejects null sets or elements; it stores unmodifiable
        // copies, so later changes to the caller's sets have no effect.
        Objects.requireNonNull(type);
        Set<CigaretteType> positive = Set.copyOf(matched);
        Set<CigaretteType> negative = Set.copyOf(clashed);
        // A flavor may not be both matched and clashed.
        if (!Collections.disjoint(positive, negative))
            throw new IllegalArgumentException("Conflicting flavors");
        // putIfAbsent keeps the first registration for a name and rejects any later one.
        if (ADDON_PROFILES.putIfAbsent(type.name(), new Profile(positive, negative)) != null)
            throw new IllegalArgumentException("Profile already registered: " + type.name());
    }

    /**
     * Each built-in profile lists four matched flavors and four clashed flavors, with no flavor in
     * both.
     */
    private static final Profile VIRGINIA = new Profile(
            Set.of(CigaretteType.VANILLA, CigaretteType.CHERRY, CigaretteType.CARAMEL, CigaretteType.HERBAL),
            Set.of(CigaretteType.MINT, CigaretteType.COFFEE, CigaretteType.SPICE, CigaretteType.SHADOW));

    private static final Profile BURLEY = new Profile(
            Set.of(CigaretteType.COFFEE, CigaretteType.CARAMEL, CigaretteType.VANILLA, CigaretteType.CHERRY),
            Set.of(CigaretteType.MINT, CigaretteType.SPICE, CigaretteType.HERBAL, CigaretteType.SHADOW));

    private static final Profile ORIENTAL = new Profile(
            Set.of(CigaretteType.SPICE, CigaretteType.HERBAL, CigaretteType.MINT, CigaretteType.CHERRY),
            Set.of(CigaretteType.COFFEE, CigaretteType.CARAMEL, CigaretteType.VANILLA, CigaretteType.SHADOW));

    private static final Profile DARK_FIRED = new Profile(
            Set.of(CigaretteType.SHADOW, CigaretteType.SPICE, CigaretteType.CHERRY, CigaretteType.COFFEE),
            Set.of(CigaretteType.VANILLA, CigaretteType.CARAMEL, CigaretteType.MINT, CigaretteType.HERBAL));

    /** Caravan is keyed only by the equipped flavor. */
    public static FlavorHarmony evaluate(TobaccoType tobacco, CigaretteType flavor) {
        // A missing tobacco or flavor always gives NEUTRAL.
        if (tobacco == null || flavor == null)
            return FlavorHarmony.NEUTRAL;

        // Caravan never returns plain MATCHED or CLASHED; any flavor outside these four, for
        // example MINT, gives CARAVAN_CLASHED.
        if (tobacco == TobaccoType.CARAVAN) {
            return Set.of(CigaretteType.CARAMEL, CigaretteType.VANILLA,
                            CigaretteType.SPICE, CigaretteType.COFFEE).contains(flavor)
                    ? FlavorHarmony.CARAVAN_MATCHED
                    : FlavorHarmony.CARAVAN_CLASHED;
        }

        // Built-in names are matched before the add-on map, so a profile registered under one of
        // these names is stored but never read here.
        Profile profile = switch (tobacco.name()) {
            case "VIRGINIA" -> VIRGINIA;
            case "BURLEY" -> BURLEY;
            case "ORIENTAL" -> ORIENTAL;
            case "DARK_FIRED" -> DARK_FIRED;
            // Ancient has a small profile of its own.
            case "ANCIENT" -> new Profile(Set.of(CigaretteType.HERBAL, CigaretteType.VANILLA),
                    Set.of(CigaretteType.SHADOW, CigaretteType.SPICE));
            default -> ADDON_PROFILES.get(tobacco.name());
        };
        if (profile == null)
            return FlavorHarmony.NEUTRAL;
        // Example: BURLEY with COFFEE gives MATCHED, ORIENTAL with COFFEE gives CLASHED, and
        // ANCIENT with MINT is in neither set, so it gives NEUTRAL.
        if (profile.matched().contains(flavor))
            return FlavorHarmony.MATCHED;
        if (profile.clashed().contains(flavor))
            return FlavorHarmony.CLASHED;
        return FlavorHarmony.NEUTRAL;
    }
}
