/*
 * Gives the farming, crafting and station tests shared lookups over the test world: drops filtered
 * by plug-in id, removal of dropped item entities, entities inside a block that carry a plug-in
 * byte tag, the single interaction for such a tag, and a COUNT query that waits for the plug-in's
 * queued database writes to arrive.
 */
package com.brarevik.farming;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import com.brarevik.BrarevikTestBase;

/** Helpers shared by the farming, crafting and station placement tests: drops, tagged entities, DB row counts. */
abstract class FarmTestBase extends BrarevikTestBase {

    /**
     * The comparison is made on the argument, so items that carry no plug-in id are skipped
     * without error.
     */
    List<ItemStack> drops(String id) {
        return drops().stream().filter(i -> id.equals(id(i))).toList();
    }

    void clearDrops() {
        // Removing every dropped item entity makes the next drops() call see only what is dropped
        // afterwards.
        world.getEntitiesByClass(Item.class).forEach(Entity::remove);
    }

    /** Valid entities carrying the given plug-in PDC byte tag in the block (x, y, z). */
    <T extends Entity> List<T> tagged(Class<T> type, String tag, Block block) {
        // The tag key lives in the plug-in's namespace, and only a BYTE value under it counts.
        NamespacedKey key = new NamespacedKey(plugin, tag);
        return entitiesIn(type, block).stream()
                .filter(e -> e.getPersistentDataContainer().has(key, PersistentDataType.BYTE)).toList();
    }

    Interaction interaction(String tag, Block block) {
        List<Interaction> found = tagged(Interaction.class, tag, block);
        // Both none and more than one fail, and the message gives the count found.
        if (found.size() != 1) fail("expected one interaction at " + block + ", found " + found.size());
        return found.get(0);
    }

    /** Runs a COUNT(*) query on the plug-in's database, waiting (bounded) for queued writes to give the expected count. */
    int awaitCount(int expected, String sql, Object... params) {
        // The wait compares text, so the expected count is passed as a string and the matched
        // value is parsed back. For example, awaitCount(0, ...) waits for "0".
        return Integer.parseInt(awaitDbValue(String.valueOf(expected), sql, params));
    }
}
