// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Mobs and players. */
public interface LivingEntity extends Attributable, Damageable {
    Location getEyeLocation();
    /** First non-air, non-fluid block along the view within range blocks, or null. */
    Block getTargetBlockExact(int range);

    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);

    Player getKiller();
    void setAI(boolean ai);
    boolean isLeashed();
    Entity getLeashHolder() throws IllegalStateException;
    boolean setLeashHolder(Entity holder);
}
