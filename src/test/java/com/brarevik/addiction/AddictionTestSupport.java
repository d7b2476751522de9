/*
 * Helpers the addiction tests share on top of BrarevikTestBase: admin debug commands, tick
 * arithmetic aligned with the withdrawal check's timer, a scripted cigar smoke, and reflective
 * aging of per-player wall-clock maps. nextCheck only lands on a check while CHECK_TICKS matches
 * the configured period and the timer started at tick 0.
 */
package com.brarevik.addiction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarevik.BrarevikTestBase;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import standin.StandinPlayer;

/** Shared steps of the addiction tests: smoking as a player does, admin commands, the periodic check. */
abstract class AddictionTestSupport extends BrarevikTestBase {

    /**
     * Tests that change withdrawal-check-seconds cannot rely on nextCheck.
     */
    static final int CHECK_TICKS = 1200; // addiction.withdrawal-check-seconds (60) × 20

    void debug(StandinPlayer p, String args) {
        command(p, "brarevik debug " + args);
    }

    /** Ticks up to and including the next run of the withdrawal check (its timer started at tick 0). */
    void nextCheck() {
        // For example, at tick 1500, 1500 % 1200 = 300, so 900 ticks run and end at 2400; exactly
        // on a check, a full 1200 ticks run, never zero.
        server.tick((int) (CHECK_TICKS - server.currentTick() % CHECK_TICKS));
    }

    /** Gets one cigar by /brarevik give into the empty main hand, lights it from a torch and lets it burn down. */
    void smokeCigar(StandinPlayer p, String type, String quality) {
        // Slot 0 is emptied first so the given cigar lands in the main hand, with the torch in the
        // off hand to light it.
        p.getInventory().setHeldItemSlot(0);
        p.getInventory().setItemInMainHand(null);
        command(p, "brarevik give cigar " + type + " " + quality + " 1");
        p.getInventory().setItemInOffHand(new ItemStack(Material.TORCH));
        // The smoke count before lighting; a rise of exactly one is the proof the cigar burned.
        int total = data(p).getTotalSmoked();
        pause(2); // the puff cooldown counts wall-clock ms (tests that smoke twice set it to 1 ms)
        rightClick(p);
        // Waits for the configured lighting time, at least 5 ticks, plus 2.
        server.tick(Math.max(5, plugin.getConfigManager().getCigarLightingTicks()) + 2);
        assertTrue(data(p).getTotalSmoked() == total + 1, "the cigar was not smoked: " + p.actionBars());
    }

    /**
     * Moves a wall-clock time the plug-in keeps per player (ms) back, where no setter has it: the
     * rules count real minutes or seconds that a test cannot wait out.
     */
    @SuppressWarnings("unchecked")
    void age(Object owner, String field, StandinPlayer p, long ms) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            ((java.util.Map<java.util.UUID, Long>) f.get(owner)).computeIfPresent(p.getUniqueId(), (k, v) -> v - ms);
        } catch (ReflectiveOperationException e) {
            // A missing field or failed access fails the test.
            throw new AssertionError(e);
        }
    }

    /** Whether a line received is the text of one of the keys prefix1..prefixN. */
    boolean anyText(java.util.List<String> received, String prefix, int n) {
        for (int i = 1; i <= n; i++) {
            // text looks up the message text for a key, so lines are compared as the player
            // received them.
            if (received.contains(text(prefix + i))) return true;
        }
        return false;
    }

    /** A type the player likes (predisposition >= 0) other than SHADOW, whose own darkness would blur checks. */
    String likedType(StandinPlayer p) {
        debug(p, "predisposition");
        for (com.brarevik.data.CigaretteType t : com.brarevik.data.CigaretteType.values()) {
            if (data(p).getPredisposition(t) >= 0 && !t.name().equals("SHADOW")) return t.name().toLowerCase();
        }
        throw new AssertionError("no liked type");
    }
}
