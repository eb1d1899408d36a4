// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.configuration;

import java.util.Set;

/** Values by dotted path; nested sections keep their keys in insertion or file order. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    /** The raw value, or null when absent. */
    Object get(String path);

    /** Null removes the value and its subtree. */
    void set(String path, Object value);

    boolean contains(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean isInt(String path);

    int getInt(String path);

    boolean isBoolean(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    ConfigurationSection getConfigurationSection(String path);
}
