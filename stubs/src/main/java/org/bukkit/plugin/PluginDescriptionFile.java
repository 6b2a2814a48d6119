// Stand-in for the Paper server API: what a plug-in's plugin.yml says about it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> loaded = new Yaml().load(in);
        this.values = loaded == null ? Map.of() : loaded;
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    /**
     * Each command's own settings (aliases, description, usage), by command name.
     */
    public Map<String, Map<String, Object>> getCommands() {
        return section("commands");
    }

    /**
     * Each permission's own settings (default), by permission name.
     */
    public Map<String, Map<String, Object>> getPermissions() {
        return section("permissions");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        Object section = values.get(key);
        if (section instanceof Map<?, ?> map) {
            map.forEach((name, settings) -> result.put(String.valueOf(name),
                    settings instanceof Map<?, ?> ? (Map<String, Object>) settings : Map.of()));
        }
        return result;
    }

    /**
     * Aliases may be written as one name or as a list.
     */
    public static List<String> aliases(Map<String, Object> command) {
        Object aliases = command.get("aliases");
        if (aliases instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return aliases == null ? List.of() : List.of(String.valueOf(aliases));
    }
}
