package com.fenrorel.playershops;

import java.nio.file.Path;

import org.bukkit.Material;

import standin.StandInPlayer;
import standin.StandInServer;

/** Test support: starts the plug-in from the test classpath on the stand-in server and drives common owner steps. */
public final class ShopTestServer {
    private ShopTestServer() {
    }

    /** A stand-in server in {@code dir} with the plug-in loaded and enabled as a server does. */
    public static StandInServer start(Path dir) {
        StandInServer server = new StandInServer(dir);
        server.loadPlugin(ShopTestServer.class.getClassLoader());
        return server;
    }

    /**
     * Creates the owner's shop and lists {@code amount} of {@code type} from hotbar slot 0 at shop
     * position 0 for the first preset price (the configured minimum, 1.00).
     */
    public static void createShopWithListing(StandInServer server, StandInPlayer owner, Material type, int amount) {
        server.dispatch(owner, "/shop create Iron Works");
        server.give(owner, type, amount, 0);
        server.dispatch(owner, "/shop edit");
        server.click(owner, 0);   // empty shop position 0
        server.click(owner, 81);  // hotbar slot 0 below the 54-slot editor
        server.click(owner, 9);   // first preset price
    }
}
