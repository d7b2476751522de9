/*
 * Spawns ItemDisplay entities that show station contents on top of or inside a block, and returns
 * their UUIDs so callers can later update or remove them by id. Each spawn configures the entity
 * inside the spawn callback, so its item, persistence and transformation are set before it
 * appears. Persistence keeps the entities across chunk unloads. Later lookups go through the
 * server by UUID and do nothing when no matching entity is found.
 */
package com.brarevik.station;

import com.brarevik.Brarevik;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class DisplayManager {

    private final Brarevik plugin;
    /**
     * Supplies a random yaw for each leaf display, so stacked leaves face different ways.
     */
    private final Random random = new Random();

    /**
     * Sixteen x/z offsets from the block centre, in blocks: the centre first, then the four
     * corners, then points between them.
     */
    private static final float[][] LEAF_POSITIONS = {
        {0,0}, {-0.2f,-0.2f}, {0.2f,-0.2f}, {-0.2f,0.2f}, {0.2f,0.2f},
        {0,-0.25f}, {0,0.25f}, {-0.25f,0}, {0.25f,0},
        {-0.1f,-0.1f}, {0.1f,0.1f}, {-0.15f,0.15f}, {0.15f,-0.15f},
        {0,-0.1f}, {-0.1f,0}, {0.1f,0}
    };

    public DisplayManager(final Brarevik plugin) {
        this.plugin = plugin;
    }

    public UUID spawnDisplay(final Location blockLocation, final ItemStack item) {
        // Centre of the block, just above its top face.
        final Location spawnLoc = blockLocation.clone().add(0.5, 1.05, 0.5);
        final ItemDisplay display = blockLocation.getWorld().spawn(spawnLoc, ItemDisplay.class, d -> {
            d.setItemStack(item);
            d.setPersistent(true);
            // Turns the item 90° about X so it lies flat, at half size; the arguments are
            // translation, left rotation, scale and right rotation.
            final Transformation transform = new Transformation(
                new Vector3f(0, 0, 0),
                new AxisAngle4f((float) Math.toRadians(90), 1, 0, 0),
                new Vector3f(0.5f, 0.5f, 0.5f),
                new AxisAngle4f(0, 0, 0, 1)
            );
            d.setTransformation(transform);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
        });

        return display.getUniqueId();
    }

    public UUID spawnBlockDisplay(final Location blockLocation, final ItemStack modelItem) {
        // Block centre at unit scale with no rotation, so the model item fills the block.
        final Location spawnLoc = blockLocation.clone().add(0.5, 0.5, 0.5);
        final ItemDisplay display = blockLocation.getWorld().spawn(spawnLoc, ItemDisplay.class, d -> {
            d.setItemStack(modelItem);
            d.setPersistent(true);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            final Transformation transform = new Transformation(
                new Vector3f(0, 0, 0),
                new AxisAngle4f(0, 0, 0, 1),
                new Vector3f(1.0f, 1.0f, 1.0f),
                new AxisAngle4f(0, 0, 0, 1)
            );
            d.setTransformation(transform);
        });

        return display.getUniqueId();
    }

    public List<UUID> spawnLeafDisplays(final Location blockLocation, final int count, final ItemStack leafItem) {
        final List<UUID> ids = new ArrayList<>();
        // Counts above sixteen are cut to the number of positions, and a zero or negative count
        // spawns nothing.
        final int toSpawn = Math.min(count, LEAF_POSITIONS.length);

        for (int i = 0; i < toSpawn; i++) {
            final float offsetX = LEAF_POSITIONS[i][0];
            final float offsetZ = LEAF_POSITIONS[i][1];
            // Each leaf sits 0.008 higher than the one before, so overlapping leaves do not draw
            // into each other; leaf 15 ends at 1.14 above the block base.
            final float offsetY = 1.02f + (i * 0.008f);
            final float rotation = random.nextFloat() * 360f;

            final Location spawnLoc = blockLocation.clone().add(0.5 + offsetX, offsetY, 0.5 + offsetZ);

            final ItemDisplay display = blockLocation.getWorld().spawn(spawnLoc, ItemDisplay.class, d -> {
                d.setItemStack(leafItem);
                d.setPersistent(true);
                // The 90° X turn is the right rotation and the random yaw is the left rotation, so
                // each quarter-size leaf is laid flat first and then spun about the vertical axis.
                final Transformation transform = new Transformation(
                    new Vector3f(0, 0, 0),
                    new AxisAngle4f((float) Math.toRadians(rotation), 0, 1, 0),
                    new Vector3f(0.25f, 0.25f, 0.25f),
                    new AxisAngle4f((float) Math.toRadians(90), 1, 0, 0)
                );
                d.setTransformation(transform);
                d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            });

            ids.add(display.getUniqueId());
        }

        return ids;
    }

    public void updateItemDisplay(final UUID entityId, final ItemStack newItem) {
        if (entityId == null) return;
        // getEntity returns null when no loaded entity has this id; that case and a non-display
        // entity are both ignored.
        final Entity entity = plugin.getServer().getEntity(entityId);
        if (entity instanceof ItemDisplay display) {
            display.setItemStack(newItem);
        }
    }

    public void removeDisplay(final UUID entityId) {
        if (entityId == null) return;
        final Entity entity = plugin.getServer().getEntity(entityId);
        if (entity != null) {
            entity.remove();
        }
    }

    public void removeDisplays(final List<UUID> entityIds) {
        // A null list counts as nothing to remove, and each id goes through removeDisplay, so null
        // ids inside the list are skipped too.
        if (entityIds == null) return;
        for (final UUID id : entityIds) {
            removeDisplay(id);
        }
    }
}
