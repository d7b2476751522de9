// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Mobs and players. */
public interface LivingEntity extends Attributable, Damageable {
    double getEyeHeight();
    Location getEyeLocation();
    /** First non-air, non-fluid block along the view within range blocks, or null. */
    Block getTargetBlockExact(int range);

    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    void removePotionEffect(PotionEffectType type);

    Player getKiller();
    void setKiller(Player killer);
    boolean hasAI();
    void setAI(boolean ai);
    boolean isLeashed();
    Entity getLeashHolder() throws IllegalStateException;
    boolean setLeashHolder(Entity holder);
}
