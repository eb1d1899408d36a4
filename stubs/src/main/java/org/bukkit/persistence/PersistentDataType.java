// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
