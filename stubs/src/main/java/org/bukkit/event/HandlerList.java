// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.event;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The registered handlers of one server. */
public final class HandlerList {
    private static final Set<HandlerList> ALL = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(RegisteredListener handler) {
        handlers.add(handler);
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.getPlugin() == plugin);
    }

    /** In priority order, LOWEST first; equal priorities in registration order. */
    public List<RegisteredListener> getRegisteredListeners() {
        return handlers.stream().sorted(Comparator.comparing(RegisteredListener::getPriority)).toList();
    }

    public static void unregisterAll(Listener listener) {
        synchronized (ALL) {
            ALL.forEach(list -> list.handlers.removeIf(handler -> handler.getListener() == listener));
        }
    }
}
