/*
 * Checks the placeholder expansion through a test server. After an owner creates a shop with one
 * DIAMOND listing of stock 10 and the server ticks, the owner's exists, open, listings, sold_out
 * and stock values read true, true, 1, 0 and 10. A player without a shop gets false and 0. After
 * the config is switched to disabled and the server restarts, the placeholder returns null.
 */
package com.fenrorel.playershops.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenrorel.playershops.ShopTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class PluginPlaceholderExpansionTest {
    @TempDir
    Path dir;

    @Test
    void placeholdersShowTheOwnersShopAfterARefreshUnlessDisabled() throws Exception {
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        StandInPlayer bob = server.join("Bob", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 10);
        // Values are read only after two ticks, so the assertions depend on a refresh having run
        // since the shop was created.
        server.tick(2);
        assertEquals(List.of("true", "true", "1", "0", "10"), List.of("exists", "open", "listings", "sold_out", "stock")
                .stream().map(key -> server.papi(alice, "dratariaplayershops_" + key)).toList());
        assertEquals("false", server.papi(bob, "dratariaplayershops_exists"));
        assertEquals("0", server.papi(bob, "dratariaplayershops_stock"));

        Path config = dir.resolve("plugins/DratariaPlayerShops/config.yml");
        // String.replace changes every occurrence of the text in the config, not just the first.
        Files.writeString(config, Files.readString(config).replace("enabled: true", "enabled: false"));
        server.restart();
        server.tick(2);
        // A null result shows the expansion no longer answers once it is disabled.
        assertNull(server.papi(alice, "dratariaplayershops_exists"));
    }
}
