package com.fenrorel.playershops.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class PlayerShopsSettingsTest {
    @TempDir
    Path dir;

    @Test
    void aConfigPastAFreeLimitKeepsThePluginFromStarting() throws Exception {
        // shops.max-per-player 2 is refused the same way in DratariaPlayerShopsPluginTest.
        assertRefusesToStart("max-listings-per-shop: 36", "max-listings-per-shop: 37",
                "shops.max-listings-per-shop must be between 1 and 36 in the Free edition");
        // Any currency other than vault is a Free-edition limit, refused at start-up like the
        // listing cap of 37.
        assertRefusesToStart("currency-id: vault", "currency-id: gems",
                "economy.currency-id must be 'vault' in the Free edition");
    }

    @Test
    void loadRejectsMissingMistypedAndOutOfRangeValues() throws Exception {
        // Each edit is invalid for a different reason: 0 is below the minimum length, a quoted
        // '100' is a string rather than a number, 3.0 is not an integer, '' counts as a missing
        // string, a quoted 'false' is not a boolean, and 101 exceeds 100 percent.
        assertEquals("shops.max-name-length must be at least 1", rejection("max-name-length: 32", "max-name-length: 0"));
        assertEquals("shops.max-description-length cannot be negative",
                rejection("max-description-length: 100", "max-description-length: -1"));
        assertEquals("pricing.min-price must be a finite positive value", rejection("min-price: 1.0", "min-price: 0"));
        // max-price 0.5 is below the default min-price 1.0.
        assertEquals("pricing.max-price must be finite and at least pricing.min-price",
                rejection("max-price: 100000.0", "max-price: 0.5"));
        assertEquals("Missing or invalid numeric setting: pricing.max-price",
                rejection("max-price: 100000.0", "max-price: '100'"));
        assertEquals("Missing or invalid integer setting: persistence.backup-retention",
                rejection("backup-retention: 3", "backup-retention: 3.0"));
        assertEquals("persistence.backup-retention cannot be negative",
                rejection("backup-retention: 3", "backup-retention: -1"));
        assertEquals("Missing or invalid string setting: economy.currency-id",
                rejection("currency-id: vault", "currency-id: ''"));
        assertEquals("Missing or invalid boolean setting: economy.shop-tax.enabled",
                rejection("enabled: false", "enabled: 'false'"));
        assertEquals("Missing or invalid numeric setting: economy.shop-tax.percent",
                rejection("percent: 0.0", "percent: '5'"));
        assertEquals("economy.shop-tax.percent must be between 0 and 100", rejection("percent: 0.0", "percent: 101"));

        // The currency id is trimmed and lower-cased, so ' VAULT ' loads as vault.
        assertEquals("vault", EconomySettings.load(config("currency-id: vault", "currency-id: ' VAULT '")).currencyId());
        // With max-price 1 and min-price 1.0, only 1.0 is allowed; 1.01 lies above the maximum.
        PlayerShopsSettings settings = PlayerShopsSettings.load(config("max-price: 100000.0", "max-price: 1"));
        assertTrue(settings.isPriceAllowed(1.0));
        assertFalse(settings.isPriceAllowed(1.01));
    }

    private void assertRefusesToStart(String from, String to, String reason) throws IOException {
        // A separate root per case, named from the edited text with non-word characters removed
        // (max-listings-per-shop: 37 gives maxlistingspershop37), so the two start-up cases never
        // share files.
        Path root = dir.resolve(to.replaceAll("\\W", ""));
        Path config = root.resolve("plugins/DratariaPlayerShops/config.yml");
        Files.createDirectories(config.getParent());
        // Written before the server is created, so the plug-in reads the edited file while
        // loading.
        Files.writeString(config, defaultConfig().replace(from, to));

        StandInServer server = new StandInServer(root);
        JavaPlugin plugin = server.loadPlugin(ShopTestServer.class.getClassLoader());

        // A refused config must leave the plug-in disabled and log both the general start-up
        // failure and the specific reason.
        assertFalse(plugin.isEnabled());
        String log = String.join("\n", server.log());
        assertTrue(log.contains("DratariaPlayerShops could not start safely") && log.contains(reason), log);
    }

    private static String rejection(String from, String to) throws Exception {
        YamlConfiguration config = config(from, to);
        // Both loaders run in one lambda; a value only EconomySettings checks is reached only
        // after PlayerShopsSettings has accepted the config.
        return assertThrows(IllegalArgumentException.class, () -> {
            PlayerShopsSettings.load(config);
            EconomySettings.load(config);
        }).getMessage();
    }

    private static YamlConfiguration config(String from, String to) throws Exception {
        String text = defaultConfig();
        // Fails early if the default file no longer contains the text, since replace would then do
        // nothing and the test would load unedited defaults.
        assertTrue(text.contains(from), from);
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(text.replace(from, to));
        return config;
    }

    private static String defaultConfig() {
        // Reads the config.yml bundled at the classpath root, the same file the start-up tests
        // edit.
        try (InputStream in = PlayerShopsSettingsTest.class.getClassLoader().getResourceAsStream("config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
