/*
 * Shows a three-row chest menu for buying one shop listing, either at preset quantities or at an
 * amount typed in chat, and turns the chosen amount into a call to the purchase coordinator. open
 * checks the listing and builds a PurchaseHolder carrying the shop id, owner id, listing position
 * and a slot-to-quantity map, which render fills. onInventoryClick recognises the menu by that
 * holder type and maps the clicked slot to back, custom entry or a preset amount. The custom path
 * hands off to ShopTextInputPrompt, whose callback checks the listing again before buying.
 * executePurchase maps each coordinator status to a buyer message, optional incident logging and a
 * next screen.
 */
package com.fenrorel.playershops.ui;

import com.fenrorel.playershops.delivery.DeliveryResumeService;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopBrowseService;
import com.fenrorel.playershops.shop.ShopListing;
import com.fenrorel.playershops.transaction.PurchaseCoordinator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/** Preset quantity purchase menu backed by the authoritative coordinator. */
public final class ShopPurchaseController implements Listener {

    /**
     * Twenty-seven slots form three rows of nine; every slot constant below must stay under this
     * size.
     */
    private static final int INVENTORY_SIZE = 27;
    private static final int SLOT_PREVIEW = 4;
    /**
     * Paired by index with QUANTITY_MATERIALS; render's loop is bounded only by this array's
     * length, so the material array must be at least as long.
     */
    private static final int[] QUANTITY_SLOTS = {9, 10, 11, 12, 13, 15};
    private static final Material[] QUANTITY_MATERIALS = {
            Material.GOLD_NUGGET,
            Material.IRON_INGOT,
            Material.GOLD_INGOT,
            Material.EMERALD,
            Material.EMERALD_BLOCK,
            Material.CHEST
    };
    /**
     * Custom and back slots must not appear in QUANTITY_SLOTS, because the click handler tests
     * them before the quantity map and would hide a preset placed there.
     */
    private static final int SLOT_CUSTOM = 16;
    private static final int SLOT_BACK = 22;

    private final JavaPlugin plugin;
    private final ShopBrowseService browseService;
    private final PurchaseCoordinator purchaseCoordinator;
    private final DeliveryResumeService deliveryResumeService;
    private final ShopTextInputPrompt textInput;
    private final StorefrontNavigator storefrontNavigator;
    /**
     * Produces the list of preset amounts for a given maximum; render shows at most six of them.
     */
    private final PurchaseQuantityPolicy quantityPolicy = new PurchaseQuantityPolicy();

    /**
     * Callback that returnToStorefront uses to reopen the owner's storefront, so this class needs
     * no direct link to that menu.
     */
    @FunctionalInterface
    public interface StorefrontNavigator {
        void open(Player buyer, UUID ownerId);
    }

    public ShopPurchaseController(
            JavaPlugin plugin,
            ShopBrowseService browseService,
            PurchaseCoordinator purchaseCoordinator,
            DeliveryResumeService deliveryResumeService,
            ShopTextInputPrompt textInput,
            StorefrontNavigator storefrontNavigator) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.browseService = Objects.requireNonNull(browseService, "browseService");
        this.purchaseCoordinator = Objects.requireNonNull(purchaseCoordinator, "purchaseCoordinator");
        this.deliveryResumeService = Objects.requireNonNull(deliveryResumeService, "deliveryResumeService");
        this.textInput = Objects.requireNonNull(textInput, "textInput");
        this.storefrontNavigator = Objects.requireNonNull(storefrontNavigator, "storefrontNavigator");
    }

    /**
     * Invalid arguments or an offline buyer end the call silently. Otherwise the listing is
     * re-read and checked in order: missing, closed or disabled, then owned by the buyer, then
     * sold out. Each rejection sends a message and goes back to the storefront. Every call builds
     * a new holder, so its processing flag starts false.
     */
    public void open(Player buyer, UUID shopId, int listingPosition) {
        if (buyer == null || !buyer.isOnline() || shopId == null || listingPosition < 0) {
            return;
        }
        CurrentListing current = currentListing(shopId, listingPosition);
        if (current == null || !current.shop().isOpen() || !current.listing().isEnabled()) {
            buyer.sendMessage(Component.text("That listing is no longer available.", NamedTextColor.RED));
            // With no listing there is no owner id to pass, so returnToStorefront falls back to
            // closing the inventory.
            returnToStorefront(buyer, current == null ? null : current.shop().getOwnerId());
            return;
        }
        if (buyer.getUniqueId().equals(current.shop().getOwnerId())) {
            buyer.sendMessage(Component.text("Use /shop edit to manage your own listing.", NamedTextColor.YELLOW));
            returnToStorefront(buyer, current.shop().getOwnerId());
            return;
        }
        int maximum = maximum(current.listing());
        if (maximum <= 0) {
            buyer.sendMessage(Component.text("That listing is sold out.", NamedTextColor.RED));
            returnToStorefront(buyer, current.shop().getOwnerId());
            return;
        }

        // The holder must exist before the inventory because createInventory registers the holder
        // as the inventory's owner, which is how the click and drag handlers later recognise this
        // menu.
        PurchaseHolder holder = new PurchaseHolder(shopId, current.shop().getOwnerId(), listingPosition);
        holder.createInventory(plugin, Component.text("Choose Quantity", NamedTextColor.GOLD));
        render(holder, current.listing(), maximum);
        buyer.openInventory(holder.getInventory());
    }

    /**
     * Runs at HIGHEST and also for events another listener already cancelled, so this menu gets
     * the final say on whether items move.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder rawHolder = event.getView().getTopInventory().getHolder();
        if (!(rawHolder instanceof PurchaseHolder holder)) {
            return;
        }
        // Cancelled before any other check, so no click anywhere in this view moves items,
        // including clicks in the buyer's own inventory.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player buyer)) {
            return;
        }
        // Raw slots at or above the top inventory size belong to the player's inventory and are
        // ignored. A holder whose purchase has started also ignores further clicks, so a double
        // click cannot buy twice.
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= event.getView().getTopInventory().getSize() || holder.processing) {
            return;
        }
        if (slot == SLOT_BACK) {
            returnToStorefront(buyer, holder.ownerId);
            return;
        }
        if (slot == SLOT_CUSTOM) {
            beginCustomQuantity(buyer, holder);
            return;
        }
        // Slots with no entry in the map, such as the preview or empty filler, give null and do
        // nothing.
        Integer amount = holder.quantityBySlot.get(slot);
        if (amount != null) {
            executePurchase(buyer, holder, amount);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof PurchaseHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * The maximum shown in the prompt is only a snapshot; the callback reads the listing again
     * before buying.
     */
    private void beginCustomQuantity(Player buyer, PurchaseHolder holder) {
        CurrentListing current = currentListing(holder.shopId, holder.listingPosition);
        int maximum = current == null ? 0 : maximum(current.listing());
        if (current == null || maximum <= 0) {
            buyer.sendMessage(Component.text("That listing is no longer available.", NamedTextColor.RED));
            returnToStorefront(buyer, holder.ownerId);
            return;
        }
        // Only the ids are captured for the callback, not this holder, because the prompt closes
        // the menu and the answer arrives later.
        PurchaseRequest request = new PurchaseRequest(holder.shopId, holder.ownerId, holder.listingPosition);
        Component prompt = Component.text("Type a quantity from 1 to " + maximum + ".", NamedTextColor.YELLOW)
                .append(Component.newline())
                .append(Component.text("Type 'cancel' to return without purchasing.", NamedTextColor.GRAY));
        // The prompt closes the inventory itself and returns false if the buyer is offline or
        // already has a prompt waiting. The callback gets trimmed text and runs later on the main
        // thread.
        boolean started = textInput.request(buyer, prompt, raw -> {
            if (raw.equalsIgnoreCase("cancel")) {
                returnToStorefront(buyer, request.ownerId());
                return;
            }
            int amount;
            try {
                // Commas are stripped so "1,000" parses as 1000; letters, decimals or numbers
                // beyond the int range throw and reopen the menu with a hint.
                amount = Integer.parseInt(raw.replace(",", "").trim());
            } catch (NumberFormatException exception) {
                buyer.sendMessage(Component.text("Enter a whole number such as 3 or 24.", NamedTextColor.RED));
                reopenRequest(buyer, request);
                return;
            }
            // Stock can change while the buyer types. If the prompt said 1 to 64 but only 10
            // remain, typing 20 fails this check and reports "between 1 and 10". A vanished
            // listing gives a maximum of 0, so every amount is rejected.
            CurrentListing latest = currentListing(request.shopId(), request.listingPosition());
            int latestMaximum = latest == null ? 0 : maximum(latest.listing());
            if (amount < 1 || amount > latestMaximum) {
                buyer.sendMessage(Component.text(
                        "Quantity must be between 1 and " + Math.max(0, latestMaximum) + ".",
                        NamedTextColor.RED));
                reopenRequest(buyer, request);
                return;
            }
            // This holder never gets an inventory; it only carries the ids and a processing flag
            // into executePurchase.
            PurchaseHolder fresh = new PurchaseHolder(request.shopId(), request.ownerId(), request.listingPosition());
            executePurchase(buyer, fresh, amount);
        });
        if (!started) {
            buyer.sendMessage(Component.text("You already have a Player Shops text prompt open.", NamedTextColor.RED));
        }
    }

    /**
     * Skipped when the plugin is disabled or the buyer has left, since open would then act on an
     * unusable player or plugin.
     */
    private void reopenRequest(Player buyer, PurchaseRequest request) {
        if (plugin.isEnabled() && buyer.isOnline()) {
            open(buyer, request.shopId(), request.listingPosition());
        }
    }

    /**
     * The processing flag is set here and never cleared, so a holder supports at most one purchase
     * attempt. Every branch below leaves this menu, either by navigating away, closing it, or
     * calling open, which builds a new holder.
     */
    private void executePurchase(Player buyer, PurchaseHolder holder, int amount) {
        if (holder.processing) {
            return;
        }
        holder.processing = true;
        PurchaseCoordinator.PurchaseResult result = purchaseCoordinator.purchase(
                buyer.getUniqueId(), holder.shopId, holder.listingPosition, amount);
        switch (result.status()) {
            case COMMITTED_FOR_DELIVERY -> {
                // After a commit, pending deliveries for the buyer are resumed at once. The
                // summary's counts decide which messages follow, and more than one may be sent,
                // for example when one delivery completes and another is deferred.
                DeliveryResumeService.ResumeSummary delivery = deliveryResumeService.resume(buyer.getUniqueId());
                buyer.sendMessage(Component.text(
                        "Purchase complete. Bought " + amount + " item" + (amount == 1 ? "" : "s") + ".",
                        NamedTextColor.GREEN));
                if (delivery.completed() > 0) {
                    buyer.sendMessage(Component.text("Your purchase was delivered to your inventory.", NamedTextColor.AQUA));
                }
                if (delivery.deferred() > 0) {
                    buyer.sendMessage(Component.text(
                            "Your inventory needs an empty slot. The purchase is safely queued for delivery.",
                            NamedTextColor.YELLOW));
                }
                // Any delivery needing recovery or having failed is logged with the full counts
                // for operators, even though the purchase itself is committed.
                if (delivery.recoveryRequired() > 0 || delivery.failed() > 0) {
                    buyer.sendMessage(Component.text(
                            "Your purchase is recorded, but delivery needs operator recovery review.",
                            NamedTextColor.RED));
                    logDeliveryIncident(buyer, holder, amount, result.transactionId(), delivery);
                }
                returnToStorefront(buyer, holder.ownerId);
            }
            // These statuses mean the request no longer matches current stock or shop state, so
            // they share a single message.
            case INSUFFICIENT_STOCK, INVALID_AMOUNT, LISTING_UNAVAILABLE, SHOP_CLOSED -> {
                buyer.sendMessage(Component.text("That quantity is no longer available.", NamedTextColor.RED));
                returnToStorefront(buyer, holder.ownerId);
            }
            case SELF_PURCHASE_NOT_ALLOWED -> {
                buyer.sendMessage(Component.text("You cannot purchase from your own shop.", NamedTextColor.RED));
                returnToStorefront(buyer, holder.ownerId);
            }
            case RECOVERY_BLOCKED -> {
                buyer.sendMessage(Component.text(
                        "This shop is temporarily quarantined for recovery review and cannot accept purchases.",
                        NamedTextColor.RED));
                returnToStorefront(buyer, holder.ownerId);
            }
            // A rejection from the economy provider reopens the menu so the buyer can try another
            // amount. The provider's own text is shown unless it is blank.
            case ECONOMY_REJECTED -> {
                buyer.sendMessage(Component.text(result.message().isBlank()
                        ? "The economy provider rejected the purchase."
                        : result.message(), NamedTextColor.RED));
                open(buyer, holder.shopId, holder.listingPosition);
            }
            // The inventory is closed instead of returning to the storefront, so the buyer is not
            // offered a way to buy again while the outcome is uncertain.
            case RECOVERY_REQUIRED -> {
                buyer.sendMessage(Component.text(
                        "The economy result is uncertain. This purchase is locked for recovery review; do not retry it.",
                        NamedTextColor.RED));
                logTransactionIncident("RECOVERY_REQUIRED", buyer, holder, amount,
                        result.transactionId(), result.message());
                buyer.closeInventory();
            }
            // Logged as a warning with the coordinator's reason; the status groups below that
            // share this buyer message are logged as severe incidents instead.
            case PRICE_OUT_OF_RANGE -> {
                buyer.sendMessage(Component.text(
                        "The purchase could not be completed safely. No unsafe fallback was used.",
                        NamedTextColor.RED));
                plugin.getLogger().warning("Player Shops rejected a persisted listing price during purchase: "
                        + purchaseContext(buyer, holder, amount, result.transactionId())
                        + " reason=" + result.message());
                returnToStorefront(buyer, holder.ownerId);
            }
            case INVALID_TAX -> {
                buyer.sendMessage(Component.text(
                        "The purchase could not be completed safely. No unsafe fallback was used.",
                        NamedTextColor.RED));
                logTransactionIncident("INVALID_TAX", buyer, holder, amount,
                        result.transactionId(), result.message());
                returnToStorefront(buyer, holder.ownerId);
            }
            case PERSISTENCE_FAILURE -> {
                buyer.sendMessage(Component.text(
                        "The purchase could not be completed safely. No unsafe fallback was used.",
                        NamedTextColor.RED));
                logTransactionIncident("PERSISTENCE_FAILURE", buyer, holder, amount,
                        result.transactionId(), result.message());
                returnToStorefront(buyer, holder.ownerId);
            }
            // With no usable shop there is no storefront to return to, so the menu just closes.
            case INVALID_REQUEST, SHOP_NOT_FOUND -> {
                buyer.sendMessage(Component.text("That shop is no longer available.", NamedTextColor.RED));
                buyer.closeInventory();
            }
        }
    }

    /**
     * Writes a severe log line with the purchase context and an operator command. With no
     * transaction id it points to the general recovery list instead.
     */
    private void logTransactionIncident(String category, Player buyer, PurchaseHolder holder,
                                        int amount, UUID transactionId, String reason) {
        String recoveryCommand = transactionId == null
                ? "/shopadmin recoveries"
                : "/shopadmin transaction " + transactionId;
        plugin.getLogger().severe("Player Shops purchase incident [" + category + "]: "
                + purchaseContext(buyer, holder, amount, transactionId)
                + " reason=" + safeReason(reason)
                + " | operator action: inspect " + recoveryCommand);
    }

    private void logDeliveryIncident(Player buyer, PurchaseHolder holder, int amount,
                                     UUID transactionId, DeliveryResumeService.ResumeSummary delivery) {
        // The delivery is identified by the purchase's transaction id, and that same value is
        // placed in the suggested operator command.
        String deliveryId = transactionId == null ? "(unknown)" : transactionId.toString();
        plugin.getLogger().severe("Player Shops delivery incident after committed purchase: "
                + purchaseContext(buyer, holder, amount, transactionId)
                + " delivery=" + deliveryId
                + " completed=" + delivery.completed()
                + " deferred=" + delivery.deferred()
                + " recoveryRequired=" + delivery.recoveryRequired()
                + " failed=" + delivery.failed()
                + " | operator action: inspect /shopadmin delivery " + deliveryId);
    }

    /**
     * Builds the shared key=value context, such as "transaction=(none) buyer=<uuid> shop=<uuid>
     * listing=2 amount=16".
     */
    private static String purchaseContext(Player buyer, PurchaseHolder holder, int amount,
                                          UUID transactionId) {
        return "transaction=" + (transactionId == null ? "(none)" : transactionId)
                + " buyer=" + buyer.getUniqueId()
                + " shop=" + holder.shopId
                + " listing=" + holder.listingPosition
                + " amount=" + amount;
    }

    /**
     * Null or blank reasons become a fixed placeholder, so log lines never end in an empty field.
     */
    private static String safeReason(String reason) {
        return reason == null || reason.isBlank() ? "(no reason provided)" : reason;
    }

    /**
     * Both the inventory and the slot map are cleared first so no slot keeps an amount from an
     * earlier render. An option equal to the maximum is labelled "Buy Maximum (n)", except when
     * the maximum is 1, which shows "Buy 1". Each total is the unit price times the amount; 2.5
     * times 16 shows "40.00".
     */
    private void render(PurchaseHolder holder, ShopListing listing, int maximum) {
        Inventory inventory = holder.getInventory();
        inventory.clear();
        holder.quantityBySlot.clear();
        inventory.setItem(SLOT_PREVIEW, preview(listing, maximum));
        List<Integer> options = quantityPolicy.options(maximum);
        for (int i = 0; i < options.size() && i < QUANTITY_SLOTS.length; i++) {
            int amount = options.get(i);
            int slot = QUANTITY_SLOTS[i];
            holder.quantityBySlot.put(slot, amount);
            inventory.setItem(slot, menuItem(
                    QUANTITY_MATERIALS[i],
                    Component.text(amount == maximum && amount != 1
                            ? "Buy Maximum (" + amount + ")" : "Buy " + amount, NamedTextColor.GOLD),
                    List.of(
                            Component.text("Total: " + formatPrice(listing.getPrice() * amount), NamedTextColor.GRAY),
                            Component.text("Click to purchase.", NamedTextColor.AQUA))));
        }
        inventory.setItem(SLOT_CUSTOM, menuItem(Material.WRITABLE_BOOK,
                Component.text("Custom Quantity", NamedTextColor.AQUA), List.of(
                        Component.text("Enter an exact amount in chat.", NamedTextColor.GRAY),
                        Component.text("Allowed: 1-" + maximum, NamedTextColor.DARK_GRAY))));
        inventory.setItem(SLOT_BACK, menuItem(Material.ARROW,
                Component.text("Back to Shop", NamedTextColor.YELLOW), List.of()));
    }

    /**
     * Returns null when the shop is not found or the position holds no listing, so callers handle
     * both cases with one check.
     */
    private CurrentListing currentListing(UUID shopId, int listingPosition) {
        PlayerShop shop = browseService.shopById(shopId).orElse(null);
        if (shop == null) {
            return null;
        }
        ShopListing listing = shop.getListing(listingPosition);
        return listing == null ? null : new CurrentListing(shop, listing);
    }

    /**
     * The listing decides the cap itself, given the item's stack size as input.
     */
    private static int maximum(ShopListing listing) {
        return listing.getMaxPurchaseAmount(listing.getItem().getMaxStackSize());
    }

    private static ItemStack preview(ShopListing listing, int maximum) {
        ItemStack item = listing.getItem();
        // Clamps the shown stack to between 1 and the stack size. An amount of 100 with a stack
        // size of 64 shows 64, an amount of 0 shows 1, and a stack size of 0 is treated as 1.
        item.setAmount(Math.max(1, Math.min(item.getAmount(), Math.max(1, item.getMaxStackSize()))));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Existing lore is copied into a new list, and a blank line separates it from the
            // added price lines only when there was lore before.
            List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
            if (!lore.isEmpty()) {
                lore.add(Component.empty());
            }
            lore.add(Component.text("Unit price: " + formatPrice(listing.getPrice()), NamedTextColor.GOLD));
            lore.add(Component.text("Available: " + maximum, NamedTextColor.GRAY));
            lore.add(Component.text("Choose a quantity below.", NamedTextColor.AQUA));
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Italics are turned off on names and lore because Minecraft shows custom item text in italics
     * by default.
     */
    private static ItemStack menuItem(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(name.decoration(TextDecoration.ITALIC, false));
            if (lore != null && !lore.isEmpty()) {
                meta.lore(lore.stream().map(line -> line.decoration(TextDecoration.ITALIC, false)).toList());
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Locale.US fixes the separators, so 1234.5 always shows as "1,234.50" whatever the server's
     * default locale.
     */
    private static String formatPrice(double price) {
        return String.format(Locale.US, "%,.2f", price);
    }

    /**
     * Returns to the owner's storefront when possible; with no owner id or an offline buyer it
     * closes the inventory instead.
     */
    private void returnToStorefront(Player buyer, UUID ownerId) {
        if (ownerId != null && buyer.isOnline()) {
            storefrontNavigator.open(buyer, ownerId);
            return;
        }
        buyer.closeInventory();
    }

    /**
     * Pairs the freshly looked-up shop with its listing, so callers can check the shop's open
     * state and the listing together.
     */
    private record CurrentListing(PlayerShop shop, ShopListing listing) {
    }

    /**
     * Holds the ids the chat callback needs after the menu has closed.
     */
    private record PurchaseRequest(UUID shopId, UUID ownerId, int listingPosition) {
    }

    /**
     * Creates its inventory once, with itself as the owner; getInventory returns null until
     * createInventory is called, and a second call throws.
     */
    private abstract static class MenuHolder implements InventoryHolder {
        private Inventory inventory;

        final void createInventory(JavaPlugin plugin, Component title) {
            if (inventory != null) {
                throw new IllegalStateException("purchase inventory already created");
            }
            this.inventory = plugin.getServer().createInventory(this, INVENTORY_SIZE, title);
        }

        @Override
        public final Inventory getInventory() {
            return inventory;
        }
    }

    private static final class PurchaseHolder extends MenuHolder {
        private final UUID shopId;
        private final UUID ownerId;
        private final int listingPosition;
        /**
         * Filled by render with slot-to-amount pairs; it stays empty for holders built by the
         * custom-quantity callback.
         */
        private final Map<Integer, Integer> quantityBySlot = new HashMap<>();
        /**
         * Set to true when a purchase starts and checked by both the click handler and
         * executePurchase.
         */
        private boolean processing;

        private PurchaseHolder(UUID shopId, UUID ownerId, int listingPosition) {
            this.shopId = Objects.requireNonNull(shopId, "shopId");
            this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
            this.listingPosition = listingPosition;
        }
    }
}
