/*
 * Implements the shop admin command: after a permission check it dispatches on the first argument
 * to read-only reports (status, shop lists and pages, single shop, transaction, delivery and
 * reservation detail, and recovery summaries) built from the inspection service. It also offers a
 * small set of state-changing actions, each handed to the management, purchase, delivery or
 * reservation recovery service. Every branch re-reads its record by UUID on each call and checks
 * that record's state before acting. Deleting a shop and every operator recovery resolution also
 * need a trailing literal "confirm" argument. Without it they only print a warning and the exact
 * command to rerun. Opening or closing a shop and retrying a delivery act at once. Tab completion
 * follows the same argument tree, and all output is sent back to the sender as Adventure
 * components.
 */
package com.fenrorel.playershops.admin;

import com.fenrorel.playershops.delivery.DeliveryCoordinator;
import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.reservation.ListingReservation;
import com.fenrorel.playershops.reservation.ListingReservationRecoveryService;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopManagementService;
import com.fenrorel.playershops.transaction.PurchaseCoordinator;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Diagnostic administrator interface for durable Player Shops state.
 */
public final class ShopAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Checked at the start of both onCommand and onTabComplete, so a sender without it gets a
     * denial message and no suggestions at all.
     */
    public static final String PERMISSION_ADMIN = "dratariaplayershops.admin";
    /**
     * Page size for the shops listing. With 23 shops this gives ceil(23 / 10) = 3 pages, and the
     * last page shows entries 20 to 22.
     */
    private static final int SHOPS_PER_PAGE = 10;

    /**
     * The class keeps no state beyond these service references, so each report reflects what the
     * services return at the moment the command runs.
     */
    private final ShopAdminInspectionService inspection;
    private final ShopManagementService management;
    private final PurchaseCoordinator purchaseCoordinator;
    private final DeliveryCoordinator deliveryCoordinator;
    private final ListingReservationRecoveryService reservationRecoveryService;

    /**
     * Stores the five collaborators as given. Nothing here checks for null, so every later call
     * assumes each service was supplied.
     */
    public ShopAdminCommand(ShopAdminInspectionService inspection,
                            ShopManagementService management,
                            PurchaseCoordinator purchaseCoordinator,
                            DeliveryCoordinator deliveryCoordinator,
                            ListingReservationRecoveryService reservationRecoveryService) {
        this.inspection = inspection;
        this.management = management;
        this.purchaseCoordinator = purchaseCoordinator;
        this.deliveryCoordinator = deliveryCoordinator;
        this.reservationRecoveryService = reservationRecoveryService;
    }

    /**
     * Always returns true, even for bad input, so Bukkit never prints its own registered usage
     * text; each branch sends its own usage or error message instead. The permission check comes
     * first, so even the plain status view is denied without it.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION_ADMIN)) {
            sender.sendMessage(Component.text("You do not have permission to inspect Player Shops.",
                    NamedTextColor.RED));
            return true;
        }

        // Both a bare command and "status" go to the summary before the switch, so the switch
        // never has to handle "status".
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            sendStatus(sender);
            return true;
        }

        // Subcommand matching lowercases with Locale.ROOT, so "SHOPS" and "Shops" behave like
        // "shops" whatever the server's default locale is. An unknown word falls to the usage
        // line.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "shops" -> sendShops(sender, args);
            case "shop" -> handleShop(sender, args);
            case "recoveries" -> sendRecoveries(sender);
            case "transaction" -> handleTransaction(sender, args);
            case "delivery" -> handleDelivery(sender, args);
            case "reservation" -> handleReservation(sender, args);
            default -> sendUsage(sender);
        }
        return true;
    }

    /**
     * Each line pairs a grand total with the part still open (non-terminal or non-complete), as
     * the inspection service reports them. The final figure is the total from the recovery summary
     * that the recoveries subcommand breaks down.
     */
    private void sendStatus(CommandSender sender) {
        ShopAdminInspectionService.AdminStatus status = inspection.status();
        sender.sendMessage(Component.text("Drataria Player Shops Status", NamedTextColor.GOLD));
        line(sender, "Shops", status.shops());
        line(sender, "Transactions", status.transactions() + " total / "
                + status.openTransactions() + " non-terminal");
        line(sender, "Deliveries", status.deliveries() + " total / "
                + status.pendingDeliveries() + " non-complete");
        line(sender, "Seller reservations", status.reservations() + " total / "
                + status.openReservations() + " non-terminal");
        line(sender, "Recovery-required records", status.recovery().total());
    }

    /**
     * Pages through the full shop list from the inspection service, in the order that list is
     * returned.
     */
    private void sendShops(CommandSender sender, String[] args) {
        List<PlayerShop> shops = inspection.shops();
        // At least one page is reported even when there are no shops, so the header reads "1/1"
        // rather than "1/0".
        int totalPages = Math.max(1, (int) Math.ceil(shops.size() / (double) SHOPS_PER_PAGE));
        // A missing, non-numeric, zero or negative page argument falls back to page 1 through
        // parsePositiveInt.
        int requested = args.length >= 2 ? parsePositiveInt(args[1], 1) : 1;
        // Out-of-range requests are clamped. With 23 shops, asking for page 5 gives page 3, start
        // 20 and end 23, so the loop prints three entries and never indexes past the list.
        int page = Math.max(1, Math.min(requested, totalPages));
        int start = (page - 1) * SHOPS_PER_PAGE;
        int end = Math.min(shops.size(), start + SHOPS_PER_PAGE);
        sender.sendMessage(Component.text("Player Shops " + page + "/" + totalPages
                + " (" + shops.size() + " total)", NamedTextColor.GOLD));
        // The header is still sent first for an empty list. In that case start and end are both 0,
        // and this return only swaps the empty loop for an explanatory line.
        if (shops.isEmpty()) {
            sender.sendMessage(Component.text("No shops are persisted.", NamedTextColor.GRAY));
            return;
        }
        for (int index = start; index < end; index++) {
            PlayerShop shop = shops.get(index);
            sender.sendMessage(Component.text("- " + shop.getName(), NamedTextColor.YELLOW)
                    .append(Component.text(" | shop=" + shop.getShopId(), NamedTextColor.GRAY))
                    .append(Component.text(" | owner=" + shop.getOwnerId(), NamedTextColor.GRAY))
                    .append(Component.text(" | " + (shop.isOpen() ? "OPEN" : "CLOSED"),
                            shop.isOpen() ? NamedTextColor.GREEN : NamedTextColor.RED))
                    .append(Component.text(" | listings=" + shop.getListings().size(),
                            NamedTextColor.GRAY)));
        }
    }

    /**
     * Takes a shop UUID and an optional action. With only the UUID it prints details. "open" and
     * "close" act at once, while "delete" needs a fourth argument "confirm".
     */
    private void handleShop(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text(
                    "Usage: /shopadmin shop <shop-uuid> [open|close|delete confirm]",
                    NamedTextColor.YELLOW));
            return;
        }
        // A malformed UUID throws IllegalArgumentException from UUID.fromString, which is turned
        // into a red message here. The shop and tab-completion paths parse UUIDs locally, while
        // the other subcommands use requireUuid.
        UUID shopId;
        try {
            shopId = UUID.fromString(args[1]);
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(Component.text("Invalid shop UUID: " + args[1],
                    NamedTextColor.RED));
            return;
        }
        // This snapshot is read before any action and is still used afterwards, for example for
        // the name and owner in the delete messages, so those lines show values from before the
        // change.
        PlayerShop shop = inspection.shop(shopId).orElse(null);
        if (shop == null) {
            sender.sendMessage(Component.text("Shop not found: " + shopId,
                    NamedTextColor.RED));
            return;
        }
        // Exactly two arguments means inspect only. Any third argument is treated as an action
        // verb.
        if (args.length == 2) {
            sendShopDetail(sender, shop);
            return;
        }

        // The action verb is lowercased with Locale.ROOT before matching, so "Delete" and "DELETE"
        // are accepted.
        switch (args[2].toLowerCase(Locale.ROOT)) {
            case "open" -> applyShopOpenState(sender, shopId, true);
            case "close" -> applyShopOpenState(sender, shopId, false);
            case "delete" -> {
                // Without the literal fourth word "confirm" (any case), deletion only prints the
                // warning and the exact command to rerun, and nothing is changed.
                if (args.length < 4 || !args[3].equalsIgnoreCase("confirm")) {
                    sender.sendMessage(Component.text(
                            "Deleting this shop queues all remaining finite stock back to "
                                    + "owner " + shop.getOwnerId() + ".",
                            NamedTextColor.RED));
                    sender.sendMessage(Component.text(
                            "Run /shopadmin shop " + shopId + " delete confirm "
                                    + "to continue.", NamedTextColor.YELLOW));
                    return;
                }
                // Deletion is delegated by UUID. On success, the result's delivery id list holds
                // one entry for each stock return that was queued.
                ShopManagementService.ManagementResult result =
                        management.deleteShopById(shopId);
                if (!result.success()) {
                    sendManagementFailure(sender, result);
                    return;
                }
                sender.sendMessage(Component.text(
                        "Deleted shop '" + shop.getName() + "' (" + shopId + ").",
                        NamedTextColor.GREEN));
                // The extra line appears only when at least one return was queued. A shop whose
                // delete produced no returns gets just the success line.
                if (!result.deliveryIds().isEmpty()) {
                    sender.sendMessage(Component.text(result.deliveryIds().size()
                            + " seller stock return(s) were queued durably for "
                                    + "owner " + shop.getOwnerId() + ".",
                            NamedTextColor.YELLOW));
                }
            }
            // An unknown action after a valid UUID repeats the shop usage, not the general usage.
            default -> sender.sendMessage(Component.text(
                    "Usage: /shopadmin shop <shop-uuid> [open|close|delete confirm]",
                    NamedTextColor.YELLOW));
        }
    }

    /**
     * Applies open or closed state with no confirmation step. The service result decides success,
     * and a failure is reported through sendManagementFailure.
     */
    private void applyShopOpenState(CommandSender sender, UUID shopId, boolean open) {
        ShopManagementService.ManagementResult result =
                management.setShopOpenById(shopId, open);
        if (!result.success()) {
            sendManagementFailure(sender, result);
            return;
        }
        sender.sendMessage(Component.text("Shop " + shopId + " is now "
                        + (open ? "OPEN." : "CLOSED."),
                open ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
    }

    /**
     * Static because it only formats the given snapshot. A blank description is shown as "(none)"
     * so the line is never empty.
     */
    private static void sendShopDetail(CommandSender sender, PlayerShop shop) {
        sender.sendMessage(Component.text("Player Shop " + shop.getShopId(),
                NamedTextColor.GOLD));
        line(sender, "Name", shop.getName());
        line(sender, "Owner", shop.getOwnerId());
        line(sender, "Status", shop.isOpen() ? "OPEN" : "CLOSED");
        line(sender, "Listings", shop.getListings().size());
        line(sender, "Enabled listings", shop.getEnabledListings().size());
        line(sender, "Description", shop.getDescription().isBlank()
                ? "(none)" : shop.getDescription());
    }

    /**
     * Maps a failed management result to one red line. SHOP_NOT_FOUND and PERSISTENCE_FAILURE get
     * fixed texts, and every other status shows the service's own message.
     */
    private static void sendManagementFailure(CommandSender sender,
                                              ShopManagementService.ManagementResult result) {
        String message = switch (result.status()) {
            case SHOP_NOT_FOUND -> "That shop no longer exists.";
            case PERSISTENCE_FAILURE -> "Player Shops could not save that moderation action safely.";
            // Calls isBlank on the message, so this relies on the result's message never being
            // null. A blank message falls back to the generic text.
            default -> result.message().isBlank()
                    ? "That moderation action could not be completed."
                    : result.message();
        };
        sender.sendMessage(Component.text(message, NamedTextColor.RED));
    }

    /**
     * Prints four recovery counters, then at most ten sample records of each kind (transactions,
     * deliveries, reservations, quarantined records). That is up to 40 record lines plus the
     * closing hint.
     */
    private void sendRecoveries(CommandSender sender) {
        ShopAdminInspectionService.RecoverySummary summary = inspection.recoverySummary();
        sender.sendMessage(Component.text("Player Shops Recovery State", NamedTextColor.GOLD));
        line(sender, "Quarantined persistence records", summary.quarantinedRecords());
        line(sender, "Purchase transactions", summary.transactions());
        line(sender, "Pending deliveries", summary.deliveries());
        line(sender, "Seller reservations", summary.reservations());
        // The decision to stop uses the summary's total, not the four counters printed above it.
        if (summary.total() == 0) {
            sender.sendMessage(Component.text("No recovery-required records are present.",
                    NamedTextColor.GREEN));
            return;
        }

        // limit(10) caps each kind separately, so 25 stuck transactions still produce only ten TX
        // lines. Use the per-UUID subcommands for the rest.
        inspection.recoveryTransactions().stream().limit(10).forEach(transaction ->
                sender.sendMessage(Component.text("TX " + transaction.transactionId()
                        + " | buyer=" + transaction.buyerId()
                        + " | seller=" + transaction.sellerId()
                        + " | " + transaction.note(), NamedTextColor.YELLOW)));
        inspection.recoveryDeliveries().stream().limit(10).forEach(delivery ->
                sender.sendMessage(Component.text("DELIVERY " + delivery.deliveryId()
                        + " | recipient=" + delivery.recipientId()
                        + " | type=" + delivery.type()
                        + " | " + delivery.note(), NamedTextColor.YELLOW)));
        inspection.recoveryReservations().stream().limit(10).forEach(reservation ->
                sender.sendMessage(Component.text("RESERVATION " + reservation.reservationId()
                        + " | owner=" + reservation.ownerId()
                        + " | slot=" + reservation.listingPosition()
                        + " | " + reservation.note(), NamedTextColor.YELLOW)));
        // Quarantined records show kind, source key and reason but no UUID, so they have no detail
        // subcommand here.
        inspection.quarantinedRecords().stream().limit(10).forEach(record ->
                sender.sendMessage(Component.text("QUARANTINED " + record.kind()
                        + " " + record.sourceKey()
                        + " | " + record.reason(), NamedTextColor.YELLOW)));
        sender.sendMessage(Component.text(
                "Use /shopadmin transaction|delivery|reservation <uuid> for full detail.",
                NamedTextColor.AQUA));
    }

    /**
     * Checks run in a fixed order: UUID present and valid, transaction exists, detail view when
     * only the UUID is given, recovery-required state, no delivery stored under the same UUID, a
     * known action word, and finally "confirm". Each failing check sends a message and stops
     * before any later step runs.
     */
    private void handleTransaction(CommandSender sender, String[] args) {
        UUID id = requireUuid(sender, args,
                "Usage: /shopadmin transaction <uuid> "
                        + "[confirm-economy-reconciled-abort|confirm-economy-settled-commit] "
                        + "[confirm]");
        if (id == null) {
            return;
        }
        // The transaction is fetched fresh on every invocation, so the state checks below use the
        // current record rather than anything cached by this class.
        ShopPurchaseTransaction tx = inspection.transaction(id).orElse(null);
        if (tx == null) {
            sender.sendMessage(Component.text("Transaction not found: " + id,
                    NamedTextColor.RED));
            return;
        }
        // Showing detail is allowed for any state. Only the resolution actions below are limited
        // to recovery-required transactions.
        if (args.length == 2) {
            sendTransactionDetail(sender, tx);
            return;
        }
        // Any transaction that does not report requiresRecovery() is refused before the action
        // word is even validated.
        if (!tx.requiresRecovery()) {
            sender.sendMessage(Component.text(
                    "Only RECOVERY_REQUIRED purchase transactions can be operator-resolved.",
                    NamedTextColor.RED));
            return;
        }
        // The delivery lookup uses the transaction's own UUID. If a delivery exists under that id,
        // economy resolution is blocked and the operator is pointed at the delivery record
        // instead.
        PendingDelivery linkedDelivery = inspection.delivery(id).orElse(null);
        if (linkedDelivery != null) {
            sender.sendMessage(Component.text(
                    "This transaction already has linked delivery "
                            + linkedDelivery.deliveryId() + ". Resolve the delivery "
                            + "record instead; transaction economy recovery is blocked.",
                    NamedTextColor.RED));
            return;
        }
        // Exactly one of abort or commit must match the lowercased action word. Anything else
        // prints usage, so a typo can never fall through to either resolution.
        String action = args[2].toLowerCase(Locale.ROOT);
        boolean abort = action.equals("confirm-economy-reconciled-abort");
        boolean commit = action.equals("confirm-economy-settled-commit");
        if (!abort && !commit) {
            sender.sendMessage(Component.text(
                    "Usage: /shopadmin transaction <uuid> "
                            + "[confirm-economy-reconciled-abort|"
                            + "confirm-economy-settled-commit] [confirm]",
                    NamedTextColor.YELLOW));
            return;
        }
        // The first run without "confirm" prints the recorded amounts and the exact follow-up
        // command. Only the second run with "confirm" calls the coordinator.
        if (args.length < 4 || !args[3].equalsIgnoreCase("confirm")) {
            sendTransactionRecoveryWarning(sender, tx, abort);
            sender.sendMessage(Component.text(
                    "Run /shopadmin transaction " + id + " " + action
                            + " confirm only after the economy verification above "
                            + "is complete.", NamedTextColor.AQUA));
            return;
        }
        // The sender's name is built into the note text passed to the coordinator, for both abort
        // and commit.
        String operator = sender.getName();
        PurchaseCoordinator.RecoveryResolutionResult result = abort
                ? purchaseCoordinator.abortRecoveredPurchaseAfterEconomyReconciliation(
                id, "operator " + operator
                        + " confirmed external economy was reconciled and "
                        + "purchase should abort")
                : purchaseCoordinator.commitRecoveredPurchaseAfterEconomySettlement(
                id, "operator " + operator
                        + " confirmed buyer charge, seller proceeds, and tax "
                        + "outcome are fully settled");
        // A failed resolution shows the coordinator's message, or a generic line if that message
        // is blank, and stops. This also relies on message() being non-null.
        if (!result.success()) {
            sender.sendMessage(Component.text(result.message().isBlank()
                    ? "Purchase transaction could not be resolved safely."
                    : result.message(), NamedTextColor.RED));
            return;
        }
        // Among successful results, only ABORTED_AFTER_RECONCILIATION gets the abort message. Any
        // other successful status is reported as a commit and prints result.deliveryId().
        if (result.status() == PurchaseCoordinator.RecoveryResolutionStatus.ABORTED_AFTER_RECONCILIATION) {
            sender.sendMessage(Component.text("Transaction " + id
                    + " marked ABORTED after operator economy reconciliation. "
                    + "No stock or delivery mutation was performed.", NamedTextColor.GREEN));
            return;
        }
        sender.sendMessage(Component.text("Transaction " + id
                + " committed using the recorded purchase terms. Stock was reduced "
                + "atomically and pending delivery " + result.deliveryId()
                + " was created.", NamedTextColor.GREEN));
        sender.sendMessage(Component.text(
                "No Vault mutation was performed by the recovery action.",
                NamedTextColor.AQUA));
    }

    /**
     * Lists buyer, seller, item, gross charge, tax and seller proceeds so the operator can check
     * them against the external economy. Then it prints the warning text for the chosen path,
     * abort or commit.
     */
    private void sendTransactionRecoveryWarning(CommandSender sender,
                                                ShopPurchaseTransaction tx,
                                                boolean abort) {
        sender.sendMessage(Component.text("ECONOMY RECOVERY CONFIRMATION",
                NamedTextColor.RED));
        line(sender, "Buyer", tx.buyerId());
        line(sender, "Seller", tx.sellerId());
        line(sender, "Item", tx.item().getType() + " x" + tx.amount());
        line(sender, "Gross buyer charge", formatMoney(tx.totalCost()));
        line(sender, "Tax", formatMoney(tx.taxAmount()));
        line(sender, "Seller proceeds", formatMoney(tx.sellerProceeds()));
        // The abort and commit warnings differ. Abort asks for reconciliation showing the purchase
        // must not proceed, while commit asks the operator to verify that charge, proceeds and tax
        // are already settled.
        if (abort) {
            sender.sendMessage(Component.text(
                    "Confirm ONLY after you have independently reconciled the "
                            + "external economy so this purchase must NOT proceed. Player "
                            + "Shops will not refund, withdraw, or deposit money.",
                    NamedTextColor.YELLOW));
            sender.sendMessage(Component.text(
                    "If accepted, the transaction becomes ABORTED. Original stock "
                            + "must still match exactly.", NamedTextColor.YELLOW));
            return;
        }
        sender.sendMessage(Component.text(
                "Confirm ONLY after you have independently verified the buyer was "
                        + "charged the recorded gross amount, the seller received "
                        + "the recorded proceeds, and the tax difference is correct.",
                NamedTextColor.YELLOW));
        sender.sendMessage(Component.text(
                "Player Shops will NOT touch Vault. It will only reduce the original "
                        + "listing stock and create the durable pending delivery using "
                        + "the recorded purchase.", NamedTextColor.YELLOW));
    }

    /**
     * Prints every recorded field of the transaction. For a recovery-required transaction it also
     * says which resolution path applies, using the same linked-delivery check that
     * handleTransaction enforces.
     */
    private void sendTransactionDetail(CommandSender sender, ShopPurchaseTransaction tx) {
        sender.sendMessage(Component.text("Purchase Transaction " + tx.transactionId(),
                NamedTextColor.GOLD));
        line(sender, "State", tx.state());
        line(sender, "Buyer", tx.buyerId());
        line(sender, "Seller", tx.sellerId());
        line(sender, "Shop", tx.shopId());
        line(sender, "Listing position", tx.listingPosition());
        line(sender, "Item", tx.item().getType() + " x" + tx.amount());
        line(sender, "Currency", tx.currencyId());
        line(sender, "Gross", formatMoney(tx.totalCost()));
        line(sender, "Tax", formatMoney(tx.taxAmount()));
        line(sender, "Seller proceeds", formatMoney(tx.sellerProceeds()));
        line(sender, "Stock", tx.stockBefore() + " -> " + tx.stockAfter());
        line(sender, "Updated", tx.updatedAt());
        line(sender, "Note", tx.note());
        // Transactions not needing recovery end after the field lines, with no guidance shown.
        if (!tx.requiresRecovery()) {
            return;
        }
        // Uses the same lookup as handleTransaction (a delivery under the transaction's UUID), so
        // the hint shown here matches whether an economy action would be refused.
        PendingDelivery linkedDelivery = inspection.delivery(tx.transactionId()).orElse(null);
        if (linkedDelivery != null) {
            sender.sendMessage(Component.text(
                    "Linked delivery exists. Resolve delivery "
                            + linkedDelivery.deliveryId() + " instead of using economy "
                            + "recovery actions.", NamedTextColor.YELLOW));
            return;
        }
        sender.sendMessage(Component.text(
                "No linked delivery exists. After independently verifying/reconciling "
                        + "the economy, use confirm-economy-reconciled-abort or "
                        + "confirm-economy-settled-commit.", NamedTextColor.YELLOW));
    }

    /**
     * "retry" is checked before "confirm-delivered" and ignores any fourth argument.
     * "confirm-delivered" needs both the RECOVERY_REQUIRED state and a trailing "confirm".
     */
    private void handleDelivery(CommandSender sender, String[] args) {
        UUID id = requireUuid(sender, args,
                "Usage: /shopadmin delivery <uuid> [retry|confirm-delivered confirm]");
        if (id == null) {
            return;
        }
        PendingDelivery delivery = inspection.delivery(id).orElse(null);
        if (delivery == null) {
            sender.sendMessage(Component.text("Delivery not found: " + id,
                    NamedTextColor.RED));
            return;
        }
        if (args.length == 2) {
            sendDeliveryDetail(sender, delivery);
            return;
        }
        // Retry compares the verb with equalsIgnoreCase, and the state rules are enforced inside
        // retryPendingDelivery.
        if (args[2].equalsIgnoreCase("retry")) {
            retryPendingDelivery(sender, delivery);
            return;
        }
        if (!args[2].equalsIgnoreCase("confirm-delivered")) {
            sender.sendMessage(Component.text(
                    "Usage: /shopadmin delivery <uuid> [retry|confirm-delivered confirm]",
                    NamedTextColor.YELLOW));
            return;
        }
        // Confirming delivery is refused for every state other than RECOVERY_REQUIRED, including
        // PENDING, which has its own retry path.
        if (delivery.state() != PendingDelivery.State.RECOVERY_REQUIRED) {
            sender.sendMessage(Component.text(
                    "Only RECOVERY_REQUIRED deliveries can be operator-confirmed.",
                    NamedTextColor.RED));
            return;
        }
        // Without "confirm", this names the recipient, item type and amount to verify, and notes
        // that the action moves no items.
        if (args.length < 4 || !args[3].equalsIgnoreCase("confirm")) {
            sender.sendMessage(Component.text(
                    "This action MUST only be used after you independently verified "
                            + "that recipient " + delivery.recipientId()
                            + " actually received " + delivery.item().getType()
                            + " x" + delivery.amount() + ".",
                    NamedTextColor.RED));
            sender.sendMessage(Component.text(
                    "It does not insert or retry items. Run /shopadmin delivery " + id
                            + " confirm-delivered confirm after verification.",
                    NamedTextColor.YELLOW));
            return;
        }
        // The sender's name goes into the note text passed to the delivery coordinator. Success is
        // judged by result.completed(), not by a status value.
        DeliveryCoordinator.DeliveryResult result = deliveryCoordinator.confirmRecoveredDelivered(
                id, "operator " + sender.getName()
                        + " confirmed recipient received recovered delivery");
        if (!result.completed()) {
            sender.sendMessage(Component.text(result.message().isBlank()
                    ? "Recovered delivery could not be confirmed safely."
                    : result.message(), NamedTextColor.RED));
            return;
        }
        sender.sendMessage(Component.text("Delivery " + id
                + " marked COMPLETED after operator verification.", NamedTextColor.GREEN));
        // The type is read from the snapshot taken before the call. The extra line is sent only
        // for PURCHASE deliveries.
        if (delivery.type() == PendingDelivery.Type.PURCHASE) {
            sender.sendMessage(Component.text(
                    "The linked purchase transaction was completed in the same "
                            + "durable commit.", NamedTextColor.AQUA));
        }
    }

    /**
     * Only PENDING deliveries reach the coordinator. The state tested here comes from the snapshot
     * fetched in handleDelivery moments before.
     */
    private void retryPendingDelivery(CommandSender sender, PendingDelivery delivery) {
        if (delivery.state() != PendingDelivery.State.PENDING) {
            sender.sendMessage(Component.text(
                    "Only PENDING deliveries can be retried safely. Current state: "
                            + delivery.state(), NamedTextColor.RED));
            // RECOVERY_REQUIRED gets an extra hint pointing to confirm-delivered instead of retry.
            if (delivery.state() == PendingDelivery.State.RECOVERY_REQUIRED) {
                sender.sendMessage(Component.text(
                        "RECOVERY_REQUIRED must never be retried. Verify delivery "
                                + "externally, then use confirm-delivered confirm only "
                                + "if the item is already present.", NamedTextColor.YELLOW));
            }
            return;
        }

        // Hands the delivery id to the coordinator's normal attempt. The status it returns, not
        // the earlier snapshot, decides the message, so a delivery finished or started elsewhere
        // meanwhile shows up as ALREADY_COMPLETED or ALREADY_IN_FLIGHT.
        DeliveryCoordinator.DeliveryResult result = deliveryCoordinator.attempt(
                delivery.deliveryId());
        // RETRY_LATER and RECOVERY_REQUIRED both add the coordinator's message. RECOVERY_REQUIRED
        // also warns against retrying again.
        switch (result.status()) {
            case COMPLETED -> sender.sendMessage(Component.text(
                    "Delivery " + delivery.deliveryId() + " completed successfully.",
                    NamedTextColor.GREEN));
            case ALREADY_COMPLETED -> sender.sendMessage(Component.text(
                    "Delivery " + delivery.deliveryId() + " was already completed.",
                    NamedTextColor.GREEN));
            case RETRY_LATER -> sender.sendMessage(Component.text(
                    "Delivery remains safely PENDING: " + result.message(),
                    NamedTextColor.YELLOW));
            case RECOVERY_REQUIRED -> sender.sendMessage(Component.text(
                    "Delivery entered RECOVERY_REQUIRED during the attempt: "
                            + result.message() + " Do not retry it again.",
                    NamedTextColor.RED));
            case ALREADY_IN_FLIGHT -> sender.sendMessage(Component.text(
                    "That delivery attempt is already in progress.",
                    NamedTextColor.YELLOW));
            // These four statuses share one red line: the coordinator's message, or generic text
            // if it is blank.
            case NOT_RECOVERY_REQUIRED, NOT_FOUND, INVALID_REQUEST, PERSISTENCE_FAILURE ->
                    sender.sendMessage(Component.text(result.message().isBlank()
                            ? "Delivery retry could not be completed safely."
                            : result.message(), NamedTextColor.RED));
            // Any status not listed above sends nothing to the sender.
            default -> {
            }
        }
    }

    /**
     * Transaction, shop and listing position may be null on a delivery, so each is printed as
     * "(none)" in that case rather than "null".
     */
    private static void sendDeliveryDetail(CommandSender sender, PendingDelivery delivery) {
        sender.sendMessage(Component.text("Pending Delivery " + delivery.deliveryId(),
                NamedTextColor.GOLD));
        line(sender, "State", delivery.state());
        line(sender, "Type", delivery.type());
        line(sender, "Recipient", delivery.recipientId());
        line(sender, "Transaction", delivery.transactionId() == null
                ? "(none)" : delivery.transactionId());
        line(sender, "Shop", delivery.shopId() == null ? "(none)" : delivery.shopId());
        line(sender, "Listing position", delivery.listingPosition() == null
                ? "(none)" : delivery.listingPosition());
        line(sender, "Item", delivery.item().getType() + " x" + delivery.amount());
        line(sender, "Updated", delivery.updatedAt());
        line(sender, "Note", delivery.note());
        // The closing hint depends on state. PENDING suggests retry, RECOVERY_REQUIRED suggests
        // confirm-delivered, and other states get no hint.
        if (delivery.state() == PendingDelivery.State.PENDING) {
            sender.sendMessage(Component.text(
                    "Safe retry available: /shopadmin delivery " + delivery.deliveryId()
                            + " retry", NamedTextColor.AQUA));
        } else if (delivery.state() == PendingDelivery.State.RECOVERY_REQUIRED) {
            sender.sendMessage(Component.text(
                    "No automatic retry is allowed. If you independently verify "
                            + "the item is already present, use: /shopadmin delivery "
                            + delivery.deliveryId() + " confirm-delivered confirm",
                    NamedTextColor.YELLOW));
        }
    }

    /**
     * Follows the same gate order as handleTransaction: UUID, existence, detail view,
     * recovery-required state, a known action word, then "confirm". Each failing check ends the
     * command with a message.
     */
    private void handleReservation(CommandSender sender, String[] args) {
        UUID id = requireUuid(sender, args,
                "Usage: /shopadmin reservation <uuid> "
                        + "[confirm-not-removed|confirm-removed] [confirm]");
        if (id == null) {
            return;
        }
        ListingReservation reservation = inspection.reservation(id).orElse(null);
        if (reservation == null) {
            sender.sendMessage(Component.text("Reservation not found: " + id,
                    NamedTextColor.RED));
            return;
        }
        if (args.length == 2) {
            sendReservationDetail(sender, reservation);
            return;
        }
        // Every reservation not reporting requiresRecovery() is refused before the action word is
        // checked.
        if (!reservation.requiresRecovery()) {
            sender.sendMessage(Component.text(
                    "Only RECOVERY_REQUIRED reservations can be operator-resolved.",
                    NamedTextColor.RED));
            return;
        }
        // The action is lowercased once and then compared with the literals several times below.
        // The "confirm" word itself is matched case-insensitively.
        String action = args[2].toLowerCase(Locale.ROOT);
        if (!action.equals("confirm-not-removed") && !action.equals("confirm-removed")) {
            sender.sendMessage(Component.text(
                    "Usage: /shopadmin reservation <uuid> "
                            + "[confirm-not-removed|confirm-removed] [confirm]",
                    NamedTextColor.YELLOW));
            return;
        }
        // The preview text depends on the action. "confirm-not-removed" warns that no return will
        // be created, while "confirm-removed" explains that the resolver either matches the
        // listing or queues a return.
        if (args.length < 4 || !args[3].equalsIgnoreCase("confirm")) {
            if (action.equals("confirm-not-removed")) {
                sender.sendMessage(Component.text(
                        "Use this ONLY after verifying the original stack never left "
                                + "seller " + reservation.ownerId() + "'s inventory.",
                        NamedTextColor.RED));
                sender.sendMessage(Component.text(
                        "No return item will be created. Exact committed-listing/return "
                                + "evidence will cause the resolver to refuse the action.",
                        NamedTextColor.YELLOW));
            } else {
                sender.sendMessage(Component.text(
                        "Use this ONLY after verifying the reserved stack DID leave "
                                + "seller " + reservation.ownerId() + "'s inventory.",
                        NamedTextColor.RED));
                sender.sendMessage(Component.text(
                        "The resolver will confirm an exact committed listing or queue "
                                + "a deterministic seller return when the reserved slot "
                                + "is empty. Different-listing conflicts remain quarantined.",
                        NamedTextColor.YELLOW));
            }
            sender.sendMessage(Component.text("Run /shopadmin reservation " + id
                            + " " + action + " confirm after verification.",
                    NamedTextColor.AQUA));
            return;
        }
        // The note text records the sender's name and which of the two confirmations was given,
        // and it is passed to whichever resolver method is chosen.
        String operatorNote = "operator " + sender.getName()
                + " confirmed seller inventory "
                + (action.equals("confirm-not-removed")
                ? "was not removed" : "was removed");
        // The same action string picks the resolver method, so the note and the chosen method
        // always agree.
        ListingReservationRecoveryService.ResolutionResult result =
                action.equals("confirm-not-removed")
                        ? reservationRecoveryService.resolveConfirmedNotRemoved(
                        id, operatorNote)
                        : reservationRecoveryService.resolveConfirmedRemoved(
                        id, operatorNote);
        if (!result.success()) {
            sender.sendMessage(Component.text(result.message().isBlank()
                    ? "Seller reservation could not be resolved safely."
                    : result.message(), NamedTextColor.RED));
            return;
        }
        // Each successful outcome gets its own message. RETURN_QUEUED also prints the delivery id
        // that the resolver returned.
        switch (result.status()) {
            case ABORTED_NOT_REMOVED -> sender.sendMessage(Component.text(
                    "Reservation " + id + " marked ABORTED after operator confirmation; "
                            + "no return was created.", NamedTextColor.GREEN));
            case LISTING_CONFIRMED -> sender.sendMessage(Component.text(
                    "Reservation " + id + " marked LISTING_COMMITTED after matching "
                            + "the exact shop listing.", NamedTextColor.GREEN));
            case RETURN_QUEUED -> sender.sendMessage(Component.text(
                    "Reservation " + id + " resolved; deterministic seller return "
                            + "queued as " + result.deliveryId() + ".",
                    NamedTextColor.GREEN));
            // A successful result with any status besides these three throws IllegalStateException
            // out of the command handler instead of sending a message.
            default -> throw new IllegalStateException(
                    "Unexpected successful reservation resolution: "
                            + result.status());
        }
    }

    /**
     * Prints the reservation's stored fields, with the price formatted by formatMoney. The
     * resolution hint appears only when the reservation needs recovery.
     */
    private static void sendReservationDetail(CommandSender sender,
                                              ListingReservation reservation) {
        sender.sendMessage(Component.text("Seller Reservation "
                + reservation.reservationId(), NamedTextColor.GOLD));
        line(sender, "State", reservation.state());
        line(sender, "Purpose", reservation.purpose());
        line(sender, "Owner", reservation.ownerId());
        line(sender, "Shop", reservation.shopId());
        line(sender, "Listing position", reservation.listingPosition());
        line(sender, "Inventory slot", reservation.inventorySlot());
        line(sender, "Item", reservation.reservedStack().getType()
                + " x" + reservation.amount());
        line(sender, "Price", formatMoney(reservation.price()));
        line(sender, "Currency", reservation.currencyId());
        line(sender, "Updated", reservation.updatedAt());
        line(sender, "Note", reservation.note());
        if (reservation.requiresRecovery()) {
            sender.sendMessage(Component.text(
                    "Resolve only after independently determining whether the seller "
                            + "stack was removed. Available actions: confirm-not-removed "
                            + "or confirm-removed.", NamedTextColor.YELLOW));
        }
    }

    /**
     * Shared by the transaction, delivery and reservation paths. It returns null after sending
     * either the usage line (no second argument) or an invalid-UUID message, and callers must stop
     * on null.
     */
    private static UUID requireUuid(CommandSender sender, String[] args, String usage) {
        if (args.length < 2) {
            sender.sendMessage(Component.text(usage, NamedTextColor.YELLOW));
            return null;
        }
        // UUID.fromString throws IllegalArgumentException on malformed text, which is caught below
        // and turned into the red "Invalid UUID" line.
        try {
            return UUID.fromString(args[1]);
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(Component.text("Invalid UUID: " + args[1],
                    NamedTextColor.RED));
            return null;
        }
    }

    /**
     * Returns the fallback for anything that is not a positive int. "-3", "0", "abc" and
     * "2147483648" (too large for an int, so parseInt throws) all give the fallback.
     */
    private static int parsePositiveInt(String raw, int fallback) {
        try {
            int value = Integer.parseInt(raw);
            // Zero and negative numbers parse fine, so they are mapped to the fallback here rather
            // than in the catch.
            return value > 0 ? value : fallback;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Locale.US fixes a comma for grouping and a dot for decimals with two places. For example
     * 1234.5 becomes "1,234.50" whatever the server locale is.
     */
    private static String formatMoney(double amount) {
        return String.format(Locale.US, "%,.2f", amount);
    }

    /**
     * Renders a gray "label: " followed by the value in white. String.valueOf turns a null value
     * into "null", and numbers, enums and UUIDs into their toString text.
     */
    private static void line(CommandSender sender, String label, Object value) {
        sender.sendMessage(Component.text(label + ": ", NamedTextColor.GRAY)
                .append(Component.text(String.valueOf(value), NamedTextColor.WHITE)));
    }

    /**
     * Reached for any unrecognised first argument. It lists the subcommands but not their action
     * words.
     */
    private static void sendUsage(CommandSender sender) {
        sender.sendMessage(Component.text(
                "Usage: /shopadmin [status|shops [page]|shop <uuid>|recoveries|"
                        + "transaction <uuid>|delivery <uuid>|reservation <uuid>]",
                NamedTextColor.YELLOW));
    }

    /**
     * Suggestions depend on the number of arguments and on the earlier words. Each prefix is
     * lowercased with Locale.ROOT and compared against lowercase option literals, so "SH" suggests
     * both "shops" and "shop".
     */
    @Override
    public List<String> onTabComplete(CommandSender sender,
                                      Command command,
                                      String alias,
                                      String[] args) {
        // Unauthorised senders get an empty list, matching the denial in onCommand.
        if (!sender.hasPermission(PERMISSION_ADMIN)) {
            return List.of();
        }
        // The first word completes against the same subcommand names that onCommand handles,
        // "status" included.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return List.of("status", "shops", "shop", "recoveries",
                            "transaction", "delivery", "reservation").stream()
                    .filter(option -> option.startsWith(prefix)).toList();
        }
        // Only the shop subcommand suggests UUIDs, taken from every shop the inspection service
        // returns. Transaction, delivery and reservation ids must be typed.
        if (args.length == 2 && args[0].equalsIgnoreCase("shop")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return inspection.shops().stream()
                    .map(shop -> shop.getShopId().toString())
                    .filter(id -> id.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .toList();
        }
        // The third word for shop completes to open, close or delete, which are the action verbs
        // handleShop accepts.
        if (args.length == 3 && args[0].equalsIgnoreCase("shop")) {
            String prefix = args[2].toLowerCase(Locale.ROOT);
            return List.of("open", "close", "delete").stream()
                    .filter(option -> option.startsWith(prefix)).toList();
        }
        // "confirm" is offered only after "delete". Open and close take no fourth word, so they
        // get no suggestion.
        if (args.length == 4 && args[0].equalsIgnoreCase("shop")
                && args[2].equalsIgnoreCase("delete")) {
            String prefix = args[3].toLowerCase(Locale.ROOT);
            return "confirm".startsWith(prefix) ? List.of("confirm") : List.of();
        }
        // The transaction branch offers the two economy action words from handleTransaction, and
        // the "confirm" branch below only opens when the third word exactly matches one of them,
        // ignoring case.
        if (args.length == 3 && args[0].equalsIgnoreCase("transaction")) {
            String prefix = args[2].toLowerCase(Locale.ROOT);
            return List.of("confirm-economy-reconciled-abort",
                            "confirm-economy-settled-commit").stream()
                    .filter(option -> option.startsWith(prefix)).toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("transaction")
                && (args[2].equalsIgnoreCase("confirm-economy-reconciled-abort")
                || args[2].equalsIgnoreCase("confirm-economy-settled-commit"))) {
            String prefix = args[3].toLowerCase(Locale.ROOT);
            return "confirm".startsWith(prefix) ? List.of("confirm") : List.of();
        }
        // Delivery offers retry or confirm-delivered. Only confirm-delivered then gets a "confirm"
        // suggestion, since retry ignores a fourth word.
        if (args.length == 3 && args[0].equalsIgnoreCase("delivery")) {
            String prefix = args[2].toLowerCase(Locale.ROOT);
            return List.of("retry", "confirm-delivered").stream()
                    .filter(option -> option.startsWith(prefix)).toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("delivery")
                && args[2].equalsIgnoreCase("confirm-delivered")) {
            String prefix = args[3].toLowerCase(Locale.ROOT);
            return "confirm".startsWith(prefix) ? List.of("confirm") : List.of();
        }
        // Reservation offers both confirm actions, and each of them can be followed by "confirm".
        if (args.length == 3 && args[0].equalsIgnoreCase("reservation")) {
            String prefix = args[2].toLowerCase(Locale.ROOT);
            return List.of("confirm-not-removed", "confirm-removed").stream()
                    .filter(option -> option.startsWith(prefix)).toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("reservation")
                && (args[2].equalsIgnoreCase("confirm-not-removed")
                || args[2].equalsIgnoreCase("confirm-removed"))) {
            String prefix = args[3].toLowerCase(Locale.ROOT);
            return "confirm".startsWith(prefix) ? List.of("confirm") : List.of();
        }
        // Any other combination, including a fifth word or later, gets no suggestions.
        return List.of();
    }
}
