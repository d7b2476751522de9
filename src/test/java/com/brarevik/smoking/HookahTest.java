/*
 * Tests the hookah station: placing it from a given item, filling it with water, loading tobacco
 * and flavour, and sharing puffs that leash each smoker to an invisible anchor bat. It also checks
 * per-puff tolerance, the first-puff reaction to the drawn predisposition, the status display and
 * persistence across a restart. place records the placed block in the block field so tests can
 * look the station up by location later, and click spaces clicks past the station's shared click
 * cooldown. anchorOf finds a player's anchor by a persistent tag and by who holds its lead.
 */
package com.brarevik.smoking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Interaction;
import org.bukkit.event.entity.EntityUnleashEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.CigaretteType;
import com.brarevik.station.HookahStation;

import standin.StandinPlayer;

class HookahTest extends SmokingTestSupport {

    /**
     * Set only by place, so a test must place a hookah before reading the station through this
     * field.
     */
    private Block block;

    /** Places a hookah from /brarevik give as a player would; returns its Interaction entity. */
    private Interaction place(StandinPlayer p) {
        block = world.getBlockAt(2, 65, 0);
        place(p, giveKeepingInventory(p, "hookah"), block);
        return stationInteraction(block.getLocation());
    }

    /** The hookah takes one click per 300 ms, whoever clicks. */
    private void click(StandinPlayer p, Interaction hit) {
        pause(310);
        rightClickEntity(p, hit);
    }

    /**
     * Matches a bat with the byte tag that is leashed to exactly this player. Returns null when
     * there is none, for example once the anchor has been removed.
     */
    private Bat anchorOf(StandinPlayer p) {
        NamespacedKey tag = new NamespacedKey(plugin, "hookah_anchor");
        return world.getEntitiesByClass(Bat.class).stream()
                .filter(b -> b.getPersistentDataContainer().has(tag, PersistentDataType.BYTE) && b.isLeashed() && b.getLeashHolder() == p)
                .findFirst().orElse(null);
    }

    /** J24: place, add water, load 20 charges; two players share it, each held by an anchor while inhaling. */
    @Test
    void hookahIsFilledLoadedAndShared() {
        StandinPlayer a = join("Steve");
        StandinPlayer b = join("Alex");
        StandinPlayer c = join("Bob");
        join("Dan");
        command(c, "brarevik debug withdrawal 1");
        Interaction hit = place(a);
        assertTrue(chat(a).contains("Hookah placed."), chat(a));

        hold(a, new ItemStack(Material.WATER_BUCKET), null);
        rightClickEntity(a, hit);
        assertTrue(chat(a).contains("Water added."), chat(a));
        assertEquals(Material.BUCKET, main(a).getType());

        // Cut tobacco in the main hand and a mint flavour bottle in the off hand. Loading consumes
        // both and gives 20 charges.
        hold(a, giveKeepingInventory(a, "cut"), giveKeepingInventory(a, "flavor mint bottle"));
        click(a, hit);
        assertTrue(chat(a).contains("Hookah loaded: 20 charges."), chat(a));
        assertEquals(Material.AIR, main(a).getType());
        assertEquals(Material.AIR, off(a).getType());

        click(a, hit);
        Bat anchor = anchorOf(a);
        assertNotNull(anchor, "the inhaling player holds an anchor on a lead");
        assertTrue(anchor.isInvisible());
        assertFalse(anchor.isPersistent());
        // An unleash for distance removes the anchor without dropping a lead item.
        EntityUnleashEvent unleash = fire(new EntityUnleashEvent(anchor, EntityUnleashEvent.UnleashReason.DISTANCE));
        assertFalse(unleash.isDropLeash(), "no lead drops");
        assertFalse(anchor.isValid());
        click(b, hit);
        assertNotNull(anchorOf(b));

        server.tick(40);
        assertNull(anchorOf(b), "the anchor goes after 40 ticks");
        HookahStation station = plugin.getStationManager().getHookahStation(block.getLocation());
        // a and b each puffed once, taking 20 charges to 18. Each bar shows the count right after
        // that player's own puff.
        assertEquals(18, station.getChargesLeft());
        assertTrue(bars(a).contains("Charges left: 19") && bars(b).contains("Charges left: 18"), bars(a) + bars(b));
        // Per-puff tolerance is the per-smoke amount × the hookah's 0.6 ÷ five puffs per smoke.
        // With 0.08 per smoke that is 0.0096.
        double perPuff = plugin.getConfigManager().getTolerancePerSmoke() * 0.6 / 5;
        assertEquals(perPuff, data(a).getTolerance(CigaretteType.MINT), 1e-9);
        assertEquals(perPuff, data(b).getTolerance(CigaretteType.MINT), 1e-9);
        assertEquals(0, data(a).getTotalSmoked(), "one puff is a fifth of a smoke");
        // b, c and the fourth joined player are the three others near enough for the party
        // achievement.
        assertTrue(hasAchievement(a, BrarevikAchievement.HOOKAH_PARTY), "3 others within 5 blocks");
        assertTrue(chat(c).contains("A sweet smell of hookah smoke drifts by."), chat(c));

        Location loc = block.getLocation();
        restart();
        // Looks the station up again through a new Location in the current world built from the
        // saved coordinates. Charges, water and flavour must all survive the restart.
        HookahStation saved = plugin.getStationManager().getHookahStation(new Location(world, loc.getX(), loc.getY(), loc.getZ()));
        assertEquals(18, saved.getChargesLeft());
        assertTrue(saved.hasWater());
        assertEquals(CigaretteType.MINT, saved.getFlavorType());
    }

    /** J24: a player's first puff ever is read with the predisposition it draws: -2 a bad reaction, -1 a weak effect, 2 a stronger one. */
    @Test
    void firstPuffReadsTheDrawnPredisposition() {
        List<StandinPlayer> players = new ArrayList<>();
        for (int i = 0; i < 6; i++) players.add(join("Smoker" + i));
        Interaction hit = place(players.get(0));
        hold(players.get(0), new ItemStack(Material.WATER_BUCKET), null);
        rightClickEntity(players.get(0), hit);
        hold(players.get(0), giveKeepingInventory(players.get(0), "cut"), giveKeepingInventory(players.get(0), "flavor mint bottle"));
        click(players.get(0), hit);
        // Every player puffs once, and the 40 ticks let the anchors go and the reactions apply.
        // The outcome differs per player with the predisposition each one draws, so the loop
        // checks each case.
        players.forEach(p -> click(p, hit));
        server.tick(40);
        // Hookah speed from mint: 60 s at the hookah's 0.6, that is 720 ticks; 30% of it (216) at -1.
        for (StandinPlayer p : players) {
            int pred = data(p).getPredisposition(CigaretteType.MINT);
            PotionEffect speed = p.getPotionEffect(PotionEffectType.SPEED);
            String seen = pred + " " + speed + " " + chat(p);
            if (pred <= -2) {
                assertTrue(speed == null && p.hasPotionEffect(PotionEffectType.NAUSEA)
                        && chat(p).contains("This flavor doesn't sit well with you at all."), seen);
            } else {
                assertNotNull(speed, seen);
                // A negative predisposition must cut speed to the weak duration or below. Only a
                // predisposition of 2 raises the amplifier to 1.
                assertEquals(pred < 0, speed.getDuration() <= 216, seen);
                assertEquals(pred >= 2 ? 1 : 0, speed.getAmplifier(), seen);
            }
        }
    }

    /** J24 mistakes: any other item shows the status; tobacco before water is refused. */
    @Test
    void hookahShowsStatusAndWantsWaterFirst() {
        StandinPlayer p = join("Steve");
        Interaction hit = place(p);
        hold(p, null, null);
        // Clicking with empty hands shows the status block and the hint about filling it with
        // water.
        rightClickEntity(p, hit);
        assertTrue(chat(p).contains("--- Hookah ---") && chat(p).contains("Water: ✘") && chat(p).contains("Charges: 0"), chat(p));
        assertTrue(chat(p).contains("Right-click with a water bucket to fill it."), chat(p));

        hold(p, giveKeepingInventory(p, "cut"), giveKeepingInventory(p, "flavor mint bottle"));
        // Loading without water is refused. The tobacco stays in hand and the station keeps 0
        // charges.
        click(p, hit);
        assertTrue(chat(p).contains("Add water first."), chat(p));
        assertEquals(1, main(p).getAmount());
        assertEquals(0, plugin.getStationManager().getHookahStation(block.getLocation()).getChargesLeft());
    }
}
