// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: plug-ins, worlds, online players, recipes, commands, permissions, the
 * scheduler and the tick. One is current at a time (get(), Bukkit.getServer()).
 */
public final class StandinServer implements Server {
    private static volatile StandinServer current;

    private final File serverDir;
    private volatile Thread mainThread;
    private volatile long currentTick;
    private volatile boolean echo;
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final ConsoleSender console = new ConsoleSender(this);
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandinPlayer> online = new LinkedHashMap<>(); // guarded by itself
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>(); // guarded by itself
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, StandinPluginMeta.PermissionDecl> permissions = new ConcurrentHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    private StandinServer(File serverDir) {
        this.serverDir = serverDir;
        this.mainThread = Thread.currentThread();
    }

    /** The current server, or null when none is running. */
    public static StandinServer get() {
        return current;
    }

    /** Starts a new server in serverDir (plug-in data goes to serverDir/plugins/NAME/), with the world "world" (its blocks as last saved there). */
    public static StandinServer start(File serverDir) {
        StandinServer server = new StandinServer(serverDir);
        current = server;
        Bukkit.setServer(server);
        new File(serverDir, "plugins").mkdirs();
        StandinWorld world = new StandinWorld("world");
        try {
            world.load(new File(serverDir, world.getName()));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load the world " + world.getName(), e);
        }
        server.addWorld(world);
        return server;
    }

    // ---------------------------------------------------------------- ticks and threads

    /** One server tick: due sync tasks, then each world's tick, then each online player's tick. */
    public void tick() {
        // The thread that calls tick becomes the main thread, so isPrimaryThread follows the
        // caller; Paper's primary thread is its one fixed server thread.
        mainThread = Thread.currentThread();
        long now = ++currentTick;
        scheduler.runDue(now);
        for (World w : worlds) {
            if (w instanceof StandinWorld sw) sw.tick();
        }
        for (StandinPlayer p : getOnlinePlayers()) p.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    public long currentTick() {
        return currentTick;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override public StandinPluginManager getPluginManager() { return pluginManager; }
    @Override public StandinScheduler getScheduler() { return scheduler; }
    public ConsoleSender getConsole() { return console; }
    public ConsoleSender getConsoleSender() { return console; }

    // ---------------------------------------------------------------- logging and echo

    /** Every line logged by plug-ins' loggers: "[LEVEL] message", plus the stack trace on following lines. */
    public List<String> log() {
        return log;
    }

    /** When on, messages to the console and to players, and log lines, are printed to stdout (Main turns it on). */
    public void setEcho(boolean on) {
        echo = on;
    }

    /** Called by players when they receive something (kind: "message", "actionbar", "title", ...). */
    public void onPlayerMessage(Player player, String kind, String text) {
        echo(player.getName(), kind, text);
    }

    void echo(String receiver, String kind, String text) {
        if (!echo) return;
        String prefix = "[" + receiver + "] " + ("message".equals(kind) ? "" : "(" + kind + ") ");
        System.out.println(prefix + text);
    }

    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    /** A logger for a plug-in: records go to log() and are printed (stderr, or stdout when echoing). */
    Logger createLogger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { record(name, record); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    private void record(String source, LogRecord record) {
        String message = FORMAT.formatMessage(record);
        String trace = "";
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            trace = "\n" + sw.toString().stripTrailing();
        }
        log.add("[" + record.getLevel().getName() + "] " + message + trace);
        PrintStream out = echo ? System.out : System.err;
        out.println("[" + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + record.getLevel().getName() + "] ["
                + source + "] " + message + trace);
    }

    // ---------------------------------------------------------------- plug-ins

    /** Loads a plug-in jar (its plugin.yml and main class) with a class loader whose parent is the stand-in's. */
    public Plugin loadPlugin(File jar) {
        URLClassLoader loader;
        try {
            loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad jar path " + jar, e);
        }
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException(jar + " has no plugin.yml");
        synchronized (loaders) {
            loaders.add(loader);
        }
        return load(loader, descriptor);
    }

    /** Loads the plug-in whose plugin.yml and classes are on this class loader's class path (tests). */
    public Plugin loadPluginFromClasspath(ClassLoader loader) {
        URL descriptor = loader.getResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException("No plugin.yml on the class path");
        return load(loader, descriptor);
    }

    private Plugin load(ClassLoader loader, URL descriptor) {
        StandinPluginMeta meta;
        try {
            URLConnection connection = descriptor.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                meta = StandinPluginMeta.parse(in);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + descriptor, e);
        }
        if (pluginManager.getPlugin(meta.getName()) != null) {
            throw new IllegalStateException("A plug-in named " + meta.getName() + " is already loaded");
        }
        File dataFolder = new File(new File(serverDir, "plugins"), meta.getName());
        dataFolder.mkdirs();
        Logger logger = createLogger(meta.getName());
        JavaPlugin plugin;
        StandinPluginMeta.LOADING.set(new StandinPluginMeta.Loading(this, meta, loader, dataFolder, logger));
        try {
            Class<?> main = Class.forName(meta.getMainClass(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new IllegalArgumentException(meta.getMainClass() + " does not extend JavaPlugin");
            }
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the main class of " + meta.getName(), e);
        } finally {
            StandinPluginMeta.LOADING.remove();
        }
        for (StandinPluginMeta.CommandDecl decl : meta.commands()) {
            PluginCommand command = new PluginCommand(decl.name(), plugin);
            // Only the usage is copied onto the command; its aliases, description and permission
            // stay unset, unlike Bukkit, which fills these from plugin.yml.
            command.setUsage(decl.usage());
            String label = decl.name().toLowerCase(Locale.ROOT);
            // A later plug-in's command takes over a label already held. Bukkit's command map
            // leaves the first holder in place and gives the newcomer only its prefixed label.
            commands.put(label, command);
            commands.put(meta.getName().toLowerCase(Locale.ROOT) + ":" + label, command);
            for (String alias : decl.aliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        permissions.putAll(meta.permissions());
        pluginManager.addPlugin(plugin);
        logger.info("Loading " + meta.getName() + " v" + meta.getVersion());
        return plugin;
    }

    /** Enables the plug-in (onEnable); when onEnable throws, the error is logged and the plug-in disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            jp.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName()
                    + " v" + plugin.getPluginMeta().getVersion(), t);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-in (onDisable), then cancels its tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            jp.setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName()
                    + " v" + plugin.getPluginMeta().getVersion(), t);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Disables every plug-in, last loaded first. */
    public void disablePlugins() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) disablePlugin(plugins[i]);
    }

    /** Disables the plug-ins, cancels all tasks, stops the async workers, saves the worlds' blocks and stops being the current server. */
    public void shutdown() {
        disablePlugins();
        scheduler.shutdown();
        for (World w : worlds) {
            try {
                if (w instanceof StandinWorld sw) sw.save(new File(serverDir, sw.getName()));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot save the world " + w.getName(), e);
            }
        }
        synchronized (loaders) {
            for (URLClassLoader loader : loaders) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                    // nothing more to release
                }
            }
            loaders.clear();
        }
        if (current == this) {
            current = null;
            Bukkit.setServer(null);
        }
    }

    // ---------------------------------------------------------------- permissions

    /**
     * Whether a player without an explicit setting has the permission: from the plugin.yml defaults
     * (true / false / op / not op), a granted permission passing its children on (a child set to false
     * is denied); an undeclared permission goes to ops only.
     */
    public boolean hasDefaultPermission(String permission, boolean op) {
        String name = permission.toLowerCase(Locale.ROOT);
        Map<String, Boolean> granted = new HashMap<>();
        for (StandinPluginMeta.PermissionDecl decl : permissions.values()) {
            if (defaultApplies(decl.defaultValue(), op)) grant(decl.name(), true, granted, new HashSet<>());
        }
        Boolean value = granted.get(name);
        if (value != null) return value;
        return permissions.containsKey(name) ? false : op;
    }

    private void grant(String name, boolean value, Map<String, Boolean> granted, Set<String> seen) {
        granted.put(name, value);
        StandinPluginMeta.PermissionDecl decl = permissions.get(name);
        if (decl == null || !seen.add(name)) return;
        decl.children().forEach((child, flag) -> grant(child, value ? flag : !flag, granted, seen));
    }

    private static boolean defaultApplies(String value, boolean op) {
        return switch (value.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "")) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op", "notoperator", "!operator", "notadmin", "!admin" -> !op;
            // Any other value, even an unknown one, counts as op here; Bukkit rejects an unknown
            // default when it loads the permission.
            default -> op; // op, isop, operator, admin, ...
        };
    }

    // ---------------------------------------------------------------- commands

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line (a leading '/' is dropped) as the sender. An unknown command gets
     * "Unknown command..." and false; an exception from the executor is logged and reported to the sender.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Any thread may dispatch here; Spigot and Paper refuse a command dispatched off the main
        // thread.
        String line = commandLine.strip();
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty()) return false;
        String[] parts = line.split("\\s+");
        String label = parts[0];
        Command command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            Logger logger = command instanceof PluginCommand pc ? pc.getPlugin().getLogger() : Logger.getLogger("standin");
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
            return false;
        }
    }

    /**
     * Completions for a partly typed command line (the last word is the one being completed; a
     * trailing space means a new, empty word). Without a space: matching command labels.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            return new ArrayList<>(new TreeSet<>(commands.keySet().stream().filter(k -> k.startsWith(prefix)).toList()));
        }
        String label = line.substring(0, space);
        Command command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) return new ArrayList<>();
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            return command.tabComplete(sender, label, args);
        } catch (Throwable t) {
            Logger logger = command instanceof PluginCommand pc ? pc.getPlugin().getLogger() : Logger.getLogger("standin");
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + commandLine, t);
            return new ArrayList<>();
        }
    }

    // ---------------------------------------------------------------- players

    /** Offline-mode UUID for a name (the same on every join). */
    public static UUID uuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player logs in: AsyncPlayerPreLoginEvent (on another thread, as on a server),
     * PlayerConnectionValidateLoginEvent (a refusal returns null), then the player is put at the
     * spawn of the first world, becomes online and PlayerJoinEvent fires.
     */
    public StandinPlayer join(String name) {
        UUID uuid = uuidFor(name);
        synchronized (online) {
            if (online.containsKey(uuid)) throw new IllegalStateException(name + " is already online");
        }
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, uuid);
        Thread login = new Thread(() -> pluginManager.callEvent(pre), "standin-login-" + name);
        login.start();
        try {
            login.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        // The result of AsyncPlayerPreLoginEvent is never read, so a plug-in that disallows the
        // login there does not stop the join, whereas a server refuses the connection.
        PlayerConnectionValidateLoginEvent validate = new PlayerConnectionValidateLoginEvent(
                new StandinLoginConnection(new StandinProfile(uuid)), null);
        pluginManager.callEvent(validate);
        if (!validate.isAllowed()) {
            console.sendMessage(Component.text(name + " was refused: "
                    + PlainTextComponentSerializer.plainText().serialize(validate.getKickMessage())));
            return null;
        }
        StandinPlayer player = new StandinPlayer(this, name, uuid, worlds.get(0).getSpawnLocation());
        synchronized (online) {
            online.put(uuid, player);
        }
        knownNames.put(uuid, name);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        // The join message goes only to the console here; a server also broadcasts it to the
        // online players.
        if (event.joinMessage() != null) console.sendMessage(event.joinMessage());
        return player;
    }

    /** The player leaves: its open inventory is closed, PlayerQuitEvent fires, then it is no longer online. */
    public void quit(Player player) {
        StandinPlayer p;
        synchronized (online) {
            p = online.get(player.getUniqueId());
        }
        if (p == null) return;
        p.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        synchronized (online) {
            online.remove(p.getUniqueId());
        }
        // As with joining, the quit message reaches only the console, not the other players.
        if (event.quitMessage() != null) console.sendMessage(event.quitMessage());
    }

    @Override
    public Collection<StandinPlayer> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public StandinPlayer getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public StandinPlayer getPlayerExact(String name) {
        for (StandinPlayer p : getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandinPlayer p = getPlayer(id);
        return p != null ? p : new StandinOfflinePlayer(id, knownNames.get(id));
    }

    // ---------------------------------------------------------------- worlds and entities

    public void addWorld(World world) {
        worlds.add(world);
    }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) {
            if (w.getName().equalsIgnoreCase(name)) return w;
        }
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        for (World w : worlds) {
            if (w.getUID().equals(uid)) return w;
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        StandinPlayer p = getPlayer(uuid);
        if (p != null) return p;
        for (World w : worlds) {
            for (Entity e : w.getEntities()) {
                if (uuid.equals(e.getUniqueId()) && e.isValid()) return e;
            }
        }
        return null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandinInventory(owner, size, title);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return material.createBlockData();
    }

    @Override
    public WorldBorder createWorldBorder() {
        return new StandinWorldBorder();
    }

    // ---------------------------------------------------------------- recipes

    @Override
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) return false;
        synchronized (recipes) {
            return recipes.putIfAbsent(keyed.getKey(), recipe) == null;
        }
    }

    /**
     * The first registered shaped (also mirrored) or shapeless recipe that a crafting matrix (9 items
     * for 3x3, 4 for 2x2; null or air for empty) matches by material, or null.
     */
    public Recipe getCraftingRecipe(ItemStack[] matrix) {
        int size = matrix.length == 4 ? 2 : 3;
        Material[][] grid = new Material[size][size];
        List<Material> present = new ArrayList<>();
        for (int i = 0; i < Math.min(matrix.length, size * size); i++) {
            ItemStack item = matrix[i];
            // Only materials count: amounts above zero, item meta and exact-item choices are
            // ignored, whereas a server tests each ingredient's RecipeChoice against the item.
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                grid[i / size][i % size] = item.getType();
                present.add(item.getType());
            }
        }
        if (present.isEmpty()) return null;
        Material[][] placed = trim(grid);
        List<Recipe> all;
        synchronized (recipes) {
            all = new ArrayList<>(recipes.values());
        }
        for (Recipe recipe : all) {
            if (recipe instanceof ShapedRecipe shaped && matchesShaped(shaped, placed)) return recipe;
            if (recipe instanceof ShapelessRecipe shapeless && matchesShapeless(shapeless, present)) return recipe;
        }
        return null;
    }

    private static boolean matchesShaped(ShapedRecipe recipe, Material[][] placed) {
        String[] shape = recipe.getShape();
        Map<Character, Material> ingredients = recipe.getIngredientMap();
        int cols = 0;
        for (String row : shape) cols = Math.max(cols, row.length());
        Material[][] pattern = new Material[shape.length][cols];
        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length(); c++) {
                Material m = ingredients.get(shape[r].charAt(c));
                pattern[r][c] = m == null || m.isAir() ? null : m;
            }
        }
        Material[][] wanted = trim(pattern);
        if (wanted.length != placed.length || (wanted.length > 0 && wanted[0].length != placed[0].length)) return false;
        boolean same = true;
        boolean mirrored = true;
        for (int r = 0; r < wanted.length; r++) {
            int w = wanted[r].length;
            for (int c = 0; c < w; c++) {
                same &= Objects.equals(wanted[r][c], placed[r][c]);
                mirrored &= Objects.equals(wanted[r][w - 1 - c], placed[r][c]);
            }
        }
        return same || mirrored;
    }

    private static boolean matchesShapeless(ShapelessRecipe recipe, List<Material> present) {
        Map<Material, Integer> need = new HashMap<>();
        for (Material m : recipe.getIngredientList()) {
            if (m != null && !m.isAir()) need.merge(m, 1, Integer::sum);
        }
        Map<Material, Integer> have = new HashMap<>();
        for (Material m : present) have.merge(m, 1, Integer::sum);
        return !need.isEmpty() && need.equals(have);
    }

    /** The smallest rectangle holding every non-null cell. */
    private static Material[][] trim(Material[][] grid) {
        int top = Integer.MAX_VALUE, bottom = -1, left = Integer.MAX_VALUE, right = -1;
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (grid[r][c] == null) continue;
                top = Math.min(top, r);
                bottom = Math.max(bottom, r);
                left = Math.min(left, c);
                right = Math.max(right, c);
            }
        }
        if (bottom < 0) return new Material[0][0];
        Material[][] out = new Material[bottom - top + 1][right - left + 1];
        for (int r = top; r <= bottom; r++) {
            for (int c = left; c <= right; c++) out[r - top][c - left] = grid[r][c];
        }
        return out;
    }
}
