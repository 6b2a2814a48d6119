// Stand-in for the Paper server API: thrown when a disabled plug-in asks the server for work.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
