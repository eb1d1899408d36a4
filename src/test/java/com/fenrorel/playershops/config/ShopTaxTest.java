package com.fenrorel.playershops.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.playershops.ShopTestServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class ShopTaxTest {
    @TempDir
    Path dir;

    @Test
    void taxIsThePercentOfAPositiveGrossOnlyWhileEnabled() {
        // Four percent of 250.0 is 10.0; at 100 percent the tax takes the whole gross.
        EconomySettings taxed = new EconomySettings("vault", true, 4);
        assertEquals(10.0, taxed.calculateShopTax(250.0), 1e-9);
        assertEquals(250.0, new EconomySettings("vault", true, 100).calculateShopTax(250.0), 1e-9);
        // A disabled tax is zero at any rate, and zero, negative, NaN or infinite gross also
        // yields zero tax.
        assertEquals(0.0, new EconomySettings("vault", false, 4).calculateShopTax(250.0));
        assertEquals(0.0, taxed.calculateShopTax(0.0));
        assertEquals(0.0, taxed.calculateShopTax(-5.0));
        assertEquals(0.0, taxed.calculateShopTax(Double.NaN));
        assertEquals(0.0, taxed.calculateShopTax(Double.POSITIVE_INFINITY));
    }

    @Test
    void aTaxedPurchasePaysTheOwnerTheTotalLessTax() throws IOException {
        Path config = dir.resolve("plugins/DratariaPlayerShops/config.yml");
        Files.createDirectories(config.getParent());
        try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
            String text = new String(defaults.readAllBytes(), StandardCharsets.UTF_8);
            // Edits the enabled flag and the percent line together as they stand in the default
            // file; the assertion catches a layout change that would leave the edit undone.
            String taxed = text.replace("enabled: false\n    percent: 0.0", "enabled: true\n    percent: 10.0");
            assertTrue(taxed.contains("percent: 10.0"), taxed);
            Files.writeString(config, taxed);
        }
        StandInServer server = ShopTestServer.start(dir);
        StandInPlayer alice = server.join("Alice", false);
        StandInPlayer bob = server.join("Bob", false);
        ShopTestServer.createShopWithListing(server, alice, Material.DIAMOND, 64);
        // 100 is enough for the purchase of 8 at 1.00 that follows.
        server.economy().setBalance(bob.getUniqueId(), 100);
        server.dispatch(bob, "/shop Alice");
        server.click(bob, 9);
        server.click(bob, 10);   // buy 8 at 1.00

        // Bob pays the full 8.00 (100 - 8 = 92); Alice gets 8.00 less 10 percent tax, that is 8.00
        // - 0.80 = 7.20.
        assertEquals(92.0, server.economy().balance(bob.getUniqueId()), 1e-9);
        assertEquals(7.2, server.economy().balance(alice.getUniqueId()), 1e-9);
    }
}
