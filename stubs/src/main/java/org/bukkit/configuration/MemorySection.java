// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** In-memory ConfigurationSection: nested sections are MemorySections, other values are kept as given. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    /** Only used on the root: where missing values are looked up by getters without a default. */
    private ConfigurationSection defaults;

    /** A new root section. */
    protected MemorySection() {
        this.root = null;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root();
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    private MemorySection root() {
        return root == null ? this : root;
    }

    protected void setDefaultSection(ConfigurationSection defaults) {
        root().defaults = defaults;
    }

    /** The value stored here (no defaults), or null. */
    private Object own(String p) {
        if (p.isEmpty()) return this;
        int dot = p.indexOf('.');
        if (dot < 0) return map.get(p);
        Object child = map.get(p.substring(0, dot));
        return child instanceof MemorySection s ? s.own(p.substring(dot + 1)) : null;
    }

    /** The root defaults' value for a path relative to this section, or null. */
    private Object dflt(String p) {
        ConfigurationSection d = root().defaults;
        if (d == null) return null;
        return d.get(path.isEmpty() ? p : path + "." + p);
    }

    @Override public Object get(String p) {
        Object v = own(p);
        return v != null ? v : dflt(p);
    }

    public void set(String p, Object value) {
        int dot = p.indexOf('.');
        if (dot >= 0) {
            String key = p.substring(0, dot);
            Object child = map.get(key);
            MemorySection section;
            if (child instanceof MemorySection s) {
                section = s;
            } else {
                if (value == null) return;
                section = new MemorySection(this, key);
                map.put(key, section);
            }
            section.set(p.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(p);
        } else if (value instanceof Map<?, ?> m) {
            // Bukkit's set stores a Map value as given. Here it becomes a nested section instead.
            MemorySection section = new MemorySection(this, p);
            section.fill(m);
            map.put(p, section);
        } else {
            map.put(p, value);
        }
    }

    /** Adds the entries of a (YAML) map, nested maps becoming sections. */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                MemorySection section = new MemorySection(this, key);
                section.fill(m);
                map.put(key, section);
            } else if (e.getValue() != null) {
                map.put(key, e.getValue());
            }
        }
    }

    /** This section as plain nested maps (for writing out). */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toPlainMap() : v));
        return out;
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection s) {
                for (String sub : s.getKeys(true)) keys.add(k + "." + sub);
            }
        });
        return keys;
    }

    public String getString(String p, String def) {
        Object v = own(p);
        // Bukkit's getString returns the toString of any non-null value, sections included. Here a
        // section gives def.
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String p) {
        return getInt(p, dflt(p) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String p, int def) {
        return own(p) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String p, long def) {
        return own(p) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String p, double def) {
        return own(p) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String p, boolean def) {
        return own(p) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String p) {
        return getList(p, dflt(p) instanceof List<?> l ? l : null);
    }

    public List<?> getList(String p, List<?> def) {
        return own(p) instanceof List<?> l ? l : def;
    }

    public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(p);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add(m);
            }
        }
        return out;
    }

    public ConfigurationSection getConfigurationSection(String p) {
        Object v = own(p);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        // This returns the defaults' own section. Bukkit's getConfigurationSection instead creates
        // a new section at this path in this configuration.
        return dflt(p) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', " + toPlainMap() + "]";
    }
}
