// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.StandinPluginMeta;

/**
 * Base class of a plug-in's main class. Only the server creates it (while loading the plug-in):
 * the constructor takes the descriptor, data folder and class loader the server is loading with.
 */
public abstract class JavaPlugin implements Plugin {
    private final StandinPluginMeta meta;
    private final Server server;
    private final ClassLoader classLoader;
    private final File dataFolder;
    private final File configFile;
    private final Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
        StandinPluginMeta.Loading loading = StandinPluginMeta.LOADING.get();
        if (loading == null) {
            throw new IllegalStateException("JavaPlugin can only be created by the server while it loads the plug-in");
        }
        this.meta = loading.meta();
        this.server = loading.server();
        this.classLoader = loading.classLoader();
        this.dataFolder = loading.dataFolder();
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = loading.logger();
    }

    @Override public void onEnable() { }
    @Override public void onDisable() { }

    @Override public final String getName() { return meta.getName(); }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }

    /** Enables (calling onEnable) or disables (calling onDisable) the plug-in; used by the server. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    /** The command of this plug-in declared in plugin.yml under that name (or an alias), else null. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(java.util.Locale.ROOT);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(getName().toLowerCase(java.util.Locale.ROOT) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** config.yml of the data folder, with the jar's config.yml as defaults (loaded once, see reloadConfig). */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile);
        InputStream in = getResource("config.yml");
        if (in != null) {
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                fresh.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Cannot read the default config.yml", e);
            }
        }
        config = fresh;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the jar's config.yml to the data folder unless a file is already there. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /**
     * Copies a resource of the plug-in's jar into the data folder (same relative path). An existing
     * file is only overwritten when replace is true.
     * @throws IllegalArgumentException when the jar has no such resource
     */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + getName());
        }
        File out = new File(dataFolder, resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** A resource of the plug-in's own jar (or class path when loaded from it), or null. */
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = classLoader instanceof URLClassLoader ucl ? ucl.findResource(filename) : classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return meta.getName() + " v" + meta.getVersion();
    }
}
