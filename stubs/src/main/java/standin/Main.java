// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.Material;

/**
 * Starts a stand-in server on a server root, loads plugins/*.jar, then reads one action a line
 * from standard input and runs a server tick after each. Every message to a player or to the
 * console is printed with the recipient's name. The plug-ins are disabled at the end of input.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java standin.Main <server-root>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Path.of(args[0]));
        server.output = System.out::println;
        server.loadPlugins();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank() || line.strip().startsWith("#")) {
                continue;
            }
            try {
                run(server, line.stripLeading());
            } catch (RuntimeException failure) {
                System.out.println("error: " + (failure.getMessage() == null ? failure : failure.getMessage()));
            }
            server.tick();
        }
        server.stop();
    }

    private static void run(StandInServer server, String line) {
        String[] parts = line.split(" ", 3);
        String[] words = line.strip().split("\\s+");
        switch (parts[0]) {
            case "join" -> server.join(word(words, 1), words.length > 2 && words[2].equals("op"));
            case "quit" -> server.quit(word(words, 1));
            case "console" -> server.dispatch(server.console(), commandLine(line, parts));
            case "tab" -> System.out.println("tab: " + String.join(", ",
                    server.tabComplete(player(server, words), commandLine(line, parts))));
            case "chat" -> server.chat(player(server, words), parts.length > 2 ? parts[2] : "");
            case "click" -> System.out.println("click " + word(words, 2) + ": "
                    + cancelled(server.click(player(server, words), Integer.parseInt(word(words, 2)))));
            case "drag" -> System.out.println("drag " + word(words, 2) + ": "
                    + cancelled(server.drag(player(server, words), Integer.parseInt(word(words, 2)))));
            case "view" -> System.out.println(server.view(player(server, words)));
            case "inv" -> System.out.println(server.inventory(player(server, words)));
            case "give" -> server.give(player(server, words), Material.valueOf(word(words, 2).toUpperCase(Locale.ROOT)),
                    Integer.parseInt(word(words, 3)), words.length > 4 ? Integer.valueOf(words[4]) : null);
            case "money" -> {
                StandInPlayer player = player(server, words);
                if (words.length > 2) {
                    server.economy().setBalance(player.getUniqueId(), Double.parseDouble(words[2]));
                }
                System.out.println("money " + player.getName() + ": "
                        + String.format(Locale.ROOT, "%.2f", server.economy().balance(player.getUniqueId())));
            }
            case "papi" -> System.out.println("papi " + word(words, 2) + ": "
                    + server.papi(player(server, words), word(words, 2)));
            case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "restart" -> server.restart();
            default -> {
                if (parts.length < 2 || !parts[1].startsWith("/")) {
                    throw new IllegalArgumentException("unknown action: " + line);
                }
                server.dispatch(player(server, words[0]), line.substring(parts[0].length() + 1));
            }
        }
    }

    /** The rest of the line after "console" or "tab <player>", starting with "/". */
    private static String commandLine(String line, String[] parts) {
        String rest = parts[0].equals("tab") ? (parts.length > 2 ? parts[2] : "") : line.substring(parts[0].length()).strip();
        if (!rest.startsWith("/")) {
            throw new IllegalArgumentException("expected /<command> in: " + line);
        }
        return rest;
    }

    private static String cancelled(boolean cancelled) {
        return cancelled ? "cancelled" : "not cancelled";
    }

    private static StandInPlayer player(StandInServer server, String[] words) {
        return player(server, word(words, 1));
    }

    private static StandInPlayer player(StandInServer server, String name) {
        StandInPlayer player = server.player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static String word(String[] words, int index) {
        if (index >= words.length) {
            throw new IllegalArgumentException("missing argument " + index + " in: " + String.join(" ", words));
        }
        return words[index];
    }
}
