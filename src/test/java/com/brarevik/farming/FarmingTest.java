/*
 * Drives the tobacco farming features through fired server events and commands, then checks
 * blocks, drops, chat and the tobacco_plants table. The drivers act as a player would: breakBlock
 * fires a break and removes the block unless it was cancelled, plant right-clicks farmland,
 * rightClickPlant and hitPlant act on the crop's single tagged interaction, and fertilizeToCap
 * applies fertilizer until it is refused. A planted crop is a hidden wheat block plus a tagged
 * item display whose model names the type and stage. assertLost checks that each way of losing a
 * crop removes both, gives back exactly one seed of that type and deletes the row. Database checks
 * go through awaitCount because writes are queued.
 */
package com.brarevik.farming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Transformation;
import org.junit.jupiter.api.Test;

import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.CigaretteType;

import standin.StandinPlayer;

/** J01 seeds and flavours from broken blocks, J02 growing tobacco, J03 a crop lost to the world, and their rules. */
class FarmingTest extends FarmTestBase {

    /**
     * Crops sit at y 65 above soil at y 64, always at z 0. The caller binds x and may append more
     * AND conditions.
     */
    private static final String ROW = "SELECT COUNT(*) FROM tobacco_plants WHERE x = ? AND y = 65 AND z = 0";

    // ------------------------------------------------------------------ drivers

    /** A player breaks the block (BlockBreakEvent); the server removes it unless cancelled. Returns the drops it made. */
    private List<ItemStack> breakBlock(StandinPlayer player, Block block, Material type) {
        // Clearing first makes the returned list only this break's drops.
        clearDrops();
        block.setType(type);
        // Only an uncancelled break removes the block, as the server would.
        if (!fire(new BlockBreakEvent(block, player)).isCancelled()) block.setType(Material.AIR);
        return drops();
    }

    /**
     * Drops are random, so this breaks up to 3000 times. The first break that drops anything must
     * drop exactly one item with the expected id. fail throws, so the final return never
     * completes.
     */
    private ItemStack breakUntilDrop(StandinPlayer player, Block block, Material type, String dropId) {
        for (int i = 0; i < 3000; i++) {
            List<ItemStack> got = breakBlock(player, block, type);
            if (!got.isEmpty()) {
                assertEquals(1, got.size(), "one drop per break");
                assertEquals(dropId, id(got.get(0)));
                return got.get(0);
            }
        }
        return fail("no " + dropId + " dropped");
    }

    private Block soil(int x) {
        // Soil is always placed at y 64 and z 0, matching the row query.
        Block soil = world.getBlockAt(x, 64, 0);
        soil.setType(Material.FARMLAND);
        return soil;
    }

    /** Right-clicks the soil with the main-hand item; returns the block above it. */
    private Block plant(StandinPlayer player, Block soil) {
        // Plants whatever is in the main hand and returns the block above the soil, which is wheat
        // only if planting worked.
        rightClickBlock(player, soil);
        return soil.getRelative(BlockFace.UP);
    }

    private void rightClickPlant(StandinPlayer player, Block crop) {
        // Right-clicks the crop's one interaction tagged tobacco_display. The test fails if there
        // is none or more than one.
        rightClickEntity(player, interaction("tobacco_display", crop));
    }

    private void hitPlant(StandinPlayer player, Block crop) {
        // A left-click is sent as one point of melee damage to the interaction.
        fire(new EntityDamageByEntityEvent(player, interaction("tobacco_display", crop), DamageCause.ENTITY_ATTACK, 1));
    }

    private String cropModel(Block crop) {
        List<ItemDisplay> displays = tagged(ItemDisplay.class, "tobacco_display", crop);
        assertEquals(1, displays.size(), "one crop display");
        // The model name carries the type and stage, e.g. tobacco_crop_virginia_stage2.
        return model(displays.get(0).getItemStack());
    }

    /** The crop display's scale and its height above the block. */
    private List<Float> cropSize(Block crop) {
        // Returns the scale and the height, in that order, so growth checks can require both to
        // increase.
        Transformation shown = tagged(ItemDisplay.class, "tobacco_display", crop).get(0).getTransformation();
        return List.of(shown.getScale().y, shown.getTranslation().y);
    }

    private static int age(Block crop) {
        // The wheat's own age. The tests show it stays 0 while the display grows.
        return ((Ageable) crop.getBlockData()).getAge();
    }

    private static String lastMessage(StandinPlayer player) {
        List<String> m = player.messages();
        // An empty string instead of an exception lets the contains checks fail with a clear
        // message.
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    /** Gives one fresh fertilizer when the hand is empty, then right-clicks the plant until it refuses more. Returns the successes. */
    private int fertilizeToCap(StandinPlayer player, Block crop) {
        // Each round notes the uses before the click. A refusal must leave them unchanged and ends
        // the loop with the number of successes. Otherwise the reply must be either applied or
        // damaged, and one use is gone in both cases, so damage costs a use but is not counted.
        // Forty rounds bound the loop.
        int applied = 0;
        for (int i = 0; i < 40; i++) {
            if (player.getInventory().getItemInMainHand().isEmpty()) command(player, "brarevik give fertilizer --amount 1");
            int uses = items().getFertilizerUses(player.getInventory().getItemInMainHand());
            rightClickPlant(player, crop);
            String said = lastMessage(player);
            // On refusal the held item's uses are compared with those noted before the click.
            if (said.contains("can't take any more fertilizer")) {
                assertEquals(uses, items().getFertilizerUses(player.getInventory().getItemInMainHand()),
                        "a refused fertilizer keeps its uses");
                return applied;
            }
            if (said.contains("Fertilizer applied.")) applied++;
            else assertTrue(said.contains("plant got damaged"), said);
            assertEquals(uses - 1, items().getFertilizerUses(player.getInventory().getItemInMainHand()),
                    "one use is taken either way");
        }
        return fail("the fertilizer was never refused");
    }

    /**
     * Seeds of other types are ignored, and the seeds of this type must add up to exactly one.
     * Drops are cleared at the end so the next loss is counted on its own.
     */
    private void assertLost(Block crop, String type) {
        assertEquals(Material.AIR, crop.getType(), "the hidden wheat is gone at " + crop);
        assertEquals(List.of(), tagged(Entity.class, "tobacco_display", crop), "display and interaction removed");
        List<ItemStack> seeds = drops("tobacco_seeds").stream().filter(s -> type.equals(pdc(s, "tobacco_type"))).toList();
        assertEquals(1, seeds.stream().mapToInt(ItemStack::getAmount).sum(), "one seed back for " + crop);
        assertEquals(0, awaitCount(0, ROW, crop.getX()), "row deleted");
        clearDrops();
    }

    // ------------------------------------------------------------------ J01

    @Test
    void seedsAndFlavoursFromBrokenBlocks() {
        StandinPlayer steve = join("Steve");
        // The biome is set only at this spot. Seeds are random, so breakUntilDrop repeats the
        // break.
        world.setBiome(10, 64, 10, Biome.DESERT);
        ItemStack seed = breakUntilDrop(steve, world.getBlockAt(10, 64, 10), Material.SHORT_GRASS, "tobacco_seeds");
        assertEquals(Material.WHEAT_SEEDS, seed.getType());
        assertEquals(1, seed.getAmount());
        assertEquals("ORIENTAL", pdc(seed, "tobacco_type"), "desert is Oriental's native biome");

        world.setBiome(20, 70, 20, Biome.SNOWY_TAIGA);
        // Mint comes from leaves in a cold biome, here snowy taiga at y 70.
        ItemStack mint = breakUntilDrop(steve, world.getBlockAt(20, 70, 20), Material.SPRUCE_LEAVES, "raw_ingredient_mint");
        assertEquals(CigaretteType.MINT.getRawMaterial(), mint.getType());
        assertEquals(List.of(), steve.messages(), "drops come silently");
    }

    @Test
    void dropsFollowTheBiomeAndSilkTouchStopsThem() {
        StandinPlayer steve = join("Steve");
        // Desert is native to Oriental only: every seed there is Oriental.
        world.setBiome(0, 64, 0, Biome.DESERT);
        Set<String> desert = new HashSet<>();
        // Breaks that drop nothing add nothing to the set. Every seed in 1500 breaks must be
        // Oriental.
        for (int i = 0; i < 1500; i++) {
            breakBlock(steve, world.getBlockAt(0, 64, 0), Material.TALL_GRASS).forEach(s -> desert.add(pdc(s, "tobacco_type")));
        }
        assertEquals(Set.of("ORIENTAL"), desert);

        // The ocean is native to no type: a random one of the four pool types, never Ancient or Caravan.
        world.setBiome(5, 64, 0, Biome.OCEAN);
        Set<String> ocean = new HashSet<>();
        // Stops as soon as two different types have been seen, or after 6000 breaks.
        for (int i = 0; i < 6000 && ocean.size() < 2; i++) {
            breakBlock(steve, world.getBlockAt(5, 64, 0), Material.SHORT_GRASS).forEach(s -> ocean.add(pdc(s, "tobacco_type")));
        }
        assertTrue(ocean.size() >= 2, "seeds of several types outside native biomes: " + ocean);
        // Every type seen must be one of the four pool types.
        assertTrue(Set.of("VIRGINIA", "BURLEY", "ORIENTAL", "DARK_FIRED").containsAll(ocean), ocean.toString());

        // Leaves outside a cold biome give no mint.
        for (int i = 0; i < 400; i++) {
            assertEquals(List.of(), breakBlock(steve, world.getBlockAt(0, 70, 0), Material.SPRUCE_LEAVES), "mint in the desert");
        }

        // A silk touch tool in the main hand stops seeds as well as flavours.
        ItemStack shears = new ItemStack(Material.SHEARS);
        ItemMeta meta = shears.getItemMeta();
        // Level 1 silk touch. The true flag allows the enchantment whatever its usual limits.
        meta.addEnchant(Enchantment.SILK_TOUCH, 1, true);
        shears.setItemMeta(meta);
        steve.getInventory().setItemInMainHand(shears);
        world.setBiome(20, 70, 20, Biome.TAIGA);
        for (int i = 0; i < 400; i++) {
            assertEquals(List.of(), breakBlock(steve, world.getBlockAt(0, 64, 0), Material.SHORT_GRASS), "seeds with silk touch");
            assertEquals(List.of(), breakBlock(steve, world.getBlockAt(20, 70, 20), Material.SPRUCE_LEAVES), "mint with silk touch");
        }

        // A break that a protection plug-in cancels after the plug-in's own listeners drops nothing.
        steve.getInventory().setItemInMainHand(null);
        // HIGH runs after LOWEST, LOW and NORMAL handlers, so the break is cancelled after
        // handlers at those priorities have seen it. The listener stays registered for the rest of
        // this test.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.HIGH)
            public void protect(BlockBreakEvent event) {
                event.setCancelled(true);
            }
        }, plugin);
        for (int i = 0; i < 400; i++) {
            assertEquals(List.of(), breakBlock(steve, world.getBlockAt(20, 70, 20), Material.SPRUCE_LEAVES), "mint from a protected block");
        }
    }

    // ------------------------------------------------------------------ J02

    @Test
    void plantGrowAndHarvestTobacco() {
        StandinPlayer steve = join("Steve");
        // The default give amount is 16, as the count after planting shows.
        command(steve, "brarevik give seeds virginia");
        steve.clearMessages();
        Block crop = plant(steve, soil(0));

        assertEquals(Material.WHEAT, crop.getType());
        assertEquals(15, steve.getInventory().getItemInMainHand().getAmount(), "one seed used");
        assertTrue(chat(steve).contains("Planted Virginia tobacco."), chat(steve));
        assertEquals("tobacco_crop_virginia_stage0", cropModel(crop));
        // The row must record the type and stage 0 at x 0.
        assertEquals(1, awaitCount(1, ROW + " AND tobacco_type = 'VIRGINIA' AND stage = 0", 0));

        // Virginia gains a stage on every grow tick; the wheat itself stays at age 0. Each stage is drawn larger and higher.
        List<Float> size = cropSize(crop);
        // Three grow ticks take Virginia through stages 1 to 3. Each stage must draw the display
        // strictly taller and higher than the one before.
        for (int stage = 1; stage <= 3; stage++) {
            world.growCrops();
            assertEquals("tobacco_crop_virginia_stage" + stage, cropModel(crop));
            assertEquals(0, age(crop));
            List<Float> grown = cropSize(crop);
            assertTrue(grown.get(0) > size.get(0) && grown.get(1) > size.get(1), "stage " + stage + " drawn at " + grown + " after " + size);
            size = grown;
        }
        assertEquals(1, awaitCount(1, ROW + " AND stage = 3", 0));
        // A fourth tick leaves the model at stage 3.
        world.growCrops();
        assertEquals("tobacco_crop_virginia_stage3", cropModel(crop), "no stage past the last");

        steve.clearMessages();
        rightClickPlant(steve, crop);
        // Normal and elite leaves both count toward the 1 to 3 leaves, and each is kelp tagged
        // VIRGINIA.
        List<ItemStack> leaves = new ArrayList<>(drops("tobacco_leaf"));
        leaves.addAll(drops("elite_leaf"));
        int count = leaves.stream().mapToInt(ItemStack::getAmount).sum();
        assertTrue(count >= 1 && count <= 3, "1-3 leaves, got " + count);
        leaves.forEach(l -> {
            assertEquals(Material.KELP, l.getType());
            assertEquals("VIRGINIA", pdc(l, "tobacco_type"));
        });
        // One seed stack comes back with the harvest.
        assertEquals(1, drops("tobacco_seeds").size());
        assertTrue(chat(steve).contains("Harvested Virginia tobacco."), chat(steve));
        assertEquals(Material.AIR, crop.getType());
        assertEquals(List.of(), tagged(Entity.class, "tobacco_display", crop));
        assertEquals(0, awaitCount(0, ROW, 0));
        // Achievements are a bit mask, and the FIRST_HARVEST bit must be set.
        long achievements = data(steve).getAchievements();
        assertTrue((achievements & BrarevikAchievement.FIRST_HARVEST.getMask()) != 0, "FIRST_HARVEST");
    }

    @Test
    void boneMealGrowsAStageOrBurnsThePlant() {
        // Bone meal either advances one stage or burns the plant, at random. The loop replants at
        // x 0 up to 300 times until both outcomes have been seen. Slot 0 holds the seeds and slot
        // 1 the bone meal.
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik give seeds dark_fired");
        steve.getInventory().setItem(1, new ItemStack(Material.BONE_MEAL, 64));
        boolean burned = false, grown = false;
        for (int attempt = 0; attempt < 300 && !(burned && grown); attempt++) {
            steve.getInventory().setHeldItemSlot(0);
            // Replants with fresh seeds once the stack has run out.
            if (steve.getInventory().getItemInMainHand().isEmpty()) command(steve, "brarevik give seeds dark_fired");
            Block crop = plant(steve, soil(0));
            steve.getInventory().setHeldItemSlot(1);
            for (int stage = 1; ; stage++) {
                int meal = steve.getInventory().getItemInMainHand().getAmount();
                steve.clearMessages();
                rightClickPlant(steve, crop);
                // A burn turns the block into a dead bush, uses no bone meal, removes the display
                // and deletes the row.
                if (crop.getType() == Material.DEAD_BUSH) {
                    assertTrue(chat(steve).contains("The bone meal burned the plant!"), chat(steve));
                    assertEquals(meal, steve.getInventory().getItemInMainHand().getAmount(), "burning uses no bone meal");
                    assertEquals(List.of(), tagged(Entity.class, "tobacco_display", crop));
                    assertEquals(0, awaitCount(0, ROW, 0));
                    // The dead bush is cleared so the next attempt can plant at x 0.
                    crop.setType(Material.AIR);
                    burned = true;
                    break;
                }
                // After three successful applications the plant is at its last stage, so a fourth
                // click must be refused without using any bone meal. Hitting the plant then
                // harvests it and frees the spot.
                if (stage == 4) {
                    assertTrue(chat(steve).contains("already fully grown"), chat(steve));
                    assertEquals(meal, steve.getInventory().getItemInMainHand().getAmount(), "refused bone meal is kept");
                    hitPlant(steve, crop);
                    grown = true;
                    break;
                }
                assertEquals("tobacco_crop_dark_fired_stage" + stage, cropModel(crop), "one stage per bone meal");
                assertEquals(meal - 1, steve.getInventory().getItemInMainHand().getAmount());
                // Refills the bone meal so the stack never runs out within an attempt.
                steve.getInventory().setItem(1, new ItemStack(Material.BONE_MEAL, 64));
            }
            // Clears drops from the harvest or burn before the next attempt.
            clearDrops();
        }
        assertTrue(burned && grown, "burned " + burned + ", grown " + grown);
    }

    @Test
    void fertilizerBonusIsCappedAtSix() {
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik give seeds burley");
        Block crop = plant(steve, soil(0));
        // Clearing the inventory makes fertilizeToCap start with one fresh fertilizer.
        steve.getInventory().clear();
        // Each success adds 2, so three successes reach the cap of 6, as the stored bonus shows.
        assertEquals(3, fertilizeToCap(steve, crop), "three applications of +2");
        assertEquals(1, awaitCount(1, ROW + " AND fertilizer_bonus = 6", 0));
        assertEquals("tobacco_crop_burley_stage0", cropModel(crop), "fertilizer does not grow the plant");
    }

    @Test
    void fertilizerFromAStackUsesOneItem() {
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik give seeds burley");
        Block crop = plant(steve, soil(0));
        steve.getInventory().clear();
        // A stack of three fertilizers, each with 3 uses.
        command(steve, "brarevik give fertilizer --amount 3");
        rightClickPlant(steve, crop);
        ItemStack hand = steve.getInventory().getItemInMainHand();
        assertEquals(2, hand.getAmount(), "the rest of the stack stays in hand");
        assertEquals(3, items().getFertilizerUses(hand));
        // The used item is split off into slot 1, the first free slot, while slot 0 keeps the
        // untouched rest of the stack.
        ItemStack used = steve.getInventory().getItem(1);
        assertEquals(1, used.getAmount());
        assertEquals(2, items().getFertilizerUses(used), "the used item has one use fewer");
    }

    @Test
    void eliteChanceIsConfigPlusSoilPlusFertilizer() throws Exception {
        StandinPlayer steve = join("Steve");
        // 0.93 + 0.01 (farmland) + 0.06 (full fertilizer) reaches 1: every leaf is elite (without
        // the fertilizer's part, one leaf in 17 would not be).
        editConfigAndReload("elite-leaf-chance: 0.03", "elite-leaf-chance: 0.93");
        List<Block> crops = new ArrayList<>();
        // Sixteen plants at even x from 0 to 30, each from a single seed and fertilized to the
        // cap.
        for (int x = 0; x < 32; x += 2) {
            steve.getInventory().clear();
            command(steve, "brarevik give seeds virginia --amount 1");
            crops.add(plant(steve, soil(x)));
            fertilizeToCap(steve, crops.get(crops.size() - 1));
        }
        // Three ticks ripen every plant, then each one is hit to harvest it.
        for (int i = 0; i < 3; i++) world.growCrops();
        crops.forEach(crop -> hitPlant(steve, crop));
        assertEquals(List.of(), drops("tobacco_leaf"), "a normal leaf at chance 1");
        assertFalse(drops("elite_leaf").isEmpty());
        clearDrops();

        // -0.01 + 0.01 (farmland), no fertilizer: no leaf is elite.
        editConfigAndReload("elite-leaf-chance: 0.93", "elite-leaf-chance: -0.01");
        steve.getInventory().clear();
        command(steve, "brarevik give seeds virginia");
        crops.clear();
        // Eight plants from one stack of 16 seeds, none fertilized.
        for (int x = 0; x < 16; x += 2) crops.add(plant(steve, soil(x)));
        for (int i = 0; i < 3; i++) world.growCrops();
        crops.forEach(crop -> hitPlant(steve, crop));
        assertEquals(List.of(), drops("elite_leaf"), "an elite leaf at chance 0");
        assertFalse(drops("tobacco_leaf").isEmpty());
    }

    @Test
    void plantingAndTendingMistakes() {
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik give seeds virginia");
        steve.clearMessages();
        // Seeds on a grass block: nothing is planted and the seed is kept.
        Block grass = world.getBlockAt(0, 64, 5);
        grass.setType(Material.GRASS_BLOCK);
        assertEquals(Material.AIR, plant(steve, grass).getType());
        // Farmland with a block above: no room.
        Block covered = soil(3);
        // The stone above the farmland blocks the planting.
        covered.getRelative(BlockFace.UP).setType(Material.STONE);
        assertEquals(Material.STONE, plant(steve, covered).getType());
        assertTrue(chat(steve).contains("There's no room above the farmland."), chat(steve));
        // Neither failed attempt used a seed.
        assertEquals(16, steve.getInventory().getItemInMainHand().getAmount(), "no seed used");
        // No WHERE clause, so no row exists anywhere.
        assertEquals(0, awaitCount(0, "SELECT COUNT(*) FROM tobacco_plants"));

        // Fertilizer on a grown plant is refused and keeps its uses.
        Block crop = plant(steve, soil(0));
        for (int i = 0; i < 3; i++) world.growCrops();
        steve.getInventory().clear();
        command(steve, "brarevik give fertilizer --amount 1");
        steve.clearMessages();
        rightClickPlant(steve, crop);
        assertTrue(chat(steve).contains("already fully grown"), chat(steve));
        // A fresh fertilizer has 3 uses, so 3 here means none was spent.
        assertEquals(3, items().getFertilizerUses(steve.getInventory().getItemInMainHand()));

        // Hitting an unripe plant uproots it: the seed only.
        command(steve, "brarevik give seeds oriental");
        steve.getInventory().setHeldItemSlot(1);
        Block young = plant(steve, soil(6));
        steve.clearMessages();
        hitPlant(steve, young);
        assertTrue(chat(steve).contains("Harvested too early"), chat(steve));
        assertEquals(List.of(), drops("tobacco_leaf"));
        // The loss check looks only for one Oriental seed back.
        assertLost(young, "ORIENTAL");
    }

    // ------------------------------------------------------------------ J03

    @Test
    void cropLostToPistonsWaterExplosionsDryingAndTrampling() {
        server.tick(100); // past the manager's deferred restore of saved plants
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik give seeds burley");
        List<Block> crops = new ArrayList<>();
        // Six Burley plants at x 0, 2, 4, 6, 8 and 10, one for each way of losing a crop below.
        for (int x = 0; x < 12; x += 2) crops.add(plant(steve, soil(x)));

        // Breaking the hidden wheat itself is refused.
        assertTrue(fire(new BlockBreakEvent(crops.get(0), steve)).isCancelled());
        assertEquals(Material.WHEAT, crops.get(0).getType());

        // Breaking the farmland under the first crop must take the crop with it.
        Block soil0 = crops.get(0).getRelative(BlockFace.DOWN);
        if (!fire(new BlockBreakEvent(soil0, steve)).isCancelled()) soil0.setType(Material.AIR);
        assertLost(crops.get(0), "BURLEY");

        // A piston at x 1 pushes the soil under the crop at x 2.
        fire(new BlockPistonExtendEvent(world.getBlockAt(1, 64, 0), List.of(crops.get(1).getRelative(BlockFace.DOWN)), BlockFace.EAST));
        assertLost(crops.get(1), "BURLEY");

        // Water flowing from x 3 into the crop at x 4 is stopped, but the plant is still lost.
        assertTrue(fire(new BlockFromToEvent(world.getBlockAt(3, 65, 0), crops.get(2))).isCancelled(), "water kept out");
        assertLost(crops.get(2), "BURLEY");

        Block soil3 = crops.get(3).getRelative(BlockFace.DOWN);
        // The explosion list holds both the soil and the wheat of the crop at x 6. A mutable list
        // is passed because explode handlers may change the block list.
        fire(new BlockExplodeEvent(world.getBlockAt(7, 64, 1), new ArrayList<>(List.of(soil3, crops.get(3)))));
        assertLost(crops.get(3), "BURLEY");

        Block soil4 = crops.get(4).getRelative(BlockFace.DOWN);
        // Farmland drying into dirt under the crop at x 8.
        if (!fire(new BlockFadeEvent(soil4)).isCancelled()) soil4.setType(Material.DIRT);
        assertLost(crops.get(4), "BURLEY");

        // Trampling: the server turns the farmland to dirt and the crop on it pops off; the
        // plug-in's watchdog then finds the wheat gone.
        Block soil5 = crops.get(5).getRelative(BlockFace.DOWN);
        // A PHYSICAL interaction is how a trample reaches listeners.
        if (!fire(new PlayerInteractEvent(steve, Action.PHYSICAL, null, soil5, BlockFace.SELF, null)).isCancelled()) {
            soil5.setType(Material.DIRT);
            crops.get(5).setType(Material.AIR);
        }
        // 120 ticks are 6 seconds at 20 ticks per second, enough for at least one 3-second check.
        server.tick(120); // the watchdog runs every 3 s
        assertLost(crops.get(5), "BURLEY");
    }

    // ------------------------------------------------------------------ persistence

    @Test
    void aPlantKeepsItsStageAndFertilizerOverARestart() {
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik give seeds virginia");
        Block crop = plant(steve, soil(0));
        // One tick to stage 1, then fertilized to the cap, so both values are saved before the
        // restart.
        world.growCrops();
        steve.getInventory().clear();
        fertilizeToCap(steve, crop);

        restart();
        // The stand-in keeps no blocks over a restart: put back what the saved world holds.
        world.getBlockAt(0, 64, 0).setType(Material.FARMLAND);
        crop = world.getBlockAt(0, 65, 0);
        crop.setType(Material.WHEAT);
        // Waits past the deferred restore so the display is back before it is read.
        server.tick(100);
        assertEquals("tobacco_crop_virginia_stage1", cropModel(crop));

        steve = join("Steve");
        command(steve, "brarevik give fertilizer --amount 1");
        steve.clearMessages();
        rightClickPlant(steve, crop);
        // The refusal shows that the fertilizer bonus was restored at the cap.
        assertTrue(chat(steve).contains("can't take any more fertilizer"), chat(steve));
        // Two ticks from the restored stage 1 reach stage 3, so growth continues from the saved
        // stage.
        world.growCrops();
        world.growCrops();
        assertEquals("tobacco_crop_virginia_stage3", cropModel(crop));
    }
}
