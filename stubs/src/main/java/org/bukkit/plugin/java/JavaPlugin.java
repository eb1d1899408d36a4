// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A plug-in's main class. The server creates it with the no-arg constructor, then calls init and
 * setEnabled.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
    }

    /** Called once by the server before the plug-in is enabled. */
    public final void init(Server server, PluginMeta meta, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = new Logger(meta.getName(), null) {
        };
        logger.setParent(server.getLogger());
    }

    /** Sets the flag, then calls onEnable or onDisable when it changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /** Null when plugin.yml does not declare the command for this plug-in. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Copies config.yml out of the plug-in's jar into the data folder unless it is already there. */
    public void saveDefaultConfig() {
        Path target = configFile();
        if (Files.exists(target)) {
            return;
        }
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + getName());
            }
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not save config.yml of " + getName(), exception);
        }
    }

    /** Loads config.yml from the data folder on first use; a missing or broken file gives an empty one. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = new YamlConfiguration();
            Path file = configFile();
            if (Files.exists(file)) {
                try {
                    config.loadFromString(Files.readString(file));
                } catch (IOException | InvalidConfigurationException exception) {
                    logger.severe("Cannot load " + file + ": " + exception.getMessage());
                }
            }
        }
        return config;
    }

    private Path configFile() {
        return dataFolder.toPath().resolve("config.yml");
    }
}
