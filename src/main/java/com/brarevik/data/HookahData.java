package com.brarevik.data;

/**
 * Data class for hookah/shisha state.
 * Loaded with either:
 * - A single CigaretteType (flavoring)
 * - A BlendData object (two-flavor blend)
 * Each puff depletes charges.
 */
public class HookahData {

    private CigaretteType flavorType;
    private BlendData blendData;
    private boolean hasWater = false;
    private int chargesLeft = 0;
    /**
     * Always 20: nothing shown changes it, and the fill methods use MAX_CHARGES.
     */
    private int maxCharges = MAX_CHARGES;

    public static final int MAX_CHARGES = 20;

    /** Check whether the hookah can puff (filled + has water + has charges) */
    public boolean isReady() {
        // Either a single flavour or a blend counts as loaded.
        return hasWater && chargesLeft > 0 && (flavorType != null || blendData != null);
    }

    /** Fill with tobacco type and reset charges */
    public void fill(CigaretteType type) {
        this.flavorType = type;
        this.blendData = null;
        // Refilling restores all 20 charges but does not add water.
        this.chargesLeft = MAX_CHARGES;
    }

    /** Fill with a blend and reset charges */
    public void fillBlend(BlendData blend) {
        this.flavorType = null;
        this.blendData = blend;
        this.chargesLeft = MAX_CHARGES;
    }

    /** Add water to the hookah */
    public void addWater() {
        this.hasWater = true;
    }

    /**
     * Take a puff: decrements charges.
     * Empties the hookah when charges are exhausted.
     */
    public void puff() {
        // Guards against a negative charge count.
        if (chargesLeft > 0) {
            chargesLeft--;
        }
        // When the bowl is empty, reset flavor and water
        if (chargesLeft <= 0) {
            flavorType = null;
            blendData = null;
            hasWater = false;
        }
    }

    /** Whether this hookah is loaded with a blend */
    public boolean isBlend() { return blendData != null; }

    public CigaretteType getFlavorType() { return flavorType; }
    public void setFlavorType(CigaretteType type) { this.flavorType = type; }
    public BlendData getBlendData() { return blendData; }
    public void setBlendData(BlendData data) { this.blendData = data; }
    public boolean hasWater() { return hasWater; }
    public void setHasWater(boolean water) { this.hasWater = water; }
    public int getChargesLeft() { return chargesLeft; }
    public void setChargesLeft(int charges) { this.chargesLeft = charges; }
    public int getMaxCharges() { return maxCharges; }

    /**
     * Serialization format: "waterState:chargesLeft:FLAVOR_NAME" or
     * "waterState:chargesLeft:BLEND:<blend data>"
     * waterState is "1" or "0". FLAVOR_NAME is "NONE" if empty.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append(hasWater ? "1" : "0").append(":");
        sb.append(chargesLeft).append(":");
        // The blend is checked first; if a flavour is also set through the setters, only the blend
        // is written.
        if (blendData != null) {
            sb.append("BLEND:").append(blendData.serialize());
        } else if (flavorType != null) {
            sb.append(flavorType.name());
        } else {
            sb.append("NONE");
        }
        return sb.toString();
    }

    public static HookahData deserialize(String data) {
        if (data == null || data.isEmpty()) return new HookahData();
        // A limit of 4 keeps the blend's own ':' separators inside parts[3]. E.g.
        // "1:12:BLEND:MINT:COFFEE:0.6" gives parts[3] = "MINT:COFFEE:0.6".
        String[] parts = data.split(":", 4);
        HookahData hd = new HookahData();
        try {
            hd.hasWater = parts[0].equals("1");
            hd.chargesLeft = Integer.parseInt(parts[1]);
            if (parts.length >= 3) {
                String flavor = parts[2];
                if (flavor.equals("BLEND") && parts.length >= 4) {
                    hd.blendData = BlendData.deserialize(parts[3]);
                } else if (!flavor.equals("NONE")) {
                    hd.flavorType = CigaretteType.valueOf(flavor);
                }
            }
        } catch (Exception ignored) {}
        return hd;
    }
}
