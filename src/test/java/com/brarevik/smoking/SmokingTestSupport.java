package com.brarevik.smoking;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import com.brarevik.BrarevikTestBase;

import standin.StandinPlayer;

/** Helpers the smoking tests share: items from /brarevik give, right-clicks, the puff cooldown. */
abstract class SmokingTestSupport extends BrarevikTestBase {

    protected void hold(StandinPlayer p, ItemStack main, ItemStack off) {
        p.getInventory().setItemInMainHand(main);
        p.getInventory().setItemInOffHand(off);
    }

    /** Lowers smoking.puff-cooldown-ms to 1 ms in config.yml and reloads, as an admin would. */
    protected void fastPuffs() {
        Path config = dir.resolve("plugins/Brarevik/config.yml");
        try {
            Files.writeString(config, Files.readString(config).replace("puff-cooldown-ms: 2500", "puff-cooldown-ms: 1"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        command(server.getConsoleSender(), "brarevik reload");
        org.junit.jupiter.api.Assertions.assertEquals(1L, plugin.getConfigManager().getPuffCooldownMs());
    }

    /** Clicks and lets each puff animation run until the cigarette in hand is gone (bounded). */
    protected void smokeOut(StandinPlayer p) {
        for (int i = 0; i < 10 && items().isCigarette(main(p)); i++) {
            pause(2);
            rightClick(p);
            server.tick(plugin.getConfigManager().getCigaretteAnimationTicks() + 1);
        }
        org.junit.jupiter.api.Assertions.assertEquals(Material.AIR, main(p).getType(),
                "cigarette not smoked out: " + p.actionBars());
    }

    protected void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
