// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/** The server console: it has every permission and its messages go to the server log. */
public final class StandInConsole implements CommandSender {
    private final StandInServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    public List<String> messages() {
        return messages;
    }

    @Override
    public void sendMessage(Component message) {
        String text = StandInServer.plain(message);
        messages.add(text);
        server.consoleLine(text);
    }

    @Override
    public String getName() {
        return "console";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
