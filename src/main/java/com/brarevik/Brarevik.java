/*
 * Bukkit plugin entry point that builds every subsystem in onEnable, hooks it into the server's
 * command and event system, and shuts it down in onDisable. Construction follows a fixed order:
 * config and language first, then the database and player data flush task, items, tobacco,
 * displays, GUI and stations, recipes, and the scheduled mechanics, and finally the command and
 * listener registrations. Each manager is built with this plugin instance, whose getters expose
 * the others; a getter returns null until its field is assigned in onEnable. The static instance
 * gives global access between enable and disable.
 */
package com.brarevik;

import com.brarevik.command.BrarevikCommand;
import com.brarevik.command.BrarevikTabCompleter;
import com.brarevik.config.ConfigManager;
import com.brarevik.config.LanguageManager;
import com.brarevik.data.DatabaseManager;
import com.brarevik.data.PlayerDataManager;
import com.brarevik.gui.BrarevikGui;
import com.brarevik.gui.GuiListener;
import com.brarevik.item.ItemManager;
import com.brarevik.listener.AncientTobaccoLootListener;
import com.brarevik.listener.BlendingListener;
import com.brarevik.listener.BreathingListener;
import com.brarevik.listener.BundleProtectionListener;
import com.brarevik.listener.CaravanTraderListener;
import com.brarevik.listener.DeathListener;
import com.brarevik.listener.ExploitProtectionListener;
import com.brarevik.listener.FlavorDropListener;
import com.brarevik.listener.HookahListener;
import com.brarevik.listener.InsomniaListener;
import com.brarevik.listener.ItemProtectionListener;
import com.brarevik.listener.MachineListener;
import com.brarevik.listener.PackListener;
import com.brarevik.listener.PackingListener;
import com.brarevik.listener.PatchListener;
import com.brarevik.listener.PipeListener;
import com.brarevik.listener.PlayerListener;
import com.brarevik.listener.RpChatListener;
import com.brarevik.listener.SmokingListener;
import com.brarevik.listener.StationListener;
import com.brarevik.listener.StationProtectionListener;
import com.brarevik.listener.TobaccoGrowthListener;
import com.brarevik.listener.UtilityItemListener;
import com.brarevik.mechanic.AchievementManager;
import com.brarevik.mechanic.AddictionCalculator;
import com.brarevik.mechanic.AnalyticsManager;
import com.brarevik.mechanic.CoughManager;
import com.brarevik.mechanic.FireHazardManager;
import com.brarevik.mechanic.HabitManager;
import com.brarevik.mechanic.LungDamageManager;
import com.brarevik.mechanic.MysticSmokesManager;
import com.brarevik.mechanic.PassiveSmokingManager;
import com.brarevik.mechanic.TremorManager;
import com.brarevik.mechanic.VisualEffectsManager;
import com.brarevik.mechanic.WithdrawalEffectsManager;
import com.brarevik.recipe.RecipeManager;
import com.brarevik.station.DisplayManager;
import com.brarevik.station.StationManager;
import com.brarevik.task.WithdrawalTask;
import com.brarevik.tobacco.TobaccoManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Brarevik extends JavaPlugin {

    /**
     * Set as the first step of onEnable and cleared as the last step of onDisable, so getInstance
     * returns null outside that window.
     */
    private static Brarevik instance;

    private ConfigManager    configManager;
    private DatabaseManager  databaseManager;
    private PlayerDataManager playerDataManager;
    private ItemManager      itemManager;
    private TobaccoManager   tobaccoManager;
    private StationManager   stationManager;
    private RecipeManager    recipeManager;
    private DisplayManager   displayManager;
    private WithdrawalTask   withdrawalTask;
    private SmokingListener  smokingListener;
    private GuiListener      guiListener;
    private AchievementManager achievementManager;
    private FireHazardManager fireHazardManager;
    private AnalyticsManager  analyticsManager;
    private BreathingListener breathingListener;
    private PackingListener   packingListener;
    private HookahListener    hookahListener;
    private PassiveSmokingManager passiveSmokingManager;
    private LanguageManager      languageManager;
    private PipeListener         pipeListener;

    private CoughManager           coughManager;
    private WithdrawalEffectsManager withdrawalEffectsManager;
    private AddictionCalculator    addictionCalculator;
    private HabitManager           habitManager;
    private VisualEffectsManager   visualEffectsManager;
    private TremorManager          tremorManager;
    private LungDamageManager      lungDamageManager;

    /**
     * Becomes true only inside the task scheduled in onEnable; if the plugin is disabled before
     * that task runs, it stays false and onDisable skips stopping the tobacco and station
     * managers, whose start never ran.
     */
    private boolean stationManagersStarted;

    @Override
    public void onEnable() {
        // Assigned before any manager is constructed, so code that runs during construction and
        // calls getInstance already gets this plugin.
        instance = this;

        // Loaded before any other manager is created, so config values are in place for every
        // constructor and start call that follows.
        configManager = new ConfigManager(this);
        configManager.load();

        languageManager = new LanguageManager(this);
        languageManager.load();

        databaseManager = new DatabaseManager(this);
        // The database is initialized before PlayerDataManager is created and starts its flush
        // task on the next lines.
        databaseManager.initialize();

        playerDataManager = new PlayerDataManager(this);
        playerDataManager.startFlushTask();

        itemManager = new ItemManager(this);

        tobaccoManager = new TobaccoManager(this);
        displayManager = new DisplayManager(this);
        // Static GUI setup, closed again through BrarevikGui.closeAll at the start of onDisable.
        BrarevikGui.init(this);
        stationManager = new StationManager(this);
        // runTask defers the lambda to a later server tick on the main thread, so both managers
        // start only after onEnable has returned and every listener below is registered;
        // stationManager is already registered as a listener before its start runs.
        getServer().getScheduler().runTask(this, () -> {
            tobaccoManager.start();
            stationManager.start();
            stationManagersStarted = true;
        });

        guiListener = new GuiListener(this);

        recipeManager = new RecipeManager(this);
        recipeManager.registerAll();

        withdrawalTask = new WithdrawalTask(this);
        withdrawalTask.start();

        addictionCalculator = new AddictionCalculator(this);
        habitManager = new HabitManager(this);
        // Registered here, apart from the block below, and before its start call.
        getServer().getPluginManager().registerEvents(habitManager, this);
        habitManager.start();
        achievementManager = new AchievementManager(this);
        fireHazardManager  = new FireHazardManager(this);
        analyticsManager   = new AnalyticsManager(this);
        lungDamageManager  = new LungDamageManager(this);

        visualEffectsManager = new VisualEffectsManager(this);
        visualEffectsManager.start();

        tremorManager = new TremorManager(this);
        tremorManager.start();

        // "brarevik" must be declared in the plugin descriptor. getCommand returns null otherwise,
        // and the next line throws, aborting onEnable.
        PluginCommand cmd = getCommand("brarevik");
        cmd.setExecutor(new BrarevikCommand(this));
        cmd.setTabCompleter(new BrarevikTabCompleter());

        // Bukkit calls handlers of equal EventPriority in registration order, so reordering these
        // lines can change which listener sees an event first.
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(guiListener,     this);
        pm.registerEvents(new PlayerListener(this),        this);
        pm.registerEvents(new TobaccoGrowthListener(this), this);
        pm.registerEvents(new FlavorDropListener(this),    this);
        pm.registerEvents(new AncientTobaccoLootListener(this), this);
        pm.registerEvents(new CaravanTraderListener(this),      this);
        pm.registerEvents(new StationListener(this),       this);
        // Created between registrations, so getCoughManager returns null to any code that runs
        // before this line.
        coughManager = new CoughManager(this);
        pm.registerEvents(coughManager,                    this);
        pm.registerEvents(stationManager,                  this);
        withdrawalEffectsManager = new WithdrawalEffectsManager(this);
        pm.registerEvents(withdrawalEffectsManager,        this);
        smokingListener = new SmokingListener(this);
        pm.registerEvents(smokingListener,                 this);
        pm.registerEvents(new BundleProtectionListener(this), this);
        // These four are kept in fields so their getters can expose them; listeners created inline
        // with new have no getter and no reference kept here.
        breathingListener = new BreathingListener(this);
        packingListener   = new PackingListener(this);
        hookahListener    = new HookahListener(this);
        pipeListener      = new PipeListener(this);
        passiveSmokingManager = new PassiveSmokingManager(this);
        pm.registerEvents(breathingListener, this);
        pm.registerEvents(passiveSmokingManager, this);
        pm.registerEvents(new ItemProtectionListener(this), this);
        pm.registerEvents(new PackListener(this),          this);
        pm.registerEvents(packingListener,                 this);
        pm.registerEvents(new UtilityItemListener(this),   this);
        pm.registerEvents(new MachineListener(this),       this);
        pm.registerEvents(new StationProtectionListener(this), this);
        pm.registerEvents(hookahListener,                  this);
        pm.registerEvents(pipeListener,                    this);
        pm.registerEvents(new BlendingListener(this),      this);
        pm.registerEvents(new InsomniaListener(this),      this);
        pm.registerEvents(new PatchListener(this),         this);
        pm.registerEvents(new DeathListener(this),         this);
        pm.registerEvents(new ExploitProtectionListener(this), this);
        pm.registerEvents(new RpChatListener(this),        this);
        pm.registerEvents(new MysticSmokesManager(this),   this);

        getLogger().info("Brarevik loaded. Light up.");
    }

    @Override
    public void onDisable() {
        // Open GUIs are closed first and hookah state is cleaned up before the tasks and managers
        // are stopped; each null check covers an onEnable that threw partway and left later fields
        // unassigned.
        BrarevikGui.closeAll();
        if (hookahListener != null) {
            hookahListener.cleanupAll();
        }
        if (withdrawalTask != null) {
            withdrawalTask.stop();
        }
        // Guarded by the flag as well as the null check because stop is only paired with a start
        // that actually ran in the deferred task.
        if (stationManagersStarted && stationManager != null) {
            stationManager.stop();
        }
        if (stationManagersStarted && tobaccoManager != null) {
            tobaccoManager.stop();
        }
        // The flush task is stopped before saveAll so no periodic flush runs after the final save,
        // and both happen before the database is closed on the next step.
        if (playerDataManager != null) {
            playerDataManager.stopFlushTask();
            playerDataManager.saveAll();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
        // Tremor, analytics and visual effects shut down after the database is closed, so their
        // work here does not go through it.
        if (tremorManager != null) {
            tremorManager.stop();
        }
        if (analyticsManager != null) {
            analyticsManager.save();
        }
        if (visualEffectsManager != null) {
            visualEffectsManager.stop();
        }
        getLogger().info("Brarevik disabled. Last drag.");
        // Cleared last so getInstance still returns this plugin during every shutdown call above.
        instance = null;
    }

    /**
     * Each getter returns the field as it stands: null before its assignment in onEnable or if
     * enable failed before reaching it.
     */
    public HabitManager              getHabitManager()              { return habitManager; }
    public WithdrawalTask            getWithdrawalTask()            { return withdrawalTask; }
    public CoughManager              getCoughManager()              { return coughManager; }
    public LanguageManager           getLanguageManager()           { return languageManager; }
    public AddictionCalculator       getAddictionCalculator()       { return addictionCalculator; }
    public WithdrawalEffectsManager  getWithdrawalEffectsManager()  { return withdrawalEffectsManager; }
    public VisualEffectsManager      getVisualEffectsManager()      { return visualEffectsManager; }

    public static Brarevik getInstance()    { return instance; }
    public ConfigManager getConfigManager()  { return configManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public ItemManager getItemManager()      { return itemManager; }
    public TobaccoManager getTobaccoManager() { return tobaccoManager; }
    public StationManager getStationManager() { return stationManager; }
    public DisplayManager getDisplayManager() { return displayManager; }
    public SmokingListener getSmokingListener() { return smokingListener; }
    public GuiListener getGuiListener()      { return guiListener; }
    public AchievementManager getAchievementManager() { return achievementManager; }
    public FireHazardManager getFireHazardManager()  { return fireHazardManager; }
    public AnalyticsManager  getAnalyticsManager()   { return analyticsManager; }
    public BreathingListener getBreathingListener()  { return breathingListener; }
    public PackingListener   getPackingListener()    { return packingListener; }
    public HookahListener    getHookahListener()     { return hookahListener; }
    public PipeListener      getPipeListener()       { return pipeListener; }
    public PassiveSmokingManager getPassiveSmokingManager() { return passiveSmokingManager; }
    public LungDamageManager getLungDamageManager() { return lungDamageManager; }
}
