// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A plug-in's plugin.yml: name, version, main class, commands and permissions. */
public final class StandinPluginMeta implements PluginMeta {
    /** What JavaPlugin's constructor picks up while the server instantiates the main class. */
    public record Loading(StandinServer server, StandinPluginMeta meta, ClassLoader classLoader, File dataFolder, Logger logger) { }

    public static final ThreadLocal<Loading> LOADING = new ThreadLocal<>();

    /** A command entry. */
    public record CommandDecl(String name, String usage, List<String> aliases) { }

    /** A permission entry: default ("true", "false", "op", "not op") and children (name -> value). */
    public record PermissionDecl(String name, String defaultValue, Map<String, Boolean> children) { }

    private final String name;
    private final String version;
    private final String mainClass;
    private final List<CommandDecl> commands = new ArrayList<>();
    private final Map<String, PermissionDecl> permissions = new LinkedHashMap<>();

    private StandinPluginMeta(String name, String version, String mainClass) {
        this.name = name;
        this.version = version;
        this.mainClass = mainClass;
    }

    /** Reads a plugin.yml. */
    public static StandinPluginMeta parse(InputStream in) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        if (!(loaded instanceof Map<?, ?> root)) throw new IllegalArgumentException("plugin.yml is not a map");
        String name = text(root.get("name"));
        String main = text(root.get("main"));
        // Any name is accepted; Bukkit also refuses names with characters other than letters,
        // digits, spaces, underscores, dots and hyphens.
        if (name == null || main == null) throw new IllegalArgumentException("plugin.yml needs name and main");
        // A missing version becomes an empty string; Bukkit refuses a plugin.yml without one.
        String version = text(root.get("version"));
        StandinPluginMeta meta = new StandinPluginMeta(name, version == null ? "" : version, main);
        if (root.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<?, ?> m = v instanceof Map<?, ?> mm ? mm : Map.of();
                List<String> aliases = new ArrayList<>();
                Object a = m.get("aliases");
                if (a instanceof List<?> l) l.forEach(x -> aliases.add(String.valueOf(x)));
                else if (a != null) aliases.add(String.valueOf(a));
                // Only usage and aliases are read; description, permission and permission-message
                // are dropped.
                meta.commands.add(new CommandDecl(String.valueOf(k), orEmpty(m.get("usage")), aliases));
            });
        }
        if (root.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> meta.addPermission(String.valueOf(k), v instanceof Map<?, ?> mm ? mm : Map.of()));
        }
        return meta;
    }

    /** Adds a permission, and its children given as maps (nested declarations) too. */
    private void addPermission(String permName, Map<?, ?> m) {
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object c = m.get("children");
        if (c instanceof Map<?, ?> cm) {
            cm.forEach((ck, cv) -> {
                String child = String.valueOf(ck).toLowerCase(Locale.ROOT);
                if (cv instanceof Map<?, ?> nested) {
                    addPermission(child, nested);
                    children.put(child, true);
                } else {
                    children.put(child, !(cv instanceof Boolean b) || b);
                }
            });
        } else if (c instanceof List<?> cl) {
            cl.forEach(x -> children.put(String.valueOf(x).toLowerCase(Locale.ROOT), true));
        }
        Object d = m.get("default");
        String key = permName.toLowerCase(Locale.ROOT);
        permissions.put(key, new PermissionDecl(key, d == null ? "op" : String.valueOf(d), children));
    }

    private static String text(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String orEmpty(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMainClass() { return mainClass; }
    public List<CommandDecl> commands() { return commands; }
    public Map<String, PermissionDecl> permissions() { return permissions; }

    @Override
    public String toString() {
        return name + " v" + version;
    }
}
