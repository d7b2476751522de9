/*
 * Shared helpers for the smoking tests, built on the base test class's join, click and tick
 * support. They set both hands and read them back, smoke a held cigarette down, ask the smoking
 * listener whether a player is mid-smoke, and join the action bars for messages.
 */
package com.brarevik.smoking;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import com.brarevik.BrarevikTestBase;

import standin.StandinPlayer;

/** Helpers the smoking tests share: the hands, smoking a cigarette out, the action bar. */
abstract class SmokingTestSupport extends BrarevikTestBase {

    /**
     * A null hand is passed straight to the inventory setter, which the tests use to empty that
     * hand.
     */
    protected void hold(StandinPlayer p, ItemStack main, ItemStack off) {
        p.getInventory().setItemInMainHand(main);
        p.getInventory().setItemInOffHand(off);
    }

    /** Clicks and lets each puff animation run until the cigarette in hand is gone (bounded). */
    protected void smokeOut(StandinPlayer p) {
        // Stops early once the main hand holds no cigarette. The ten rounds bound the loop, so a
        // cigarette that never burns down fails the assertion below instead of looping forever.
        for (int i = 0; i < 10 && items().isCigarette(main(p)); i++) {
            pause(2);
            rightClick(p);
            // Ticks one past the configured animation length so each puff has finished before the
            // next click.
            server.tick(plugin.getConfigManager().getCigaretteAnimationTicks() + 1);
        }
        // The action bars go into the failure message to show how far the smoking got.
        org.junit.jupiter.api.Assertions.assertEquals(Material.AIR, main(p).getType(),
                "cigarette not smoked out: " + p.actionBars());
    }

    protected ItemStack main(StandinPlayer p) {
        return p.getInventory().getItemInMainHand();
    }

    protected ItemStack off(StandinPlayer p) {
        return p.getInventory().getItemInOffHand();
    }

    protected boolean smoking(StandinPlayer p) {
        return plugin.getSmokingListener().isSmoking(p.getUniqueId());
    }

    protected ItemStack flint() {
        return new ItemStack(Material.FLINT_AND_STEEL);
    }

    protected String bars(StandinPlayer p) {
        return String.join("\n", p.actionBars());
    }
}
