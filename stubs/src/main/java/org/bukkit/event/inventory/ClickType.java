// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

/** How a player clicked a slot. */
public enum ClickType {
    LEFT(true, false, false), SHIFT_LEFT(true, false, true), RIGHT(false, true, false),
    SHIFT_RIGHT(false, true, true), DOUBLE_CLICK(true, false, false);

    private final boolean left;
    private final boolean shift;

    ClickType(boolean left, boolean right, boolean shift) {
        this.left = left;
        this.shift = shift;
    }

    public boolean isLeftClick() { return left; }
    public boolean isShiftClick() { return shift; }
}
