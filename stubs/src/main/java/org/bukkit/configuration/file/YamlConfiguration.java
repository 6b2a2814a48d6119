// Stand-in for the Paper server API: a YAML settings file, with loaders that report a bad file and go on empty.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import org.bukkit.configuration.InvalidConfigurationException;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (file.exists()) {
            try {
                configuration.load(file);
            } catch (IOException | InvalidConfigurationException exception) {
                // This stub prints the failure to standard error, where Bukkit logs it through its
                // own logger at SEVERE level.
                System.err.println("Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            System.err.println("Cannot load configuration: " + exception.getMessage());
        }
        return configuration;
    }
}
