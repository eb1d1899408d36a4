/*
 * Builds and runs two 54-slot chest menus: a paged browser of public player shops, and a paged
 * storefront of one shop's enabled listings. openBrowser and openStorefront each fetch data from
 * ShopBrowseService and create a fresh holder that records the page, the total page count and a
 * map from slot to target. They then draw the frame and navigation and open the inventory. The
 * listeners recognise these menus by holder type, cancel every click and drag in them, and route a
 * top-inventory slot either to its mapped shop or listing or to navigation that reopens a menu at
 * another page.
 */
package com.fenrorel.playershops.ui;

import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopBrowseService;
import com.fenrorel.playershops.shop.ShopListing;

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
import org.bukkit.OfflinePlayer;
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

public final class ShopMenuController implements Listener {
    /**
     * Six rows of nine slots; every slot constant and filler loop below assumes this size.
     */
    private static final int INVENTORY_SIZE = 54;
    /**
     * Columns 1 to 7 of rows 1 to 3, giving 21 shops per page inside a border.
     */
    private static final int[] BROWSER_SHOP_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };
    /**
     * Rows 1 to 4 in full, giving 36 listings per page; row 0 holds filler and the info icon at
     * slot 4, and row 5 holds navigation.
     */
    private static final int[] STOREFRONT_LISTING_SLOTS = {
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 43, 44
    };
    /**
     * The own-shop button and the back button share slot 45; the click handler tells them apart by
     * holder type.
     */
    private static final int SLOT_OWN_SHOP = 45;
    private static final int SLOT_BACK = 45;
    /**
     * fillMenuFrame fills slots 46 to 52 before navigation is drawn, so these buttons overwrite
     * that filler.
     */
    private static final int SLOT_PREVIOUS = 48;
    private static final int SLOT_CLOSE = 49;
    private static final int SLOT_NEXT = 50;
    private static final int SLOT_PAGE_INFO = 53;

    private final JavaPlugin plugin;
    private final ShopBrowseService browseService;
    /**
     * Used until setListingOpenHandler replaces it; it only tells the viewer the purchase menu is
     * unavailable.
     */
    private ListingOpenHandler listingOpenHandler = (viewer, shopId, listingPosition) -> viewer.sendMessage(
            Component.text("Purchase menu is unavailable right now.", NamedTextColor.RED));

    public ShopMenuController(JavaPlugin plugin, ShopBrowseService browseService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.browseService = Objects.requireNonNull(browseService, "browseService");
    }

    /**
     * Called when a non-owner clicks a listing; listingPosition is the key from the shop's
     * enabled-listings map, not the inventory slot.
     */
    @FunctionalInterface
    public interface ListingOpenHandler {
        void open(Player viewer, UUID shopId, int listingPosition);
    }

    /**
     * Null is rejected, so onInventoryClick can call the handler without a check.
     */
    public void setListingOpenHandler(ListingOpenHandler listingOpenHandler) {
        this.listingOpenHandler = Objects.requireNonNull(listingOpenHandler, "listingOpenHandler");
    }

    /**
     * Pages are 1-based, and the requested page is clamped to 1..totalPages, so an out-of-range
     * request shows the first or last page.
     */
    public void openBrowser(Player viewer, int requestedPage) {
        if (viewer == null || !viewer.isOnline()) {
            return;
        }
        if (!hasUsePermission(viewer)) {
            viewer.sendMessage(Component.text("You do not have permission to use Player Shops.", NamedTextColor.RED));
            return;
        }

        List<PlayerShop> shops = browseService.publicShops(viewer.getUniqueId());
        // Example: 45 shops give ceil(45/21) = 3 pages; a request for page 5 clamps to 3, start =
        // 42 and end = min(45, 63) = 45, so slots 10, 11 and 12 get the last three shops.
        int totalPages = pageCount(shops.size(), BROWSER_SHOP_SLOTS.length);
        int page = clampPage(requestedPage, totalPages);
        int start = (page - 1) * BROWSER_SHOP_SLOTS.length;
        int end = Math.min(shops.size(), start + BROWSER_SHOP_SLOTS.length);

        // Each open builds a new holder, so slot maps from a previous page never carry over.
        BrowserHolder holder = new BrowserHolder(page, totalPages);
        holder.createInventory(plugin, Component.text("Player Shops", NamedTextColor.GOLD));
        Inventory inventory = holder.getInventory();
        fillMenuFrame(inventory);

        // With no shops there is still one page, and a barrier sits at slot 22 in the middle of
        // the grid.
        if (shops.isEmpty()) {
            inventory.setItem(22, menuItem(
                    Material.BARRIER,
                    Component.text("No Open Shops", NamedTextColor.RED),
                    List.of(Component.text("No public player shops are open right now.", NamedTextColor.GRAY))));
        } else {
            int displayIndex = 0;
            for (int i = start; i < end; i++) {
                PlayerShop shop = shops.get(i);
                int slot = BROWSER_SHOP_SLOTS[displayIndex++];
                // The click handler looks up this owner to decide which storefront the slot opens.
                holder.ownerBySlot.put(slot, shop.getOwnerId());
                inventory.setItem(slot, shopBrowserIcon(shop));
            }
        }

        // The viewer's own id is mapped to slot 45, so clicking that slot opens their storefront
        // through the same ownerBySlot path as any other shop.
        PlayerShop ownShop = browseService.shopByOwner(viewer.getUniqueId()).orElse(null);
        if (ownShop != null) {
            holder.ownerBySlot.put(SLOT_OWN_SHOP, viewer.getUniqueId());
            inventory.setItem(SLOT_OWN_SHOP, menuItem(
                    Material.ENDER_CHEST,
                    Component.text("Your Shop", NamedTextColor.AQUA),
                    List.of(
                            Component.text(ownShop.getName(), NamedTextColor.GOLD),
                            Component.text(ownShop.isOpen() ? "Status: Open" : "Status: Closed",
                                    ownShop.isOpen() ? NamedTextColor.GREEN : NamedTextColor.RED),
                            Component.text("Click to view your storefront.", NamedTextColor.YELLOW),
                            Component.text("Use /shop edit to manage it.", NamedTextColor.GRAY))));
        } else if (viewer.hasPermission("dratariaplayershops.shop.manage")) {
            // Set only when the viewer has no shop but holds the manage permission; a click on
            // slot 45 then closes the menu and prints the create command.
            holder.createPrompt = true;
            inventory.setItem(SLOT_OWN_SHOP, menuItem(
                    Material.NAME_TAG,
                    Component.text("Create a Shop", NamedTextColor.GREEN),
                    List.of(
                            Component.text("Use /shop create <name>", NamedTextColor.YELLOW),
                            Component.text("to create your player shop.", NamedTextColor.GRAY))));
        }

        // The browser gets no back button.
        addNavigation(inventory, page, totalPages, false);
        viewer.openInventory(inventory);
    }

    /**
     * Returns false without opening anything when the viewer is offline, ownerId is null, the
     * viewer lacks permission, or the service finds no shop this viewer may see. Unlike
     * openBrowser, it sends no message in any of these cases, so the caller has to report the
     * failure.
     */
    public boolean openStorefront(Player viewer, UUID ownerId, int requestedPage) {
        if (viewer == null || !viewer.isOnline() || ownerId == null) {
            return false;
        }
        if (!hasUsePermission(viewer)) {
            return false;
        }

        PlayerShop shop = browseService.viewableShop(ownerId, viewer.getUniqueId()).orElse(null);
        if (shop == null) {
            return false;
        }

        // Sorting by position key keeps the order stable across pages, and the key is kept so it
        // can be passed to the listing handler.
        List<Map.Entry<Integer, ShopListing>> listings = shop.getEnabledListings().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .toList();
        // Example: 40 listings give 2 pages; page 2 starts at index 36, so its four listings fill
        // slots 9 to 12.
        int totalPages = pageCount(listings.size(), STOREFRONT_LISTING_SLOTS.length);
        int page = clampPage(requestedPage, totalPages);
        int start = (page - 1) * STOREFRONT_LISTING_SLOTS.length;
        int end = Math.min(listings.size(), start + STOREFRONT_LISTING_SLOTS.length);

        StorefrontHolder holder = new StorefrontHolder(shop.getShopId(), ownerId, page, totalPages);
        holder.createInventory(plugin, Component.text(shop.getName(), NamedTextColor.GOLD));
        Inventory inventory = holder.getInventory();
        // Only the top row gets filler here; slots 46, 47, 51 and 52 stay empty in the storefront.
        fillTopRow(inventory);
        inventory.setItem(4, shopInfoIcon(shop));

        if (listings.isEmpty()) {
            inventory.setItem(22, menuItem(
                    Material.BARRIER,
                    Component.text("No Listings", NamedTextColor.RED),
                    List.of(Component.text("This shop has no enabled listings.", NamedTextColor.GRAY))));
        } else {
            int displayIndex = 0;
            for (int i = start; i < end; i++) {
                Map.Entry<Integer, ShopListing> entry = listings.get(i);
                int slot = STOREFRONT_LISTING_SLOTS[displayIndex++];
                holder.listingPositionBySlot.put(slot, entry.getKey());
                inventory.setItem(slot, listingIcon(entry.getValue()));
            }
        }

        addNavigation(inventory, page, totalPages, true);
        viewer.openInventory(inventory);
        return true;
    }

    /**
     * HIGHEST priority with ignoreCancelled false means this runs even when an earlier listener
     * cancelled the event, and its cancellation comes after all lower priorities.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder rawHolder = top.getHolder();
        if (!(rawHolder instanceof BrowserHolder) && !(rawHolder instanceof StorefrontHolder)) {
            return;
        }

        // Cancelling before any other check also blocks clicks in the player's own inventory
        // below, such as shift-clicks, which the range check then ignores.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player viewer)) {
            return;
        }

        // Raw slots below the top inventory's size belong to the menu; clicks outside the window
        // give a negative raw slot.
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= top.getSize()) {
            return;
        }

        // The owner map is checked first, so slot 45 opens the viewer's own storefront before the
        // create-prompt test is reached.
        if (rawHolder instanceof BrowserHolder holder) {
            UUID ownerId = holder.ownerBySlot.get(slot);
            if (ownerId != null) {
                openStorefront(viewer, ownerId, 1);
                return;
            }
            if (slot == SLOT_OWN_SHOP && holder.createPrompt) {
                viewer.closeInventory();
                viewer.sendMessage(Component.text("Create your shop with /shop create <shop name>", NamedTextColor.YELLOW));
                return;
            }
            // Page bounds are checked again because empty navigation slots still receive clicks.
            if (slot == SLOT_PREVIOUS && holder.page > 1) {
                openBrowser(viewer, holder.page - 1);
                return;
            }
            if (slot == SLOT_NEXT && holder.page < holder.totalPages) {
                openBrowser(viewer, holder.page + 1);
                return;
            }
            if (slot == SLOT_CLOSE) {
                viewer.closeInventory();
            }
            return;
        }

        StorefrontHolder storefrontHolder = (StorefrontHolder) rawHolder;
        Integer listingPosition = storefrontHolder.listingPositionBySlot.get(slot);
        if (listingPosition != null) {
            // An owner who clicks their own listing gets an edit hint instead of the purchase
            // handler.
            if (viewer.getUniqueId().equals(storefrontHolder.ownerId)) {
                viewer.sendMessage(Component.text("Use /shop edit to manage your own listing.", NamedTextColor.YELLOW));
            } else {
                listingOpenHandler.open(viewer, storefrontHolder.shopId, listingPosition);
            }
            return;
        }
        if (slot == SLOT_BACK) {
            // Back always returns to browser page 1, not to the page the viewer came from.
            openBrowser(viewer, 1);
        } else if (slot == SLOT_PREVIOUS && storefrontHolder.page > 1) {
            // If the shop is no longer viewable, openStorefront returns false, the result is
            // ignored and the current menu stays open.
            openStorefront(viewer, storefrontHolder.ownerId, storefrontHolder.page - 1);
        } else if (slot == SLOT_NEXT && storefrontHolder.page < storefrontHolder.totalPages) {
            openStorefront(viewer, storefrontHolder.ownerId, storefrontHolder.page + 1);
        } else if (slot == SLOT_CLOSE) {
            viewer.closeInventory();
        }
    }

    /**
     * A drag across slots arrives as a separate event from a click, so it has to be cancelled here
     * as well.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof BrowserHolder || holder instanceof StorefrontHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Lore shows the owner, the count of enabled listings, the description after a blank line when
     * it is not blank, and a click hint.
     */
    private ItemStack shopBrowserIcon(PlayerShop shop) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Owner: ", NamedTextColor.GRAY)
                .append(Component.text(resolveOwnerName(shop.getOwnerId()), NamedTextColor.YELLOW)));
        lore.add(Component.text("Listings: " + shop.getEnabledListings().size(), NamedTextColor.GRAY));
        if (!shop.getDescription().isBlank()) {
            lore.add(Component.empty());
            lore.add(Component.text(shop.getDescription(), NamedTextColor.DARK_GRAY));
        }
        lore.add(Component.empty());
        lore.add(Component.text("Click to open.", NamedTextColor.YELLOW));
        return menuItem(Material.CHEST, Component.text(shop.getName(), NamedTextColor.GOLD), lore);
    }

    /**
     * Header icon for slot 4; it shows the open or closed status instead of a listing count and
     * has no click hint.
     */
    private ItemStack shopInfoIcon(PlayerShop shop) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Owner: ", NamedTextColor.GRAY)
                .append(Component.text(resolveOwnerName(shop.getOwnerId()), NamedTextColor.YELLOW)));
        lore.add(Component.text(shop.isOpen() ? "Status: Open" : "Status: Closed",
                shop.isOpen() ? NamedTextColor.GREEN : NamedTextColor.RED));
        if (!shop.getDescription().isBlank()) {
            lore.add(Component.empty());
            lore.add(Component.text(shop.getDescription(), NamedTextColor.DARK_GRAY));
        }
        return menuItem(Material.ENDER_CHEST, Component.text(shop.getName(), NamedTextColor.GOLD), lore);
    }

    /**
     * Clamps the stack amount into 1..max stack size, so amount 0 becomes 1 and 100 on a 64-stack
     * becomes 64. Price and stock lines are appended below any existing lore, after a blank
     * separator. When the item has no meta, it is returned with no price lore.
     */
    private static ItemStack listingIcon(ShopListing listing) {
        ItemStack display = listing.getItem();
        int maximum = Math.max(1, display.getMaxStackSize());
        display.setAmount(Math.max(1, Math.min(display.getAmount(), maximum)));
        ItemMeta meta = display.getItemMeta();
        if (meta == null) {
            return display;
        }

        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        if (!lore.isEmpty()) {
            lore.add(Component.empty());
        }
        lore.add(Component.text("Price: ", NamedTextColor.GRAY)
                .append(Component.text(formatPrice(listing.getPrice()), NamedTextColor.GOLD)));
        // Infinite stock is tested first, so the sold-out line appears only for finite stock; the
        // purchase hint is shown whenever the listing is not sold out.
        if (listing.isInfiniteStock()) {
            lore.add(Component.text("Stock: Unlimited", NamedTextColor.AQUA));
        } else if (listing.isSoldOut()) {
            lore.add(Component.text("SOLD OUT", NamedTextColor.RED).decorate(TextDecoration.BOLD));
        } else {
            lore.add(Component.text("Stock: " + listing.getStock(), NamedTextColor.GRAY));
        }
        if (!listing.isSoldOut()) {
            lore.add(Component.empty());
            lore.add(Component.text("Click to choose a purchase quantity.", NamedTextColor.YELLOW));
        }
        meta.lore(lore);
        display.setItemMeta(meta);
        return display;
    }

    /**
     * Back appears only in the storefront, and previous or next only when a page exists in that
     * direction; close and page info always appear.
     */
    private static void addNavigation(Inventory inventory, int page, int totalPages, boolean storefront) {
        if (storefront) {
            inventory.setItem(SLOT_BACK, menuItem(
                    Material.ARROW,
                    Component.text("Back to Shops", NamedTextColor.YELLOW),
                    List.of(Component.text("Return to the public shop browser.", NamedTextColor.GRAY))));
        }
        if (page > 1) {
            inventory.setItem(SLOT_PREVIOUS, menuItem(
                    Material.ARROW,
                    Component.text("Previous Page", NamedTextColor.YELLOW),
                    List.of(Component.text("Go to page " + (page - 1) + ".", NamedTextColor.GRAY))));
        }
        inventory.setItem(SLOT_CLOSE, menuItem(
                Material.BARRIER,
                Component.text("Close", NamedTextColor.RED),
                List.of(Component.text("Close Player Shops.", NamedTextColor.GRAY))));
        if (page < totalPages) {
            inventory.setItem(SLOT_NEXT, menuItem(
                    Material.ARROW,
                    Component.text("Next Page", NamedTextColor.YELLOW),
                    List.of(Component.text("Go to page " + (page + 1) + ".", NamedTextColor.GRAY))));
        }
        inventory.setItem(SLOT_PAGE_INFO, menuItem(
                Material.PAPER,
                Component.text("Page " + page + "/" + totalPages, NamedTextColor.AQUA),
                List.of()));
    }

    /**
     * Slots 45 and 53 are left unfilled for the own-shop button and the page info.
     */
    private static void fillMenuFrame(Inventory inventory) {
        fillTopRow(inventory);
        ItemStack filler = filler();
        for (int slot = 46; slot <= 52; slot++) {
            inventory.setItem(slot, filler);
        }
    }

    private static void fillTopRow(Inventory inventory) {
        ItemStack filler = filler();
        for (int slot = 0; slot <= 8; slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * The single-space name hides the material's default name on the filler.
     */
    private static ItemStack filler() {
        return menuItem(Material.GRAY_STAINED_GLASS_PANE, Component.text(" "), List.of());
    }

    /**
     * Custom names and lore render in italics by default, so italics are turned off explicitly;
     * when the item has no meta, a plain stack is returned.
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
     * When the server has no name for the owner, the fallback is the first 8 characters of the
     * UUID string; that string is always 36 characters long.
     */
    private String resolveOwnerName(UUID ownerId) {
        OfflinePlayer player = plugin.getServer().getOfflinePlayer(ownerId);
        String name = player.getName();
        if (name != null && !name.isBlank()) {
            return name;
        }
        String raw = ownerId.toString();
        return raw.substring(0, Math.min(8, raw.length()));
    }

    /**
     * Uses US grouping with two decimals, so 1234.5 becomes "1,234.50".
     */
    private static String formatPrice(double price) {
        return String.format(Locale.US, "%,.2f", price);
    }

    /**
     * Never returns less than 1, so an empty list still has page 1. Example: 21 items at 21 per
     * page give 1 page, and 22 items give 2.
     */
    private static int pageCount(int size, int pageSize) {
        return Math.max(1, (int) Math.ceil((double) size / pageSize));
    }

    /**
     * A request of 0 or less becomes 1, and any request above totalPages becomes totalPages.
     */
    private static int clampPage(int requestedPage, int totalPages) {
        return Math.max(1, Math.min(requestedPage, totalPages));
    }

    /**
     * Holding the manage permission also grants use of the menus.
     */
    private static boolean hasUsePermission(Player player) {
        return player.hasPermission("dratariaplayershops.shop.use")
                || player.hasPermission("dratariaplayershops.shop.manage");
    }

    /**
     * Menus are identified by their holder's type. Each holder creates its inventory once, and a
     * second createInventory call throws; getInventory returns null until createInventory has run.
     */
    private static abstract class MenuHolder implements InventoryHolder {
        private Inventory inventory;

        final void createInventory(JavaPlugin plugin, Component title) {
            if (inventory != null) {
                throw new IllegalStateException("menu inventory already created");
            }
            inventory = plugin.getServer().createInventory(this, INVENTORY_SIZE, title);
        }

        @Override
        public final Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * page and totalPages bound the previous and next clicks, and createPrompt is true only when
     * slot 45 shows the create hint.
     */
    private static final class BrowserHolder extends MenuHolder {
        private final int page;
        private final int totalPages;
        private final Map<Integer, UUID> ownerBySlot = new HashMap<>();
        private boolean createPrompt;

        private BrowserHolder(int page, int totalPages) {
            this.page = page;
            this.totalPages = totalPages;
        }
    }

    /**
     * shopId is passed to the listing handler, and ownerId is used to reopen pages and to detect
     * the owner's own clicks.
     */
    private static final class StorefrontHolder extends MenuHolder {
        private final UUID shopId;
        private final UUID ownerId;
        private final int page;
        private final int totalPages;
        private final Map<Integer, Integer> listingPositionBySlot = new HashMap<>();

        private StorefrontHolder(UUID shopId, UUID ownerId, int page, int totalPages) {
            this.shopId = Objects.requireNonNull(shopId, "shopId");
            this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
            this.page = page;
            this.totalPages = totalPages;
        }
    }
}
