// Stand-in for the Paper server API: a tree of settings reached by dotted paths, falling back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /**
     * Defaults answer the reads this tree cannot, contains included unless told to ignore them;
     * getKeys and getConfigurationSection see only this tree.
     */
    public void setDefaults(ConfigurationSection defaults) {
        root.defaults = defaults;
    }

    /**
     * The keys directly below this section, or with deep every path below it.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    public boolean contains(String path) {
        return contains(path, false);
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return ignoreDefault ? own(path) != null : get(path) != null;
    }

    public Object get(String path) {
        Object value = own(path);
        if (value == null && root.defaults != null) {
            value = root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
        }
        return value;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // Unlike this stub, Bukkit falls back to the defaults here and, when only they hold a
        // section at the path, creates an empty section in this tree and returns it.
        return own(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    /**
     * Empty when the path holds no list.
     */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            list.stream().filter(item -> item != null).forEach(item -> result.add(item.toString()));
        }
        return result;
    }

    /**
     * Sections on the way are created; a null value removes the path. A map becomes a section.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection child = getConfigurationSection(key);
            if (child == null) {
                if (value == null) {
                    return;
                }
                child = createSection(key);
            }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = createSection(path);
            map.forEach((key, child) -> section.set(String.valueOf(key), child));
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection child = getConfigurationSection(key);
            if (child == null) {
                child = createSection(key);
            }
            return child.createSection(path.substring(dot + 1));
        }
        ConfigurationSection section = new ConfigurationSection(root, this.path.isEmpty() ? path : this.path + "." + path);
        values.put(path, section);
        return section;
    }

    /**
     * The section as plain nested maps, for saving.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }

    private Object own(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        ConfigurationSection child = getConfigurationSection(path.substring(0, dot));
        return child == null ? null : child.own(path.substring(dot + 1));
    }
}
