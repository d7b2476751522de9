/*
 * Holds the state of one pipe: what it is loaded with, how many charges remain out of how many it
 * was loaded with, and its durability. A pipe is loaded either with a single CigaretteType through
 * load or with a BlendData through loadBlend, and each call clears the other. puff spends charges
 * and drops the load when they reach zero. serialize and deserialize convert this state to a
 * colon-separated string and back; unparsable input usually becomes an unloaded pipe at default
 * durability.
 */
package com.brarevik.data;

public class PipeData {
    private CigaretteType loadedType = null;
    private BlendData blendData = null;  // Set when a blend is loaded
    /**
     * chargesLeft counts down with each puff while maxCharges keeps the amount that was loaded,
     * and both are saved and restored.
     */
    private int chargesLeft = 0;
    private int maxCharges = 0;
    private int durability;
    private int maxDurability;

    public static final int MAX_CHARGES = 5;
    public static final int DEFAULT_MAX_DURABILITY = 50;

    public PipeData(int durability, int maxDurability) {
        this.durability = durability;
        this.maxDurability = maxDurability;
    }

    /**
     * Sets both charge counters to the given amount and clears any blend, so a pipe never holds a
     * type and a blend at once.
     */
    public void load(CigaretteType type, int charges) {
        this.loadedType = type;
        this.blendData = null;
        this.chargesLeft = charges;
        this.maxCharges = charges;
    }

    public void loadBlend(BlendData blend, int charges) {
        this.loadedType = null;
        this.blendData = blend;
        this.chargesLeft = charges;
        this.maxCharges = charges;
    }

    /**
     * Looks only at the charge count, not at what is loaded; after puff drops a load, isEmpty is
     * true and isLoaded is false.
     */
    public boolean isEmpty() {
        return chargesLeft <= 0;
    }

    public boolean isLoaded() {
        return loadedType != null || blendData != null;
    }

    /**
     * Never goes below zero, and at zero the load is dropped while maxCharges keeps its value.
     * Example: with 1 charge left, a puff leaves 0 and clears both loadedType and blendData.
     */
    public void puff() {
        if (chargesLeft > 0) {
            chargesLeft--;
        }
        if (chargesLeft <= 0) {
            loadedType = null;
            blendData = null;
        }
    }

    /**
     * Has no lower bound, so durability can fall below zero; isBroken counts every value at or
     * under zero as broken.
     */
    public void useDurability() {
        durability--;
    }

    public boolean isBroken() {
        return durability <= 0;
    }

    public CigaretteType getLoadedType() {
        return loadedType;
    }

    public BlendData getBlendData() {
        return blendData;
    }

    public int getChargesLeft() {
        return chargesLeft;
    }

    public int getMaxCharges() {
        return maxCharges;
    }

    public int getDurability() {
        return durability;
    }

    public int getMaxDurability() {
        return maxDurability;
    }

    public boolean isBlend() {
        return blendData != null;
    }

    // Serialization for storage
    public String serialize() {
        // Format: TYPE:charges:maxCharges:durability:maxDurability
        // Blend format: BLEND:<blendData>:charges:maxCharges:durability:maxDurability
        if (blendData != null) {
            // The blend's own serialized text sits between BLEND and the counters, and deserialize
            // expects it to split into exactly three colon-separated fields.
            return "BLEND:" + blendData.serialize() + ":" + chargesLeft + ":" + maxCharges +
                   ":" + durability + ":" + maxDurability;
        }
        // An unloaded pipe is written with type EMPTY, for example EMPTY:0:0:40:50 for durability
        // 40 of 50.
        String type = loadedType != null ? loadedType.name() : "EMPTY";
        return type + ":" + chargesLeft + ":" + maxCharges + ":" + durability + ":" + maxDurability;
    }

    public static PipeData deserialize(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        // Splitting on every colon means the blend branch needs 8 parts: BLEND, three blend fields
        // and four numbers. A BLEND line with fewer parts is tried as the single-type format
        // instead.
        String[] parts = data.split(":");
        try {
            // Check for blend format
            if (parts[0].equals("BLEND") && parts.length >= 8) {
                // Blend data occupies parts[1] through parts[3]
                BlendData blend = BlendData.deserialize(parts[1] + ":" + parts[2] + ":" + parts[3]);
                // An unreadable blend returns null, while other parse errors give a default pipe.
                if (blend == null) {
                    return null;
                }
                int charges = Integer.parseInt(parts[4]);
                int maxCharges = Integer.parseInt(parts[5]);
                int dur = Integer.parseInt(parts[6]);
                int maxDur = Integer.parseInt(parts[7]);

                PipeData pd = new PipeData(dur, maxDur);
                // loadBlend sets both counters to maxCharges, and chargesLeft is then overwritten,
                // so both saved values are restored.
                pd.loadBlend(blend, maxCharges);
                pd.chargesLeft = charges;
                return pd;
            }

            // Regular single-type format
            if (parts.length >= 5) {
                String type = parts[0];
                int charges = Integer.parseInt(parts[1]);
                int maxCharges = Integer.parseInt(parts[2]);
                int dur = Integer.parseInt(parts[3]);
                int maxDur = Integer.parseInt(parts[4]);

                PipeData pd = new PipeData(dur, maxDur);
                // EMPTY or zero saved charges leaves the pipe unloaded with both counters at 0,
                // dropping the saved maxCharges; an unknown type name makes valueOf throw.
                if (!type.equals("EMPTY") && charges > 0) {
                    pd.load(CigaretteType.valueOf(type), maxCharges);
                    pd.chargesLeft = charges;
                }
                return pd;
            }
        } catch (Exception ignored) {
        }
        // Reached when a number or type fails to parse or there are fewer than five parts: a
        // fresh, unloaded pipe at 50 of 50 durability.
        return new PipeData(DEFAULT_MAX_DURABILITY, DEFAULT_MAX_DURABILITY);
    }
}
