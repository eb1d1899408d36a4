// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A player known to the stand-in server; it keeps its inventory while offline. */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean online;
    private volatile boolean op;
    private volatile InventoryView view;

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    /** Plain text of every message this player got while online, in order. */
    public List<String> messages() {
        return messages;
    }

    /** The open menu, or null. */
    public Inventory openMenu() {
        InventoryView current = view;
        return current == null ? null : current.getTopInventory();
    }

    /** The open menu's title as plain text, or null. */
    public String openTitle() {
        Inventory menu = openMenu();
        return menu == null ? null : StandInServer.plain(((StandInInventory) menu).title());
    }

    void connect(boolean op) {
        this.op = op;
        online = true;
    }

    void disconnect() {
        view = null;
        online = false;
    }

    @Override
    public void sendMessage(Component message) {
        if (online) {
            String text = StandInServer.plain(message);
            messages.add(text);
            server.output("[" + name + "] " + text);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(op, permission);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory menu) {
        view = new StandInView(menu, this);
        return view;
    }

    @Override
    public void closeInventory() {
        view = null;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public void updateInventory() {
    }
}
