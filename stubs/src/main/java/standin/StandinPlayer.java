// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.WorldBorder;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * An online player: op (by default) and permissions, what it received (messages, action bars,
 * sounds, block changes), inventory and open window, game mode, health, food, effects,
 * cooldowns, death and respawn.
 */
public class StandinPlayer extends StandinLivingEntity implements Player {
    private final StandinServer server;
    private final String name;
    private final StandinPlayerInventory inventory;
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    private final List<StandinWorld.PlayedSound> sounds = new CopyOnWriteArrayList<>();
    private final Map<Location, BlockData> blockChanges = new LinkedHashMap<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<Material, Integer> cooldowns = new HashMap<>();
    /**
     * Players start as operators here; on a real server a player is op only when listed as one.
     */
    private boolean op = true, sneaking, sprinting, handRaised;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private ItemStack cursor = ItemStack.empty();
    private StandinInventoryView openView, ownView;
    private WorldBorder worldBorder;

    public StandinPlayer(StandinServer server, String name, UUID uuid, Location location) {
        super(worldOf(server, location), location, 20, uuid);
        this.server = server;
        this.name = name;
        this.inventory = new StandinPlayerInventory(this);
        world.addEntity(this);
    }

    private static StandinWorld worldOf(StandinServer server, Location location) {
        if (location.getWorld() instanceof StandinWorld w) return w;
        return (StandinWorld) server.getWorlds().get(0);
    }

    private void received(String kind, String text) {
        StandinServer s = StandinServer.get();
        if (s != null) s.onPlayerMessage(this, kind, text);
    }

    // ---------------------------------------------------------------- identity, permissions

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(uuid) == this; }
    @Override public boolean isValid() { return isOnline() && !dead; }
    @Override public void remove() { throw new UnsupportedOperationException("Cannot remove a player"); }

    public void setOp(boolean op) { this.op = op; }

    /** Sets a permission explicitly (overrides the plugin.yml default). */
    public void setPermission(String permission, boolean value) { permissions.put(permission.toLowerCase(), value); }

    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission.toLowerCase());
        return explicit != null ? explicit : server.hasDefaultPermission(permission, op);
    }

    // ---------------------------------------------------------------- what the player receives

    @Override
    public void sendMessage(Component message) {
        String text = plain(message);
        messages.add(text);
        received("message", text);
    }

    @Override
    public void sendActionBar(Component message) {
        String text = plain(message);
        actionBars.add(text);
        received("actionbar", text);
    }

    /** Kept as the title's plain text, followed by " " and the subtitle when there is one. */
    @Override
    public void showTitle(Title title) {
        String sub = plain(title.subtitle());
        String text = plain(title.title()) + (sub.isEmpty() ? "" : " " + sub);
        received("title", text);
    }

    public List<String> actionBars() { return actionBars; }

    /** Forgets the messages and action bars received so far. */
    public void clearMessages() {
        messages.clear();
        actionBars.clear();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored and only the sound is recorded; the real client
        // hears the sound at that spot with that volume and pitch.
        sounds.add(new StandinWorld.PlayedSound(sound));
    }

    /** Sounds played to this player only. */
    public List<StandinWorld.PlayedSound> sounds() { return sounds; }

    @Override
    public void sendBlockChange(Location location, BlockData data) {
        blockChanges.put(new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ()),
                data.clone());
    }

    /** The last fake block sent per block position. */
    public Map<Location, BlockData> blockChanges() { return blockChanges; }

    public WorldBorder getWorldBorder() { return worldBorder; }
    @Override public void setWorldBorder(WorldBorder border) { worldBorder = border; }
    /**
     * Does nothing here; in Bukkit it resends the inventory contents to the client.
     */
    @Override public void updateInventory() { }

    // ---------------------------------------------------------------- inventory

    @Override public StandinPlayerInventory getInventory() { return inventory; }

    /** Closes the open window (if any), then opens one with this inventory on top. */
    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired here, while Bukkit fires one and returns null without
        // opening when it is cancelled.
        closeInventory();
        Component title = top instanceof StandinInventory si && si.title() != null ? si.title() : Component.empty();
        openView = new StandinInventoryView(this, top, inventory, title);
        return openView;
    }

    /** The open window, or the player's own (crafting) view when none is open. */
    public StandinInventoryView getOpenInventory() {
        if (openView != null) return openView;
        if (ownView == null) ownView = new StandinInventoryView(this, new StandinCraftingInventory(this), inventory, Component.text("Crafting"));
        return ownView;
    }

    /** Fires InventoryCloseEvent for the open window and goes back to the own view; the cursor item returns to the inventory. */
    @Override
    public void closeInventory() {
        StandinInventoryView view = openView;
        if (view == null) return;
        StandinWorld.fire(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
        if (cursor != null && !cursor.getType().isAir() && cursor.getAmount() > 0) {
            ItemStack back = cursor;
            cursor = ItemStack.empty();
            for (ItemStack left : inventory.addItem(back).values()) world.dropItemNaturally(location, left);
        }
    }

    /** The stack on the cursor itself (never null; AIR when empty). */
    @Override public ItemStack getItemOnCursor() { return cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null ? ItemStack.empty() : item.clone(); }

    // ---------------------------------------------------------------- state

    @Override public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = Math.max(0, Math.min(20, level)); }
    @Override public boolean isHandRaised() { return handRaised; }
    /** Stand-in: whether the player is using an item (bow drawn, eating, shield up). */
    public void setHandRaised(boolean raised) { handRaised = raised; }
    @Override public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    @Override public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    /**
     * Always the standing value here; in the game the eye height is lower while sneaking, swimming
     * or gliding.
     */
    @Override public double getEyeHeight() { return 1.62; }

    @Override public void setCooldown(Material material, int ticks) { if (ticks <= 0) cooldowns.remove(material); else cooldowns.put(material, ticks); }
    public int getCooldown(Material material) { return cooldowns.getOrDefault(material, 0); }

    /** One tick: potion effects and item cooldowns count down. */
    @Override
    public void tick() {
        super.tick();
        cooldowns.replaceAll((m, t) -> t - 1);
        cooldowns.values().removeIf(t -> t <= 0);
    }

    // ---------------------------------------------------------------- damage, death, respawn

    /** No damage in creative or spectator mode. */
    @Override
    public void damage(double amount, Entity source) {
        if (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) return;
        super.damage(amount, source);
    }

    /**
     * PlayerDeathEvent with the inventory as drops (cancelled = stays alive with 1 health); then the
     * window closes, effects end, the inventory is emptied and the event's drops fall at the spot.
     */
    @Override
    protected void die() {
        dead = true;
        health = 0;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) drops.add(item.clone());
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops);
        if (StandinWorld.fire(event)) {
            dead = false;
            health = 1;
            return;
        }
        closeInventory();
        clearPotionEffects();
        // The inventory is emptied even if a listener called setKeepInventory(true) on the event,
        // which the game honours by leaving the inventory in place.
        inventory.clear();
        cursor = ItemStack.empty();
        dropAll(event.getDrops());
    }

    /**
     * Back to life as after a death in the game: attributes at their default base values with no
     * modifiers, full health and food, no effects; PlayerRespawnEvent (at the world spawn), then
     * moved to the event's respawn location.
     */
    public void respawn() {
        for (StandinAttributeInstance a : attributes.values()) {
            a.clearModifiers();
            a.setBaseValue(a.getDefaultValue());
        }
        dead = false;
        health = maxHealth();
        foodLevel = 20;
        clearPotionEffects();
        velocity = new org.bukkit.util.Vector(0, 0, 0);
        killer = null;
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, world.getSpawnLocation());
        StandinWorld.fire(event);
        if (event.getRespawnLocation() != null) teleport(event.getRespawnLocation());
    }

    @Override public String toString() { return "StandinPlayer{" + name + "}"; }
}
