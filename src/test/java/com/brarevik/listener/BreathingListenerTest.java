/*
 * Puts one player at withdrawal stage 1 and one at stage 3, and counts chat lines equal to the
 * craving or crisis texts as waves. Each round rejoins the stage-3 player to clear its activity
 * cooldowns and runs the withdrawal task once, so that run fires the opening wave. It then exerts
 * both players and runs the task again, adding up any extra waves of the heavy player. The stage-1
 * player must never get an extra wave, and at least one heavy wave must turn up within the rounds.
 */
package com.brarevik.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarevik.BrarevikTestBase;
import com.brarevik.data.PlayerData;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Entity;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/**
 * Issue 6: sprinting, mining, eating and fighting hand the player to WithdrawalTask.triggerActivityCheck,
 * which makes the next withdrawal run fire a wave at once (from stage 2 on); quitting clears the listener's
 * per-activity cooldown.
 */
class BreathingListenerTest extends BrarevikTestBase {

    /**
     * Wave texts are the three light cravings, the crisis and eight heavy cravings, filled at the
     * start of the test.
     */
    private final Set<String> waveTexts = new HashSet<>();
    /**
     * Advances along x on every exertion so each break uses a fresh stone block.
     */
    private int blockX;

    @Test
    void exertionBringsTheWaveForwardFromStageTwo() {
        for (String key : new String[] {"craving_light_1", "craving_light_2", "craving_light_3", "withdrawal_crisis"}) {
            waveTexts.add(text(key));
        }
        for (int i = 1; i <= 8; i++) waveTexts.add(text("craving_heavy_" + i));

        StandinPlayer light = join("Light");
        addict(light, 1, 10);
        StandinPlayer heavy = join("Heavy");
        addict(heavy, 3, 50);
        Cow cow = world.spawn(heavy.getLocation(), Cow.class);

        // Each activity is now on its cooldown; only the quit below lets the next ones roll again.
        exert(heavy, cow);
        int heavyWaves = 0;
        for (int round = 0; round < 30; round++) {
            // Quitting clears the listener's cooldowns for the player, and the new join needs its
            // withdrawal state set again.
            server.quit(heavy);
            heavy = join("Heavy");
            addict(heavy, 3, 50);
            // The first run after (re)joining fires a wave and schedules the next one 30-120 s (stage 3) or
            // 90-240 s (stage 1) away.
            plugin.getWithdrawalTask().run();
            // The light player never rejoins, so it gets its opening wave only in round 0.
            assertTrue(waves(heavy) == 1 && (round > 0 || waves(light) == 1), heavy.messages() + " / " + light.messages());
            heavy.clearMessages();
            light.clearMessages();

            exert(heavy, cow);
            exert(light, cow);
            plugin.getWithdrawalTask().run();
            assertEquals(0, waves(light), "a stage-1 player never gets a wave brought forward");
            heavyWaves += waves(heavy);
            // Clearing the light player's cooldown lets its next exertion count again, so the
            // stage-1 check means something every round.
            plugin.getBreathingListener().cleanup(light.getUniqueId());
            // The loop runs at least 20 rounds and at most 30, and stops early only once a heavy
            // wave has been seen.
            if (heavyWaves > 0 && round >= 19) break;
        }
        assertTrue(heavyWaves > 0, "no wave brought forward at stage 3 after quitting between attempts");
        // The exertions did not move the light player off stage 1.
        assertEquals(1, data(light).getAddictionStage());
    }

    /** `/brarevik debug withdrawal <stage>` (last smoke an hour ago, past the grace), scores mid-band. */
    private void addict(StandinPlayer player, int stage, double score) {
        command(player, "brarevik debug withdrawal " + stage);
        PlayerData data = data(player);
        // Both scores get the same value after the command.
        data.setPhysicalScore(score);
        data.setPsychologicalScore(score);
        player.clearMessages();
    }

    /** The four actions: start sprinting, break a block, eat bread, hit the cow. */
    private void exert(StandinPlayer player, Entity target) {
        fire(new PlayerToggleSprintEvent(player, true));
        Block block = world.getBlockAt(blockX++, 60, 40);
        block.setType(Material.STONE);
        fire(new BlockBreakEvent(block, player));
        fire(new PlayerItemConsumeEvent(player, new ItemStack(Material.BREAD), EquipmentSlot.HAND));
        fire(new EntityDamageByEntityEvent(player, target, DamageCause.ENTITY_ATTACK, 0.5));
    }

    private int waves(StandinPlayer player) {
        // Counts only messages exactly equal to one of the wave texts.
        return (int) player.messages().stream().filter(waveTexts::contains).count();
    }
}
