/*
 * Leaves a drying rack, a roller and a packer partway through a job, restarts the plugin, and
 * checks that each one resumes. The checks cover the restored blocks, the capped drying time, a
 * roll that still finishes, and the packer's crank progress.
 */
package com.brarevik.station;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.brarevik.data.CigaretteType;

import standin.StandinPlayer;

class StationRestartTest extends StationTestBase {

    @Test
    void stationsKeepTheirStateAcrossARestart() {
        StandinPlayer steve = join("Steve");
        Location rack = place(steve, "dryrack", 2);
        Location roller = place(steve, "roller", 5);
        Location packer = place(steve, "packer", 8);
        hold(steve, "leaf burley raw --amount 2");
        // Sneaking loads both leaves. Their start times are then moved back 2 h and 100 s.
        sneakClick(steve, rack);
        long now = System.currentTimeMillis();
        DryingStation drying = plugin.getStationManager().getDryingStation(rack);
        drying.getLeafEntries().get(0).setStartTime(now - 2 * 3600_000L);
        drying.getLeafEntries().get(1).setStartTime(now - 100_000L);
        use(steve, "cut oriental perfect perfect", roller);
        use(steve, "cigarette spice blue", packer);
        use(steve, "flavor spice bottle", roller);
        steve.getInventory().setItemInMainHand(new ItemStack(Material.LIME_DYE));
        click(steve, packer);
        click(steve, packer);

        restart();
        // A new player object is joined after the restart.
        steve = join("Steve");
        // The watchdog (every third station tick) brings the blocks and Interactions back.
        server.tick(60);
        assertEquals(Material.BARRIER, world.getBlockAt(at(5)).getType());

        // Drying counted while the server was down is capped at 30 minutes.
        timerClick(steve, at(2));
        says(steve, "Leaves: 2");
        // The 2 h leaf reads 1800 s, the cap. The 100 s leaf reads 100 to 102, allowing for the
        // time the test itself takes.
        assertTrue(chat(steve).matches("(?s).*Burley: 180[0-2] s \\(Overdried\\).*Burley: 10[0-2] s \\(Damp\\).*"), chat(steve));

        use(steve, null, at(5));
        assertTrue(chat(steve).matches("Rolling\\.\\.\\. (29|30) s left\\."), chat(steve));
        // Ends the roll that was started before the restart, as rollDone does.
        plugin.getStationManager().getRollingStation(at(5)).setStartTime(System.currentTimeMillis() - 30_000);
        click(steve, at(5));
        ItemStack cigs = inventoryItems(steve).get(0);
        assertEquals(10, cigs.getAmount());
        assertEquals(CigaretteType.SPICE, items().getCigaretteType(cigs));

        // Cigarettes, dye and one of five cranks were kept: this crank is the second.
        click(steve, at(8));
        // strip trims the padding; two filled boxes out of five mark the second crank.
        assertEquals("Cranking  [■■□□□]", steve.actionBars().get(0).strip());
    }
}
