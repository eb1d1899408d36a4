// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A plain stand-in for the Minecraft server: it loads plug-ins from plugin.yml, keeps players,
 * menus, commands, events, a main-thread scheduler, a Vault economy and a PlaceholderAPI registry,
 * and nothing of the game itself. The thread that creates it is the main thread.
 */
public final class StandInServer implements Server {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final int PLAYER_INVENTORY_VIEW_SLOTS = 36;

    private final Path root;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger = new Logger("Server", null) {
    };
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final StandInConsole console = new StandInConsole(this);
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final StandInEconomy economy = new StandInEconomy();
    private final Map<String, PluginCommand> commands = new TreeMap<>();
    private final Map<String, PluginDescription.PermissionInfo> permissions = new HashMap<>();
    private final List<LoadedPlugin> plugins = new ArrayList<>();
    private final ServicesManager services = new ServicesManager() {
        @Override
        public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            return service == Economy.class ? new RegisteredServiceProvider<>(service.cast(economy)) : null;
        }
    };
    /** Where Main prints each message line as it is sent. */
    volatile Consumer<String> output = line -> {
    };

    public StandInServer(Path root) {
        this.root = root;
        SimpleFormatter formatter = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + record.getLoggerName() + "] " + record.getLevel()
                        + " " + formatter.formatMessage(record));
                for (Throwable failure = record.getThrown(); failure != null; failure = failure.getCause()) {
                    line.append(failure == record.getThrown() ? ": " : "; caused by ").append(failure);
                }
                consoleLine(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        PlaceholderExpansion.clearRegistry();
    }

    /** Reads plugin.yml from the loader, creates the main class and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        LoadedPlugin loaded = new LoadedPlugin(loader, PluginDescription.read(loader));
        start(loaded);
        plugins.add(loaded);
        return loaded.plugin;
    }

    /** Loads each jar in root/plugins; a jar that cannot be loaded is logged and skipped. */
    public List<JavaPlugin> loadPlugins() {
        List<JavaPlugin> result = new ArrayList<>();
        Path folder = root.resolve("plugins");
        if (!Files.isDirectory(folder)) {
            return result;
        }
        List<Path> jars;
        try (Stream<Path> files = Files.list(folder)) {
            jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        for (Path jar : jars) {
            try {
                result.add(loadPlugin(new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader())));
            } catch (IOException | RuntimeException exception) {
                logger.log(Level.SEVERE, "Could not load '" + jar + "'", exception);
            }
        }
        return result;
    }

    /** Disables every plug-in, then enables a fresh instance of each on the same data folder. */
    public void restart() {
        stop();
        plugins.forEach(this::start);
    }

    void stop() {
        plugins.forEach(loaded -> pluginManager.disablePlugin(loaded.plugin));
    }

    private void start(LoadedPlugin loaded) {
        PluginDescription description = loaded.description;
        JavaPlugin plugin;
        try {
            plugin = Class.forName(description.main(), true, loaded.loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create " + description.main(), exception);
        }
        plugin.init(this, description, root.resolve("plugins").resolve(description.name()).toFile(), loaded.loader);
        loaded.plugin = plugin;
        permissions.putAll(description.permissions());
        description.commands().forEach((name, permission) ->
                commands.put(name, new PluginCommand(name, permission, plugin)));
        pluginManager.enablePlugin(plugin);
    }

    /** The player gets the same UUID whenever a player of that name joins. */
    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = known(name);
        if (player == null) {
            player = new StandInPlayer(this, name,
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
            players.add(player);
        } else if (player.isOnline()) {
            return player;
        }
        player.connect(op);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = online(name);
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.disconnect();
    }

    /** The online player of that name, or null. */
    public StandInPlayer player(String name) {
        StandInPlayer player = known(name);
        return player != null && player.isOnline() ? player : null;
    }

    public StandInConsole console() {
        return console;
    }

    /**
     * Runs a command line such as "shop create X" or "/shop create X" as the sender. Returns
     * false when no plug-in declares the command.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getName(), exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** Completions for a partial line: command names before the first space, else the command's. */
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        String line = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            return commands.values().stream()
                    .filter(command -> command.getName().startsWith(prefix) && command.testPermissionSilent(sender))
                    .map(PluginCommand::getName)
                    .toList();
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            return List.of();
        }
        try {
            return command.tabComplete(sender, label, line.substring(space + 1).split(" ", -1));
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line,
                    exception);
            return List.of();
        }
    }

    /**
     * Fires AsyncChatEvent on another thread and waits for it; if no handler cancels it, the line
     * goes to every online player and the console.
     */
    public void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        Thread thread = new Thread(() -> pluginManager.callEvent(event), "Async Chat Thread - " + player.getName());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for chat", exception);
        }
        if (!event.isCancelled()) {
            Component line = Component.text("<" + player.getName() + "> " + text);
            getOnlinePlayers().forEach(recipient -> recipient.sendMessage(line));
            console.sendMessage(line);
        }
    }

    /** Fires InventoryClickEvent for the raw slot of the player's open menu; returns isCancelled. */
    public boolean click(Player player, int rawSlot) {
        InventoryClickEvent event = new InventoryClickEvent(openView(player, rawSlot), rawSlot);
        pluginManager.callEvent(event);
        return event.isCancelled();
    }

    /** Fires InventoryDragEvent over the raw slot of the player's open menu; returns isCancelled. */
    public boolean drag(Player player, int rawSlot) {
        InventoryDragEvent event = new InventoryDragEvent(openView(player, rawSlot), Set.of(rawSlot));
        pluginManager.callEvent(event);
        return event.isCancelled();
    }

    private static InventoryView openView(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalStateException(player.getName() + " has no menu open");
        }
        if (rawSlot >= view.getTopInventory().getSize() + PLAYER_INVENTORY_VIEW_SLOTS) {
            throw new IllegalArgumentException("raw slot " + rawSlot + " is not in the view");
        }
        return view;
    }

    public void tick() {
        scheduler.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    public StandInEconomy economy() {
        return economy;
    }

    /** Answers "identifier_params" from the expansion registered under identifier; null if none. */
    public String papi(Player player, String params) {
        int separator = params.indexOf('_');
        PlaceholderExpansion expansion = separator < 0 ? null
                : PlaceholderExpansion.registered(params.substring(0, separator));
        return expansion == null ? null : expansion.onRequest(player, params.substring(separator + 1));
    }

    /** Every line the console got: log records and console messages. */
    public List<String> log() {
        return List.copyOf(log);
    }

    /** The open menu's title and each non-empty slot, or "no menu open". */
    public String view(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            return "no menu open";
        }
        StandInInventory menu = (StandInInventory) view.getTopInventory();
        return plain(menu.title()) + describe(menu);
    }

    /** The player's inventory, slot by slot: 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. */
    public String inventory(Player player) {
        return player.getName() + "'s inventory" + describe(player.getInventory());
    }

    private static String describe(Inventory inventory) {
        StringBuilder text = new StringBuilder();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            text.append("\n  ").append(slot).append(": ").append(item.getType()).append(" x").append(item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.displayName() != null) {
                text.append(" \"").append(plain(meta.displayName())).append('"');
            }
            if (meta != null && meta.lore() != null) {
                text.append(" [").append(String.join(" | ", meta.lore().stream().map(StandInServer::plain).toList()))
                        .append(']');
            }
        }
        return text.length() == 0 ? "\n  (empty)" : text.toString();
    }

    /** Puts the items into the given slot, or adds them as a pickup does when slot is null. */
    public void give(Player player, Material type, int amount, Integer slot) {
        ItemStack stack = new ItemStack(type);
        stack.setAmount(amount);
        if (slot != null) {
            player.getInventory().setItem(slot, stack);
        } else if (!player.getInventory().addItem(stack).isEmpty()) {
            logger.info("Not all of " + type + " x" + amount + " fitted into " + player.getName() + "'s inventory");
        }
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This list is taken at the time of the call, unlike Bukkit, which returns a read-only
        // view that follows later joins and quits.
        return players.stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.stream().filter(player -> player.isOnline() && player.getUniqueId().equals(id))
                .findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    /** A player the server has seen, or one with no name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return null;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54");
        }
        return new StandInInventory(owner, size, size, title);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        // Only exact declared names are looked up here. Bukkit's lookup goes through the command
        // map, which also finds aliases and "plugin:name" labels.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    static String plain(Component component) {
        return PLAIN.serialize(component);
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    JavaPlugin plugin(String name) {
        return plugins.stream().filter(loaded -> loaded.description.name().equals(name))
                .map(loaded -> loaded.plugin).findFirst().orElse(null);
    }

    /**
     * plugin.yml defaults grant a permission and its children (op gets op defaults); a permission
     * no plug-in declares belongs to ops.
     */
    boolean hasPermission(boolean op, String permission) {
        String name = permission.toLowerCase(Locale.ROOT);
        Map<String, Boolean> granted = new HashMap<>();
        permissions.forEach((declared, info) -> {
            if (info.appliesTo(op)) {
                grant(granted, declared, true);
            }
        });
        Boolean value = granted.get(name);
        return value != null ? value : !permissions.containsKey(name) && op;
    }

    private void grant(Map<String, Boolean> granted, String name, boolean value) {
        if (granted.putIfAbsent(name, value) != null) {
            return;
        }
        PluginDescription.PermissionInfo info = permissions.get(name);
        if (info != null) {
            info.children().forEach((child, childValue) -> grant(granted, child, childValue == value));
        }
    }

    void consoleLine(String line) {
        log.add(line);
        output("[console] " + line);
    }

    void output(String line) {
        output.accept(line);
    }

    private StandInPlayer known(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static final class LoadedPlugin {
        private final ClassLoader loader;
        private final PluginDescription description;
        private JavaPlugin plugin;

        private LoadedPlugin(ClassLoader loader, PluginDescription description) {
            this.loader = loader;
            this.description = description;
        }
    }
}
