// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

/** SINGLE: a right-button drag placing one item per slot; EVEN: a left-button drag splitting the cursor evenly. */
public enum DragType {
    SINGLE, EVEN
}
