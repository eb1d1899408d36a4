// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.plugin;

public interface ServicesManager {
    /** Null when no provider is registered for the service. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
