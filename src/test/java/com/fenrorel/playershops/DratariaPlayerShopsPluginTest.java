package com.fenrorel.playershops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.persistence.YamlShopRepository;
import com.fenrorel.playershops.reservation.ListingReservation;
import com.fenrorel.playershops.reservation.ListingReservationRepository;
import com.fenrorel.playershops.shop.PlayerShop;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class DratariaPlayerShopsPluginTest {
    @TempDir
    Path dir;

    @Test
    void startupLoadsBothJournalsRunsRecoveryAndRegistersTheCommands() {
        Path data = dir.resolve("plugins/DratariaPlayerShops");
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        PlayerShop shop = new PlayerShop(alice, "Iron Works");
        new YamlShopRepository(data.resolve("shops.yml"), 0).replace(new ShopSnapshot(Map.of(shop.getShopId(), shop),
                List.of()));
        Instant now = Instant.now();
        ListingReservation reservation = new ListingReservation(UUID.randomUUID(), alice, shop.getShopId(), 0, 0,
                new ItemStack(Material.DIAMOND), 1.0, "vault", ListingReservation.State.PREPARED, now, now, "prepared");
        new ListingReservationRepository(data.resolve("reservations.yml"), 0)
                .mutate(current -> Map.of(reservation.reservationId(), reservation));

        StandInServer server = new StandInServer(dir);
        DratariaPlayerShopsPlugin plugin = (DratariaPlayerShopsPlugin) server.loadPlugin(getClass().getClassLoader());
        String log = String.join("\n", server.log());
        assertTrue(log.contains("Loaded 1 player shop(s) and 1 seller reservation record(s)."), log);
        assertTrue(log.contains("Seller reservation recovery aborted 1 pre-removal reservation(s)"), log);
        assertTrue(log.contains("DratariaPlayerShops Free "), log);
        assertTrue(Files.exists(data.resolve("config.yml")));

        server.dispatch(server.console(), "/shop");
        server.dispatch(server.console(), "/shopadmin status");
        List<String> replies = server.console().messages();
        assertTrue(replies.get(0).contains("can only be opened by a player"), replies::toString);
        assertTrue(replies.contains("Seller reservations: 1 total / 0 non-terminal"), replies::toString);
        // Job 27: another plug-in reads the shops through the main class's services.
        assertEquals("Iron Works", plugin.shopBrowseService().shopByOwner(alice).orElseThrow().getName());
    }

    @Test
    void startupRefusesAConfigPastAFreeLimitAndAServerWithoutAnEconomy() throws Exception {
        Path config = dir.resolve("plugins/DratariaPlayerShops/config.yml");
        Files.createDirectories(config.getParent());
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.writeString(config, new String(defaults.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("max-per-player: 1", "max-per-player: 2"));
        }
        StandInServer server = new StandInServer(dir);
        JavaPlugin plugin = server.loadPlugin(getClass().getClassLoader());
        assertFalse(plugin.isEnabled());
        assertTrue(server.log().stream().anyMatch(line -> line.contains("could not start safely")
                && line.contains("shops.max-per-player must be between 1 and 1")), server.log()::toString);

        // The stand-in always registers its economy, so the plug-in is started here on a view of
        // the server whose services manager has no provider.
        StandInServer host = new StandInServer(dir.resolve("no-economy"));
        ServicesManager noServices = (ServicesManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServicesManager.class}, (proxy, method, args) -> null);
        Server withoutEconomy = (Server) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Server.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getServicesManager")) return noServices;
                    try {
                        return method.invoke(host, args);
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause();
                    }
                });
        DratariaPlayerShopsPlugin bare = new DratariaPlayerShopsPlugin();
        bare.init(withoutEconomy, new PluginMeta() {
            public String getName() { return "DratariaPlayerShops"; }
            public String getVersion() { return "test"; }
        }, dir.resolve("no-economy/data").toFile(), getClass().getClassLoader());
        bare.setEnabled(true);
        assertFalse(bare.isEnabled());
        assertTrue(host.log().stream().anyMatch(line -> line.contains("could not start safely")
                && line.contains("no economy provider is registered")), host.log()::toString);
    }

    @Test
    void uncertainSellerCustodyDisablesThePlugin() throws Exception {
        StandInServer server = new StandInServer(dir);
        JavaPlugin plugin = server.loadPlugin(getClass().getClassLoader());
        StandInPlayer alice = server.join("Alice", false);
        server.dispatch(alice, "/shop create Iron Works");
        // From here every write of shops.yml fails (its temporary file cannot be created), while
        // reservations.yml is still written: the stack leaves the inventory, then neither the
        // listing nor the seller return can be committed.
        Files.createDirectories(dir.resolve("plugins/DratariaPlayerShops/shops.yml.tmp/blocked"));
        server.give(alice, Material.DIAMOND, 10, 0);
        server.dispatch(alice, "/shop edit");
        server.click(alice, 0);   // empty shop position 0
        server.click(alice, 81);  // the stack in hotbar slot 0
        server.click(alice, 9);   // first preset price

        assertFalse(plugin.isEnabled());
        assertTrue(server.log().stream().anyMatch(line -> line.contains("disabling to prevent further shop mutations")),
                server.log()::toString);
        assertTrue(server.inventory(alice).endsWith("(empty)"), server.inventory(alice));
        assertEquals("no menu open", server.view(alice));
    }
}
