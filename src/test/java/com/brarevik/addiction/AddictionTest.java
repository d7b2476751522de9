/*
 * Drives the addiction rules through a simulated server: players join, smoke cigars, receive debug
 * commands and sit through the periodic withdrawal check. The tests then read back scores, stages,
 * chat, sounds, potion effects and saved data. Shared steps come from AddictionTestSupport, which
 * schedules checks by tick arithmetic on CHECK_TICKS, so every expected decay here assumes the
 * default 60-second check. The Changes listener records addiction-change events, so a test can
 * compare old and new scores. Point gains carry a random 0.8–1.2 factor, so those assertions check
 * ranges built from the multipliers rather than exact values.
 */
package com.brarevik.addiction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarevik.api.BrarevikAPI;
import com.brarevik.api.BrarevikAddictionChangeEvent;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** J29 build-up, J30 periodic withdrawal check, J31 AFK penalties, J32 stress; the rules under them. */
class AddictionTest extends AddictionTestSupport {

    /** Score decay of one 60 s check with the default stage-4 threshold 70 and quit-time 4 h. */
    static final double DECAY = 70.0 / 16.0 / 60.0;

    /**
     * Collects every BrarevikAddictionChangeEvent in firing order and never clears them, so index
     * 0 is the first change after registration.
     */
    public static class Changes implements Listener {
        final List<BrarevikAddictionChangeEvent> events = new ArrayList<>();

        @EventHandler
        public void on(BrarevikAddictionChangeEvent e) {
            events.add(e);
        }
    }

    /**
     * Must be called before the action whose events are wanted, because events fired earlier are
     * never seen.
     */
    Changes listen() {
        Changes c = new Changes();
        server.getPluginManager().registerEvents(c, plugin);
        return c;
    }

    @Test
    void smokingBuildsPhysicalAddictionUpToAStage() {
        StandinPlayer steve = join("Steve");
        Changes changes = listen();
        // Shortens the puff cooldown so two cigars can be smoked back to back.
        fastPuffs();

        smokeCigar(steve, "mint", "vintage");
        PlayerData d = data(steve);
        double first = d.getPhysicalScore();
        // VINTAGE 4 × first of the session 1.0 × 0.8–1.2
        assertTrue(first >= 3.2 - 1e-9 && first <= 4.8 + 1e-9, "first smoke: " + first);
        // 3.2–4.8 stays under the stage-1 threshold 5, so no stage is reached yet, and exactly one
        // change event goes from 0 to the new score.
        assertEquals(0, d.getPhysicalStage());
        assertEquals(1, changes.events.size());
        assertEquals(0.0, changes.events.get(0).getOldPhysical());
        assertEquals(first, changes.events.get(0).getPhysical());
        assertEquals(steve.getUniqueId(), changes.events.get(0).getPlayerId());

        smokeCigar(steve, "mint", "vintage");
        double second = d.getPhysicalScore() - first;
        // second of the session within 2 h: × 1.3
        assertTrue(second >= 4.16 - 1e-9 && second <= 6.24 + 1e-9, "second smoke: " + second);
        // The total is at least 3.2 + 4.16 = 7.36 and at most 4.8 + 6.24 = 11.04, between
        // thresholds 5 and 15, so the stage is exactly 1; reaching it sends the message and the
        // heartbeat sound.
        assertEquals(1, d.getPhysicalStage());
        assertTrue(chat(steve).contains("Your body starts to expect nicotine."), chat(steve));
        assertTrue(steve.sounds().stream().anyMatch(s -> s.sound() == org.bukkit.Sound.ENTITY_WARDEN_HEARTBEAT));
        // psychological: predisposition 0.2–1.8 × streak 1–2 (0.7) × 0.8–1.2, below stage 1
        assertTrue(d.getPsychologicalScore() > 0 && d.getPsychologicalScore() < 5);

        double physical = d.getPhysicalScore();
        UUID id = steve.getUniqueId();
        // The restart reloads data from storage by UUID; score, stage and smoke count must survive
        // the round trip.
        restart();
        PlayerData saved = plugin.getPlayerDataManager().getData(id);
        assertEquals(physical, saved.getPhysicalScore(), 1e-9);
        assertEquals(1, saved.getPhysicalStage());
        assertEquals(2, saved.getTotalSmoked());
    }

    @Test
    void pointsAreReinforcedInWithdrawalAndCappedAtTheTopThreshold() {
        StandinPlayer steve = join("Steve");
        fastPuffs();
        String type = likedType(steve);
        PlayerData d = data(steve);
        // Turns the predisposition level into the point multiplier the bounds use: 0 → 1.0, 1 →
        // 1.3, any other level → 1.8; likedType only returns non-negative levels.
        double pred = switch (d.getPredisposition(CigaretteType.valueOf(type.toUpperCase()))) {
            case 0 -> 1.0;
            case 1 -> 1.3;
            default -> 1.8;
        };
        debug(steve, "withdrawal 2"); // scores 15, last smoke an hour ago: out of grace, in withdrawal

        smokeCigar(steve, type, "standard");
        // Debug set both scores to 15, so the difference is this smoke's points; 1.6 × 0.7 = 1.12
        // is the combined factor in the bounds.
        double inWithdrawal = d.getPsychologicalScore() - 15;
        // predisposition × 1.6 (withdrawal) × 0.7 (streak 1) × 0.8–1.2
        assertTrue(inWithdrawal >= pred * 1.12 * 0.8 - 1e-9 && inWithdrawal <= pred * 1.12 * 1.2 + 1e-9,
                "psychological points in withdrawal: " + inWithdrawal + " for multiplier " + pred);
        // A standard cigarette adds 1 × 0.8–1.2 physical points here, with no withdrawal boost.
        double physical = d.getPhysicalScore() - 15;
        assertTrue(physical >= 0.8 - 1e-9 && physical <= 1.2 + 1e-9, "physical: " + physical);

        double before = d.getPsychologicalScore();
        smokeCigar(steve, type, "standard"); // just smoked: in grace, no reinforcement
        double inGrace = d.getPsychologicalScore() - before;
        assertTrue(inGrace >= pred * 0.7 * 0.8 - 1e-9 && inGrace <= pred * 0.7 * 1.2 + 1e-9, "in grace: " + inGrace);

        // Both scores start at the top threshold 70, and the vintage smoke leaves them at exactly
        // 70, so gains are capped there.
        debug(steve, "withdrawal 4");
        smokeCigar(steve, type, "vintage");
        assertEquals(70.0, d.getPhysicalScore());
        assertEquals(70.0, d.getPsychologicalScore());
    }

    @Test
    void withdrawalCheckSendsWavesDecaysToleranceAndCountsSoberTime() {
        StandinPlayer steve = join("Steve");
        Changes changes = listen();
        debug(steve, "withdrawal 4");
        debug(steve, "tolerance 0.5");
        debug(steve, "sober 1"); // 3600 s
        PlayerData d = data(steve);

        // One check out of grace lowers physical by DECAY and psychological by 1.2 × DECAY. Both
        // fall just under 70, so the stage drops from 4 to 3 and a change event from 70 is fired.
        nextCheck();
        assertEquals(70 - DECAY, d.getPhysicalScore(), 1e-9);
        assertEquals(70 - 1.2 * DECAY, d.getPsychologicalScore(), 1e-9);
        assertEquals(3, d.getAddictionStage());
        assertEquals(70.0, changes.events.get(0).getOldPhysical());
        String chat = chat(steve);
        assertTrue(chat.contains("The craving eases a little."), chat);
        // stage-3 wave: slowness, weakness and mining fatigue for 20 s, and a heavy craving line
        for (PotionEffectType t : List.of(PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS, PotionEffectType.MINING_FATIGUE)) {
            assertNotNull(steve.getPotionEffect(t), t.toString());
            assertEquals(0, steve.getPotionEffect(t).getAmplifier());
        }
        assertTrue(anyText(steve.messages(), "craving_heavy_", 8), chat);
        assertEquals(60, d.getOnlineSoberSeconds()); // reset by the stage drop, then this check's 60 s
        // Tolerance loses 0.01 per 60 checks, that is 0.01/60 per check. MINT and SHADOW are both
        // read and show the same value.
        double tolDecay = 0.01 / 60.0;
        assertEquals(0.5 - tolDecay, d.getTolerance(CigaretteType.MINT), 1e-9);

        // 70 − 2 × DECAY is still above 35, so the stage does not drop again and sober seconds
        // keep adding up to 120.
        nextCheck();
        assertEquals(3, d.getAddictionStage());
        assertEquals(120, d.getOnlineSoberSeconds());
        assertEquals(0.5 - 2 * tolDecay, d.getTolerance(CigaretteType.SHADOW), 1e-9);
        assertEquals(70 - 2 * DECAY, d.getPhysicalScore(), 1e-9);
    }

    @Test
    void aScoreJustUnderAThresholdDropsOneStage() {
        StandinPlayer steve = join("Steve");
        PlayerData d = data(steve);
        // A long slowness effect is added so the test can see stage 0 remove it.
        steve.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100_000, 0));
        // 5.0 is the stage-1 threshold; one check's decay takes it to just under 5, which is stage
        // 0.
        debug(steve, "withdrawal 1"); // scores 5.0
        nextCheck();
        assertEquals(0, d.getAddictionStage());
        assertTrue(chat(steve).contains("The craving is gone. You are free."), chat(steve));
        assertFalse(steve.hasPotionEffect(PotionEffectType.SLOWNESS)); // stage 0 clears the debuffs

        // Indexed by stage: each entry is the lowest score of that stage, the value the debug
        // command sets.
        int[] thresholds = {0, 5, 15, 35, 70};
        for (int stage = 2; stage <= 4; stage++) {
            steve.clearMessages();
            debug(steve, "withdrawal " + stage); // scores raised to the threshold
            nextCheck();
            // For example, 15 decays to about 14.93, so both stages fall to 1; 35 and 70 likewise
            // fall to 2 and 3.
            assertEquals(thresholds[stage] - DECAY, d.getPhysicalScore(), 1e-9);
            assertEquals(stage - 1, d.getPhysicalStage(), "below threshold " + thresholds[stage]);
            assertEquals(stage - 1, d.getPsychologicalStage());
            assertTrue(chat(steve).contains("The craving eases a little."), chat(steve));
        }
    }

    @Test
    void graceHoldsWithdrawalOffAndWarnsInItsLastMinutes() {
        StandinPlayer steve = join("Steve");
        PlayerData d = data(steve);
        debug(steve, "withdrawal 2");
        // Grace lasts 25 minutes from the last smoke, so 23 minutes ago leaves 2 minutes, inside
        // the warning window.
        d.setLastSmokeTime(System.currentTimeMillis() - 23 * 60_000L); // 2 min of the 25 min grace left

        // The warning is sent on only one of the two checks in the window.
        nextCheck();
        nextCheck();
        String warning = "The craving is creeping back. Better light up soon.";
        assertEquals(1, steve.messages().stream().filter(m -> m.equals(warning)).count(), chat(steve));
        assertEquals(15.0, d.getPhysicalScore()); // no decay in grace
        assertFalse(steve.hasPotionEffect(PotionEffectType.SLOWNESS));

        // 26 minutes is past grace. This check decays the score, and the stage stays 1 because 15
        // − DECAY is still above 5.
        d.setLastSmokeTime(System.currentTimeMillis() - 26 * 60_000L);
        nextCheck();
        assertEquals(15 - DECAY, d.getPhysicalScore(), 1e-9);
        assertEquals(1, d.getAddictionStage());
    }

    @Test
    void aScoreLowInItsBandBringsACrisis() {
        StandinPlayer steve = join("Steve");
        BrarevikAPI.setPhysicalScore(steve.getUniqueId(), 36); // stage 3, band 35–70: crisis at 42 or less
        BrarevikAPI.setPsychologicalScore(steve.getUniqueId(), 36);

        // After one check the score is about 35.93: still stage 3 and low in its band, so the
        // crisis applies with amplifier-2 slowness and mining fatigue, nausea, and a world border.
        nextCheck();
        assertEquals(3, data(steve).getAddictionStage());
        assertTrue(chat(steve).contains("Withdrawal crisis!"), chat(steve));
        assertEquals(2, steve.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(2, steve.getPotionEffect(PotionEffectType.MINING_FATIGUE).getAmplifier());
        assertTrue(steve.hasPotionEffect(PotionEffectType.NAUSEA));
        assertNotNull(steve.getWorldBorder()); // red tint
        // Darkness shows up only 21 ticks after the check, and the border is gone 61 ticks after
        // it, so both are scheduled later.
        server.tick(21);
        assertTrue(steve.hasPotionEffect(PotionEffectType.DARKNESS));
        server.tick(40);
        assertNull(steve.getWorldBorder());
    }

    @Test
    void theHandReachesForACigaretteOnItsOwn() {
        StandinPlayer steve = join("Steve");
        // The reload runs the check every second, so the 5 % roll can be retried every 20 ticks,
        // up to 400 times.
        editConfigAndReload("withdrawal-check-seconds: 60", "withdrawal-check-seconds: 1"); // rescheduled by the reload
        debug(steve, "withdrawal 3");
        steve.getInventory().setItem(0, new ItemStack(Material.DIRT));
        // Dirt fills slot 0, so the given cigarette goes to slot 1; holding slot 0 means the reach
        // has to switch the held slot to 1.
        command(steve, "brarevik give cigarette mint standard 1"); // lands in slot 1
        steve.getInventory().setHeldItemSlot(0);
        String reaching = "Your hand reaches for a cigarette on its own.";
        for (int i = 0; i < 400 && !steve.messages().contains(reaching); i++) server.tick(20); // 5% a check
        assertTrue(steve.messages().contains(reaching));
        assertEquals(1, steve.getInventory().getHeldItemSlot());
    }

    @Test
    void anIdleEnclosedAddictLosesRegenerationAndIsHurt() {
        StandinPlayer steve = join("Steve");
        // a stone box round the player at (0, 65, 0): ceiling, walls at head and feet, floor
        for (int[] b : new int[][] {{0, 67, 0}, {0, 64, 0}, {1, 66, 0}, {-1, 66, 0}, {0, 66, 1}, {0, 66, -1},
                {1, 65, 0}, {-1, 65, 0}, {0, 65, 1}, {0, 65, -1}}) {
            world.getBlockAt(b[0], b[1], b[2]).setType(Material.STONE);
        }
        steve.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100_000, 0));
        // the AFK tick (every 40) first sees the head 80 ticks before the withdrawal check
        server.tick((int) (CHECK_TICKS - server.currentTick() % CHECK_TICKS) - 81);
        BrarevikAPI.setPhysicalScore(steve.getUniqueId(), 20); // stage 2, never smoked: no grace
        BrarevikAPI.setPsychologicalScore(steve.getUniqueId(), 20);
        server.tick(1);
        // Moves the stored last-move time back 61 s, past the one-minute idle limit. age only
        // changes an existing entry, so the earlier AFK tick must have recorded the player.
        age(plugin.getWithdrawalTask(), "lastMoveTimes", steve, 61_000); // no head turn for a minute

        // The next AFK tick finds the player idle and boxed in: regeneration is removed and 1
        // damage is taken, 20 → 19.
        server.tick(40);
        assertFalse(steve.hasPotionEffect(PotionEffectType.REGENERATION));
        assertEquals(19.0, steve.getHealth());
        assertTrue(chat(steve).contains("The walls close in."), chat(steve));

        server.tick(40); // the withdrawal check: idle time counts at 30 %
        // 60 s × 0.3 gives 18 sober seconds, and decay is cut to 0.3 × DECAY in the same way.
        assertEquals(18, data(steve).getOnlineSoberSeconds());
        assertEquals(20 - 0.3 * DECAY, data(steve).getPhysicalScore(), 1e-9);
        // 400 ticks bring ten more AFK ticks, but health stays at 19.
        server.tick(400);
        assertEquals(19.0, steve.getHealth()); // at most once a minute
    }

    @Test
    void stressMovesTheLastSmokeBack() {
        StandinPlayer steve = join("Steve");
        PlayerData d = data(steve);
        debug(steve, "withdrawal 2");
        // Baseline for the stress shifts, which add up: pain 5 minutes, killing a passive mob 5,
        // dying 15.
        long last = d.getLastSmokeTime();

        steve.setHealth(10);
        fire(new EntityDamageEvent(steve, DamageCause.ENTITY_ATTACK, 5)); // 10 → 5: crosses 6
        assertEquals(last - 5 * 60_000L, d.getLastSmokeTime());
        assertTrue(chat(steve).contains("The pain makes you crave a cigarette."));
        steve.setHealth(5);
        fire(new EntityDamageEvent(steve, DamageCause.ENTITY_ATTACK, 1)); // already at 6 or less
        assertEquals(last - 5 * 60_000L, d.getLastSmokeTime());

        Cow cow = world.spawn(steve.getLocation(), Cow.class);
        cow.damage(100, steve);
        // The cow kill moves the time back another 5 minutes, 10 in total.
        assertEquals(last - 10 * 60_000L, d.getLastSmokeTime());
        assertTrue(chat(steve).contains("The killing leaves you shaken."));
        world.spawn(steve.getLocation(), Zombie.class).damage(100, steve); // a hostile mob: no stress
        assertEquals(last - 10 * 60_000L, d.getLastSmokeTime());

        steve.damage(100);
        // Dying adds 15 minutes, 25 in total.
        assertEquals(last - 25 * 60_000L, d.getLastSmokeTime());
        assertTrue(chat(steve).contains("Dying shook you."));

        debug(steve, "withdrawal 1"); // below stage 2 stress changes nothing
        // After the respawn a new baseline is read, so the last death is compared against it.
        steve.respawn();
        long now = d.getLastSmokeTime();
        steve.damage(100);
        assertEquals(now, d.getLastSmokeTime());
    }
}
