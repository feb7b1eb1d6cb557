// Stand-in for Bukkit's JavaPlugin. The stand-in server sets the plugin.yml it loads from in
// `loading` before it constructs the plugin, so the name and data folder are known while the
// plugin's own fields are initialised.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class JavaPlugin implements Plugin {
    public static Map<String, Object> loading;

    /**
     * A raw map of plugin.yml entries, where Bukkit gives a PluginDescriptionFile.
     */
    public final Map<String, Object> description = loading;
    private final String name = (String) description.get("name");
    private final File dataFolder = new File(Bukkit.getServer().root, "plugins/" + name);
    private final File configFile = new File(dataFolder, "config.yml");
    private final Logger logger = Logger.getAnonymousLogger();
    private YamlConfiguration config;

    public JavaPlugin() {
        logger.setUseParentHandlers(false);
        // Records are printed straight to the server's out stream as [LEVEL] [name] text, while
        // Bukkit's plugin logger prefixes the name and passes records on to the server's logger.
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                Bukkit.getServer().out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            public void flush() { }

            public void close() { }
        });
    }

    public String getName() { return name; }

    // The plugin.yml description is kept on the plugin itself.
    public JavaPlugin getDescription() { return this; }

    public File getDataFolder() { return dataFolder; }

    public Server getServer() { return Bukkit.getServer(); }

    public Logger getLogger() { return logger; }

    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    // Reads config.yml from the data folder, with the config.yml bundled in the plugin as defaults.
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            config.setDefaults(YamlConfiguration.load(bundled));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.severe("Could not save config to " + configFile + ": " + ex);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
                dataFolder.mkdirs();
                Files.copy(bundled, configFile.toPath());
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public void onEnable() { }

    public void onDisable() { }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
}
