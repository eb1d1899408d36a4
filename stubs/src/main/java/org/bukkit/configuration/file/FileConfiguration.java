// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.configuration.file;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    public abstract String saveToString();

    /** Replaces the contents with the parsed text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
