/*
 * Drives cigar and pipe smoking through simulated players on a ticking test server, then checks
 * the resulting items, potion effects, action-bar and chat text, plugin events and saved player
 * data. Each test joins fresh players, puts items in the main and off hand with hold, clicks, and
 * advances server ticks so scheduled lighting work runs before it asserts. makeNeutral forces a
 * zero predisposition so durations are not scaled by a favourite or bad reaction. ticks reads the
 * remaining duration of an effect that must be present.
 */
package com.brarevik.smoking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.brarevik.api.BrarevikPuffEvent;
import com.brarevik.api.BrarevikTobaccoEvent;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.PipeData;
import com.brarevik.data.SmokeEffect;

import standin.StandinPlayer;

class CigarPipeTest extends SmokingTestSupport {

    /** Regenerates the predispositions (as /brarevik debug does) until the type is neutral. */
    private void makeNeutral(StandinPlayer p, CigaretteType type) {
        // The loop stops once predispositions exist and the given type reads 0, with a cap of 60
        // debug regenerations. The assertion after it fails the test if no draw in that many tries
        // gave 0.
        for (int i = 0; i < 60 && !(data(p).isPredispositionGenerated() && data(p).getPredisposition(type) == 0); i++) {
            command(p, "brarevik debug predisposition");
        }
        assertEquals(0, data(p).getPredisposition(type));
    }

    /**
     * A missing effect fails with the list of active effects rather than a null pointer, so the
     * failure shows what was applied instead.
     */
    private int ticks(StandinPlayer p, PotionEffectType type) {
        PotionEffect e = p.getPotionEffect(type);
        assertNotNull(e, type + " missing: " + p.getActivePotionEffects());
        return e.getDuration();
    }

    /** J20: a cigar lights over cigar-lighting-ticks, then is used up whole with 2.5× effects and slowness. */
    @Test
    void cigarLightsThenIsSmokedWhole() {
        StandinPlayer p = join("Steve");
        StandinPlayer friend = join("Alex");
        makeNeutral(p, CigaretteType.MINT);
        // Records tobacco-event actions and the marker "puff" in firing order, so one list
        // comparison checks both which events fired and that no puff event appeared.
        List<Object> events = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler void on(BrarevikTobaccoEvent e) { events.add(e.getAction()); }
            @EventHandler void on(BrarevikPuffEvent e) { events.add("puff"); }
        }, plugin);
        hold(p, giveKeepingInventory(p, "cigar mint standard 1"), flint());

        rightClick(p);
        assertTrue(plugin.getSmokingListener().isInAnimation(p.getUniqueId()));
        // After 59 ticks the cigar is still in hand with four of five bar segments filled. One
        // more tick, 60 in total, finishes lighting and the whole cigar is consumed at once.
        server.tick(59);
        assertTrue(items().isCigar(main(p)), "still lighting");
        assertTrue(bars(p).contains("[■■■■□] Lighting..."), bars(p));
        server.tick(1);
        assertEquals(Material.AIR, main(p).getType());

        SmokeEffect speed = plugin.getConfigManager().getSmokeEffects(CigaretteType.MINT).get(0);
        // Example: a 30 s base gives 30 × 20 × 2.5 = 1500 ticks. The delta of 3 absorbs ticks that
        // pass between applying the effect and reading it.
        assertEquals(speed.getBaseDuration() * 20 * 2.5, ticks(p, speed.getEffectType()), 3);
        assertEquals(600, ticks(p, PotionEffectType.SLOWNESS), 3);
        assertTrue(chat(p).contains("A heavy cigar. You slow down to enjoy it."), chat(p));
        assertEquals(1, data(p).getTotalSmoked());
        // 0.16 is twice the 0.08 a single neutral cigarette adds in the cigarette tests.
        assertEquals(0.16, data(p).getTolerance(CigaretteType.MINT), 1e-9);
        assertEquals(List.of(BrarevikTobaccoEvent.Action.CIGAR_SMOKED), events, "no puff event for a cigar");
        assertTrue(chat(friend).contains("Someone is smoking nearby."), "J28 for a cigar: " + chat(friend));
    }

    /** J20 rules: a slot change stops the lighting; water puts the cigar out; nothing is smoked either time. */
    @Test
    void cigarLightingStopsOnSlotChangeAndWater() {
        StandinPlayer p = join("Steve");
        fastPuffs();
        hold(p, giveKeepingInventory(p, "cigar coffee blue 1"), flint());
        rightClick(p);
        server.tick(20);
        // Switches from hotbar slot 0 to 1 after 20 ticks of lighting. The following 60 ticks are
        // more than the full lighting time, so the cigar still being held proves the lighting was
        // cancelled.
        fire(new PlayerItemHeldEvent(p, 0, 1));
        server.tick(60);
        assertTrue(items().isCigar(main(p)));
        assertFalse(plugin.getSmokingListener().isInAnimation(p.getUniqueId()));

        pause(2);
        rightClick(p);
        server.tick(10);
        // Entering water mid-lighting is caught within one tick. The cigar becomes extinguished
        // and, even after 60 dry ticks, is neither smoked nor gives slowness.
        p.setInWater(true);
        server.tick(1);
        assertTrue(bars(p).contains("Water put out the cigar while you lit it."), bars(p));
        assertTrue(items().isExtinguished(main(p)));
        p.setInWater(false);
        server.tick(60);
        assertTrue(items().isCigar(main(p)));
        assertEquals(0, data(p).getTotalSmoked());
        assertFalse(p.hasPotionEffect(PotionEffectType.SLOWNESS));
    }

    /** J23: cut tobacco packs the pipe; each click is a puff (3 s apart per player); the emptying puff counts as a smoke. */
    @Test
    void pipePacksAndIsSmokedInTurns() {
        StandinPlayer a = join("Steve");
        StandinPlayer b = join("Alex");
        StandinPlayer c = join("Bob");
        makeNeutral(a, CigaretteType.VANILLA);
        b.clearMessages();
        hold(a, giveKeepingInventory(a, "pipe"), giveKeepingInventory(a, "cut virginia rough"));

        // With cut tobacco in the off hand, the first click only packs: the tobacco is consumed,
        // and the pipe shows three charges and one less durability point.
        rightClick(a);
        assertTrue(chat(a).contains("Pipe packed: 3 charges."), chat(a));
        assertEquals(Material.AIR, off(a).getType());
        PipeData packed = items().getPipeData(main(a));
        assertEquals(3, packed.getChargesLeft());
        assertEquals(49, packed.getDurability());
        assertEquals(List.of("pipe_loaded"), modelStrings(main(a)));

        // The next click is the first puff. Charges go from 3 to 2, the model switches to burning,
        // and tolerance rises by 0.08.
        rightClick(a);
        assertTrue(bars(a).contains("Pipe: 2/3"), bars(a));
        assertEquals(List.of("pipe_burning"), modelStrings(main(a)));
        assertEquals(280, ticks(a, PotionEffectType.REGENERATION), 2); // 20 s × 0.7
        assertEquals(0.08, data(a).getTolerance(CigaretteType.VANILLA), 1e-9);
        assertTrue(chat(b).contains("Someone is smoking nearby."), chat(b));
        // An immediate second puff by the same player falls inside the per-player 3 s gap, so the
        // charge count stays at 2.
        rightClick(a);
        assertEquals(2, items().getPipeData(main(a)).getChargesLeft(), "3 s between puffs");

        // Passes the pipe item to each other player in turn and clears the previous holder's hand.
        // Because the cooldown is per player, b and c can puff at once, taking the charges from 2
        // to 1 to 0. The variable a is reassigned so each round takes the pipe from whoever last
        // held it.
        for (StandinPlayer next : List.of(b, c)) {
            next.getInventory().setItemInMainHand(main(a));
            a.getInventory().setItemInMainHand(null);
            rightClick(next);
            a = next;
        }
        assertTrue(bars(c).contains("The pipe is empty."), bars(c));
        assertEquals(List.of("pipe_empty"), modelStrings(main(c)));
        // Only the puff that empties the pipe counts as a finished smoke. c therefore has one
        // smoke while b, who took a middle puff, has none.
        assertEquals(1, data(c).getTotalSmoked());
        assertEquals(0.08, data(c).getTolerance(CigaretteType.VANILLA), 1e-9, "the emptying puff still applies the tobacco");
        assertTrue(data(c).getLastSmokeTime() > 0);
        assertEquals(0, data(b).getTotalSmoked());
    }

    /** J23 mistakes: no tobacco, a broken pipe; packing the last durability point breaks it (PIPE_BROKEN). */
    @Test
    void pipeNeedsTobaccoAndBreaks() {
        StandinPlayer p = join("Steve");
        hold(p, giveKeepingInventory(p, "pipe"), null);
        rightClick(p);
        assertTrue(chat(p).contains("Hold cut tobacco in your off hand to pack the pipe."), chat(p));

        // Packing a pipe with one durability point left drops it to 0, which awards the
        // broken-pipe achievement. The following click is refused, so the 5 packed charges stay
        // unused.
        hold(p, items().createPipeItem(new PipeData(1, 50)), giveKeepingInventory(p, "cut"));
        rightClick(p);
        assertEquals(0, items().getPipeData(main(p)).getDurability());
        assertTrue(hasAchievement(p, BrarevikAchievement.PIPE_BROKEN));
        rightClick(p);
        assertTrue(chat(p).contains("This pipe is broken."), chat(p));
        assertEquals(5, items().getPipeData(main(p)).getChargesLeft());
    }
}
