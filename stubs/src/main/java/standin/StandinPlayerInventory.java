// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 41 slots: 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    public static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldSlot;

    public StandinPlayerInventory(HumanEntity owner) {
        super(owner, 41, Component.text("Inventory"));
        this.owner = owner;
    }

    @Override public HumanEntity getHolder() { return owner; }

    /** addItem and firstEmpty use the hotbar and main slots only. */
    @Override protected int storageSize() { return 36; }

    private ItemStack orAir(int slot) {
        ItemStack item = getItem(slot);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override public ItemStack getItemInMainHand() { return orAir(heldSlot); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(OFF_HAND); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    @Override public ItemStack getItem(EquipmentSlot slot) { return orAir(index(slot)); }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> OFF_HAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    @Override public int getHeldItemSlot() { return heldSlot; }

    @Override
    public void setHeldItemSlot(int slot) {
        // Only the stored index changes here; Paper also sends the new held slot to the player's
        // client.
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }
}
