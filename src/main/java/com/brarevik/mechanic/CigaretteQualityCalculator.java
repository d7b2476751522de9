/*
 * Turns the inputs of rolling a cigarette into a quality tier by adding up points and handing the
 * total to CigaretteQuality.fromPoints. One overload takes a tobacco type and passes on its
 * quality bonus, with 0 used when the type is null. A matched flavor harmony then raises the
 * resulting tier by one step.
 */
package com.brarevik.mechanic;

import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.FlavorHarmony;
import com.brarevik.data.TobaccoType;

/**
 * Calculates cigarette item quality from drying, cutting, leaf, mastery, and flavor.
 */
public final class CigaretteQualityCalculator {

    private CigaretteQualityCalculator() {
    }

    public static CigaretteQuality calculate(DryingLevel dryingLevel,
                                             int cutQuality,
                                             boolean eliteLeaf,
                                             TobaccoType leafType,
                                             double mastery,
                                             int flavorPredisposition,
                                             FlavorHarmony harmony) {
        double leafBonus = leafType != null ? leafType.getQualityBonus() : 0;
        return calculate(dryingLevel, cutQuality, eliteLeaf, leafBonus, mastery, flavorPredisposition, harmony);
    }

    public static CigaretteQuality calculate(DryingLevel dryingLevel,
                                             int cutQuality,
                                             boolean eliteLeaf,
                                             double leafQualityBonus,
                                             double mastery,
                                             int flavorPredisposition,
                                             FlavorHarmony harmony) {
        double points = 0.0;

        // A null drying level adds nothing, and cut quality is added as-is, including negative
        // values.
        if (dryingLevel != null) {
            points += dryingLevel.getQualityBonus();
        }

        points += cutQuality;

        if (eliteLeaf) {
            points += 2.0;
        }

        points += leafQualityBonus;
        // Mastery is clamped to 0..1 and scaled to at most 8 points: 0.5 gives 4.0, and 1.5 is
        // capped at 8.0.
        points += Math.max(0.0, Math.min(1.0, mastery)) * 8.0;
        // Each predisposition step is worth half a point, so -2 takes off 1.0 and 2 adds 1.0.
        points += flavorPredisposition * 0.5;

        CigaretteQuality quality = CigaretteQuality.fromPoints(points);
        return harmony == FlavorHarmony.MATCHED ? quality.upgrade() : quality;
    }
}
