/*
 * Holds placeholder values, both per player and global, as one immutable State that is swapped
 * through a volatile field. Readers therefore never see a mix of old and new maps. replace copies
 * its inputs, lookup reads without locking, and clear empties both maps.
 */
package com.fenrorel.playershops.placeholder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlaceholderSnapshot {
    private record State(Map<String, String> global, Map<UUID, Map<String, String>> players) {}
    private final Set<String> keys;
    private volatile State current = new State(Map.of(), Map.of());

    /**
     * lookup lowercases with Locale.ROOT before checking, so keys must be given in lowercase to
     * ever match.
     */
    public PlaceholderSnapshot(Set<String> keys) { this.keys = Set.copyOf(keys); }

    public void replace(Map<String, String> global, Map<UUID, Map<String, String>> players) {
        Map<UUID, Map<String, String>> frozen = new HashMap<>();
        players.forEach((id, values) -> frozen.put(id, Map.copyOf(values)));
        current = new State(Map.copyOf(global), Map.copyOf(frozen));
    }

    public String lookup(UUID playerId, String identifier) {
        if (identifier == null) return null;
        String key = identifier.toLowerCase(Locale.ROOT);
        // Unknown keys yield null, while known keys fall back to "". For example, "balance"
        // missing for the player and missing globally gives "".
        if (!keys.contains(key)) return null;
        // The field is read once, so the player and global maps both come from the same State.
        State state = current;
        if (playerId != null) {
            String value = state.players().getOrDefault(playerId, Map.of()).get(key);
            if (value != null) return value;
        }
        return state.global().getOrDefault(key, "");
    }

    public void clear() { current = new State(Map.of(), Map.of()); }
}
