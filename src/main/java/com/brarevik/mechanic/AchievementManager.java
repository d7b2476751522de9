/*
 * Keeps each player's unlocked achievements as bits in one integer on PlayerData, with each
 * achievement contributing its own mask. A grant sets the bit, saves that player's data and sends
 * a chat announcement with a sound, but only if the bit was not already set. The three check
 * methods compare smoking counts, predisposition and addiction stage against fixed thresholds and
 * call the grant method, so it is safe to call them repeatedly. Count and list queries test every
 * enum value against the stored bits.
 */
package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Grants and checks achievements.
 * Unlocked achievements are stored as a bitmask.
 */
public class AchievementManager {

    private final Brarevik plugin;

    public AchievementManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Attempts to grant an achievement. No-op if already granted.
     */
    public boolean grant(Player player, BrarevikAchievement achievement) {
        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);

        if (has(data, achievement)) return false;

        // OR-ing the mask adds the bit without touching the others: stored 0b0101 with mask 0b0010
        // becomes 0b0111.
        data.setAchievements(data.getAchievements() | achievement.getMask());
        plugin.getPlayerDataManager().save(uuid);
        notify(player, achievement);
        return true;
    }

    public boolean has(PlayerData data, BrarevikAchievement achievement) {
        // Any overlapping bit counts as unlocked, so this relies on each mask being a distinct
        // bit.
        return (data.getAchievements() & achievement.getMask()) != 0;
    }

    /**
     * Returns the number of achievements the player has unlocked.
     */
    public int count(PlayerData data) {
        int count = 0;
        for (BrarevikAchievement a : BrarevikAchievement.values()) {
            if (has(data, a)) count++;
        }
        return count;
    }

    /**
     * Returns a list of unlocked achievements.
     */
    public List<BrarevikAchievement> getUnlocked(PlayerData data) {
        List<BrarevikAchievement> list = new ArrayList<>();
        for (BrarevikAchievement a : BrarevikAchievement.values()) {
            if (has(data, a)) list.add(a);
        }
        return list;
    }

    private void notify(Player player, BrarevikAchievement achievement) {
        // Keys come from the lowercased enum name; FIRST_DRAG gives achievement.first_drag.name
        // and achievement.first_drag.desc.
        String nameKey = "achievement." + achievement.name().toLowerCase() + ".name";
        String descKey = "achievement." + achievement.name().toLowerCase() + ".desc";
        
        String name = plugin.getLanguageManager().getRaw(nameKey);
        String desc = plugin.getLanguageManager().getRaw(descKey);
        
        // Fall back to built-in texts when the language file has no entry
        if (name.equals(nameKey)) name = achievement.getDisplayName();
        if (desc.equals(descKey)) desc = achievement.getDescription();

        player.sendMessage(plugin.getLanguageManager().get("achievement_blank"));
        player.sendMessage(plugin.getLanguageManager().get("achievement_unlocked_header"));
        player.sendMessage(plugin.getLanguageManager().get("achievement_unlocked_name", 
                Placeholder.unparsed("name", name)));
        player.sendMessage(plugin.getLanguageManager().get("achievement_unlocked_desc", 
                Placeholder.unparsed("desc", desc)));
        player.sendMessage(plugin.getLanguageManager().get("achievement_blank"));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.6f, 1.2f);
    }

    /**
     * Checks and grants milestone/counter-based achievements after each smoke.
     */
    public void checkSmokingAchievements(Player player, PlayerData data) {
        // The thresholds are cumulative and independent. A player whose total first reaches 100
        // with none unlocked receives FIRST_DRAG, CHAIN_SMOKER and CHIMNEY in one call, each with
        // its own announcement.
        if (data.getTotalSmoked() >= 1) grant(player, BrarevikAchievement.FIRST_DRAG);
        if (data.getTotalSmoked() >= 50) grant(player, BrarevikAchievement.CHAIN_SMOKER);
        if (data.getTotalSmoked() >= 100) grant(player, BrarevikAchievement.CHIMNEY);
        if (data.getTotalSmoked() >= 500) grant(player, BrarevikAchievement.ASHTRAY);

        // Connoisseur: smoked every type
        boolean allTypes = true;
        for (CigaretteType type : CigaretteType.values()) {
            // One type with zero smokes is enough to deny CONNOISSEUR, so adding a new cigarette
            // type makes the achievement harder to earn.
            if (data.getSmoked(type) <= 0) { allTypes = false; break; }
        }
        if (allTypes) grant(player, BrarevikAchievement.CONNOISSEUR);

        // Mastery achievement
        if (data.getMastery() >= 0.50) {
            grant(player, BrarevikAchievement.MASTER_ROLLER);
        }
    }

    /**
     * Checks predisposition-based achievements after a specific type is smoked.
     */
    public void checkPredispositionAchievements(Player player, PlayerData data, CigaretteType smokedType) {
        int pred = data.getPredisposition(smokedType);
        // Predisposition for just the smoked type is checked, so it takes 2 or more for
        // FAVORITE_FOUND and -2 or less for BAD_CHOICE.
        if (pred >= 2) grant(player, BrarevikAchievement.FAVORITE_FOUND);
        if (pred <= -2) grant(player, BrarevikAchievement.BAD_CHOICE);
    }

    /**
     * Checks addiction-related achievements.
     */
    public void checkAddictionAchievements(Player player, PlayerData data) {
        if (data.getAddictionStage() >= 2) grant(player, BrarevikAchievement.HOOKED);
        if (data.getAddictionStage() >= 4) grant(player, BrarevikAchievement.ROCK_BOTTOM);
        // CLEAN needs both stage 0 and a past addiction flag, so a player who was never addicted
        // cannot earn it.
        if (data.getAddictionStage() == 0 && data.wasAddicted()) {
            grant(player, BrarevikAchievement.CLEAN);
        }
    }
}
