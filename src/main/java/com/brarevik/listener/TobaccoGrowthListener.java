/*
 * Connects tobacco crops to Bukkit events: planting from seeds held on farmland, sending vanilla
 * growth ticks to TobaccoManager, and clearing plants after pistons, flowing water, explosions,
 * drying farmland or a break beneath them. Each plant is a WHEAT block whose location
 * TobaccoManager tracks, plus an interaction entity. Players right-click that entity to harvest or
 * feed the plant and left-click it to destroy it. Environmental removals drop one seed and call
 * removePlantSilent, while player harvest and destruction call removePlant. A BrarevikTobaccoEvent
 * fires on planting and on harvest.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.api.BrarevikTobaccoEvent;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.TobaccoType;
import com.brarevik.station.StationBreakCheckEvent;
import com.brarevik.tobacco.TobaccoBlock;
import com.brarevik.tobacco.TobaccoManager;

import java.util.List;
import java.util.Random;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Слушатель роста табака — посадка, рост и сбор урожая
 * Механика:
 *   - ПКМ по пахоте с семенами → посадка
 *   - Блок пшеницы скрыт, стадии роста управляются TobaccoManager
 *   - ПКМ/ЛКМ по сущности растения → сбор/уничтожение в зависимости от стадии
 */
public class TobaccoGrowthListener implements Listener {

    /**
     * Every manager is fetched through this handle at the time of each call; none is cached in
     * this listener.
     */
    private final Brarevik plugin;
    /**
     * Shared random source for the leaf count and the per-leaf elite rolls in harvestCrop.
     */
    private final Random random = new Random();

    public TobaccoGrowthListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * ПКМ посадка семян на пахоту
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlantSeeds(PlayerInteractEvent event) {
        // Обрабатываем только ПКМ по блоку
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // Только основная рука
        if (event.getHand() != EquipmentSlot.HAND) return;

        // Пропускаем, если результат использования предмета запрещён (например, в регионе)
        if (event.useItemInHand() == Event.Result.DENY) return;

        // Off-hand clicks were filtered out above, so the seeds are always read from the main
        // hand.
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        // Проверяем, что это семена табака
        if (!plugin.getItemManager().isTobaccoSeeds(item)) return;

        // Проверяем разрешение
        if (!player.hasPermission("brarevik.use")) return;

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) return;

        // Сажать можно только на пахоту
        if (clickedBlock.getType() != Material.FARMLAND) {
            // Any other block type returns without cancelling, so vanilla handling of the click
            // goes on unchanged.
            return;
        }

        // Проверяем, есть ли воздух над пахотой
        Block aboveFarmland = clickedBlock.getRelative(0, 1, 0);
        // The block directly above must be AIR. Anything else stops planting here, and the error
        // is shown only when plant messages are enabled in config.
        if (aboveFarmland.getType() != Material.AIR) {
            if (plugin.getConfigManager().isShowPlantMessages()) {
                player.sendMessage(plugin.getLanguageManager().getWithPrefix("error_no_space"));
            }
            return;
        }

        // Определяем тип табака
        TobaccoType type = plugin.getItemManager().getTobaccoType(item);
        // Seeds whose type the item manager cannot resolve are planted as VIRGINIA rather than
        // rejected.
        if (type == null) {
            type = TobaccoType.VIRGINIA;
        }

        // Сажаем!
        event.setCancelled(true); // Предотвращаем стандартное взаимодействие с предметом (ваниль попытается посадить пшеницу)

        // The click is already cancelled at this point. If plantTobacco returns false, nothing
        // happens: no seed is taken, no message is sent and no event fires.
        boolean success = plugin.getTobaccoManager().plantTobacco(aboveFarmland, type);
        if (success) {
            // Вызываем кастомное событие посадки
            plugin.getServer().getPluginManager().callEvent(
                new BrarevikTobaccoEvent(
                    BrarevikTobaccoEvent.Action.PLANTED,
                    player,
                    aboveFarmland.getLocation(),
                    plugin.getItemManager().createTobaccoSeeds(type, 1)
                )
            );
            // Убираем семена
            if (player.getGameMode() != GameMode.CREATIVE) {
                // Decrements the held stack in place, and creative players keep their seeds. The
                // PLANTED event above carries a new one-seed stack of the same type, not this
                // item.
                item.setAmount(item.getAmount() - 1);
            }
            if (plugin.getConfigManager().isShowPlantMessages()) {
                player.sendMessage(plugin.getLanguageManager().getWithPrefix(
                        "success_planted",
                        Placeholder.unparsed("type", type.getDisplayName())
                ));
            }
            player.playSound(player.getLocation(), Sound.BLOCK_CROP_BREAK, 1.0f, 1.0f);
        }
    }

    /**
     * Уничтожение растения при ломании пахоты снизу
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreakBelowPlant(BlockBreakEvent event) {
        // Свои StationBreakCheckEvent пропускаем (они для проверки перед установкой станции)
        if (event instanceof StationBreakCheckEvent) return;

        // This handler runs at MONITOR with ignoreCancelled, so it only reacts to breaks that
        // other handlers let through, including onBreakHiddenWheat, which refuses breaks of the
        // plant block itself.
        Block brokenBlock = event.getBlock();
        Block above = brokenBlock.getRelative(0, 1, 0);

        if (above.getType() != Material.WHEAT) return;

        TobaccoManager manager = plugin.getTobaccoManager();
        if (!manager.isTobaccoPlant(above.getLocation())) return;

        TobaccoBlock plant = manager.getPlantAt(above.getLocation());
        if (plant == null) return;

        // Дропаем семена и убираем растение
        ItemStack seeds = plugin.getItemManager().createTobaccoSeeds(plant.getTobaccoType(), 1);
        // The order is: drop the seed, then removePlantSilent forgets the record, then the wheat
        // is set to AIR. The same sequence is used in onFarmlandDry.
        above.getWorld().dropItemNaturally(above.getLocation(), seeds);
        manager.removePlantSilent(above.getLocation());
        above.setType(Material.AIR);
    }

    /* ===================== Вызванный рост Vanilla GrowEvent ===================== */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onVanillaGrow(BlockGrowEvent event) {
        // For a tracked plant, vanilla growth is cancelled so the wheat's own age never advances,
        // and onVanillaGrowTick decides what the tick means for the tobacco. Untracked wheat grows
        // normally.
        Block block = event.getBlock();
        if (block.getType() != Material.WHEAT) return;

        // Перенаправляем на нашу симуляцию
        if (plugin.getTobaccoManager().isTobaccoPlant(block.getLocation())) {
            event.setCancelled(true);
            plugin.getTobaccoManager().onVanillaGrowTick(block);
        }
    }

    /* ===================== Блок скрыт: запрет ломания ===================== */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBreakHiddenWheat(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.WHEAT) return;
        // Breaking a tracked wheat block directly is always refused. Plants are removed through
        // their interaction entity instead, in onRightClickCrop and onLeftClickCrop.
        if (plugin.getTobaccoManager().isTobaccoPlant(block.getLocation())) {
            event.setCancelled(true);
        }
    }

    /* ===================== Поршни ===================== */

    @EventHandler(priority = EventPriority.HIGH)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Piston moves are never cancelled. Any tracked plant in the moved list, or sitting on
        // moved farmland, is killed with a seed drop and the move goes ahead.
        handlePistonBlocks(event.getBlocks());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        handlePistonBlocks(event.getBlocks());
    }

    /**
     * Each block is checked both as farmland and as wheat. A plant can show up both as a moved
     * wheat block and above moved farmland, but it drops only once: killPlantWithDrop sets the
     * block to AIR, so the later check sees AIR and skips it.
     */
    private void handlePistonBlocks(List<Block> blocks) {
        TobaccoManager manager = plugin.getTobaccoManager();
        for (Block block : blocks) {
            // Пахота под растением → погибает
            if (block.getType() == Material.FARMLAND) {
                Block above = block.getRelative(0, 1, 0);
                if (above.getType() == Material.WHEAT && manager.isTobaccoPlant(above.getLocation())) {
                    killPlantWithDrop(manager, above);
                }
            }
            // Растение само перемещается поршнем
            if (block.getType() == Material.WHEAT && manager.isTobaccoPlant(block.getLocation())) {
                killPlantWithDrop(manager, block);
            }
        }
    }

    /* ===================== Вода ===================== */

    @EventHandler(priority = EventPriority.HIGH)
    public void onFluidFlow(BlockFromToEvent event) {
        Block to = event.getToBlock();
        TobaccoManager manager = plugin.getTobaccoManager();

        // Вода затекает в блок пшеницы → погибает
        if (to.getType() == Material.WHEAT && manager.isTobaccoPlant(to.getLocation())) {
            // Flow into the plant block itself is cancelled, and the plant is killed immediately.
            event.setCancelled(true);
            killPlantWithDrop(manager, to);
            return;
        }

        // Вода затекает в блок под растением → блок над ним погибает
        if (to.getType() == Material.FARMLAND) {
            // When water reaches the farmland below, the plant is checked again two ticks later
            // rather than at once.
            Block above = to.getRelative(0, 1, 0);
            if (above.getType() == Material.WHEAT && manager.isTobaccoPlant(above.getLocation())) {
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // The kill runs only if the block above is no longer WHEAT by then, so a plant
                    // that survived the flow stays. killPlantWithDrop still drops the seed and
                    // clears the record, even though there is no wheat left to set to AIR.
                    if (above.getType() != Material.WHEAT) {
                        killPlantWithDrop(manager, above);
                    }
                }, 2L);
            }
        }
    }

    /* ===================== Взрывы ===================== */

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Explosions are not cancelled and their block lists are left unchanged. Tracked plants
        // hit directly, or sitting on exploded farmland, are killed with a seed drop; the AIR
        // check makes a plant drop only once, as with pistons.
        handleExplosionBlocks(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockExplode(BlockExplodeEvent event) {
        handleExplosionBlocks(event.blockList());
    }

    private void handleExplosionBlocks(List<Block> blocks) {
        TobaccoManager manager = plugin.getTobaccoManager();
        for (Block block : blocks) {
            // Растение взорвано
            if (block.getType() == Material.WHEAT && manager.isTobaccoPlant(block.getLocation())) {
                killPlantWithDrop(manager, block);
            }
            // Пахота под растением взорвана
            if (block.getType() == Material.FARMLAND) {
                Block above = block.getRelative(0, 1, 0);
                if (above.getType() == Material.WHEAT && manager.isTobaccoPlant(above.getLocation())) {
                    killPlantWithDrop(manager, above);
                }
            }
        }
    }

    /**
     * Уничтожение растения с дропом семян
     */
    private void killPlantWithDrop(TobaccoManager manager, Block wheatBlock) {
        // Shared kill path for pistons, water and explosions. A location with no registered plant
        // returns at once, so repeated calls for the same spot drop nothing extra.
        TobaccoBlock plant = manager.getPlantAt(wheatBlock.getLocation());
        if (plant == null) return;

        // Дропаем семена
        ItemStack seeds = plugin.getItemManager().createTobaccoSeeds(plant.getTobaccoType(), 1);
        // The half-block offset centres the drop in the block. The other seed and leaf drops in
        // this class use the block's corner location.
        wheatBlock.getWorld().dropItemNaturally(wheatBlock.getLocation().add(0.5, 0.5, 0.5), seeds);

        // Ломаем блок
        if (wheatBlock.getType() == Material.WHEAT) {
            // The block is set to AIR only while it is still WHEAT, which lets the delayed water
            // path call this after the block is already gone.
            wheatBlock.setType(Material.AIR);
        }
        manager.removePlantSilent(wheatBlock.getLocation());
    }

    /* ===================== Взаимодействие ===================== */

    /**
     * ПКМ по растению для сбора урожая или внесения удобрений
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRightClickCrop(PlayerInteractEntityEvent event) {
        // Только основная рука
        if (event.getHand() != EquipmentSlot.HAND) return;

        Entity clicked = event.getRightClicked();
        TobaccoManager manager = plugin.getTobaccoManager();

        // Только сущности взаимодействия с растениями табака
        if (!manager.isCropInteraction(clicked)) return;
        // The interaction is cancelled as soon as the entity is recognised as a crop entity,
        // before the plant lookup. An entity with no mapped plant therefore also ignores vanilla
        // interaction.
        event.setCancelled(true);

        Player player = event.getPlayer();

        TobaccoBlock plant = manager.getPlantByInteraction(clicked.getUniqueId());

        if (plant == null) return;

        ItemStack item = player.getInventory().getItemInMainHand();
        // Here the wheat block serves only as the spot for particles.
        Block wheatBlock = plant.getLocation().getBlock();

        // Костная мука
        if (item.getType() == Material.BONE_MEAL) {
            // Bone meal on a fully grown plant is refused without using up the item.
            if (plant.isFullyGrown()) {
                player.sendMessage(plugin.getLanguageManager().getWithPrefix("error_fully_grown"));
                return;
            }

            // One bone meal is taken only when bonemealPlant reports success. On false the player
            // gets the error and keeps the item.
            boolean success = manager.bonemealPlant(plant);
            if (success) {
                if (player.getGameMode() != GameMode.CREATIVE) {
                    item.setAmount(item.getAmount() - 1);
                }
                wheatBlock.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                        wheatBlock.getLocation().add(0.5, 0.5, 0.5), 15, 0.3, 0.3, 0.3, 0.05);
                player.playSound(player.getLocation(), Sound.ITEM_BONE_MEAL_USE, 1.0f, 1.0f);
            } else {
                player.sendMessage(plugin.getLanguageManager().getWithPrefix("error_bonemeal_burned"));
            }
            return;
        }

        // Удобрение
        if (plugin.getItemManager().isTobaccoFertilizer(item)) {
            if (plant.isFullyGrown()) {
                player.sendMessage(plugin.getLanguageManager().getWithPrefix("error_fully_grown"));
                return;
            }
            // Fertilizer is refused once the plant's bonus reaches 6. The same bonus later adds
            // one percentage point per unit to the elite leaf chance in harvestCrop.
            if (plant.getFertilizerBonus() >= 6) {
                player.sendMessage(plugin.getLanguageManager().getWithPrefix("error_max_fertilizer"));
                return;
            }

            boolean success = manager.applyFertilizer(plant);
            if (success) {
                player.sendMessage(plugin.getLanguageManager().getWithPrefix("success_fertilizer"));
                wheatBlock.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                        wheatBlock.getLocation().add(0.5, 0.5, 0.5), 15, 0.3, 0.3, 0.3, 0.05);
                // The held fertilizer goes through updateHandItem whether applyFertilizer
                // succeeded or failed.
                updateHandItem(player, item);
            } else {
                player.sendMessage(plugin.getLanguageManager().getWithPrefix("error_fertilizer_damage"));
                updateHandItem(player, item);
            }
            return;
        }

        // Иначе — собираем урожай (только если полностью выросло)
        if (plant.isFullyGrown()) {
            // Any other item, including an empty hand, harvests a fully grown plant. A click on an
            // unripe plant is ignored without a message.
            harvestCrop(player, plant);
        }
    }

    /**
     * ЛКМ по урожаю — уничтожить/вырвать
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onLeftClickCrop(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        TobaccoManager manager = plugin.getTobaccoManager();

        if (!manager.isCropInteraction(entity)) return;
        // Damage to a crop entity is cancelled for every damager, not just players. Only player
        // hits go on to destroy the plant.
        event.setCancelled(true);

        if (!(event.getDamager() instanceof Player player)) return;

        TobaccoBlock plant = manager.getPlantByInteraction(entity.getUniqueId());
        if (plant == null) return;

        destroyCrop(player, plant);
    }

    /**
     * Высыхание пахоты — убираем пшеницу и дропаем семена
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFarmlandDry(BlockFadeEvent event) {
        // With MONITOR priority and ignoreCancelled, this acts only on fades that actually happen.
        // The plant above is dropped as a seed and cleared the same way as a break beneath it.
        if (event.getBlock().getType() != Material.FARMLAND) return;

        Block above = event.getBlock().getRelative(0, 1, 0);
        if (above.getType() != Material.WHEAT) return;

        TobaccoManager manager = plugin.getTobaccoManager();
        if (!manager.isTobaccoPlant(above.getLocation())) return;

        TobaccoBlock plant = manager.getPlantAt(above.getLocation());
        if (plant == null) return;

        ItemStack seeds = plugin.getItemManager().createTobaccoSeeds(plant.getTobaccoType(), 1);
        above.getWorld().dropItemNaturally(above.getLocation(), seeds);
        manager.removePlantSilent(above.getLocation());
        above.setType(Material.AIR);
    }

    /* ===================== Сбор урожая ===================== */

    private void harvestCrop(Player player, TobaccoBlock plant) {
        TobaccoManager manager = plugin.getTobaccoManager();
        TobaccoType tobaccoType = plant.getTobaccoType();
        // The block is captured before removePlant runs near the end, so the HARVESTED event fired
        // afterwards still has the plant's location.
        Block wheatBlock = plant.getLocation().getBlock();

        // Бонус элитности от почвы под растением
        Block soil = wheatBlock.getRelative(0, -1, 0);
        // The soil type under the wheat maps to an integer bonus through getEliteBonus.
        int eliteBonus = manager.getEliteBonus(soil.getType());

        // 1-3 листа: базовый шанс элитного листа +1% за каждую единицу бонуса почвы и удобрения
        int fertBonus = plant.getFertilizerBonus();
        // Example: with a configured elite chance of 0.05, a soil bonus of 2 and a fertilizer
        // bonus of 3, the chance is 0.05 + 0.02 + 0.03 = 0.10. The sum is not capped, and at 1.0
        // or more every leaf is elite.
        double baseEliteChance = plugin.getConfigManager().getEliteLeafChance() + eliteBonus * 0.01 + fertBonus * 0.01;

        // nextInt(3) yields 0 to 2, so one to three leaves drop.
        int leafCount = 1 + random.nextInt(3); // 1-3

        for (int i = 0; i < leafCount; i++) {
            // Each leaf rolls on its own, so a single harvest can mix elite and ordinary leaves.
            boolean isElite = random.nextDouble() < baseEliteChance;
            ItemStack leaf = plugin.getItemManager().createTobaccoLeaf(tobaccoType, isElite);
            wheatBlock.getWorld().dropItemNaturally(wheatBlock.getLocation(), leaf);
        }

        // Гарантированно 1 семя
        wheatBlock.getWorld().dropItemNaturally(
                wheatBlock.getLocation(),
                plugin.getItemManager().createTobaccoSeeds(tobaccoType, 1)
        );

        // Сообщение и достижение
        if (plugin.getConfigManager().isShowHarvestMessages()) {
            player.sendMessage(plugin.getLanguageManager().getWithPrefix(
                    "success_harvest",
                    Placeholder.unparsed("type", tobaccoType.getDisplayName())
            ));
        }
        // The grant is called on every harvest, not only the first.
        plugin.getAchievementManager().grant(player, BrarevikAchievement.FIRST_HARVEST);

        // Эффекты
        wheatBlock.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                wheatBlock.getLocation().add(0.5, 0.5, 0.5), 10, 0.3, 0.3, 0.3, 0.02);
        player.playSound(player.getLocation(), Sound.BLOCK_SWEET_BERRY_BUSH_PICK_BERRIES, 1.0f, 1.0f);

        // Удаляем растение
        manager.removePlant(plant.getLocation());

        // Вызываем событие урожая
        plugin.getServer().getPluginManager().callEvent(
            new BrarevikTobaccoEvent(
                BrarevikTobaccoEvent.Action.HARVESTED,
                player,
                wheatBlock.getLocation(),
                plugin.getItemManager().createTobaccoSeeds(tobaccoType, 1)
            )
        );
    }

    /**
     * Уничтожение растения (любой стадии)
     * Если полностью выросло — собираем урожай
     * Иначе — просто уничтожаем с возвратом 1 семени (без листьев)
     */
    private void destroyCrop(Player player, TobaccoBlock plant) {
        TobaccoManager manager = plugin.getTobaccoManager();
        TobaccoType tobaccoType = plant.getTobaccoType();
        Block wheatBlock = plant.getLocation().getBlock();

        // A fully grown plant that is left-clicked yields the full harvest, the same as a right
        // click with an ordinary item.
        if (plant.isFullyGrown()) {
            // Полностью выросло — собираем урожай
            harvestCrop(player, plant);
        } else {
            // Не вызрело — возвращаем только семена (листьев нет)
            ItemStack seeds = plugin.getItemManager().createTobaccoSeeds(tobaccoType, 1);
            // An unripe plant returns one seed, no leaves and no HARVESTED event, and the plant is
            // removed with removePlant. The break sound below plays in both branches.
            wheatBlock.getWorld().dropItemNaturally(wheatBlock.getLocation(), seeds);
            
            if (plugin.getConfigManager().isShowHarvestMessages()) {
                player.sendMessage(plugin.getLanguageManager().getWithPrefix("error_harvest_early"));
            }
            manager.removePlant(plant.getLocation());
        }

        // Звук уничтожения
        player.playSound(player.getLocation(), Sound.BLOCK_CROP_BREAK, 1.0f, 1.0f);
    }

    /**
     * Обновление предмета в руке после использования удобрения
     */
    private void updateHandItem(Player player, ItemStack item) {
        // The single item returned by useFertilizer is written back to the main hand. From a
        // stack, the rest stays in hand and the used item goes to the inventory.
        ItemStack updated = plugin.getItemManager().useFertilizer(item);
        // useFertilizer has already run on the original item, so this count is the stack size
        // before anything is split off. Example: with 4 fertilizers held, the hand gets a clone of
        // 3, and the returned item goes into the inventory.
        if (item.getAmount() > 1) {
            ItemStack rest = item.clone();
            rest.setAmount(item.getAmount() - 1);
            player.getInventory().setItemInMainHand(rest);
            // Whatever addItem cannot fit is dropped at the player's feet.
            if (updated != null) player.getInventory().addItem(updated).values()
                    .forEach(o -> player.getWorld().dropItemNaturally(player.getLocation(), o));
            return;
        }
        // With a single item held, the hand slot takes whatever useFertilizer returned.
        player.getInventory().setItemInMainHand(updated);
    }
}
