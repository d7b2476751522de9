/*
 * Takes one player through seven achievements in a single test. The player reaches 500 smokes,
 * reaches addiction stage 4 through API-set scores and a strong cigar, and withdraws back to stage
 * 0. The test then checks that each unlock was announced once and that the stored bitmask equals
 * the OR of the seven masks. Finally it checks that the mask survives a server restart.
 */
package com.brarevik.addiction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarevik.api.BrarevikAPI;
import com.brarevik.data.BrarevikAchievement;

import java.util.List;
import java.util.UUID;

import org.bukkit.Sound;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** J42: achievements earned by smoking, by addiction and by getting clean, each once, kept in player_data. */
class AchievementTest extends AddictionTestSupport {

    @Test
    void smokingAndAddictionEarnAchievementsOnce() {
        StandinPlayer steve = join("Steve");
        UUID id = steve.getUniqueId();
        // Lowers the puff cooldown so the cigar smokes below are not held up by the 2500 ms wait.
        fastPuffs();

        // Setting the count to 499 makes the next smoke the 500th, so the four smoking
        // achievements unlock together.
        debug(steve, "smoked 499");
        smokeCigar(steve, "mint", "standard"); // the 500th smoke
        for (String name : List.of("First Drag", "Chain Smoker", "Human Chimney", "Walking Ashtray")) {
            assertTrue(steve.messages().contains(name), chat(steve));
        }
        assertTrue(steve.messages().contains("Smoke 500 cigarettes"));
        assertTrue(steve.sounds().stream().anyMatch(s -> s.sound() == Sound.UI_TOAST_CHALLENGE_COMPLETE));

        // another plugin sets the scores to stage 3; a strong smoke takes the player to stage 4
        BrarevikAPI.setPhysicalScore(id, 69);
        BrarevikAPI.setPsychologicalScore(id, 69);
        smokeCigar(steve, "mint", "vintage");
        assertEquals(4, data(steve).getAddictionStage());
        assertTrue(steve.messages().contains("Hooked") && steve.messages().contains("Rock Bottom"), chat(steve));

        debug(steve, "withdrawal 0");
        debug(steve, "withdrawal 1"); // score 5: the next check takes this once-addicted player to 0
        nextCheck();
        assertEquals(0, data(steve).getAddictionStage());
        assertTrue(steve.messages().contains("Clean"), chat(steve));

        // Seven announcements for seven achievements: the later cigar smoke and withdrawal check
        // repeat none of the earlier ones.
        assertEquals(7, steve.messages().stream().filter(m -> m.equals("★ Achievement unlocked! ★")).count(),
                "each achievement is announced once: " + chat(steve));
        // The expected mask is the bitwise OR of the seven achievement masks; masks 1, 2 and 4,
        // for example, combine to 7. getAchievements must equal it exactly, so no other
        // achievement may be set.
        long mask = 0;
        for (BrarevikAchievement a : List.of(BrarevikAchievement.FIRST_DRAG, BrarevikAchievement.CHAIN_SMOKER,
                BrarevikAchievement.CHIMNEY, BrarevikAchievement.ASHTRAY, BrarevikAchievement.HOOKED,
                BrarevikAchievement.ROCK_BOTTOM, BrarevikAchievement.CLEAN)) {
            mask |= a.getMask();
        }
        assertEquals(mask, data(steve).getAchievements());
        restart();
        // The UUID was taken before the restart, and the new plug-in instance must load the same
        // mask from its stored player data.
        assertEquals(mask, plugin.getPlayerDataManager().getData(id).getAchievements());
    }
}
