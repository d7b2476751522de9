// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

/** How a player clicked a slot. */
public enum ClickType {
    LEFT(true, false), SHIFT_LEFT(true, true), RIGHT(false, false), SHIFT_RIGHT(false, true), DOUBLE_CLICK(true, false);

    private final boolean left;
    private final boolean shift;

    ClickType(boolean left, boolean shift) {
        this.left = left;
        this.shift = shift;
    }

    public boolean isLeftClick() { return left; }
    public boolean isShiftClick() { return shift; }
}
