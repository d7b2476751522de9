/*
 * Exercises cigarettes, cigarette packs and smokescreens end to end. It covers packing and
 * unpacking, lighting from items, blocks and other players, the puff cooldown, ending a session,
 * and how quality, harmony, tolerance, a long break and predisposition scale effect durations. It
 * also covers relapse into addiction and second-hand smoke notices. Tests hold items, click, then
 * tick past the lighting animation or call smokeOut to finish a cigarette, and read back items,
 * effects, messages and PlayerData. The private helpers pick a type by predisposition, choose a
 * type's main configured effect, compare durations with a floor and tolerance, and reset effects
 * and messages between smokes within one test.
 */
package com.brarevik.smoking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.brarevik.api.BrarevikPuffEvent;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.FlavorHarmony;
import com.brarevik.data.PlayerData;
import com.brarevik.data.SmokeEffect;

import standin.StandinPlayer;

class CigaretteTest extends SmokingTestSupport {

    /**
     * Counts the cigarettes stored in the pack held in the main hand.
     */
    private int packed(StandinPlayer p) {
        return items().getPackCigarettes(main(p)).size();
    }

    /** J18: a cigarette in the off hand goes into the pack; with none there the last one comes out. */
    @Test
    void packTakesCigarettesInAndOut() {
        StandinPlayer p = join("Steve");
        hold(p, giveKeepingInventory(p, "pack"), giveKeepingInventory(p, "cigarette mint standard 2"));
        // Each click moves one cigarette from the two-stack in the off hand into the pack. After
        // two clicks the off hand is empty.
        rightClick(p);
        rightClick(p);
        ItemStack pack = main(p);
        assertEquals(2, packed(p));
        assertEquals(Material.AIR, off(p).getType());
        assertTrue(lore(pack).contains("2/20") && lore(pack).contains("2x Mint Standard") && bars(p).contains("Cigarette put in (2/20)"), lore(pack));
        assertTrue(p.sounds().stream().anyMatch(s -> s.sound() == Sound.ITEM_BOOK_PAGE_TURN));

        // With the off hand empty, a click takes the last stored cigarette out into the off hand.
        rightClick(p);
        assertTrue(items().isFreshCigarette(off(p)));
        assertTrue(packed(p) == 1 && bars(p).contains("Cigarette taken out (1/20 left)"), bars(p));

        // A torch fills the off hand without being a cigarette, so the next cigarette taken out
        // lands in inventory slot 1 instead.
        p.getInventory().setItemInOffHand(new ItemStack(Material.TORCH));
        rightClick(p);
        assertEquals(0, packed(p));
        assertTrue(items().isCigarette(p.getInventory().getItem(1)), "taken out into the inventory");
        assertTrue(lore(main(p)).contains("0/20"));
    }

    /** J18 limits: only fresh cigarettes, at most 20, and an empty pack says so. */
    @Test
    void packRefusesUsedCigarettesAndKeepsTwenty() {
        StandinPlayer p = join("Steve");
        hold(p, giveKeepingInventory(p, "pack"), null);
        rightClick(p);
        assertTrue(chat(p).contains("The pack is empty."), chat(p));

        // The longer createCigarette form builds a cigarette the pack treats as not fresh. It is
        // refused and nothing is stored.
        p.getInventory().setItemInOffHand(items().createCigarette(CigaretteType.MINT, CigaretteQuality.STANDARD, 1, 2, 3));
        rightClick(p);
        assertTrue(chat(p).contains("Only fresh cigarettes fit in a pack."), chat(p));
        assertEquals(0, packed(p));

        // Three stacks of 10 with ten clicks each: the first two stacks fill the pack to 20. Every
        // click with the third stack is refused with the full message, leaving all 10 in the off
        // hand.
        for (int stack = 0; stack < 3; stack++) {
            p.getInventory().setItemInOffHand(giveKeepingInventory(p, "cigarette cherry blue 10"));
            for (int i = 0; i < 10; i++) rightClick(p);
        }
        assertEquals(20, packed(p));
        assertEquals(10, off(p).getAmount(), "the third stack stays");
        assertTrue(chat(p).contains("The pack is full (20)."), chat(p));
    }

    /** J19: flint and steel lights a cigarette; each click is a puff; the last leaves a butt, effects and saved data. */
    @Test
    void smokeCigaretteToTheButt() {
        StandinPlayer p = join("Steve");
        fastPuffs();
        List<BrarevikPuffEvent> puffs = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler void on(BrarevikPuffEvent e) { puffs.add(e); }
        }, plugin);
        hold(p, giveKeepingInventory(p, "cigarette mint standard 1"), flint());

        // The lighting click shows the first-ever message and costs the off-hand fire item one
        // point of damage. The puff is taken only once the animation ticks have passed.
        rightClick(p);
        assertTrue(chat(p).contains("Your body is getting to know tobacco."), chat(p));
        assertEquals(1, ((Damageable) off(p).getItemMeta()).getDamage());
        server.tick(plugin.getConfigManager().getCigaretteAnimationTicks() + 1);
        // After the animation, 3 puffs have become 2, the model shows the mid stage, and exactly
        // one puff event fired.
        ItemStack lit = main(p);
        assertEquals(2, items().getPuffsLeft(lit));
        assertEquals(List.of("cigarette_mint_mid"), modelStrings(lit));
        assertEquals(1, puffs.size());
        // The event's item is the cigarette as it was before the puff, so it still reports 3 while
        // the event itself reports 2 left.
        assertEquals(3, items().getPuffsLeft(puffs.get(0).getCigaretteItem()), "the event carries the item before the puff");

        smokeOut(p);
        // The three events report 2, 1 and 0 left. The butt drop is a stick that is no longer
        // recognised as a cigarette.
        assertEquals(List.of(2, 1, 0), puffs.stream().map(BrarevikPuffEvent::getPuffsLeft).toList());
        assertTrue(bars(p).contains("▌▌░"), bars(p));
        assertTrue(drops().stream().anyMatch(i -> i.getType() == Material.STICK
                && !items().isCigarette(i)), "a butt is dropped");
        PlayerData data = data(p);
        // Either effect is accepted because the reaction depends on the predisposition generated
        // at this first smoke, which the test does not fix.
        assertTrue(p.hasPotionEffect(PotionEffectType.SPEED) || p.hasPotionEffect(PotionEffectType.BLINDNESS), chat(p));
        assertEquals(1, data.getTotalSmoked());
        assertEquals(1, data.getSmoked(CigaretteType.MINT));
        assertEquals(0.08, data.getTolerance(CigaretteType.MINT), 1e-9);
        long last = data.getLastSmokeTime();
        assertTrue(hasAchievement(p, BrarevikAchievement.FIRST_DRAG));

        // After a restart the stats, tolerance, exact last-smoke time and the generated flag are
        // read back unchanged, so they must have been saved.
        restart();
        PlayerData saved = data(p);
        assertEquals(1, saved.getTotalSmoked());
        assertEquals(0.08, saved.getTolerance(CigaretteType.MINT), 1e-9);
        assertEquals(last, saved.getLastSmokeTime());
        assertTrue(saved.isPredispositionGenerated());
    }

    /** J19 lighting: without fire it stays unlit; off-hand fire items and hot blocks light it. */
    @Test
    void lightingNeedsAFireSource() {
        StandinPlayer p = join("Steve");
        hold(p, giveKeepingInventory(p, "cigarette vanilla standard 1"), null);
        // No fire in the off hand and no block target: the cigarette stays unlit with all 3 puffs.
        rightClick(p);
        assertTrue(bars(p).contains("You need fire"), bars(p));
        assertFalse(smoking(p));
        assertEquals(3, items().getPuffsLeft(main(p)));

        Block campfire = world.getBlockAt(2, 64, 0);
        campfire.setType(Material.CAMPFIRE);
        // The campfire is placed and then switched to unlit through its Lightable data. Clicking
        // it must not light the cigarette.
        Lightable out = (Lightable) campfire.getBlockData();
        out.setLit(false);
        campfire.setBlockData(out);
        rightClickBlock(p, campfire);
        assertFalse(smoking(p), "an unlit campfire is no fire");
        // Setting the type again resets the block to a default campfire, which is lit, so the next
        // click lights.
        campfire.setType(Material.CAMPFIRE);
        rightClickBlock(p, campfire);
        assertTrue(smoking(p), "a lit campfire lights it");

        StandinPlayer alex = join("Alex");
        // A fire charge in the off hand works as a lighter and is consumed in the process.
        hold(alex, giveKeepingInventory(alex, "cigarette vanilla standard 1"), new ItemStack(Material.FIRE_CHARGE));
        rightClick(alex);
        assertTrue(smoking(alex));
        assertEquals(Material.AIR, off(alex).getType(), "the fire charge is used up");
    }

    /** J19 rule: one puff per smoking.puff-cooldown-ms; a click sooner only shows the time left. */
    @Test
    void puffsWaitForTheCooldown() {
        StandinPlayer p = join("Steve");
        hold(p, giveKeepingInventory(p, "cigarette herbal standard 1"), flint());
        rightClick(p);
        server.tick(17);
        // This click comes 17 ticks after lighting, inside the cooldown. Puffs stay at 2, and the
        // bar shows the remaining seconds instead of taking a puff.
        rightClick(p);
        server.tick(17);
        assertEquals(2, items().getPuffsLeft(main(p)));
        assertTrue(bars(p).matches("(?s).*Next puff in 2\\.\\d s.*"), bars(p));
        // The item cooldown on sticks makes the client draw the wait; more than 30 ticks remain at
        // this point.
        assertTrue(p.getCooldown(Material.STICK) > 30, "the client shows the cooldown");

        // Shortening the cooldown and pausing lets the next click puff, taking 2 puffs to 1.
        fastPuffs();
        pause(2);
        rightClick(p);
        server.tick(17);
        assertEquals(1, items().getPuffsLeft(main(p)));
    }

    /** J19 session end: a slot change ends the session; water puts a lit cigarette out and keeps it out. */
    @Test
    void sessionEndsOnSlotChangeAndWater() {
        StandinPlayer p = join("Steve");
        fastPuffs();
        hold(p, giveKeepingInventory(p, "cigarette coffee standard 1"), flint());
        rightClick(p);
        server.tick(17);
        // Changing the hotbar slot 17 ticks after lighting ends the session immediately.
        fire(new PlayerItemHeldEvent(p, 0, 1));
        assertFalse(smoking(p));

        // With the off hand emptied, a click still resumes smoking, because a cigarette that has
        // been lit needs no new fire.
        p.getInventory().setItemInOffHand(null);
        pause(2);
        rightClick(p);
        assertTrue(smoking(p), "a glowing cigarette needs no new fire");
        server.tick(17);

        p.setInWater(true);
        pause(2);
        // The first lighting puff and the resumed session's puff took 3 puffs to 1. The click in
        // water then puts it out, keeping "1/3" in the lore and ending the session.
        rightClick(p);
        ItemStack wet = main(p);
        assertTrue(bars(p).contains("The water put it out."), bars(p));
        assertTrue(items().isExtinguished(wet));
        assertTrue(lore(wet).contains("1/3"), lore(wet));
        assertFalse(smoking(p));
        pause(2);
        rightClick(p);
        // While still in water, relighting is refused with the wet message rather than the no-fire
        // one.
        assertTrue(bars(p).contains("You can't light it here, it's too wet."), bars(p));

        p.setInWater(false);
        pause(2);
        rightClick(p);
        // Once out of the water, the extinguished cigarette again needs fire. The latest action
        // bar is checked so earlier bars cannot satisfy the assertion.
        assertTrue(p.actionBars().get(p.actionBars().size() - 1).contains("You need fire"), bars(p));
    }

    /**
     * Scans types in enum order and returns the first with that exact predisposition, or null if
     * none has it.
     */
    private CigaretteType typeWith(PlayerData data, int predisposition) {
        for (CigaretteType t : CigaretteType.values()) if (data.getPredisposition(t) == predisposition) return t;
        return null;
    }

    /**
     * Picks the non-side effect with the largest favourite bonus amplifier as the one the duration
     * rules are measured on. orElseThrow fails the test if a type has only side effects.
     */
    private SmokeEffect mainEffect(CigaretteType type) {
        return plugin.getConfigManager().getSmokeEffects(type).stream().filter(e -> !e.isSideEffect())
                .max((a, b) -> a.getFavoriteBonusAmplifier() - b.getFavoriteBonusAmplifier()).orElseThrow();
    }

    /**
     * The expected value is truncated to whole ticks and raised to at least 60, so the test
     * expects no duration below 60 ticks. The 20-tick delta absorbs ticks spent while smoking.
     */
    private void assertTicks(double expected, StandinPlayer p, SmokeEffect effect) {
        PotionEffect e = p.getPotionEffect(effect.getEffectType());
        assertNotNull(e, effect.getEffectType() + " missing: " + p.getActivePotionEffects());
        assertEquals(Math.max(60, (int) expected), e.getDuration(), 20, p.getActivePotionEffects().toString());
    }

    /**
     * Removes every active effect and all messages, so the next smoke's assertions see only what
     * that smoke caused.
     */
    private void clearEffects(StandinPlayer p) {
        p.getActivePotionEffects().forEach(e -> p.removePotionEffect(e.getType()));
        p.clearMessages();
    }

    /** J19 rule: duration = base × tolerance × quality × session bonus × harmony (predisposition 0). */
    @Test
    void qualityHarmonyAndBreakScaleTheEffects() {
        StandinPlayer p = join("Steve");
        command(p, "brarevik debug predisposition");
        CigaretteType type = typeWith(data(p), 0);
        SmokeEffect effect = mainEffect(type);
        double base = effect.getBaseDuration() * 20;
        fastPuffs();

        hold(p, items().createCigarette(type, CigaretteQuality.STANDARD, 1), flint());
        smokeOut(p);
        assertTicks(base * 1.6, p, effect);   // first smoke ever: a break of more than 2 h
        assertTrue(chat(p).contains("After a long break, the smoke hits harder."), chat(p));

        clearEffects(p);
        // Harmony is MATCHED here, so the 1.2 harmony factor applies to this smoke.
        hold(p, items().createCigarette(type, CigaretteQuality.GOLDEN, 1, 5, 5, FlavorHarmony.MATCHED), flint());
        smokeOut(p);
        server.tick(10);
        // Tolerance from the first smoke (0.08) is weighted by 0.7, and there is no break bonus
        // now. Example: a 600-tick base gives 600 × 0.944 × 1.8 × 1.2 ≈ 1223 ticks.
        assertTicks(base * (1 - 0.08 * 0.7) * 1.8 * 1.2, p, effect);
        assertTrue(chat(p).contains("You take a drag."), chat(p));
        assertTrue(chat(p).contains("Your head spins."), "GOLDEN disorients: " + chat(p));
    }

    /** J19 rule: a favourite gets 1.5× and its amplifier bonus; -1 a weak, bad reaction; -2 a rejection. */
    @Test
    void predispositionDecidesTheReaction() {
        StandinPlayer p = join("Steve");
        // Regenerates up to 20 times until some type has -1. The favourite and worst types are
        // then looked up in the final draw.
        for (int i = 0; i < 20 && typeWith(data(p), -1) == null; i++) command(p, "brarevik debug predisposition");
        CigaretteType fav = typeWith(data(p), 2), bad = typeWith(data(p), -1), worst = typeWith(data(p), -2);
        assertNotNull(bad);
        fastPuffs();

        SmokeEffect favEffect = mainEffect(fav);
        hold(p, items().createCigarette(fav, CigaretteQuality.STANDARD, 1), flint());
        smokeOut(p);
        // The favourite's 1.5 combines with the 1.6 long-break factor, because this is the
        // player's first smoke.
        assertTicks(favEffect.getBaseDuration() * 20 * 1.5 * 1.6, p, favEffect);
        assertEquals(favEffect.getAmplifier() + favEffect.getFavoriteBonusAmplifier(), p.getPotionEffect(favEffect.getEffectType()).getAmplifier());
        assertTrue(chat(p).contains("After such a long break, your favorite flavor hits perfectly."), chat(p));

        clearEffects(p);
        SmokeEffect badEffect = mainEffect(bad);
        hold(p, items().createCigarette(bad, CigaretteQuality.STANDARD, 1), flint());
        smokeOut(p);
        // Only 0.3 of the base applies, and there is no break bonus, since a smoke just happened.
        assertTicks(badEffect.getBaseDuration() * 20 * 0.3, p, badEffect);
        assertTrue(chat(p).contains("This flavor doesn't agree with you."), chat(p));
        assertTrue(p.hasPotionEffect(PotionEffectType.POISON), "bad-smoke-debuffs from config outlast the relief");

        clearEffects(p);
        hold(p, items().createCigarette(worst, CigaretteQuality.STANDARD, 1), flint());
        smokeOut(p);
        // The 40 extra ticks let the delayed debuffs and messages of a rejection arrive. The
        // rejected smoke still counts, giving 3 smokes in total.
        server.tick(40);
        assertTrue(p.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(p.hasPotionEffect(PotionEffectType.POISON), "catastrophic-smoke-debuffs from config");
        assertTrue(chat(p).contains("Your body rejects this flavor violently!") && chat(p).contains("You feel sick."), chat(p));
        assertTrue(hasAchievement(p, BrarevikAchievement.BAD_CHOICE));
        assertEquals(3, data(p).getTotalSmoked());
    }

    /** J19 rule: relapse. Formerly addicted at stage 0 goes to stage 2; addicted after 8 h sober goes one stage deeper. */
    @Test
    void relapseAfterQuittingOrALongBreak() {
        StandinPlayer p = join("Steve");
        fastPuffs();
        // Marks the player as formerly addicted before any smoke. The first cigarette then jumps
        // straight from stage 0 to stage 2.
        data(p).setWasAddicted(true);
        hold(p, giveKeepingInventory(p, "cigarette mint standard 1"), flint());
        smokeOut(p);
        assertEquals(2, data(p).getAddictionStage());
        assertTrue(hasAchievement(p, BrarevikAchievement.RELAPSE));
        server.tick(60);
        assertTrue(chat(p).contains("It all comes rushing back...") && chat(p).contains("You're hooked again."), chat(p));

        StandinPlayer alex = join("Alex");
        // Puts this player at withdrawal stage 2 with 9 sober hours, past the 8-hour limit, so a
        // smoke deepens the stage to 3.
        command(alex, "brarevik debug withdrawal 2");
        command(alex, "brarevik debug sober 9");
        alex.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 2000, 0));
        alex.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 2000, 0));
        hold(alex, giveKeepingInventory(alex, "cigarette mint standard 1"), flint());
        smokeOut(alex);
        assertEquals(3, data(alex).getAddictionStage());
        assertTrue(chat(alex).contains("Relief... but it only pulls you deeper."), chat(alex));
        // Nausea is cleared as the smoke lands, while weakness lasts until the 600-tick wait, when
        // the worsening message also arrives and the sober-seconds count resets.
        assertFalse(alex.hasPotionEffect(PotionEffectType.NAUSEA), "nausea goes at once");
        assertTrue(alex.hasPotionEffect(PotionEffectType.WEAKNESS), "weakness goes later");
        server.tick(600);
        assertTrue(chat(alex).contains("Your addiction got worse."), chat(alex));
        assertFalse(alex.hasPotionEffect(PotionEffectType.WEAKNESS));
        assertEquals(0, data(alex).getOnlineSoberSeconds());
    }

    /** J21: an unlit cigarette takes a light from another player's lit one, no fire needed. */
    @Test
    void takeALightFromAnotherPlayer() {
        StandinPlayer steve = join("Steve");
        StandinPlayer alex = join("Alex");
        hold(steve, giveKeepingInventory(steve, "cigarette mint standard 1"), flint());
        hold(alex, giveKeepingInventory(alex, "cigarette cherry standard 1"), null);

        // Before the other cigarette is lit, clicking its holder is not handled, so the event
        // stays uncancelled.
        PlayerInteractEntityEvent early = rightClickEntity(alex, steve);
        assertFalse(early.isCancelled(), "an unlit cigarette gives no light");

        rightClick(steve);
        server.tick(17);
        // A stack of two is refused. The light only works with a single unlit cigarette in the
        // main hand.
        main(alex).setAmount(2);
        rightClickEntity(alex, steve);
        assertTrue(chat(alex).contains("Take a single one out of the stack first."), chat(alex));

        main(alex).setAmount(1);
        // A successful light cancels the interaction event and messages both players. After 17
        // ticks the lit cigarette has taken its first puff, leaving 2.
        PlayerInteractEntityEvent light = rightClickEntity(alex, steve);
        assertTrue(light.isCancelled());
        assertTrue(bars(alex).contains("You lit up from Steve."), bars(alex));
        assertTrue(bars(steve).contains("Alex lit up from you."), bars(steve));
        server.tick(17);
        assertTrue(smoking(alex));
        assertEquals(2, items().getPuffsLeft(main(alex)));
    }

    /** J22: every smokescreen puff blinds living things within 4 blocks; no stats change. */
    @Test
    void smokescreenBlindsTheArea() {
        StandinPlayer p = join("Steve");
        fastPuffs();
        Location at = p.getLocation();
        // The near zombie is about 2.2 blocks away, inside the 4-block radius, and the far one is
        // 9 blocks away, outside it.
        Zombie near = world.spawn(at.clone().add(2, 0, 1), Zombie.class);
        Zombie far = world.spawn(at.clone().add(9, 0, 0), Zombie.class);
        hold(p, giveKeepingInventory(p, "smokescreen --amount 1"), flint());
        rightClick(p);
        server.tick(20);
        assertTrue(p.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(near.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertFalse(far.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(p.sounds().stream().anyMatch(s -> s.sound() == Sound.ENTITY_CREEPER_PRIMED));
        // At 160 ticks after the puff, the near zombie's blindness has worn off.
        server.tick(140);
        assertFalse(near.hasPotionEffect(PotionEffectType.BLINDNESS), "the cloud fades after about 4 s");

        // Smoking the rest re-blinds the area on each puff. No smoke is counted and no
        // predisposition is generated, yet a stick is still dropped.
        smokeOut(p);
        assertTrue(near.hasPotionEffect(PotionEffectType.BLINDNESS), "each puff makes a cloud");
        assertEquals(0, data(p).getTotalSmoked());
        assertFalse(data(p).isPredispositionGenerated());
        assertTrue(drops().stream().anyMatch(i -> i.getType() == Material.STICK));
    }

    /** J28: a cigarette puff reaches players within 8 blocks, once a minute, by their stage. */
    @Test
    void secondHandSmokeNoticesNearby() {
        StandinPlayer smoker = join("Steve");
        StandinPlayer clean = join("Clean");
        StandinPlayer hooked = join("Hooked");
        StandinPlayer light = join("Light");
        StandinPlayer far = join("Far");
        // hooked is at withdrawal stage 2 and light at stage 1. far is moved 12 blocks away,
        // beyond the 8-block reach.
        command(hooked, "brarevik debug withdrawal 2");
        command(light, "brarevik debug withdrawal 1");
        far.teleport(far.getLocation().add(12, 0, 0));
        for (StandinPlayer q : List.of(clean, hooked, light, far)) q.clearMessages();
        fastPuffs();
        hold(smoker, giveKeepingInventory(smoker, "cigarette spice standard 1"), flint());

        rightClick(smoker);
        server.tick(17);
        // A clean player coughs and a stage-2 player craves, while the stage-1 player and the
        // distant one get no notice.
        assertTrue(chat(clean).contains("Someone is smoking nearby. You cough a little."), chat(clean));
        assertTrue(chat(hooked).contains("Someone's smoking nearby. The smell drives you mad."), chat(hooked));
        assertFalse(chat(light).contains("smoking nearby"), chat(light));
        assertFalse(chat(far).contains("smoking nearby"), chat(far));

        // A second puff within the same minute brings the clean player no new notice.
        clean.clearMessages();
        pause(2);
        rightClick(smoker);
        assertFalse(chat(clean).contains("smoking nearby"), "one notice per minute");
    }
}
