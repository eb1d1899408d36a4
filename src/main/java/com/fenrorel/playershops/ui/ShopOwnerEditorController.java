/*
 * Builds and runs the chest-style menus through which a shop owner manages their own shop: the
 * main editor grid, a per-listing action dialog, a price picker, a restock picker and a removal
 * confirmation. Each menu is tagged with its own holder subclass, and the click and drag listeners
 * use that holder type to send every click to the matching handler. Holders carry only the shop id
 * and listing position, so each handler looks the shop up again and checks ownership before
 * acting. Changes go to the management service, or to the reservation coordinator where items
 * leave the player's inventory. Chat prompts for name, description and custom price hand the typed
 * text back through callbacks that reopen the right menu.
 */
package com.fenrorel.playershops.ui;

import com.fenrorel.playershops.config.PlayerShopsSettings;
import com.fenrorel.playershops.delivery.DeliveryResumeService;
import com.fenrorel.playershops.reservation.ListingReservationCoordinator;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopListing;
import com.fenrorel.playershops.shop.ShopManagementService;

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
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopOwnerEditorController implements Listener {
    /**
     * The editor has six rows and the dialogs three. In the editor, listing positions start at raw
     * slot 0, slots 36 to 44 hold a filler row, and slots 45 to 53 hold the controls defined
     * below.
     */
    private static final int EDITOR_SIZE = 54;
    private static final int DIALOG_SIZE = 27;
    private static final int SLOT_STATUS = 45;
    private static final int SLOT_RENAME = 46;
    private static final int SLOT_DESCRIPTION = 47;
    private static final int SLOT_CLOSE = 49;
    private static final int SLOT_CANCEL_SELECTION = 52;
    private static final int SLOT_REFRESH = 53;
    private static final int SLOT_PREVIEW = 4;
    /**
     * These slot numbers belong to the 27-slot dialogs. SLOT_ACTION_RESTOCK and SLOT_CUSTOM_PRICE
     * are both 16, and they do not collide because the two values are only read in different
     * menus, told apart by holder type.
     */
    private static final int SLOT_ACTION_TOGGLE = 10;
    private static final int SLOT_ACTION_PRICE = 12;
    private static final int SLOT_ACTION_REMOVE = 14;
    private static final int SLOT_ACTION_RESTOCK = 16;
    private static final int SLOT_RESTOCK_INSTRUCTIONS = 13;
    private static final int SLOT_CUSTOM_PRICE = 16;
    private static final int SLOT_CONFIRM = 11;
    private static final int SLOT_CANCEL = 15;
    private static final int SLOT_BACK = 22;
    /**
     * PRICE_SLOTS and PRICE_MATERIALS are read by the same index: preset i goes into slot
     * PRICE_SLOTS[i] with icon PRICE_MATERIALS[i]. Both arrays have six entries, so openPriceMenu
     * shows at most six presets.
     */
    private static final int[] PRICE_SLOTS = {9, 10, 11, 12, 13, 14};
    private static final Material[] PRICE_MATERIALS = {
            Material.GOLD_NUGGET, Material.IRON_INGOT, Material.GOLD_INGOT,
            Material.EMERALD, Material.DIAMOND, Material.DIAMOND_BLOCK
    };

    private final JavaPlugin plugin;
    private final ShopManagementService managementService;
    private final ListingReservationCoordinator reservationCoordinator;
    private final DeliveryResumeService deliveryResumeService;
    private final PlayerShopsSettings settings;
    private final ShopTextInputPrompt textInput;
    /**
     * Supplies the preset price list for the current settings, read again each time a price menu
     * opens.
     */
    private final ShopPricePresetPolicy pricePresetPolicy = new ShopPricePresetPolicy();

    public ShopOwnerEditorController(
            JavaPlugin plugin,
            ShopManagementService managementService,
            ListingReservationCoordinator reservationCoordinator,
            DeliveryResumeService deliveryResumeService,
            PlayerShopsSettings settings,
            ShopTextInputPrompt textInput) {
        // Every collaborator is required, so a missing one fails here with a NullPointerException
        // naming the argument, rather than later during a click.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.managementService = Objects.requireNonNull(managementService, "managementService");
        this.reservationCoordinator = Objects.requireNonNull(reservationCoordinator, "reservationCoordinator");
        this.deliveryResumeService = Objects.requireNonNull(deliveryResumeService, "deliveryResumeService");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.textInput = Objects.requireNonNull(textInput, "textInput");
    }

    /**
     * Returns true only when the editor was actually opened. An offline or null player, a missing
     * manage permission and a player with no shop each return false, and the last two also send a
     * chat hint.
     */
    public boolean openEditor(Player owner) {
        if (owner == null || !owner.isOnline()) {
            return false;
        }
        if (!owner.hasPermission("dratariaplayershops.shop.manage")) {
            owner.sendMessage(Component.text("You do not have permission to manage a shop.", NamedTextColor.RED));
            return false;
        }
        // Looks the shop up by owner id. Handlers that run later look it up by the shop id stored
        // in the holder instead.
        PlayerShop shop = managementService.findShopByOwner(owner.getUniqueId()).orElse(null);
        if (shop == null) {
            owner.sendMessage(Component.text("Create a shop first with /shop create <shop name>.", NamedTextColor.YELLOW));
            return false;
        }
        // Each open builds a new holder and inventory, so any pending slot selection from an
        // earlier editor is dropped.
        OwnerEditorHolder holder = new OwnerEditorHolder(shop.getShopId());
        holder.createInventory(plugin, EDITOR_SIZE, Component.text("Manage Your Shop", NamedTextColor.GOLD));
        // Fills the inventory before it is shown, so the player never sees an empty grid.
        renderEditor(owner, holder);
        owner.openInventory(holder.getInventory());
        return true;
    }

    /**
     * Runs at HIGHEST priority and also sees events that are already cancelled, so these menus get
     * the last word on every click. Clicks are matched by the holder of the top inventory, which
     * covers clicks in the player's own inventory while one of these menus is open.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof OwnerEditorHolder)
                && !(holder instanceof ListingActionHolder)
                && !(holder instanceof PriceHolder)
                && !(holder instanceof RestockHolder)
                && !(holder instanceof RemovalHolder)) {
            return;
        }
        // Cancelling first means no item moves in either inventory on any path below, including
        // the early returns.
        event.setCancelled(true);
        // Only a Player can act as owner; any other clicker is still cancelled but otherwise
        // ignored.
        Player owner = event.getWhoClicked() instanceof Player player ? player : null;
        if (owner == null) {
            return;
        }
        // Permission is checked again on every click, so losing it while a menu is open closes the
        // menu.
        if (!owner.hasPermission("dratariaplayershops.shop.manage")) {
            owner.closeInventory();
            return;
        }
        // Restock and editor menus also react to clicks in the player's own inventory.
        if (holder instanceof RestockHolder restock) {
            handleRestockClick(owner, restock, event);
            return;
        }
        if (holder instanceof OwnerEditorHolder editor) {
            handleEditorClick(owner, editor, event);
            return;
        }
        // Raw slots from 0 up to the top inventory's size belong to the menu. Higher numbers are
        // the player's inventory and negative ones are clicks outside the window, and the three
        // dialogs below ignore both.
        int rawSlot = event.getRawSlot();
        if (rawSlot < 0 || rawSlot >= event.getView().getTopInventory().getSize()) {
            return;
        }
        if (holder instanceof ListingActionHolder action) {
            handleActionClick(owner, action, rawSlot);
        } else if (holder instanceof PriceHolder price) {
            handlePriceClick(owner, price, rawSlot);
        } else {
            handleRemovalClick(owner, (RemovalHolder) holder, rawSlot);
        }
    }

    /**
     * A drag can place items in several slots at once, so drags over any of these menus are always
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof OwnerEditorHolder
                || holder instanceof ListingActionHolder
                || holder instanceof PriceHolder
                || holder instanceof RestockHolder
                || holder instanceof RemovalHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Handles editor clicks in three bands: raw slots from the top size upward go to the pending
     * stack selection, slots below maxListingsPerShop pick a listing position, and the rest are
     * matched against the control buttons.
     */
    private void handleEditorClick(Player owner, OwnerEditorHolder holder, InventoryClickEvent event) {
        PlayerShop shop = currentOwnedShop(owner, holder.shopId);
        if (shop == null) {
            owner.sendMessage(Component.text("Your shop is no longer available.", NamedTextColor.RED));
            owner.closeInventory();
            return;
        }
        int rawSlot = event.getRawSlot();
        // A raw slot at or past the top size is in the player's inventory, which only matters
        // while an empty listing slot is waiting for a stack.
        if (rawSlot >= event.getView().getTopInventory().getSize()) {
            handleSellerInventorySelection(owner, holder, event);
            return;
        }
        // A negative raw slot is a click outside the window and does nothing.
        if (rawSlot < 0) {
            return;
        }
        if (rawSlot >= 0 && rawSlot < settings.maxListingsPerShop()) {
            ShopListing listing = shop.getListing(rawSlot);
            if (listing == null) {
                // Remember the empty slot until the owner picks a stack from their inventory.
                holder.awaitingListingPosition = rawSlot;
                owner.sendMessage(Component.text(
                        "Now click one whole stack in your inventory for shop slot " + (rawSlot + 1) + ".",
                        NamedTextColor.YELLOW));
                // Re-rendering adds the waiting lore to the chosen slot and shows the
                // cancel-selection button.
                renderEditor(owner, holder);
            } else {
                openListingActions(owner, shop, rawSlot);
            }
            return;
        }
        switch (rawSlot) {
            case SLOT_STATUS -> {
                // The new state is the opposite of the state read from the shop just looked up,
                // not of what the menu showed earlier.
                ShopManagementService.ManagementResult result =
                        managementService.setShopOpen(owner.getUniqueId(), !shop.isOpen());
                if (result.success()) {
                    owner.sendMessage(Component.text(result.shop().isOpen()
                            ? "Your shop is now OPEN." : "Your shop is now CLOSED.",
                            result.shop().isOpen() ? NamedTextColor.GREEN : NamedTextColor.RED));
                } else {
                    sendManagementFailure(owner, result);
                }
                // Re-render whether the toggle succeeded or failed, so the status button matches
                // the stored state.
                renderEditor(owner, holder);
            }
            case SLOT_RENAME -> beginRenamePrompt(owner, holder.shopId);
            case SLOT_DESCRIPTION -> beginDescriptionPrompt(owner, holder.shopId);
            case SLOT_CLOSE -> owner.closeInventory();
            case SLOT_CANCEL_SELECTION -> {
                holder.awaitingListingPosition = -1;
                renderEditor(owner, holder);
            }
            case SLOT_REFRESH -> renderEditor(owner, holder);
            default -> {
            }
        }
    }

    /**
     * Second step of creating a listing: runs only while awaitingListingPosition is 0 or more. It
     * takes a storage slot index of the player's inventory and opens the price menu in CREATE
     * mode.
     */
    private void handleSellerInventorySelection(Player owner, OwnerEditorHolder holder, InventoryClickEvent event) {
        if (holder.awaitingListingPosition < 0) {
            return;
        }
        if (!(event.getClickedInventory() instanceof PlayerInventory)) {
            return;
        }
        int inventorySlot = event.getSlot();
        // getSlot is the index within the clicked inventory. Indices at or above the storage
        // length, such as armour or off-hand, are rejected with a message.
        int storageLength = owner.getInventory().getStorageContents().length;
        if (inventorySlot < 0 || inventorySlot >= storageLength) {
            owner.sendMessage(Component.text("Choose an item from your normal 36-slot inventory storage.", NamedTextColor.RED));
            return;
        }
        ItemStack selected = event.getCurrentItem();
        if (selected == null || selected.getType().isAir() || selected.getAmount() <= 0) {
            owner.sendMessage(Component.text("That inventory slot is empty.", NamedTextColor.RED));
            return;
        }
        // The pending position is cleared before the price menu opens, so a second inventory click
        // on this holder does nothing.
        int listingPosition = holder.awaitingListingPosition;
        holder.awaitingListingPosition = -1;
        // Only a copy of the stack and its slot index are passed on. The items stay in the
        // player's inventory until the reservation coordinator acts on that slot at price time.
        openCreatePriceMenu(owner, holder.shopId, listingPosition, inventorySlot, selected.clone());
    }

    /**
     * Builds the per-listing dialog. If the listing has vanished, it falls back to the editor
     * instead of showing a stale entry.
     */
    private void openListingActions(Player owner, PlayerShop shop, int listingPosition) {
        ShopListing listing = shop.getListing(listingPosition);
        if (listing == null) {
            openEditor(owner);
            return;
        }
        ListingActionHolder holder = new ListingActionHolder(shop.getShopId(), listingPosition);
        holder.createInventory(plugin, DIALOG_SIZE, Component.text("Manage Listing", NamedTextColor.GOLD));
        Inventory inventory = holder.getInventory();
        inventory.setItem(SLOT_PREVIEW, listingDisplay(listing));
        inventory.setItem(SLOT_ACTION_TOGGLE, menuItem(
                listing.isEnabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                Component.text(listing.isEnabled() ? "Disable Listing" : "Enable Listing",
                        listing.isEnabled() ? NamedTextColor.RED : NamedTextColor.GREEN),
                List.of(Component.text("Toggle public availability.", NamedTextColor.GRAY))));
        inventory.setItem(SLOT_ACTION_PRICE, menuItem(Material.GOLD_INGOT,
                Component.text("Edit Price", NamedTextColor.GOLD),
                List.of(Component.text("Current: " + formatPrice(listing.getPrice()), NamedTextColor.GRAY))));
        inventory.setItem(SLOT_ACTION_REMOVE, menuItem(Material.REDSTONE_BLOCK,
                Component.text("Remove Listing", NamedTextColor.RED),
                List.of(Component.text("Remaining finite stock will be returned safely.", NamedTextColor.GRAY))));
        // The restock button appears only for sold-out listings. A click on its empty slot still
        // reaches openRestockSelection, which checks the state again.
        if (listing.isSoldOut()) {
            inventory.setItem(SLOT_ACTION_RESTOCK, menuItem(
                    Material.BARREL,
                    Component.text("Restock Listing", NamedTextColor.GREEN),
                    List.of(
                            Component.text("Refill this sold-out slot with the same exact item.", NamedTextColor.GRAY),
                            Component.text("Free limit: one normal stack (max "
                                    + Math.max(1, listing.getItem().getMaxStackSize()) + ").",
                                    NamedTextColor.DARK_GRAY))));
        }
        inventory.setItem(SLOT_BACK, backButton("Back to Editor"));
        owner.openInventory(inventory);
    }

    /**
     * Looks the shop and listing up again before any action, because the listing may have been
     * removed or changed since the dialog opened.
     */
    private void handleActionClick(Player owner, ListingActionHolder holder, int slot) {
        PlayerShop shop = currentOwnedShop(owner, holder.shopId);
        ShopListing listing = shop == null ? null : shop.getListing(holder.listingPosition);
        if (shop == null || listing == null) {
            owner.sendMessage(Component.text("That listing no longer exists.", NamedTextColor.RED));
            openEditor(owner);
            return;
        }
        switch (slot) {
            case SLOT_ACTION_TOGGLE -> {
                ShopManagementService.ManagementResult result =
                        managementService.toggleListingEnabled(owner.getUniqueId(), holder.listingPosition);
                if (result.success() && result.listing() != null) {
                    owner.sendMessage(Component.text(result.listing().isEnabled()
                            ? "Listing enabled." : "Listing disabled.",
                            result.listing().isEnabled() ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
                    // The dialog is rebuilt from a fresh lookup so the toggle button shows the new
                    // state. If the shop has meanwhile gone, nothing is reopened.
                    PlayerShop latest = currentOwnedShop(owner, holder.shopId);
                    if (latest != null) {
                        openListingActions(owner, latest, holder.listingPosition);
                    }
                } else {
                    sendManagementFailure(owner, result);
                    openEditor(owner);
                }
            }
            case SLOT_ACTION_PRICE -> openEditPriceMenu(owner, holder.shopId, holder.listingPosition, listing);
            case SLOT_ACTION_REMOVE -> openRemovalConfirmation(owner, holder.shopId, holder.listingPosition, listing);
            case SLOT_ACTION_RESTOCK -> openRestockSelection(owner, holder.shopId, holder.listingPosition, listing);
            case SLOT_BACK -> openEditor(owner);
            default -> {
            }
        }
    }

    /**
     * Refuses unless the listing is sold out, and then returns to the listing dialog, or to the
     * editor when the listing is gone. Otherwise it opens a dialog whose only active parts are the
     * back button and clicks in the player's own inventory.
     */
    private void openRestockSelection(Player owner, UUID shopId, int listingPosition, ShopListing listing) {
        if (!listing.isSoldOut()) {
            owner.sendMessage(Component.text(
                    "Free edition restocking becomes available after the listing sells out.",
                    NamedTextColor.YELLOW));
            PlayerShop latest = currentOwnedShop(owner, shopId);
            if (latest != null && latest.getListing(listingPosition) != null) {
                openListingActions(owner, latest, listingPosition);
            } else {
                openEditor(owner);
            }
            return;
        }
        RestockHolder holder = new RestockHolder(shopId, listingPosition);
        holder.createInventory(plugin, DIALOG_SIZE,
                Component.text("Restock Listing", NamedTextColor.GREEN));
        Inventory inventory = holder.getInventory();
        inventory.setItem(SLOT_PREVIEW, listingDisplay(listing));
        inventory.setItem(SLOT_RESTOCK_INSTRUCTIONS, menuItem(
                Material.CHEST,
                Component.text("Select Stock Below", NamedTextColor.AQUA),
                List.of(
                        Component.text("Click the exact matching item stack in your inventory.", NamedTextColor.GRAY),
                        Component.text("The whole selected stack will become this listing's stock.", NamedTextColor.GRAY),
                        Component.text("Maximum: " + Math.max(1, listing.getItem().getMaxStackSize()) + " item(s).",
                                NamedTextColor.DARK_GRAY))));
        inventory.setItem(SLOT_BACK, backButton("Back to Listing"));
        owner.openInventory(inventory);
    }

    /**
     * Handles restock clicks. In the menu only the back button does anything, while a click on a
     * storage slot of the player's inventory is checked and handed to the reservation coordinator,
     * and the result status decides the message and the next menu.
     */
    private void handleRestockClick(Player owner, RestockHolder holder, InventoryClickEvent event) {
        PlayerShop shop = currentOwnedShop(owner, holder.shopId);
        ShopListing listing = shop == null ? null : shop.getListing(holder.listingPosition);
        if (shop == null || listing == null) {
            owner.sendMessage(Component.text("That listing no longer exists.", NamedTextColor.RED));
            openEditor(owner);
            return;
        }
        int rawSlot = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();
        // Top-inventory clicks other than back are ignored, so the preview and instruction items
        // cannot start a restock.
        if (rawSlot >= 0 && rawSlot < topSize) {
            if (rawSlot == SLOT_BACK) {
                openListingActions(owner, shop, holder.listingPosition);
            }
            return;
        }
        // Negative raw slots, clicks outside the window, also fail this check and are ignored.
        if (!(event.getClickedInventory() instanceof PlayerInventory)) {
            return;
        }
        // Sold-out state is checked again at click time, because sales or other edits may have
        // changed the listing since the dialog opened.
        if (!listing.isSoldOut()) {
            owner.sendMessage(Component.text(
                    "That listing is no longer sold out, so Free restocking was cancelled.",
                    NamedTextColor.YELLOW));
            openListingActions(owner, shop, holder.listingPosition);
            return;
        }
        int inventorySlot = event.getSlot();
        int storageLength = owner.getInventory().getStorageContents().length;
        if (inventorySlot < 0 || inventorySlot >= storageLength) {
            owner.sendMessage(Component.text(
                    "Choose an item from your normal 36-slot inventory storage.",
                    NamedTextColor.RED));
            return;
        }
        ItemStack selected = event.getCurrentItem();
        if (selected == null || selected.getType().isAir() || selected.getAmount() <= 0) {
            owner.sendMessage(Component.text("That inventory slot is empty.", NamedTextColor.RED));
            return;
        }
        // isSimilar compares type and item meta but not amount, so any stack size of an exact
        // match passes here. The coordinator result covers any limit on the amount.
        if (!selected.isSimilar(listing.getItem())) {
            owner.sendMessage(Component.text("That stack does not exactly match this listing item.",
                    NamedTextColor.RED));
            return;
        }
        // The coordinator gets the slot index, not the stack, so it reads the live inventory
        // itself. INVENTORY_CHANGED and ITEM_MISMATCH cover the case where that slot no longer
        // holds what was clicked.
        ListingReservationCoordinator.ReservationResult result =
                reservationCoordinator.restockSoldOutListing(
                        owner.getUniqueId(), holder.listingPosition, inventorySlot);
        switch (result.status()) {
            case LISTING_COMMITTED -> {
                // Prefers the stock stored on the committed listing. Only when the result carries
                // no listing does it fall back to the clicked stack's amount.
                int stock = result.listing() == null ? selected.getAmount() : result.listing().getStock();
                owner.sendMessage(Component.text(
                        "Listing restocked with " + stock + " item(s) at the existing per-item price.",
                        NamedTextColor.GREEN));
                openEditor(owner);
            }
            case RETURN_QUEUED -> {
                // Starts delivery of queued returns at once, and the summary reports how many were
                // delivered or deferred.
                DeliveryResumeService.ResumeSummary delivery = deliveryResumeService.resume(owner.getUniqueId());
                owner.sendMessage(Component.text(
                        "Restocking could not be committed, so the selected stack was queued for safe return.",
                        NamedTextColor.YELLOW));
                sendDeliverySummary(owner, delivery);
                // The editor is reopened only while the plugin is still enabled.
                if (plugin.isEnabled()) {
                    openEditor(owner);
                }
            }
            case LISTING_NOT_SOLD_OUT -> {
                owner.sendMessage(Component.text(
                        "That listing is no longer sold out. Free stock was not changed.",
                        NamedTextColor.YELLOW));
                PlayerShop latest = currentOwnedShop(owner, holder.shopId);
                if (latest != null) {
                    openListingActions(owner, latest, holder.listingPosition);
                }
            }
            case ITEM_MISMATCH -> owner.sendMessage(Component.text(
                    "The selected stack no longer exactly matches the listing item.",
                    NamedTextColor.RED));
            case STOCK_LIMIT_REACHED -> owner.sendMessage(Component.text(
                    "Free edition stock is limited to one normal stack for this item.",
                    NamedTextColor.RED));
            // Both statuses share one message, which tells the player nothing was removed from the
            // inventory.
            case INVENTORY_UNAVAILABLE, INVENTORY_CHANGED -> owner.sendMessage(Component.text(
                    "The selected inventory stack changed or is no longer available. Nothing was removed.",
                    NamedTextColor.RED));
            case RECOVERY_BLOCKED -> owner.sendMessage(Component.text(
                    "This shop is quarantined for recovery review. Restocking is temporarily locked.",
                    NamedTextColor.RED));
            case PERSISTENCE_FAILURE -> owner.sendMessage(Component.text(
                    "Player Shops could not save the restock reservation safely.",
                    NamedTextColor.RED));
            // These two cases close the menu and reopen nothing, so the same stack is not offered
            // for another attempt.
            case RECOVERY_REQUIRED -> {
                owner.sendMessage(Component.text(
                        "The item-removal result is uncertain and has been locked for recovery review. Do not retry this stack.",
                        NamedTextColor.RED));
                owner.closeInventory();
            }
            case CRITICAL_FAILURE -> {
                owner.sendMessage(Component.text(
                        "A critical custody failure occurred. Player Shops is shutting down to protect shop items.",
                        NamedTextColor.RED));
                owner.closeInventory();
            }
            case LISTING_NOT_FOUND, SHOP_NOT_FOUND -> {
                owner.sendMessage(Component.text("That listing is no longer available.", NamedTextColor.RED));
                if (plugin.isEnabled()) {
                    openEditor(owner);
                }
            }
            default -> owner.sendMessage(Component.text(
                    result.message().isBlank() ? "That restock could not be completed." : result.message(),
                    NamedTextColor.RED));
        }
    }

    /**
     * CREATE mode keeps the inventory slot chosen in the editor, so the price step can ask the
     * coordinator to take that stack.
     */
    private void openCreatePriceMenu(Player owner, UUID shopId, int listingPosition, int inventorySlot, ItemStack preview) {
        PriceHolder holder = new PriceHolder(PriceMode.CREATE, shopId, listingPosition, inventorySlot, preview);
        openPriceMenu(owner, holder);
    }

    private void openEditPriceMenu(Player owner, UUID shopId, int listingPosition, ShopListing listing) {
        // EDIT mode has no inventory slot, so -1 is stored, and applyPrice never uses it in this
        // mode.
        PriceHolder holder = new PriceHolder(PriceMode.EDIT, shopId, listingPosition, -1, listing.getItem());
        openPriceMenu(owner, holder);
    }

    /**
     * Shared by create and edit. Before drawing, it checks the target position is still empty for
     * CREATE or still filled for EDIT, and otherwise returns to the editor.
     */
    private void openPriceMenu(Player owner, PriceHolder holder) {
        PlayerShop shop = currentOwnedShop(owner, holder.shopId);
        if (shop == null) {
            owner.sendMessage(Component.text("Your shop is no longer available.", NamedTextColor.RED));
            owner.closeInventory();
            return;
        }
        // Another listing may have filled this position while the owner was picking a stack, so a
        // create there is refused.
        if (holder.mode == PriceMode.CREATE && shop.getListing(holder.listingPosition) != null) {
            owner.sendMessage(Component.text("That shop slot is no longer empty.", NamedTextColor.RED));
            openEditor(owner);
            return;
        }
        if (holder.mode == PriceMode.EDIT && shop.getListing(holder.listingPosition) == null) {
            owner.sendMessage(Component.text("That listing no longer exists.", NamedTextColor.RED));
            openEditor(owner);
            return;
        }
        holder.createInventory(plugin, DIALOG_SIZE, Component.text("Choose Price", NamedTextColor.GOLD));
        Inventory inventory = holder.getInventory();
        inventory.setItem(SLOT_PREVIEW, previewWithPriceInstructions(holder.preview));
        // Presets are recorded in priceBySlot while drawn, so a click is resolved only from what
        // this menu showed.
        List<Double> prices = pricePresetPolicy.options(settings);
        // Stops at whichever is shorter, the preset list or the six slots. With eight presets,
        // only the first six appear.
        for (int i = 0; i < prices.size() && i < PRICE_SLOTS.length; i++) {
            double price = prices.get(i);
            int slot = PRICE_SLOTS[i];
            holder.priceBySlot.put(slot, price);
            inventory.setItem(slot, menuItem(PRICE_MATERIALS[i],
                    Component.text(formatPrice(price), NamedTextColor.GOLD),
                    List.of(Component.text("Click to use this price.", NamedTextColor.GRAY))));
        }
        inventory.setItem(SLOT_CUSTOM_PRICE, menuItem(Material.WRITABLE_BOOK,
                Component.text("Custom Price", NamedTextColor.AQUA),
                List.of(
                        Component.text("Enter an exact amount in chat.", NamedTextColor.GRAY),
                        Component.text("Allowed: " + formatPrice(settings.minPrice())
                                + " - " + formatPrice(settings.maxPrice()), NamedTextColor.DARK_GRAY))));
        inventory.setItem(SLOT_BACK, backButton("Back to Editor"));
        owner.openInventory(inventory);
    }

    /**
     * Back and custom price are checked first. Any other slot without a preset, including the
     * preview, maps to null and is ignored.
     */
    private void handlePriceClick(Player owner, PriceHolder holder, int slot) {
        if (slot == SLOT_BACK) {
            openEditor(owner);
            return;
        }
        if (slot == SLOT_CUSTOM_PRICE) {
            beginCustomPricePrompt(owner, holder);
            return;
        }
        Double price = holder.priceBySlot.get(slot);
        if (price == null) {
            return;
        }
        applyPrice(owner, holder, price);
    }

    /**
     * Moves price entry to chat. The typed amount goes through the same applyPrice path as a
     * preset, after parsing and a range check.
     */
    private void beginCustomPricePrompt(Player owner, PriceHolder holder) {
        // The menu state is copied into a record before the prompt starts, because the callback
        // runs later and needs a new holder; a MenuHolder can create its inventory only once.
        PriceRequest request = new PriceRequest(holder.mode, holder.shopId,
                holder.listingPosition, holder.inventorySlot, holder.preview);
        Component prompt = Component.text("Type a price from " + formatPrice(settings.minPrice())
                        + " to " + formatPrice(settings.maxPrice()) + ".", NamedTextColor.YELLOW)
                .append(Component.newline())
                .append(Component.text("Type 'cancel' to return without changing anything.", NamedTextColor.GRAY));
        // request returns false when it does not start a prompt, and the false branch below then
        // reports an already open prompt.
        boolean started = textInput.request(owner, prompt, raw -> {
            if (raw.equalsIgnoreCase("cancel")) {
                openEditor(owner);
                return;
            }
            double price;
            try {
                // Dollar signs and commas are removed before parsing, so "$1,250.5" becomes
                // "1250.5" and parses to 1250.5. Text that is still not a number reopens the price
                // menu.
                price = Double.parseDouble(raw.replace("$", "").replace(",", "").trim());
            } catch (NumberFormatException exception) {
                owner.sendMessage(Component.text("Enter a valid number such as 125 or 125.50.", NamedTextColor.RED));
                reopenPriceRequest(owner, request);
                return;
            }
            // Range is checked with isPriceAllowed; a failure reopens the same price menu instead
            // of returning to the editor.
            if (!settings.isPriceAllowed(price)) {
                owner.sendMessage(Component.text("Price must be between " + formatPrice(settings.minPrice())
                        + " and " + formatPrice(settings.maxPrice()) + ".", NamedTextColor.RED));
                reopenPriceRequest(owner, request);
                return;
            }
            // A new holder is built from the request, because applyPrice takes a holder and the
            // earlier menu's holder is not kept here.
            applyPrice(owner, request.toHolder(), price);
        });
        if (!started) {
            owner.sendMessage(Component.text("You already have a Player Shops text prompt open.", NamedTextColor.RED));
        }
    }

    /**
     * Reopens only while the plugin is enabled and the player is online, since the callback may
     * run after either has changed.
     */
    private void reopenPriceRequest(Player owner, PriceRequest request) {
        if (plugin.isEnabled() && owner.isOnline()) {
            openPriceMenu(owner, request.toHolder());
        }
    }

    /**
     * EDIT changes the price of an existing listing through the management service. CREATE asks
     * the reservation coordinator to take the stack from inventorySlot and commit a new listing at
     * that price.
     */
    private void applyPrice(Player owner, PriceHolder holder, double price) {
        PlayerShop shop = currentOwnedShop(owner, holder.shopId);
        if (shop == null) {
            owner.sendMessage(Component.text("Your shop changed while editing. Reopen the editor.", NamedTextColor.RED));
            return;
        }
        // Edit succeeds or fails on the service result alone. On success it returns to the listing
        // dialog, and on failure to the editor.
        if (holder.mode == PriceMode.EDIT) {
            ShopManagementService.ManagementResult result =
                    managementService.updateListingPrice(owner.getUniqueId(), holder.listingPosition, price);
            if (result.success()) {
                owner.sendMessage(Component.text("Listing price updated to "
                        + formatPrice(price) + ".", NamedTextColor.GREEN));
                PlayerShop latest = currentOwnedShop(owner, holder.shopId);
                if (latest != null) {
                    openListingActions(owner, latest, holder.listingPosition);
                }
            } else {
                sendManagementFailure(owner, result);
                openEditor(owner);
            }
            return;
        }
        // A reservation result reports both whether the listing was committed and what became of
        // the player's items, so each status below has its own message and next menu.
        ListingReservationCoordinator.ReservationResult result = reservationCoordinator.createListing(
                owner.getUniqueId(), holder.listingPosition, holder.inventorySlot, price);
        switch (result.status()) {
            case LISTING_COMMITTED -> {
                owner.sendMessage(Component.text("Listing created at "
                        + formatPrice(price) + ".", NamedTextColor.GREEN));
                openEditor(owner);
            }
            case RETURN_QUEUED -> {
                DeliveryResumeService.ResumeSummary delivery = deliveryResumeService.resume(owner.getUniqueId());
                owner.sendMessage(Component.text(
                        "The listing could not be committed, so your reserved stack was queued for safe return.",
                        NamedTextColor.YELLOW));
                sendDeliverySummary(owner, delivery);
                if (plugin.isEnabled()) {
                    openEditor(owner);
                }
            }
            // Nothing is removed in this case, so the editor is reopened and the owner can pick
            // again.
            case INVENTORY_UNAVAILABLE, INVENTORY_CHANGED -> {
                owner.sendMessage(Component.text(
                        "The selected inventory stack changed or is no longer available. Nothing was removed.",
                        NamedTextColor.RED));
                openEditor(owner);
            }
            case RECOVERY_BLOCKED -> {
                owner.sendMessage(Component.text(
                        "This shop is quarantined for recovery review. Listing mutations are temporarily locked.",
                        NamedTextColor.RED));
                openEditor(owner);
            }
            case PERSISTENCE_FAILURE -> {
                owner.sendMessage(Component.text(
                        "Player Shops could not save the reservation safely. The item was not taken unless a recovery message says otherwise.",
                        NamedTextColor.RED));
                openEditor(owner);
            }
            // RECOVERY_REQUIRED and CRITICAL_FAILURE close the menu and reopen nothing, so the same
            // stack is not offered for another attempt.
            case RECOVERY_REQUIRED -> {
                owner.sendMessage(Component.text(
                        "The item-removal result is uncertain and has been locked for recovery review. Do not retry this stack.",
                        NamedTextColor.RED));
                owner.closeInventory();
            }
            case CRITICAL_FAILURE -> {
                owner.sendMessage(Component.text(
                        "A critical custody failure occurred. Player Shops is shutting down to protect shop items.",
                        NamedTextColor.RED));
                owner.closeInventory();
            }
            // Reopens only while the plugin is enabled.
            case SHOP_NOT_FOUND, INVALID_REQUEST -> {
                owner.sendMessage(Component.text("Your shop is no longer available for that listing.", NamedTextColor.RED));
                if (plugin.isEnabled()) {
                    openEditor(owner);
                }
            }
            case SLOT_OCCUPIED -> {
                owner.sendMessage(Component.text("That shop slot is no longer empty.", NamedTextColor.RED));
                openEditor(owner);
            }
            // These two statuses only send a message. The price menu stays as it is, and the owner
            // can choose another price or go back.
            case LISTING_LIMIT_REACHED -> owner.sendMessage(Component.text(
                    "Your shop has reached its listing limit.", NamedTextColor.RED));
            case INVALID_PRICE -> owner.sendMessage(Component.text(
                    "That price is outside the configured range.", NamedTextColor.RED));
            default -> {
            }
        }
    }

    /**
     * Confirmation dialog with keep and confirm buttons, plus a preview of the listing about to be
     * removed.
     */
    private void openRemovalConfirmation(Player owner, UUID shopId, int listingPosition, ShopListing listing) {
        RemovalHolder holder = new RemovalHolder(shopId, listingPosition);
        holder.createInventory(plugin, DIALOG_SIZE, Component.text("Remove Listing?", NamedTextColor.RED));
        Inventory inventory = holder.getInventory();
        inventory.setItem(SLOT_PREVIEW, listingDisplay(listing));
        inventory.setItem(SLOT_CONFIRM, menuItem(Material.REDSTONE_BLOCK,
                Component.text("Confirm Removal", NamedTextColor.RED),
                List.of(Component.text("Remaining finite stock will be returned safely.", NamedTextColor.GRAY))));
        inventory.setItem(SLOT_CANCEL, menuItem(Material.LIME_DYE,
                Component.text("Keep Listing", NamedTextColor.GREEN), List.of()));
        owner.openInventory(inventory);
    }

    /**
     * Keep, and slot 22 as well, go back to the listing dialog when the listing still exists, or
     * to the editor when it does not. Only the confirm slot removes anything.
     */
    private void handleRemovalClick(Player owner, RemovalHolder holder, int slot) {
        if (slot == SLOT_CANCEL || slot == SLOT_BACK) {
            PlayerShop shop = currentOwnedShop(owner, holder.shopId);
            if (shop != null && shop.getListing(holder.listingPosition) != null) {
                openListingActions(owner, shop, holder.listingPosition);
            } else {
                openEditor(owner);
            }
            return;
        }
        if (slot != SLOT_CONFIRM) {
            return;
        }
        ShopManagementService.ManagementResult result =
                managementService.removeListing(owner.getUniqueId(), holder.listingPosition);
        // On failure nothing is assumed removed; the owner sees the reason and lands in the
        // editor.
        if (!result.success()) {
            sendManagementFailure(owner, result);
            openEditor(owner);
            return;
        }
        owner.sendMessage(Component.text("Listing removed.", NamedTextColor.GREEN));
        // Delivery runs only when removal created return deliveries. A removal with no stock to
        // return sends no summary.
        if (!result.deliveryIds().isEmpty()) {
            DeliveryResumeService.ResumeSummary delivery = deliveryResumeService.resume(owner.getUniqueId());
            sendDeliverySummary(owner, delivery);
        }
        openEditor(owner);
    }

    /**
     * Opens a chat prompt for a new name. The callback checks that the shop still exists and is
     * owned by the player before calling renameShop, and always reopens the editor except after a
     * shop loss.
     */
    private void beginRenamePrompt(Player owner, UUID shopId) {
        Component prompt = Component.text("Type a new shop name (max "
                        + settings.maxNameLength() + " characters).", NamedTextColor.YELLOW)
                .append(Component.newline())
                .append(Component.text("Type 'cancel' to keep the current name.", NamedTextColor.GRAY));
        boolean started = textInput.request(owner, prompt, raw -> {
            if (raw.equalsIgnoreCase("cancel")) {
                openEditor(owner);
                return;
            }
            // If the shop is gone when the answer arrives, the prompt ends with a message and no
            // menu is reopened.
            if (currentOwnedShop(owner, shopId) == null) {
                owner.sendMessage(Component.text("Your shop is no longer available.", NamedTextColor.RED));
                return;
            }
            ShopManagementService.ManagementResult result =
                    managementService.renameShop(owner.getUniqueId(), raw);
            if (result.success()) {
                owner.sendMessage(Component.text("Shop renamed.", NamedTextColor.GREEN));
            } else {
                sendManagementFailure(owner, result);
            }
            openEditor(owner);
        });
        if (!started) {
            owner.sendMessage(Component.text("You already have a Player Shops text prompt open.", NamedTextColor.RED));
        }
    }

    private void beginDescriptionPrompt(Player owner, UUID shopId) {
        Component prompt = Component.text("Type a shop description (max "
                        + settings.maxDescriptionLength() + " characters).", NamedTextColor.YELLOW)
                .append(Component.newline())
                .append(Component.text("Type 'clear' to remove it or 'cancel' to keep it unchanged.", NamedTextColor.GRAY));
        boolean started = textInput.request(owner, prompt, raw -> {
            if (raw.equalsIgnoreCase("cancel")) {
                openEditor(owner);
                return;
            }
            if (currentOwnedShop(owner, shopId) == null) {
                owner.sendMessage(Component.text("Your shop is no longer available.", NamedTextColor.RED));
                return;
            }
            // "clear" in any letter case becomes an empty description, which renderEditor shows as
            // "(none)".
            String description = raw.equalsIgnoreCase("clear") ? "" : raw;
            ShopManagementService.ManagementResult result =
                    managementService.updateDescription(owner.getUniqueId(), description);
            if (result.success()) {
                owner.sendMessage(Component.text("Shop description updated.", NamedTextColor.GREEN));
            } else {
                sendManagementFailure(owner, result);
            }
            openEditor(owner);
        });
        if (!started) {
            owner.sendMessage(Component.text("You already have a Player Shops text prompt open.", NamedTextColor.RED));
        }
    }

    /**
     * Redraws the whole editor from a fresh lookup, and closes the menu if the shop is gone or no
     * longer owned. Callers run it after every state change so the grid matches stored state.
     */
    private void renderEditor(Player owner, OwnerEditorHolder holder) {
        PlayerShop shop = currentOwnedShop(owner, holder.shopId);
        if (shop == null) {
            owner.closeInventory();
            return;
        }
        Inventory inventory = holder.getInventory();
        // Clearing first removes leftovers such as the cancel-selection button when no selection
        // is pending any more.
        inventory.clear();
        for (int position = 0; position < settings.maxListingsPerShop(); position++) {
            ShopListing listing = shop.getListing(position);
            if (listing == null) {
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text("Click to choose a stack from your inventory.", NamedTextColor.GRAY));
                lore.add(Component.text("Shop slot: " + (position + 1), NamedTextColor.DARK_GRAY));
                // Marks only the position picked for the pending selection; -1 matches no
                // position.
                if (holder.awaitingListingPosition == position) {
                    lore.add(Component.text("Waiting for inventory selection...", NamedTextColor.GREEN));
                }
                inventory.setItem(position, menuItem(
                        Material.CHEST, Component.text("Empty Listing Slot", NamedTextColor.GRAY), lore));
            } else {
                inventory.setItem(position, editorListingDisplay(listing));
            }
        }
        // Separator row between the listing grid and the control buttons.
        ItemStack filler = menuItem(Material.GRAY_STAINED_GLASS_PANE, Component.text(" "), List.of());
        // Fills the row from 36 to 44, between the listing grid and the control row at 45 and up.
        for (int slot = 36; slot <= 44; slot++) {
            inventory.setItem(slot, filler);
        }
        inventory.setItem(SLOT_STATUS, menuItem(
                shop.isOpen() ? Material.LIME_DYE : Material.GRAY_DYE,
                Component.text(shop.isOpen() ? "Shop Status: OPEN" : "Shop Status: CLOSED",
                        shop.isOpen() ? NamedTextColor.GREEN : NamedTextColor.RED),
                List.of(Component.text("Click to toggle public access.", NamedTextColor.GRAY))));
        inventory.setItem(SLOT_RENAME, menuItem(Material.NAME_TAG,
                Component.text("Rename Shop", NamedTextColor.GOLD),
                List.of(
                        Component.text("Current: " + shop.getName(), NamedTextColor.GRAY),
                        Component.text("Click to type a new name in chat.", NamedTextColor.YELLOW))));
        inventory.setItem(SLOT_DESCRIPTION, menuItem(Material.WRITABLE_BOOK,
                Component.text("Edit Description", NamedTextColor.GOLD),
                List.of(
                        Component.text(shop.getDescription().isBlank()
                                ? "Current: (none)" : "Current: " + shop.getDescription(), NamedTextColor.GRAY),
                        Component.text("Click to edit in chat.", NamedTextColor.YELLOW))));
        inventory.setItem(SLOT_CLOSE, menuItem(Material.BARRIER,
                Component.text("Close", NamedTextColor.RED), List.of()));
        // The cancel-selection button is drawn only while a selection is pending. A click on its
        // empty slot still clears the pending state.
        if (holder.awaitingListingPosition >= 0) {
            inventory.setItem(SLOT_CANCEL_SELECTION, menuItem(Material.RED_DYE,
                    Component.text("Cancel Item Selection", NamedTextColor.RED), List.of()));
        }
        inventory.setItem(SLOT_REFRESH, menuItem(Material.REPEATER,
                Component.text("Refresh", NamedTextColor.AQUA),
                List.of(Component.text("Reload the latest shop state.", NamedTextColor.GRAY))));
        // Sends the redrawn contents to the client of the inventory that is already open.
        owner.updateInventory();
    }

    /**
     * Returns the shop only if it still exists and is owned by this player, and null otherwise.
     * Every handler uses it because holders store just the shop id.
     */
    private PlayerShop currentOwnedShop(Player owner, UUID shopId) {
        if (owner == null || shopId == null) {
            return null;
        }
        return managementService.findShop(shopId)
                .filter(shop -> owner.getUniqueId().equals(shop.getOwnerId()))
                .orElse(null);
    }

    /**
     * Editor tile for a filled slot: the standard listing display plus a blank line and a hint to
     * click.
     */
    private static ItemStack editorListingDisplay(ShopListing listing) {
        ItemStack item = listingDisplay(listing);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
            lore.add(Component.empty());
            lore.add(Component.text("Click to manage this listing.", NamedTextColor.AQUA));
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Shows the listing's item with price, stock state and enabled state added below any existing
     * lore. Infinite stock is checked before sold out, so an unlimited listing never shows SOLD
     * OUT.
     */
    private static ItemStack listingDisplay(ShopListing listing) {
        ItemStack item = listing.getItem();
        // Clamps the shown amount to between 1 and the max stack size. An amount of 64 with a max
        // of 16 shows 16, and an amount of 0 shows 1.
        item.setAmount(Math.max(1, Math.min(item.getAmount(), Math.max(1, item.getMaxStackSize()))));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        // A blank line is added only when the item already has lore, to separate it from the shop
        // lines.
        if (!lore.isEmpty()) {
            lore.add(Component.empty());
        }
        lore.add(Component.text("Price: " + formatPrice(listing.getPrice()), NamedTextColor.GOLD));
        if (listing.isInfiniteStock()) {
            lore.add(Component.text("Stock: Unlimited", NamedTextColor.AQUA));
        } else if (listing.isSoldOut()) {
            lore.add(Component.text("SOLD OUT", NamedTextColor.RED).decorate(TextDecoration.BOLD));
        } else {
            lore.add(Component.text("Stock: " + listing.getStock(), NamedTextColor.GRAY));
        }
        lore.add(Component.text(listing.isEnabled() ? "Status: Enabled" : "Status: Disabled",
                listing.isEnabled() ? NamedTextColor.GREEN : NamedTextColor.RED));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Price-menu preview: a clamped copy of the source stack with a price hint added to its lore.
     */
    private static ItemStack previewWithPriceInstructions(ItemStack source) {
        // Works on a copy, so the holder's preview stack keeps its own amount and lore.
        ItemStack item = source.clone();
        item.setAmount(Math.max(1, Math.min(item.getAmount(), Math.max(1, item.getMaxStackSize()))));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
            if (!lore.isEmpty()) {
                lore.add(Component.empty());
            }
            lore.add(Component.text("Choose a price below.", NamedTextColor.AQUA));
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private static ItemStack backButton(String label) {
        return menuItem(Material.ARROW, Component.text(label, NamedTextColor.YELLOW), List.of());
    }

    /**
     * Builds a button. Name and lore are set with italics turned off, because item names and lore
     * are otherwise drawn in italics. A null or empty lore list leaves the lore unset.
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
     * Shows a fixed text for missing shop, missing listing and save failures, and the service's
     * own message for validation failures. Other statuses show the service message, or a general
     * line when it is blank.
     */
    private static void sendManagementFailure(Player owner, ShopManagementService.ManagementResult result) {
        String message = switch (result.status()) {
            case SHOP_NOT_FOUND -> "Your shop is no longer available.";
            case LISTING_NOT_FOUND -> "That listing no longer exists.";
            case INVALID_NAME, INVALID_DESCRIPTION, INVALID_PRICE -> result.message();
            case PERSISTENCE_FAILURE -> "Player Shops could not save that change safely.";
            default -> result.message().isBlank() ? "That shop change could not be completed." : result.message();
        };
        owner.sendMessage(Component.text(message, NamedTextColor.RED));
    }

    /**
     * Says nothing when no delivery was attempted. Otherwise it reports delivered and deferred
     * counts, plus a warning when any return failed or needs recovery.
     */
    private static void sendDeliverySummary(Player owner, DeliveryResumeService.ResumeSummary delivery) {
        if (delivery.attempted() == 0) {
            return;
        }
        owner.sendMessage(Component.text("Stock returns: " + delivery.completed()
                + " delivered, " + delivery.deferred() + " waiting for inventory space.", NamedTextColor.YELLOW));
        if (delivery.recoveryRequired() > 0 || delivery.failed() > 0) {
            owner.sendMessage(Component.text("Some returns require operator recovery review.", NamedTextColor.RED));
        }
    }

    /**
     * Always US formatting with grouping and two decimals, so 1234.5 becomes "1,234.50" whatever
     * the server's locale.
     */
    private static String formatPrice(double price) {
        return String.format(Locale.US, "%,.2f", price);
    }

    /**
     * Base for every menu holder: the holder is its inventory's owner, which is how the click
     * listeners recognise these menus.
     */
    private abstract static class MenuHolder implements InventoryHolder {
        private Inventory inventory;

        /**
         * An inventory is created at most once per holder; a second call throws
         * IllegalStateException. A menu that is reopened therefore needs a new holder.
         */
        final void createInventory(JavaPlugin plugin, int size, Component title) {
            if (inventory != null) {
                throw new IllegalStateException("menu inventory already created");
            }
            inventory = plugin.getServer().createInventory(this, size, title);
        }

        @Override
        public final Inventory getInventory() {
            return inventory;
        }
    }

    private static final class OwnerEditorHolder extends MenuHolder {
        private final UUID shopId;
        /**
         * Listing position waiting for a stack from the player's inventory, or -1 when none is.
         */
        private int awaitingListingPosition = -1;

        private OwnerEditorHolder(UUID shopId) {
            this.shopId = Objects.requireNonNull(shopId, "shopId");
        }
    }

    private static final class ListingActionHolder extends MenuHolder {
        private final UUID shopId;
        private final int listingPosition;

        private ListingActionHolder(UUID shopId, int listingPosition) {
            this.shopId = Objects.requireNonNull(shopId, "shopId");
            this.listingPosition = listingPosition;
        }
    }

    private enum PriceMode {
        CREATE,
        EDIT
    }

    /**
     * Price-menu state. In CREATE mode inventorySlot is the player's storage slot to take, and in
     * EDIT mode it is -1.
     */
    private static final class PriceHolder extends MenuHolder {
        private final PriceMode mode;
        private final UUID shopId;
        private final int listingPosition;
        private final int inventorySlot;
        private final ItemStack preview;
        /**
         * Filled by openPriceMenu for each preset drawn and read by handlePriceClick; slots not in
         * the map do nothing.
         */
        private final Map<Integer, Double> priceBySlot = new HashMap<>();

        private PriceHolder(
                PriceMode mode,
                UUID shopId,
                int listingPosition,
                int inventorySlot,
                ItemStack preview) {
            this.mode = Objects.requireNonNull(mode, "mode");
            this.shopId = Objects.requireNonNull(shopId, "shopId");
            this.listingPosition = listingPosition;
            this.inventorySlot = inventorySlot;
            // The preview is copied, so changes to the caller's stack later do not change what
            // this menu shows.
            this.preview = Objects.requireNonNull(preview, "preview").clone();
        }
    }

    private static final class RestockHolder extends MenuHolder {
        private final UUID shopId;
        private final int listingPosition;

        private RestockHolder(UUID shopId, int listingPosition) {
            this.shopId = Objects.requireNonNull(shopId, "shopId");
            this.listingPosition = listingPosition;
        }
    }

    private static final class RemovalHolder extends MenuHolder {
        private final UUID shopId;
        private final int listingPosition;

        private RemovalHolder(UUID shopId, int listingPosition) {
            this.shopId = Objects.requireNonNull(shopId, "shopId");
            this.listingPosition = listingPosition;
        }
    }

    /**
     * Copy of a price menu's state, kept across a chat prompt so a new holder can be built when
     * the answer arrives.
     */
    private record PriceRequest(
            PriceMode mode,
            UUID shopId,
            int listingPosition,
            int inventorySlot,
            ItemStack preview) {
        /**
         * Copies the stack on creation, so the request holds its own preview apart from the holder
         * it came from.
         */
        private PriceRequest {
            preview = preview.clone();
        }

        /**
         * Each call returns a new holder with no inventory yet, so it can be opened again after a
         * failed entry.
         */
        private PriceHolder toHolder() {
            return new PriceHolder(mode, shopId, listingPosition, inventorySlot, preview);
        }
    }
}
