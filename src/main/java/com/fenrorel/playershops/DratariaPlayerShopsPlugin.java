/*
 * Bukkit plugin entry point that wires the player-shop system together when the server enables it.
 * onEnable loads config-backed settings, requires a registered Vault economy provider, loads shops
 * and seller reservations from YAML files in the data folder, runs startup recovery over both, and
 * only then builds the services, UI controllers, listeners and the /shop and /shopadmin commands.
 * Any runtime or linkage failure during that wiring disables the plugin instead of leaving it half
 * started. On success it starts optional placeholder support, whose shutdown hook onDisable later
 * runs; the public accessors hand out the services built in onEnable.
 */
package com.fenrorel.playershops;

import com.fenrorel.playershops.admin.ShopAdminCommand;
import com.fenrorel.playershops.admin.ShopAdminInspectionService;
import com.fenrorel.playershops.command.PlayerShopCommand;
import com.fenrorel.playershops.config.EconomySettings;
import com.fenrorel.playershops.config.PlayerShopsSettings;
import com.fenrorel.playershops.delivery.DeliveryCoordinator;
import com.fenrorel.playershops.delivery.DeliveryResumeService;
import com.fenrorel.playershops.delivery.PaperInventoryDeliveryGateway;
import com.fenrorel.playershops.delivery.PlayerDeliveryListener;
import com.fenrorel.playershops.economy.VaultEconomyBridge;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.persistence.YamlShopRepository;
import com.fenrorel.playershops.placeholder.OptionalPlaceholderIntegration;
import com.fenrorel.playershops.recovery.ShopRecoveryGuard;
import com.fenrorel.playershops.recovery.StartupRecoveryService;
import com.fenrorel.playershops.reservation.ListingReservation;
import com.fenrorel.playershops.reservation.ListingReservationCoordinator;
import com.fenrorel.playershops.reservation.ListingReservationRecoveryService;
import com.fenrorel.playershops.reservation.ListingReservationRepository;
import com.fenrorel.playershops.reservation.PaperSellerInventoryGateway;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopBrowseService;
import com.fenrorel.playershops.shop.ShopListing;
import com.fenrorel.playershops.shop.ShopLockManager;
import com.fenrorel.playershops.shop.ShopManagementService;
import com.fenrorel.playershops.transaction.PurchaseCoordinator;
import com.fenrorel.playershops.ui.ShopMenuController;
import com.fenrorel.playershops.ui.ShopOwnerEditorController;
import com.fenrorel.playershops.ui.ShopPurchaseController;
import com.fenrorel.playershops.ui.ShopTextInputPrompt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class DratariaPlayerShopsPlugin extends JavaPlugin {
    /**
     * Starts as a no-op so onDisable can run even when enable failed before placeholders were
     * started; replaced by the hook returned from OptionalPlaceholderIntegration.start.
     */
    private Runnable placeholderShutdown = () -> {};

    /**
     * Assigned in order during onEnable; if startup throws partway, fields after the failing step
     * stay null.
     */
    private PlayerShopsSettings settings;
    private EconomySettings economySettings;
    private YamlShopRepository shopRepository;
    private ListingReservationRepository reservationRepository;
    private ShopBrowseService shopBrowseService;
    private ShopManagementService shopManagementService;
    private PurchaseCoordinator purchaseCoordinator;
    private ListingReservationCoordinator listingReservationCoordinator;
    private DeliveryCoordinator deliveryCoordinator;
    private DeliveryResumeService deliveryResumeService;
    private ShopMenuController shopMenuController;
    private ShopOwnerEditorController ownerEditorController;
    private ShopPurchaseController purchaseController;
    private ShopTextInputPrompt textInputPrompt;

    @Override
    public void onEnable() {
        // Writes the bundled default config only when none exists yet, so the getConfig reads
        // below always have a file to parse.
        saveDefaultConfig();

        // The whole wiring sits in one try so a bad setting, a missing economy provider, a missing
        // command or absent Vault classes (a LinkageError) all end in the same disable path.
        try {
            settings = PlayerShopsSettings.load(getConfig());
            economySettings = EconomySettings.load(getConfig());
            RegisteredServiceProvider<Economy> economyRegistration = getServer()
                    .getServicesManager()
                    .getRegistration(Economy.class);
            // Vault alone is not enough: a concrete economy plugin must have registered a
            // provider, otherwise purchases would have nothing to charge against.
            if (economyRegistration == null || economyRegistration.getProvider() == null) {
                throw new IllegalStateException("Vault is installed but no economy provider is registered. Install/enable a Vault-compatible economy plugin.");
            }

            VaultEconomyBridge economyBridge = new VaultEconomyBridge(
                    economyRegistration.getProvider(),
                    economySettings.currencyId());
            getLogger().info("Using Vault economy provider: " + economyBridge.providerName());

            shopRepository = new YamlShopRepository(
                    getDataFolder().toPath().resolve("shops.yml"),
                    settings.backupRetention());
            reservationRepository = new ListingReservationRepository(
                    getDataFolder().toPath().resolve("reservations.yml"),
                    settings.backupRetention());
            // Both stores are loaded before any recovery or service runs, so recovery works from
            // what is on disk and the logged counts reflect the state before recovery.
            ShopSnapshot snapshot = shopRepository.load();
            Map<UUID, ListingReservation> reservations = reservationRepository.load();
            getLogger().info("Loaded " + snapshot.shops().size()
                    + " player shop(s) and " + reservations.size()
                    + " seller reservation record(s).");
            // Quarantined records are only reported here; nothing in startup deletes them.
            if (!snapshot.recovery().isEmpty()) {
                getLogger().warning("Loaded Player Shops with " + snapshot.recovery().size()
                        + " quarantined recovery record(s). Review recovery state before removing data.");
            }
            // Runs before any coordinator exists, so no purchase or listing change can touch shop
            // state while interrupted transactions are being settled.
            StartupRecoveryService.RecoverySummary recovery = new StartupRecoveryService(shopRepository).recover();
            // Informational log only when recovery actually aborted or resumed something.
            if (recovery.autoAbortedTransactions() > 0 || recovery.deliveriesPreparedToResume() > 0) {
                getLogger().info("Startup recovery safely aborted "
                        + recovery.autoAbortedTransactions()
                        + " pre-economy transaction(s) and prepared "
                        + recovery.deliveriesPreparedToResume()
                        + " delivery transaction(s) to resume.");
            }
            // Records marked RECOVERY_REQUIRED need manual attention, hence the warning level.
            if (recovery.totalRecoveryRequired() > 0) {
                getLogger().warning("Startup recovery marked "
                        + recovery.transactionsMarkedRecovery()
                        + " transaction(s) and "
                        + recovery.deliveriesMarkedRecovery()
                        + " delivery record(s) as RECOVERY_REQUIRED.");
            }
            // Runs after the transaction pass, so it sees the shop state that pass left behind.
            ListingReservationRecoveryService reservationRecoveryService =
                    new ListingReservationRecoveryService(reservationRepository, shopRepository);
            ListingReservationRecoveryService.RecoverySummary reservationRecovery =
                    reservationRecoveryService.recover();
            if (reservationRecovery.totalChanged() > 0) {
                getLogger().info("Seller reservation recovery aborted "
                        + reservationRecovery.autoAborted()
                        + " pre-removal reservation(s), confirmed "
                        + reservationRecovery.listingsConfirmed()
                        + " committed listing(s), and queued "
                        + reservationRecovery.returnsQueued()
                        + " seller return(s).");
            }
            if (reservationRecovery.totalRecoveryRequired() > 0) {
                getLogger().warning("Seller reservation recovery marked "
                        + reservationRecovery.totalRecoveryRequired()
                        + " reservation(s) as RECOVERY_REQUIRED.");
            }

            // One lock manager is shared by the management, purchase and reservation coordinators
            // so they all contend on the same shop locks; the recovery guard reads both
            // repositories.
            ShopLockManager lockManager = new ShopLockManager();
            ShopRecoveryGuard recoveryGuard = new ShopRecoveryGuard(
                    shopRepository, reservationRepository);
            shopBrowseService = new ShopBrowseService(shopRepository);
            shopManagementService = new ShopManagementService(
                    shopRepository, lockManager, settings, economySettings,
                    recoveryGuard);
            // The tax callback ignores seller and currency and derives tax from the gross amount
            // alone through the economy settings.
            purchaseCoordinator = new PurchaseCoordinator(
                    shopRepository, lockManager, economyBridge, settings,
                    (sellerId, currencyId, grossAmount) -> economySettings.calculateShopTax(grossAmount),
                    recoveryGuard);
            // Gets the critical-shutdown method as its failure callback, letting reservation
            // handling disable the whole plugin when seller custody state becomes uncertain.
            listingReservationCoordinator = new ListingReservationCoordinator(
                    shopRepository, reservationRepository,
                    lockManager, new PaperSellerInventoryGateway(),
                    settings, economySettings, this::triggerCriticalSafetyShutdown);

            deliveryCoordinator = new DeliveryCoordinator(
                    shopRepository, new PaperInventoryDeliveryGateway(this));
            deliveryResumeService = new DeliveryResumeService(
                    shopRepository, deliveryCoordinator);
            PlayerDeliveryListener deliveryListener =
                    new PlayerDeliveryListener(this, deliveryResumeService);
            getServer().getPluginManager().registerEvents(deliveryListener, this);
            // Deferred to the first server tick after enable; players already online (for example
            // after a reload) fire no join event, so their pending deliveries are resumed here.
            getServer().getScheduler().runTask(this, () -> getServer()
                    .getOnlinePlayers()
                    .forEach(player -> deliveryListener.resumeAndLog(player.getUniqueId())));
            // The menu and purchase controllers refer to each other: the purchase controller gets
            // a callback back to storefront page 1, and the menu receives its listing-open handler
            // after the purchase controller exists.
            shopMenuController = new ShopMenuController(this, shopBrowseService);
            textInputPrompt = new ShopTextInputPrompt(this);
            purchaseController = new ShopPurchaseController(
                    this, shopBrowseService, purchaseCoordinator,
                    deliveryResumeService, textInputPrompt,
                    (viewer, ownerId) -> shopMenuController.openStorefront(viewer, ownerId, 1));
            shopMenuController.setListingOpenHandler(purchaseController::open);
            ownerEditorController = new ShopOwnerEditorController(
                    this, shopManagementService, listingReservationCoordinator,
                    deliveryResumeService, settings, textInputPrompt);
            // All UI controllers and the text prompt receive Bukkit events only after every one of
            // them has been built.
            getServer().getPluginManager().registerEvents(shopMenuController, this);
            getServer().getPluginManager().registerEvents(textInputPrompt, this);
            getServer().getPluginManager().registerEvents(purchaseController, this);
            getServer().getPluginManager().registerEvents(ownerEditorController, this);
            PlayerShopCommand commandHandler = new PlayerShopCommand(
                    shopMenuController, ownerEditorController,
                    shopBrowseService, shopManagementService,
                    deliveryResumeService);
            PluginCommand shopCommand = getCommand("shop");
            // getCommand returns null when the command is not declared in plugin.yml, so this
            // fails startup rather than leaving /shop silently unhandled.
            if (shopCommand == null) {
                throw new IllegalStateException("plugin.yml did not register the /shop command");
            }
            shopCommand.setExecutor(commandHandler);
            shopCommand.setTabCompleter(commandHandler);

            ShopAdminInspectionService adminInspectionService =
                    new ShopAdminInspectionService(
                            shopRepository, reservationRepository);
            ShopAdminCommand adminCommandHandler =
                    new ShopAdminCommand(
                            adminInspectionService, shopManagementService, purchaseCoordinator,
                            deliveryCoordinator, reservationRecoveryService);
            // Same check for /shopadmin, which shares the management, purchase, delivery and
            // reservation-recovery services with the player-facing side.
            PluginCommand shopAdminCommand = getCommand("shopadmin");
            if (shopAdminCommand == null) {
                throw new IllegalStateException("plugin.yml did not register the /shopadmin command");
            }
            shopAdminCommand.setExecutor(adminCommandHandler);
            shopAdminCommand.setTabCompleter(adminCommandHandler);
        } catch (RuntimeException | LinkageError exception) {
            // The exception is logged with its stack trace before disabling so the failing startup
            // step can be identified.
            getLogger().log(Level.SEVERE, "DratariaPlayerShops could not start safely", exception);
            getServer().getPluginManager().disablePlugin(this);
            // Returning here skips the enabled message and never starts placeholder integration,
            // leaving placeholderShutdown as its no-op.
            return;
        }
        getLogger().info("DratariaPlayerShops Free "
                + getPluginMeta().getVersion() + " enabled.");
        // The keys passed here match the map keys produced by placeholderValues.
        placeholderShutdown = OptionalPlaceholderIntegration.start(
                this, this::placeholderValues, "dratariaplayershops",
                Set.of("exists", "open", "listings", "sold_out", "stock"));
    }

    @Override
    public void onDisable() {
        // Runs the hook, then resets it to a no-op so a second disable does not shut placeholder
        // support down twice.
        placeholderShutdown.run();
        placeholderShutdown = () -> {};
        getLogger().info("DratariaPlayerShops disabled.");
    }

    /**
     * Plain accessors for services built in onEnable; they return null when startup failed before
     * the matching step.
     */
    public ShopBrowseService shopBrowseService() {
        return shopBrowseService;
    }

    public ShopManagementService shopManagementService() {
        return shopManagementService;
    }

    public PurchaseCoordinator purchaseCoordinator() {
        return purchaseCoordinator;
    }

    public ListingReservationCoordinator listingReservationCoordinator() {
        return listingReservationCoordinator;
    }

    public DeliveryCoordinator deliveryCoordinator() {
        return deliveryCoordinator;
    }

    public DeliveryResumeService deliveryResumeService() {
        return deliveryResumeService;
    }

    /**
     * Logs the cause, then disables the plugin. On the main thread it disables immediately; from
     * another thread it schedules the disable onto the main thread, and only while still enabled,
     * because Bukkit rejects scheduling tasks for a disabled plugin. The isEnabled check inside
     * the task stops a second disable if another path got there first.
     */
    private void triggerCriticalSafetyShutdown(String message, Throwable cause) {
        if (cause == null) {
            getLogger().severe(message);
        } else {
            getLogger().log(Level.SEVERE, message, cause);
        }
        getLogger().severe("DratariaPlayerShops is disabling to prevent further shop mutations while seller custody state is uncertain.");
        Runnable disable = () -> {
            if (isEnabled()) {
                getServer().getPluginManager().disablePlugin(this);
            }
        };
        if (Bukkit.isPrimaryThread()) {
            disable.run();
        } else if (isEnabled()) {
            getServer().getScheduler().runTask(this, disable);
        }
    }

    /**
     * Builds values for the viewing player's own shop. A null player yields an empty map; a player
     * with no shop gets exists and open as false and zero for the counts. Stock sums only
     * finite-stock listings, so stocks of 5 and 3 plus one infinite listing give "8".
     */
    private Map<String, String> placeholderValues(Player player) {
        Map<String, String> values = new HashMap<>();
        if (player == null) return values;
        PlayerShop shop = shopBrowseService.shopByOwner(player.getUniqueId()).orElse(null);
        values.put("exists", Boolean.toString(shop != null));
        values.put("open", Boolean.toString(shop != null && shop.isOpen()));
        values.put("listings", Integer.toString(shop == null ? 0 : shop.getListingCount()));
        values.put("sold_out", Long.toString(shop == null ? 0 : shop.getListings().values().stream().filter(ShopListing::isSoldOut).count()));
        values.put("stock", Long.toString(shop == null ? 0 : shop.getListings().values().stream().filter(listing -> !listing.isInfiniteStock()).mapToLong(ShopListing::getStock).sum()));
        return values;
    }
}
