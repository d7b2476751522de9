/*
 * Checks what withdrawal does to an addict: coughs, food, trading, falls, building, combat,
 * archery, mining illusions, view tremors, hallucinations, habit reminders, lung damage and
 * healing, stray fires, insomnia and garbled chat. Most of these rules are random rolls, so tests
 * repeat the action with until() and assert only that the effect shows within a bounded number of
 * tries. addict() makes a stage-4 player and stretches the withdrawal check to an hour, so decay
 * cannot drop the stage during a test. Effects are read from the player's recorded action bars,
 * messages, sounds and block changes, and from the world's particles.
 */
package com.brarevik.addiction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarevik.api.BrarevikAPI;
import com.brarevik.api.BrarevikPuffEvent;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.PlayerData;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** J33–J41: what withdrawal does to a player's body, actions, sleep and chat; lungs and fire. */
class ConsequencesTest extends AddictionTestSupport {

    /** Repeats an action (a random roll of the code) until it shows its result, at most n times. */
    static boolean until(int n, Supplier<Boolean> attempt) {
        // Stops at the first true and returns false only after all n tries fail.
        for (int i = 0; i < n; i++) {
            if (attempt.get()) return true;
        }
        return false;
    }

    /** A stage-4 addict out of grace; the withdrawal check is set to hourly so the stage holds. */
    StandinPlayer addict(String name) {
        // The config is edited before the join, so the rescheduled hourly check is already in
        // force.
        editConfigAndReload("withdrawal-check-seconds: 60", "withdrawal-check-seconds: 3600");
        StandinPlayer p = join(name);
        debug(p, "withdrawal 4");
        return p;
    }

    @Test
    void addictsCoughAndCoughBlood() {
        StandinPlayer steve = addict("Steve");
        // a hit rolls 0.35 × 1.2; a failed roll starts no cooldown
        assertTrue(until(60, () -> {
            fire(new EntityDamageEvent(steve, DamageCause.CONTACT, 0.5));
            return !steve.actionBars().isEmpty();
        }));
        // The first action bar is the cough's opening line.
        assertEquals("Something rattles deep in your lungs...", steve.actionBars().get(0));
        assertTrue(steve.hasPotionEffect(PotionEffectType.SLOWNESS));
        // 150 ticks let the whole cough sequence play out.
        server.tick(150);
        assertTrue(steve.actionBars().contains("*hacking cough*"), steve.actionBars().toString());
        assertTrue(steve.actionBars().contains("You finally catch your breath. Your chest burns."));
        assertTrue(steve.sounds().stream().anyMatch(s -> s.sound() == org.bukkit.Sound.ENTITY_PLAYER_HURT));

        // 40 % of stage-4 coughs bring blood; each round waits out the 20 s cooldown
        assertTrue(until(40, () -> {
            // Moves the cough cooldown back 21 s, past its 20 s, so the next damage may roll a
            // cough again.
            age(plugin.getCoughManager(), "coughCooldown", steve, 21_000);
            // Retries damage until a new action bar appears; its result is not checked, because
            // the outer loop checks the achievement.
            until(60, () -> {
                int bars = steve.actionBars().size();
                fire(new EntityDamageEvent(steve, DamageCause.CONTACT, 0.5));
                return steve.actionBars().size() > bars;
            });
            server.tick(150);
            return hasAchievement(steve, BrarevikAchievement.COUGH_BLOOD);
        }));
        // The achievement title is announced in chat.
        assertTrue(chat(steve).contains("Seeing Red"));
    }

    /** Sprinting rolls a cough every 2 s, also after a short stop has left the run half-decayed. */
    @Test
    void sprintingCoughsAfterAShortStop() {
        StandinPlayer steve = addict("Steve");
        // 30 ticks of sprinting, a 10-tick stop, then sprinting again: the cough rolls must resume
        // with the run only partly decayed.
        steve.setSprinting(true);
        server.tick(30);
        steve.setSprinting(false);
        server.tick(10);
        steve.setSprinting(true);
        assertTrue(until(30, () -> {
            server.tick(40);
            return steve.actionBars().contains("Something rattles deep in your lungs...");
        }), "no running cough: " + steve.actionBars());
    }

    @Test
    void withdrawalSpoilsEverydayActions() {
        StandinPlayer steve = addict("Steve");
        Location at = steve.getLocation();

        steve.setFoodLevel(10);
        // Eating from 10 up to 20 comes out at 18 or 19, so withdrawal takes 1–2 food points off.
        FoodLevelChangeEvent meal = fire(new FoodLevelChangeEvent(steve, 20));
        assertTrue(meal.getFoodLevel() == 18 || meal.getFoodLevel() == 19, "food " + meal.getFoodLevel());

        Villager villager = world.spawn(at.clone().add(2, 0, 0), Villager.class);
        assertTrue(until(60, () -> rightClickEntity(steve, villager).isCancelled()));
        assertTrue(steve.actionBars().contains("The villager doesn't like your shaking hands."));

        assertTrue(until(100, () -> {
            fire(new EntityDamageEvent(steve, DamageCause.FALL, 0.5));
            return chat(steve).contains("Your knees give way after the fall.");
        }));
        // The fall penalty is slowness with amplifier 2.
        assertEquals(2, steve.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());

        Block spot = world.getBlockAt(3, 65, 3);
        assertTrue(until(400, () -> fire(new BlockPlaceEvent(spot, spot.getRelative(0, -1, 0),
                new ItemStack(Material.DIRT), steve, true, EquipmentSlot.HAND)).isCancelled()));
        assertTrue(steve.actionBars().contains("Your hands shake and the block slips."));

        Cow cow = world.spawn(at.clone().add(1, 0, 0), Cow.class);
        assertTrue(until(100, () -> fire(new EntityDamageByEntityEvent(steve, cow, DamageCause.ENTITY_ATTACK, 2))
                .isCancelled()));
        assertTrue(anyText(steve.actionBars(), "withdrawal_swing_miss_", 4), steve.actionBars().toString());

        Item arrow = world.dropItem(at, new ItemStack(Material.ARROW));
        assertTrue(until(60, () -> {
            // The velocity is reset on each try; any change after the shoot event means the tremor
            // bent the shot.
            arrow.setVelocity(new Vector(0, 0, 2));
            fire(new EntityShootBowEvent(steve, new ItemStack(Material.BOW), arrow, 1f));
            return !arrow.getVelocity().equals(new Vector(0, 0, 2));
        }));
        assertTrue(steve.actionBars().contains("Your hands tremble on the bowstring."));

        // drawing a bow shakes the aim every 5 ticks; ticks 10..35 mod 40 are clear of the tremors (J35)
        steve.getInventory().setItemInMainHand(new ItemStack(Material.BOW));
        steve.setHandRaised(true);
        assertTrue(until(400, () -> {
            Location before = steve.getLocation();
            server.tick(1);
            long t = server.currentTick() % 40;
            return t >= 10 && t % 5 == 0 && (before.getYaw() != steve.getLocation().getYaw()
                    || before.getPitch() != steve.getLocation().getPitch());
        }));
    }

    @Test
    void deepWithdrawalHauntsMiningAndBreaking() {
        StandinPlayer steve = addict("Steve");
        NamespacedKey glitch = new NamespacedKey(plugin, "glitch_block");
        Block broken = world.getBlockAt(2, 65, 0);
        broken.setType(Material.STONE);
        // Breaking a block spawns exactly one BlockDisplay tagged glitch_block, and it is removed
        // within 3 ticks.
        fire(new BlockBreakEvent(broken, steve));
        List<BlockDisplay> phantoms = new ArrayList<>(world.getEntitiesByClass(BlockDisplay.class));
        assertEquals(1, phantoms.size());
        assertTrue(phantoms.get(0).getPersistentDataContainer().has(glitch, PersistentDataType.BYTE));
        server.tick(3);
        assertTrue(world.getEntitiesByClass(BlockDisplay.class).isEmpty());

        // The player faces +Z, so this block is at eye level just in front of them.
        Block face = world.getBlockAt(0, 66, 2); // in front of the eyes (facing +Z)
        face.setType(Material.STONE);
        assertTrue(until(100, () -> {
            fire(new BlockDamageEvent(steve, face, new ItemStack(Material.IRON_PICKAXE), false));
            server.tick(30);
            return anyText(steve.actionBars(), "withdrawal_mining_interrupt_", 4);
        }));

        // underground (below Y 50) among exposed stone: client-side fake ores
        for (int x = -12; x < 12; x++) {
            for (int y = 37; y < 43; y++) {
                for (int z = -12; z < 12; z++) {
                    // A checkerboard of stone fills a 24×6×24 volume so every stone has an open
                    // face. A 5×5 column around the player stays clear.
                    if (((x + y + z) & 1) == 0 && (Math.abs(x) > 2 || Math.abs(z) > 2)) {
                        world.getBlockAt(x, y, z).setType(Material.STONE);
                    }
                }
            }
        }
        steve.teleport(new Location(world, 0.5, 40, 0.5));
        assertTrue(until(600, () -> {
            server.tick(20);
            return steve.blockChanges().values().stream().anyMatch(d -> d.getMaterial().name().endsWith("_ORE"));
        }));
        assertTrue(hasAchievement(steve, BrarevikAchievement.FAKE_DIAMONDS));
        // The first fake block's location; standing on it must send stone back to the client.
        Location fake = steve.blockChanges().keySet().iterator().next();
        steve.teleport(fake.clone().add(0.5, 1, 0.5));
        server.tick(20);
        assertEquals(Material.STONE, steve.blockChanges().get(fake).getMaterial()); // vanished when approached
    }

    @Test
    void tremorsTurnTheViewOutsideGrace() {
        StandinPlayer steve = addict("Steve");
        // A smoke just now means grace, so 400 ticks pass with the view untouched.
        data(steve).setLastSmokeTime(System.currentTimeMillis()); // just smoked: in grace
        Location still = steve.getLocation();
        server.tick(400);
        assertEquals(still.getYaw(), steve.getLocation().getYaw());
        assertEquals(still.getPitch(), steve.getLocation().getPitch());

        // An hour since the last smoke is well out of grace, so tremors may start turning the
        // view.
        data(steve).setLastSmokeTime(System.currentTimeMillis() - 3_600_000L);
        assertTrue(until(30, () -> {
            server.tick(40);
            return steve.getLocation().getYaw() != still.getYaw() || steve.getLocation().getPitch() != still.getPitch();
        }));
    }

    @Test
    void illusionsInWithdrawalAndWarmthAfterASmoke() {
        StandinPlayer steve = addict("Steve");
        // Aligns to the next multiple of 60, so each 60-tick step below contains one illusion
        // check.
        server.tick((int) (60 - server.currentTick() % 60)); // the illusion check runs on multiples of 60
        boolean[] dark = {false};
        assertTrue(until(300, () -> {
            server.tick(60);
            // Darkness is kept across tries with OR, since it flickers and may be gone by the time
            // dust and smell have both appeared.
            dark[0] |= steve.hasPotionEffect(PotionEffectType.DARKNESS);
            return dark[0] && hasDust(Color.fromRGB(10, 10, 10)) // darkness flickers, floaters
                    && chat(steve).contains("You smell cigarette smoke... but nobody is smoking.");
        }));

        StandinPlayer alex = join("Alex");
        smokeCigar(alex, likedType(alex), "standard");
        // Alex is not addicted: the darkness after his smoke lasts at most 60 ticks, and warm dust
        // follows.
        assertTrue(alex.hasPotionEffect(PotionEffectType.DARKNESS));
        assertTrue(alex.getPotionEffect(PotionEffectType.DARKNESS).getDuration() <= 60);
        server.tick(40);
        assertTrue(hasDust(Color.fromRGB(200, 170, 80)));
    }

    boolean hasDust(Color color) {
        // True if the world recorded any DUST particle whose dust options carry exactly this
        // colour.
        return world.particles().stream().anyMatch(p -> p.particle() == Particle.DUST
                && p.data() instanceof Particle.DustOptions o && o.getColor().equals(color));
    }

    @Test
    void aLearnedPlaceBringsAHabitReminder() {
        StandinPlayer steve = join("Steve");
        fastPuffs();
        for (int i = 0; i < 4; i++) smokeCigar(steve, "mint", "standard");
        // The place key of the spot where the four cigars were smoked, built the same way the
        // habit count stores it.
        String place = "place:" + world.getUID() + ":0:0";
        assertEquals(4, data(steve).getHabitCount(place));
        BrarevikAPI.setPhysicalScore(steve.getUniqueId(), 20); // addicted (stage 2)
        data(steve).setLastSmokeTime(System.currentTimeMillis() - 11 * 60_000L); // no smoke for 10 min
        assertTrue(until(60, () -> {
            // Each try waits 1200 ticks, one check period, for the reminder to roll.
            server.tick(1200);
            return chat(steve).contains("You always smoke around here.");
        }));
    }

    @Test
    void smokingScarsTheLungsAndCleanTimeHealsThem() {
        StandinPlayer steve = join("Steve");
        AttributeInstance max = steve.getAttribute(Attribute.MAX_HEALTH);
        // Pairs of smoked count and expected max health: each full 500 smoked costs 2 health, down
        // to 14 at 1500.
        int[][] cases = {{499, 20}, {500, 18}, {999, 18}, {1000, 16}, {1499, 16}, {1500, 14}};
        for (int[] c : cases) {
            debug(steve, "smoked " + c[0]);
            assertEquals(c[1], max.getValue(), "after " + c[0] + " smoked");
        }
        // The loss is held as one modifier keyed lung_damage, here −6.
        assertEquals(-6.0, max.getModifiers().stream()
                .filter(m -> m.getKey().equals(new NamespacedKey(plugin, "lung_damage"))).findFirst().orElseThrow().getAmount());
        restart();
        steve = join("Steve");
        assertEquals(14.0, steve.getAttribute(Attribute.MAX_HEALTH).getValue()); // applied on join

        // hooked once (a smoke crossing the stage-2 threshold), then clean
        fastPuffs();
        // 14.5 is just under the stage-2 threshold 15; the vintage smoke crosses it, which marks
        // the player as having been addicted.
        BrarevikAPI.setPhysicalScore(steve.getUniqueId(), 14.5);
        BrarevikAPI.setPsychologicalScore(steve.getUniqueId(), 14.5);
        smokeCigar(steve, "mint", "vintage");
        PlayerData d = data(steve);
        assertTrue(d.wasAddicted());
        BrarevikAPI.setPhysicalScore(steve.getUniqueId(), 0);
        BrarevikAPI.setPsychologicalScore(steve.getUniqueId(), 0);
        d.setLastSmokeTime(System.currentTimeMillis() - 3_600_000L);
        // A heart needs 6000 s of clean online time. Starting 61 s short, the first check leaves 1
        // s to go and the second completes it.
        d.setLungRecoverySeconds(5 * 1200 - 61); // one heart takes 5 game days of clean online time

        nextCheck();
        assertEquals(0, d.getLungRecoveredHearts());
        nextCheck();
        assertEquals(1, d.getLungRecoveredHearts());
        assertEquals(16.0, steve.getAttribute(Attribute.MAX_HEALTH).getValue());
        // Current health is raised with the maximum, to 16.
        assertEquals(16.0, steve.getHealth());
        assertTrue(chat(steve).contains("Your lungs heal a little. Hearts recovered: 1/3."), chat(steve));

        smokeCigar(steve, "mint", "standard"); // a smoke takes the heart back
        assertEquals(14.0, steve.getAttribute(Attribute.MAX_HEALTH).getValue());
    }

    public static class Fires implements Listener {
        final List<BlockIgniteEvent> ignites = new ArrayList<>();
        int puffs;

        @EventHandler
        public void on(BlockIgniteEvent e) {
            ignites.add(e);
        }

        @EventHandler
        public void on(BrarevikPuffEvent e) {
            puffs++;
        }
    }

    @Test
    void aHeavySmokerSetsFireNearby() {
        StandinPlayer steve = addict("Steve");
        fastPuffs();
        // One-tick animation, so a puff can follow every tick and many rolls fit in the loop.
        editConfigAndReload("cigarette-animation-ticks: 16", "cigarette-animation-ticks: 1");
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) world.getBlockAt(x, 64, z).setType(Material.OAK_PLANKS);
        }
        steve.getInventory().setItemInOffHand(new ItemStack(Material.TORCH));
        Fires fires = new Fires();
        server.getPluginManager().registerEvents(fires, plugin);
        // 0.5 % a puff at stage 4
        for (int i = 0; i < 200_000 && fires.ignites.isEmpty() && fires.puffs < 3000; i++) {
            // A burnt-down cigarette is replaced with a fresh one in the empty main hand.
            if (!items().isCigarette(steve.getInventory().getItemInMainHand())) {
                steve.getInventory().setItemInMainHand(null);
                command(steve, "brarevik give cigarette mint standard 1");
            }
            rightClick(steve);
            server.tick(1);
        }
        assertEquals(1, fires.ignites.size());
        BlockIgniteEvent ignite = fires.ignites.get(0);
        // The fire is placed with the flint-and-steel cause on top of a plank.
        assertEquals(BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, ignite.getCause());
        assertEquals(Material.FIRE, ignite.getBlock().getType());
        assertEquals(Material.OAK_PLANKS, ignite.getBlock().getRelative(0, -1, 0).getType());
        // The fire message is sent only after a delay, so ticks must pass first.
        server.tick(21);
        assertTrue(chat(steve).contains("Careless ash dropped from your smoke and something caught fire!"));
    }

    @Test
    void cravingKeepsAddictsAwake() {
        StandinPlayer steve = addict("Steve");
        Block bed = world.getBlockAt(1, 65, 0);
        assertTrue(fire(new PlayerBedEnterEvent(steve, bed, PlayerBedEnterEvent.BedEnterResult.OK)).isCancelled());
        assertTrue(hasAchievement(steve, BrarevikAchievement.INSOMNIA));
        assertTrue(chat(steve).contains("Sleepless"));
        assertTrue(anyText(steve.messages(), "insomnia_severe_", 4), chat(steve));
        server.tick(41);
        assertTrue(chat(steve).contains("Maybe a smoke would help you sleep..."));

        data(steve).setLastSmokeTime(System.currentTimeMillis()); // in grace
        assertFalse(fire(new PlayerBedEnterEvent(steve, bed, PlayerBedEnterEvent.BedEnterResult.OK)).isCancelled());

        debug(steve, "withdrawal 0");
        debug(steve, "withdrawal 3"); // refused half of the time
        // outcomes[0] counts allowed entries, outcomes[1] refused ones; both must occur.
        int[] outcomes = new int[2];
        until(60, () -> {
            outcomes[fire(new PlayerBedEnterEvent(steve, bed, PlayerBedEnterEvent.BedEnterResult.OK)).isCancelled() ? 1 : 0]++;
            return outcomes[0] > 0 && outcomes[1] > 0;
        });
        assertTrue(outcomes[0] > 0 && outcomes[1] > 0);
    }

    /** The chat event comes off the main thread, as on a server. */
    String chatAsync(StandinPlayer p, String text) {
        AsyncChatEvent event = new AsyncChatEvent(true, p, Component.text(text));
        // The event is async, so it is called on a new thread and join waits for the handlers to
        // finish.
        Thread t = new Thread(() -> server.getPluginManager().callEvent(event));
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return plain(event.message());
    }

    @Test
    void cravingGarblesChat() {
        StandinPlayer steve = addict("Steve");
        String said = "Really want another cigarette right now please friend";
        String[] result = {said};
        // Retries until the message comes back changed; the "$GOS:12:Bob " prefix must stay ahead
        // of the garbled text.
        assertTrue(until(40, () -> !(result[0] = chatAsync(steve, "$GOS:12:Bob " + said)).equals("$GOS:12:Bob " + said)));
        assertTrue(result[0].startsWith("$GOS:12:Bob Rea"), result[0]); // the QChat prefix is kept
        assertTrue(List.of("*cough cough*", "need a smoke", "...cigarette...", "*shaking*").stream()
                .anyMatch(result[0]::contains), result[0]);

        // Any of the four inserts, with regex metacharacters escaped, used to find a long word
        // split around an insert.
        String insert = "(\\*cough cough\\*|need a smoke|\\.\\.\\.cigarette\\.\\.\\.|\\*shaking\\*)";
        assertTrue(until(40, () -> chatAsync(steve, said).matches(".*[a-z]-" + insert + "-[a-z].*"))); // a long word split

        assertTrue(until(60, () -> {
            chatAsync(steve, said);
            // 81 ticks allow the delayed "*...really...*" echo to be sent.
            server.tick(81);
            return steve.messages().contains("*...really...*");
        }));

        debug(steve, "withdrawal 0");
        // At stage 0 the message passes through unchanged.
        assertEquals(said, chatAsync(steve, said));
    }
}
