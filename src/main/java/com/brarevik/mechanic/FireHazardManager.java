/*
 * Sometimes lights a fire next to a flammable block near a player at addiction stage 3 or 4.
 * checkFireRisk is the only entry point: it checks stage and exposure to a storm, rolls a small
 * chance, samples nearby blocks for a flammable one, then picks an air block beside it. Before
 * placing fire it fires a BlockIgniteEvent with the player as igniter, so other listeners can
 * cancel it. On success it plays effects and sends the player a message one second later.
 */
package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.data.PlayerData;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockIgniteEvent;

public class FireHazardManager {

    private final Brarevik plugin;
    private final Random random = new Random();

    /**
     * Chance per call at stage 4; stage 3 uses half of it.
     */
    private static final double BASE_CHANCE = 0.005;
    /**
     * Half-width of the horizontal sample, giving a 5 × 3 × 5 box around the player's block.
     */
    private static final int RADIUS = 2;

    /**
     * Exact materials; isFlammable also matches by name, so this list is what covers types such as
     * bookshelves, crafting tables, hay, dried kelp, stairs, slabs, doors and trapdoors.
     */
    private static final Material[] FLAMMABLE = {
            Material.OAK_PLANKS, Material.SPRUCE_PLANKS, Material.BIRCH_PLANKS,
            Material.JUNGLE_PLANKS, Material.ACACIA_PLANKS, Material.DARK_OAK_PLANKS,
            Material.CHERRY_PLANKS, Material.MANGROVE_PLANKS, Material.BAMBOO_PLANKS,
            Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG,
            Material.JUNGLE_LOG, Material.OAK_FENCE, Material.SPRUCE_FENCE,
            Material.OAK_STAIRS, Material.SPRUCE_STAIRS, Material.OAK_SLAB,
            Material.SPRUCE_SLAB, Material.BOOKSHELF, Material.CRAFTING_TABLE,
            Material.HAY_BLOCK, Material.DRIED_KELP_BLOCK,
            Material.OAK_DOOR, Material.SPRUCE_DOOR, Material.OAK_TRAPDOOR, Material.SPRUCE_TRAPDOOR
    };

    public FireHazardManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    public void checkFireRisk(Player p) {
        PlayerData data = plugin.getPlayerDataManager().getData(p.getUniqueId());
        int stage = data.getAddictionStage();

        if (stage < 3) return;

        // no risk when standing exposed to rain
        Location playerLoc = p.getLocation();
        // During a storm, if the highest block is no more than 1 above the player's block (a
        // ceiling right above the head is 2 above), the player counts as under open sky and no
        // fire is tried.
        if (playerLoc.getWorld().hasStorm()) {
            // nothing high above the player means they are out in the rain
            int highestY = playerLoc.getWorld().getHighestBlockYAt(playerLoc);
            if (highestY <= playerLoc.getBlockY() + 1) {
                return; // exposed to rain, no fire risk
            }
        }

        // Stage 3 gives 0.0025 and stage 4 gives 0.005; stages above 4 fall to default and get 0.
        double chance = switch (stage) {
            case 3 -> BASE_CHANCE * 0.5;
            case 4 -> BASE_CHANCE;
            default -> 0;
        };

        // Passes roughly once in 200 calls at stage 4 and once in 400 at stage 3.
        if (random.nextDouble() > chance) return;

        Block target = findFlammableBlock(playerLoc);
        if (target == null) return;

        Block fireSpot = findFireSpot(target);
        if (fireSpot == null) return;

        // FLINT_AND_STEEL is used as the cause and the player as the igniter, so listeners see the
        // ignition as if the player had lit it.
        BlockIgniteEvent igniteEvent = new BlockIgniteEvent(fireSpot, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, p);
        plugin.getServer().getPluginManager().callEvent(igniteEvent);
        if (igniteEvent.isCancelled()) return;

        // Fire is placed only after the event has not been cancelled.
        fireSpot.setType(Material.FIRE);

        p.getWorld().spawnParticle(Particle.LAVA,
                fireSpot.getLocation().add(0.5, 0.5, 0.5), 5, 0.2, 0.2, 0.2, 0);
        p.playSound(p.getLocation(), Sound.ITEM_FLINTANDSTEEL_USE, 0.4f, 0.8f);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            p.sendMessage(plugin.getLanguageManager().get("fire_hazard_ash_dropped"));
        }, 20L);
    }

    private Block findFlammableBlock(Location center) {
        for (int attempt = 0; attempt < 15; attempt++) {
            // Offsets of −2..2 on X and Z and −1..1 on Y; the 15 random tries may repeat blocks,
            // so a flammable block nearby can be missed and null returned.
            int dx = random.nextInt(RADIUS * 2 + 1) - RADIUS;
            int dy = random.nextInt(3) - 1;
            int dz = random.nextInt(RADIUS * 2 + 1) - RADIUS;
            Block block = center.clone().add(dx, dy, dz).getBlock();
            if (isFlammable(block.getType())) return block;
        }
        return null;
    }

    private Block findFireSpot(Block target) {
        // The face below is never tried, and only plain AIR counts as a free spot; the first match
        // in the order up, north, south, east, west wins.
        BlockFace[] faces = {BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
        for (BlockFace face : faces) {
            Block adjacent = target.getRelative(face);
            if (adjacent.getType() == Material.AIR) return adjacent;
        }
        return null;
    }

    private boolean isFlammable(Material mat) {
        for (Material m : FLAMMABLE) {
            if (m == mat) return true;
        }
        // A substring match accepts any material whose name contains one of these words, beyond
        // the explicit list.
        String name = mat.name();
        return name.contains("PLANKS") || name.contains("LOG") || name.contains("WOOD")
                || name.contains("FENCE") || name.contains("WOOL");
    }
}
