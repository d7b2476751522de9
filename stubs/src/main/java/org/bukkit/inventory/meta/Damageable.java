// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory.meta;

/** Meta of an item with durability: the damage taken. */
public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
}
