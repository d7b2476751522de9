// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Loot is generated for a container (chest, ...); getLoot() is the mutable list that will fill it. */
public class LootGenerateEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<ItemStack> loot;

    public LootGenerateEvent(World world, InventoryHolder holder, List<ItemStack> loot) {
        super(world);
        this.loot = new ArrayList<>(loot);
    }

    public List<ItemStack> getLoot() { return loot; }

    /**
     * Always false in this stub, with no way to change it, unlike Paper, where setCancelled can
     * cancel the loot generation.
     */
    @Override public boolean isCancelled() { return false; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}
