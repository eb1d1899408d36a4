// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/** An in-memory economy: one balance a player, starting at 0, never below 0. */
public final class StandInEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public synchronized double balance(UUID playerId) {
        return balances.getOrDefault(playerId, 0.0);
    }

    public synchronized void setBalance(UUID playerId, double amount) {
        balances.put(playerId, amount);
    }

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = balance(player.getUniqueId());
        if (!(amount >= 0)) {
            return failure(balance, "Cannot withdraw negative funds");
        }
        if (amount > balance) {
            return failure(balance, "Insufficient funds");
        }
        return success(player.getUniqueId(), amount, balance - amount);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = balance(player.getUniqueId());
        if (!(amount >= 0)) {
            return failure(balance, "Cannot deposit negative funds");
        }
        return success(player.getUniqueId(), amount, balance + amount);
    }

    private EconomyResponse success(UUID playerId, double amount, double newBalance) {
        balances.put(playerId, newBalance);
        return new EconomyResponse(amount, newBalance, EconomyResponse.ResponseType.SUCCESS, null);
    }

    private static EconomyResponse failure(double balance, String message) {
        return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, message);
    }
}
