// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package io.papermc.paper.plugin.configuration;

/** The name and version from a plug-in's plugin.yml. */
public interface PluginMeta {
    String getName();

    String getVersion();
}
