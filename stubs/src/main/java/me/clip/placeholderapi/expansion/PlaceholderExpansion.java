// Stand-in for the PlaceholderAPI API, used only to build and run the plug-in here.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

/**
 * A placeholder namespace: %identifier_params% is answered by onRequest(player, params). The
 * registry is the stand-in server's; each new server starts it empty.
 */
public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when the identifier is already taken. */
    public boolean register() {
        return REGISTERED.putIfAbsent(key(getIdentifier()), this) == null;
    }

    public boolean unregister() {
        return REGISTERED.remove(key(getIdentifier()), this);
    }

    /** The expansion registered under the identifier, or null. */
    public static PlaceholderExpansion registered(String identifier) {
        return REGISTERED.get(key(identifier));
    }

    public static void clearRegistry() {
        REGISTERED.clear();
    }

    private static String key(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }
}
