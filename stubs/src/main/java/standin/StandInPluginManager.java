// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** Enables and disables plug-ins and dispatches events to their handlers. */
final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final HandlerList handlers = new HandlerList();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException when the plug-in is not enabled and logs
        // handler methods with a wrong signature; this stub also registers for a disabled plug-in
        // and skips such methods silently.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.register(new RegisteredListener(listener, plugin, method,
                        annotation.priority(), annotation.ignoreCancelled()));
            }
        }
    }

    /** A handler's failure is logged and the event goes on to the next handler. */
    @Override
    public void callEvent(Event event) {
        for (RegisteredListener handler : handlers.getRegisteredListeners()) {
            if (!handler.getPlugin().isEnabled()) {
                continue;
            }
            try {
                handler.callEvent(event);
            } catch (Throwable failure) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.getPlugin().getName(), failure);
            }
        }
    }

    void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    /** Fires PluginDisableEvent, calls onDisable, then drops the plug-in's listeners and tasks. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        server.scheduler().cancelTasks(plugin);
        handlers.unregister(plugin);
    }

    /** PlaceholderAPI is reported as enabled; other names are the loaded plug-ins. */
    @Override
    public boolean isPluginEnabled(String name) {
        // Bukkit answers true only when a plug-in of that name is loaded and enabled.
        if ("PlaceholderAPI".equals(name)) {
            return true;
        }
        JavaPlugin plugin = server.plugin(name);
        return plugin != null && plugin.isEnabled();
    }
}
