// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An open window. Raw slots: the top inventory's slots first, then the bottom one's; a player inventory at the bottom
 * shows its main slots 9-35, then its hotbar 0-8 (36 raw slots). click() and drag() fire the events and, when they
 * are not cancelled, do what the game does with the slot and the cursor.
 */
public class StandinInventoryView implements InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final Component title;

    public StandinInventoryView(HumanEntity player, Inventory top, Inventory bottom, Component title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title == null ? Component.empty() : title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public HumanEntity getPlayer() { return player; }
    public String getTitle() { return PlainTextComponentSerializer.plainText().serialize(title); }

    private int bottomCount() { return bottom instanceof PlayerInventory ? 36 : bottom.getSize(); }

    public int countSlots() { return top.getSize() + bottomCount(); }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        if (bottom instanceof PlayerInventory) return slot < 27 ? slot + 9 : slot - 27;
        return slot;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        // An unknown raw slot is ignored here, whereas Bukkit's InventoryView drops the given item
        // at the player for the outside slot (-999).
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }

    public ItemStack getCursor() { return player.getItemOnCursor(); }
    public void setCursor(ItemStack item) { player.setItemOnCursor(item); }

    private static boolean empty(ItemStack item) { return item == null || item.isEmpty(); }

    private static ItemStack withAmount(ItemStack item, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** What a click on the raw slot does, given the slot's item and the cursor now. */
    public InventoryAction actionFor(int rawSlot, ClickType click) {
        // A click outside the window (-999) gives NOTHING here, while the game drops the cursor
        // stack (DROP_ALL_CURSOR or DROP_ONE_CURSOR).
        if (getInventory(rawSlot) == null) return InventoryAction.NOTHING;
        ItemStack slot = getItem(rawSlot), cursor = getCursor();
        switch (click) {
            case LEFT, RIGHT -> {
                boolean left = click == ClickType.LEFT;
                if (empty(cursor)) return empty(slot) ? InventoryAction.NOTHING : left ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
                if (empty(slot)) {
                    if (!left) return InventoryAction.PLACE_ONE;
                    return cursor.getAmount() <= cursor.getMaxStackSize() ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
                }
                if (!slot.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
                int room = slot.getMaxStackSize() - slot.getAmount();
                if (room <= 0) return InventoryAction.NOTHING;
                if (!left) return InventoryAction.PLACE_ONE;
                return cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                // Shift-clicks here always move into the other part of the window and ignore slot
                // rules, while the game only fills slots that accept the item, such as a furnace's
                // fuel slot.
                return empty(slot) ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            }
            case DOUBLE_CLICK -> {
                return empty(cursor) ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
            }
            // Number keys, drop keys and middle and creative clicks all give NOTHING in this stub,
            // whereas the game gives them actions such as HOTBAR_SWAP, DROP_ONE_SLOT or
            // CLONE_STACK.
            default -> {
                return InventoryAction.NOTHING;
            }
        }
    }

    /**
     * Fires an InventoryClickEvent for the raw slot (-999 for outside the window) and, when it is not
     * cancelled and the slot and cursor still call for the same action, performs it.
     */
    public InventoryClickEvent click(int rawSlot, ClickType click) {
        InventoryAction action = actionFor(rawSlot, click);
        InventoryClickEvent event = new InventoryClickEvent(this, rawSlot, click, action);
        StandinServer.get().getPluginManager().callEvent(event);
        if (!event.isCancelled() && actionFor(rawSlot, click) == action) perform(rawSlot, action);
        return event;
    }

    private void perform(int raw, InventoryAction action) {
        ItemStack slot = getItem(raw), cursor = getCursor();
        slot = slot == null ? null : slot.clone();
        cursor = empty(cursor) ? null : cursor.clone();
        switch (action) {
            case PICKUP_ALL -> { setCursor(slot); setItem(raw, null); }
            case PICKUP_HALF -> {
                int take = (slot.getAmount() + 1) / 2;
                setCursor(withAmount(slot, take));
                setItem(raw, withAmount(slot, slot.getAmount() - take));
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int have = slot == null ? 0 : slot.getAmount();
                int room = (slot == null ? cursor.getMaxStackSize() : slot.getMaxStackSize()) - have;
                int put = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), room);
                setItem(raw, withAmount(cursor, have + put));
                setCursor(withAmount(cursor, cursor.getAmount() - put));
            }
            case SWAP_WITH_CURSOR -> { setItem(raw, cursor); setCursor(slot); }
            case MOVE_TO_OTHER_INVENTORY -> setItem(raw, moveToOther(raw, slot));
            case COLLECT_TO_CURSOR -> {
                int max = cursor.getMaxStackSize();
                for (int r = 0; r < countSlots() && cursor.getAmount() < max; r++) {
                    ItemStack there = getItem(r);
                    if (there == null || !there.isSimilar(cursor)) continue;
                    int take = Math.min(there.getAmount(), max - cursor.getAmount());
                    cursor.setAmount(cursor.getAmount() + take);
                    setItem(r, withAmount(there, there.getAmount() - take));
                }
                setCursor(cursor);
            }
            default -> { }
        }
    }

    /** Moves the stack into the other part of the window (onto similar stacks, then empty slots); returns what is left. */
    private ItemStack moveToOther(int raw, ItemStack item) {
        List<Integer> targets = new ArrayList<>();
        int topSize = top.getSize();
        if (raw < topSize) for (int r = countSlots() - 1; r >= topSize; r--) targets.add(r);
        else for (int r = 0; r < topSize; r++) targets.add(r);
        int left = item.getAmount(), max = item.getMaxStackSize();
        for (int r : targets) {
            ItemStack there = getItem(r);
            if (left > 0 && there != null && there.isSimilar(item) && there.getAmount() < max) {
                int put = Math.min(left, max - there.getAmount());
                setItem(r, withAmount(there, there.getAmount() + put));
                left -= put;
            }
        }
        for (int r : targets) {
            if (left > 0 && getItem(r) == null) {
                int put = Math.min(left, max);
                setItem(r, withAmount(item, put));
                left -= put;
            }
        }
        return withAmount(item, left);
    }

    /**
     * Fires an InventoryDragEvent spreading the cursor over raw slots (newItems: what each slot will hold) and, when it
     * is not cancelled, sets those slots and the cursor to the event's new cursor.
     */
    public InventoryDragEvent drag(Map<Integer, ItemStack> newItems) {
        ItemStack oldCursor = getCursor();
        oldCursor = empty(oldCursor) ? null : oldCursor.clone();
        int used = 0;
        boolean eachOne = !newItems.isEmpty();
        for (Map.Entry<Integer, ItemStack> e : newItems.entrySet()) {
            ItemStack now = getItem(e.getKey()), next = e.getValue();
            int added = empty(next) ? 0 : next.getAmount() - (now != null && now.isSimilar(next) ? now.getAmount() : 0);
            used += added;
            if (added != 1) eachOne = false;
        }
        ItemStack newCursor = oldCursor == null ? null : withAmount(oldCursor, oldCursor.getAmount() - used);
        InventoryDragEvent event = new InventoryDragEvent(this, newCursor, oldCursor, eachOne, newItems);
        StandinServer.get().getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            for (Map.Entry<Integer, ItemStack> e : newItems.entrySet()) setItem(e.getKey(), e.getValue());
            setCursor(event.getCursor());
        }
        return event;
    }

    @Override public String toString() { return "InventoryView[" + getTitle() + ", top=" + top + "]"; }
}
