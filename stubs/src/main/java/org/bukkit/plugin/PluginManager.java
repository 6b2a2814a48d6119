// Stand-in for the Paper server API: the loaded plug-ins, their commands and permissions, and event dispatch.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<String> presentPlugins = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Takes the plug-in's commands, under their names and aliases, and its permission defaults.
     */
    public void addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
        plugin.getDescription().getCommands().forEach((name, settings) -> {
            List<String> aliases = PluginDescriptionFile.aliases(settings);
            Object usage = settings.get("usage");
            PluginCommand command = new PluginCommand(name, usage == null ? null : usage.toString(), plugin);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        plugin.getDescription().getPermissions().forEach((name, settings) ->
                permissionDefaults.put(name, String.valueOf(settings.getOrDefault("default", "op"))));
    }

    /**
     * Shows a plug-in of that name as enabled without loading one, for plug-ins whose API the
     * stand-in provides itself.
     */
    public void addPresentPlugin(String name) {
        presentPlugins.add(name);
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public PluginCommand getCommand(String nameOrAlias) {
        return commands.get(nameOrAlias.toLowerCase(Locale.ROOT));
    }

    /**
     * A permission declared in plugin.yml follows its default (true, false, op, not op); an
     * undeclared one is held by operators only.
     */
    public boolean hasPermission(String permission, boolean op) {
        String value = permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT);
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    public boolean isPluginEnabled(String name) {
        if (presentPlugins.contains(name)) {
            return true;
        }
        return plugins.stream().anyMatch(plugin -> plugin.getName().equals(name) && plugin.isEnabled());
    }

    /**
     * A plug-in whose onEnable throws is disabled again.
     */
    public void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException exception) {
            server.print("Error enabling " + plugin.getName() + ": " + exception);
            exception.printStackTrace();
            disablePlugin(plugin);
        }
    }

    /**
     * Runs onDisable, then drops the plug-in's listeners and tasks.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
        server.print("Disabled " + plugin.getName());
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
    }

    /**
     * Handlers run from the lowest priority to MONITOR; one that throws is reported and the rest
     * still run.
     */
    public void callEvent(Event event) {
        List<Handler> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparing(handler -> handler.settings().priority()));
        for (Handler handler : ordered) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                server.print("Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }
}
