// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

/** A sound event, identified by its minecraft key (constants named as in the game's registry). */
public final class Sound implements Keyed, net.kyori.adventure.sound.Sound.Type {
    /**
     * Only these sounds exist here. Paper's Sound has a constant for every sound event in the
     * game.
     */
    public static final Sound BLOCK_ANVIL_BREAK = new Sound("BLOCK_ANVIL_BREAK", "block.anvil.break");
    public static final Sound BLOCK_ANVIL_LAND = new Sound("BLOCK_ANVIL_LAND", "block.anvil.land");
    public static final Sound BLOCK_ANVIL_USE = new Sound("BLOCK_ANVIL_USE", "block.anvil.use");
    public static final Sound BLOCK_BARREL_CLOSE = new Sound("BLOCK_BARREL_CLOSE", "block.barrel.close");
    public static final Sound BLOCK_BARREL_OPEN = new Sound("BLOCK_BARREL_OPEN", "block.barrel.open");
    public static final Sound BLOCK_BREWING_STAND_BREW = new Sound("BLOCK_BREWING_STAND_BREW", "block.brewing_stand.brew");
    public static final Sound BLOCK_CROP_BREAK = new Sound("BLOCK_CROP_BREAK", "block.crop.break");
    public static final Sound BLOCK_FIRE_EXTINGUISH = new Sound("BLOCK_FIRE_EXTINGUISH", "block.fire.extinguish");
    public static final Sound BLOCK_FURNACE_FIRE_CRACKLE = new Sound("BLOCK_FURNACE_FIRE_CRACKLE", "block.furnace.fire_crackle");
    public static final Sound BLOCK_GRASS_PLACE = new Sound("BLOCK_GRASS_PLACE", "block.grass.place");
    public static final Sound BLOCK_GRINDSTONE_USE = new Sound("BLOCK_GRINDSTONE_USE", "block.grindstone.use");
    public static final Sound BLOCK_NOTE_BLOCK_BASS = new Sound("BLOCK_NOTE_BLOCK_BASS", "block.note_block.bass");
    public static final Sound BLOCK_NOTE_BLOCK_CHIME = new Sound("BLOCK_NOTE_BLOCK_CHIME", "block.note_block.chime");
    public static final Sound BLOCK_NOTE_BLOCK_HAT = new Sound("BLOCK_NOTE_BLOCK_HAT", "block.note_block.hat");
    public static final Sound BLOCK_STONE_BREAK = new Sound("BLOCK_STONE_BREAK", "block.stone.break");
    public static final Sound BLOCK_STONE_HIT = new Sound("BLOCK_STONE_HIT", "block.stone.hit");
    public static final Sound BLOCK_SWEET_BERRY_BUSH_PICK_BERRIES = new Sound("BLOCK_SWEET_BERRY_BUSH_PICK_BERRIES", "block.sweet_berry_bush.pick_berries");
    public static final Sound ENTITY_CREEPER_PRIMED = new Sound("ENTITY_CREEPER_PRIMED", "entity.creeper.primed");
    public static final Sound ENTITY_EXPERIENCE_ORB_PICKUP = new Sound("ENTITY_EXPERIENCE_ORB_PICKUP", "entity.experience_orb.pickup");
    public static final Sound ENTITY_FISHING_BOBBER_SPLASH = new Sound("ENTITY_FISHING_BOBBER_SPLASH", "entity.fishing_bobber.splash");
    public static final Sound ENTITY_ITEM_BREAK = new Sound("ENTITY_ITEM_BREAK", "entity.item.break");
    public static final Sound ENTITY_ITEM_PICKUP = new Sound("ENTITY_ITEM_PICKUP", "entity.item.pickup");
    public static final Sound ENTITY_PLAYER_ATTACK_SWEEP = new Sound("ENTITY_PLAYER_ATTACK_SWEEP", "entity.player.attack.sweep");
    public static final Sound ENTITY_PLAYER_BREATH = new Sound("ENTITY_PLAYER_BREATH", "entity.player.breath");
    public static final Sound ENTITY_PLAYER_HURT = new Sound("ENTITY_PLAYER_HURT", "entity.player.hurt");
    public static final Sound ENTITY_PLAYER_LEVELUP = new Sound("ENTITY_PLAYER_LEVELUP", "entity.player.levelup");
    public static final Sound ENTITY_PLAYER_SPLASH = new Sound("ENTITY_PLAYER_SPLASH", "entity.player.splash");
    public static final Sound ENTITY_SLIME_ATTACK = new Sound("ENTITY_SLIME_ATTACK", "entity.slime.attack");
    public static final Sound ENTITY_VILLAGER_NO = new Sound("ENTITY_VILLAGER_NO", "entity.villager.no");
    public static final Sound ENTITY_WARDEN_HEARTBEAT = new Sound("ENTITY_WARDEN_HEARTBEAT", "entity.warden.heartbeat");
    public static final Sound ITEM_ARMOR_EQUIP_LEATHER = new Sound("ITEM_ARMOR_EQUIP_LEATHER", "item.armor.equip_leather");
    public static final Sound ITEM_BONE_MEAL_USE = new Sound("ITEM_BONE_MEAL_USE", "item.bone_meal.use");
    public static final Sound ITEM_BOOK_PAGE_TURN = new Sound("ITEM_BOOK_PAGE_TURN", "item.book.page_turn");
    public static final Sound ITEM_BUCKET_EMPTY = new Sound("ITEM_BUCKET_EMPTY", "item.bucket.empty");
    public static final Sound ITEM_FLINTANDSTEEL_USE = new Sound("ITEM_FLINTANDSTEEL_USE", "item.flintandsteel.use");
    public static final Sound UI_BUTTON_CLICK = new Sound("UI_BUTTON_CLICK", "ui.button.click");
    public static final Sound UI_TOAST_CHALLENGE_COMPLETE = new Sound("UI_TOAST_CHALLENGE_COMPLETE", "ui.toast.challenge_complete");

    private final String name;
    private final NamespacedKey key;

    private Sound(String name, String key) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public net.kyori.adventure.key.Key key() { return key; }
    @Override public String toString() { return name; }
}
