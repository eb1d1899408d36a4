/*
 * Handles the /shop command for players and offers completions for it. With no arguments it opens
 * page 1 of the shop browser. Otherwise the first argument, lowercased, picks an owner action, and
 * any other word is treated as the name of an online player whose storefront should open. Browsing
 * needs the use or the manage permission, while owner actions need manage. Owner actions go
 * through ShopManagementService, and any failed result is turned into a player message by
 * sendManagementFailure.
 */
package com.fenrorel.playershops.command;

import com.fenrorel.playershops.delivery.DeliveryResumeService;
import com.fenrorel.playershops.shop.ShopBrowseService;
import com.fenrorel.playershops.shop.ShopManagementService;
import com.fenrorel.playershops.ui.ShopMenuController;
import com.fenrorel.playershops.ui.ShopOwnerEditorController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PlayerShopCommand implements CommandExecutor, TabCompleter {
  public static final String PERMISSION_USE = "dratariaplayershops.shop.use";
  public static final String PERMISSION_MANAGE = "dratariaplayershops.shop.manage";

  /**
   * Used only for tab completion. The switch in onCommand must list the same words, or the
   * completions will offer commands that fall through to a player visit.
   */
  private static final List<String> OWNER_SUBCOMMANDS = List.of(
      "create",
      "edit",
      "open",
      "close",
      "delete"
  );

  private final ShopMenuController menus;
  private final ShopOwnerEditorController ownerEditor;
  private final ShopBrowseService browseService;
  private final ShopManagementService managementService;
  private final DeliveryResumeService deliveryResumeService;

  public PlayerShopCommand(
      ShopMenuController menus,
      ShopOwnerEditorController ownerEditor,
      ShopBrowseService browseService,
      ShopManagementService managementService,
      DeliveryResumeService deliveryResumeService
  ) {
    this.menus = menus;
    this.ownerEditor = ownerEditor;
    this.browseService = browseService;
    this.managementService = managementService;
    this.deliveryResumeService = deliveryResumeService;
  }

  @Override
  public boolean onCommand(
      CommandSender sender,
      Command command,
      String label,
      String[] args
  ) {
    // Non-player senders get a message and true, so Bukkit does not also print its usage text.
    if (!(sender instanceof Player player)) {
      sender.sendMessage(Component.text(
          "Player Shops can only be opened by a player.",
          NamedTextColor.RED
      ));
      return true;
    }
    if (!hasUsePermission(player)) {
      player.sendMessage(Component.text(
          "You do not have permission to use Player Shops.",
          NamedTextColor.RED
      ));
      return true;
    }

    if (args.length == 0) {
      menus.openBrowser(player, 1);
      return true;
    }

    // Locale.ROOT keeps "CREATE" matching "create" whatever the server locale. A player whose name
    // equals a subcommand is sent to that subcommand and cannot be visited this way.
    String subcommand = args[0].toLowerCase(java.util.Locale.ROOT);
    switch (subcommand) {
      case "create" -> handleCreate(player, args);
      case "edit" -> handleEdit(player);
      case "open" -> handleOpenState(player, true);
      case "close" -> handleOpenState(player, false);
      case "delete" -> handleDelete(player, args);
      default -> handleVisit(player, args);
    }
    // Returns true on every path, because each branch sends its own usage or error message.
    return true;
  }

  private void handleCreate(Player player, String[] args) {
    if (!ensureManagePermission(player)) {
      return;
    }
    if (args.length < 2) {
      player.sendMessage(Component.text(
          "Usage: /shop create <shop name>",
          NamedTextColor.YELLOW
      ));
      return;
    }
    // Rebuilds the name from every argument after the subcommand, so ["create","Iron","Goods"]
    // becomes "Iron Goods". Trim drops the outer spaces, and other checks are left to createShop,
    // which can answer INVALID_NAME.
    String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
    ShopManagementService.ManagementResult result =
        managementService.createShop(player.getUniqueId(), name);
    if (!result.success()) {
      sendManagementFailure(player, result);
      return;
    }
    player.sendMessage(Component.text("Created shop '", NamedTextColor.GREEN)
        .append(Component.text(result.shop().getName(), NamedTextColor.GOLD))
        .append(Component.text("'.", NamedTextColor.GREEN)));
    ownerEditor.openEditor(player);
  }

  private void handleEdit(Player player) {
    if (!ensureManagePermission(player)) {
      return;
    }
    ownerEditor.openEditor(player);
  }

  private void handleOpenState(Player player, boolean open) {
    if (!ensureManagePermission(player)) {
      return;
    }
    ShopManagementService.ManagementResult result =
        managementService.setShopOpen(player.getUniqueId(), open);
    if (!result.success()) {
      sendManagementFailure(player, result);
      return;
    }
    player.sendMessage(Component.text(
        open ? "Your shop is now open to the public."
            : "Your shop is now closed to the public.",
        NamedTextColor.GREEN
    ));
  }

  private void handleDelete(Player player, String[] args) {
    if (!ensureManagePermission(player)) {
      return;
    }
    // Checked before the confirm step, so a player without a shop never sees the deletion warning.
    if (managementService.findShopByOwner(player.getUniqueId()).isEmpty()) {
      player.sendMessage(Component.text(
          "You do not have a shop to delete.",
          NamedTextColor.RED
      ));
      return;
    }
    // Deletion needs the second argument to be "confirm" in any letter case. Arguments after it
    // are ignored.
    if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
      player.sendMessage(Component.text(
          "Deleting your shop returns all remaining finite stock.",
          NamedTextColor.RED
      ));
      player.sendMessage(Component.text(
          "Run /shop delete confirm to permanently delete it.",
          NamedTextColor.YELLOW
      ));
      return;
    }

    ShopManagementService.ManagementResult result =
        managementService.deleteShop(player.getUniqueId());
    if (!result.success()) {
      sendManagementFailure(player, result);
      return;
    }
    // Runs delivery resumption straight after the delete so that returned stock can reach the
    // player now. Its counts fill the messages below.
    DeliveryResumeService.ResumeSummary delivery =
        deliveryResumeService.resume(player.getUniqueId());
    player.sendMessage(Component.text(
        "Your shop has been deleted.",
        NamedTextColor.GREEN
    ));
    // Sent only when the deletion queued returns. The queued count comes from the deletion result,
    // while the delivered and waiting counts come from the resume summary.
    if (!result.deliveryIds().isEmpty()) {
      player.sendMessage(Component.text(
          "Queued " + result.deliveryIds().size() + " unsold stock return(s); "
              + delivery.completed() + " delivered now and "
              + delivery.deferred() + " waiting for inventory space.",
          NamedTextColor.YELLOW
      ));
    }
    // Any delivery that needs recovery or has failed gets a separate warning, even when the other
    // messages reported success.
    if (delivery.recoveryRequired() > 0 || delivery.failed() > 0) {
      player.sendMessage(Component.text(
          "Some queued returns require operator review; your stock remains recorded in recovery state.",
          NamedTextColor.RED
      ));
    }
    menus.openBrowser(player, 1);
  }

  private void handleVisit(Player player, String[] args) {
    // A visit takes exactly one argument, so "/shop Steve extra" shows the usage line instead.
    if (args.length != 1) {
      player.sendMessage(Component.text(
          "Usage: /shop [player|create <name>|edit|open|close|delete]",
          NamedTextColor.YELLOW
      ));
      return;
    }
    Player target = Bukkit.getPlayerExact(args[0]);
    if (target == null) {
      player.sendMessage(Component.text("Player '", NamedTextColor.RED)
          .append(Component.text(args[0], NamedTextColor.YELLOW))
          .append(Component.text("' is not online.", NamedTextColor.RED)));
      return;
    }
    // openStorefront returns false when the target has no shop this player may view, and that is
    // the only case reported here.
    if (!menus.openStorefront(player, target.getUniqueId(), 1)) {
      player.sendMessage(Component.text(
          "That player does not have a shop you can view.",
          NamedTextColor.RED
      ));
    }
  }

  private static void sendManagementFailure(
      Player player,
      ShopManagementService.ManagementResult result
  ) {
    // INVALID_NAME shows the service's own text. Any status not listed falls back to a generic
    // line when the service message is blank.
    String message = switch (result.status()) {
      case SHOP_NOT_FOUND -> "You do not have a shop for that action.";
      case SHOP_LIMIT_REACHED ->
          "You already own the maximum number of shops allowed by this edition."
              ;
      case INVALID_NAME -> result.message();
      case PERSISTENCE_FAILURE -> "Player Shops could not save that change safely. No unsafe fallback was used.";
      default -> result.message().isBlank()
          ? "That shop change could not be completed."
          : result.message();
    };
    player.sendMessage(Component.text(message, NamedTextColor.RED));
  }

  /**
   * The manage permission also grants use, so owners need only one node.
   */
  private static boolean hasUsePermission(Player player) {
    return player.hasPermission(PERMISSION_USE)
        || player.hasPermission(PERMISSION_MANAGE);
  }

  private static boolean ensureManagePermission(Player player) {
    if (player.hasPermission(PERMISSION_MANAGE)) {
      return true;
    }
    player.sendMessage(Component.text(
        "You do not have permission to manage a shop.",
        NamedTextColor.RED
    ));
    return false;
  }

  @Override
  public List<String> onTabComplete(
      CommandSender sender,
      Command command,
      String alias,
      String[] args
  ) {
    // Non-players and players without use permission get no suggestions at all.
    if (!(sender instanceof Player viewer) || !hasUsePermission(viewer)) {
      return List.of();
    }
    // For "delete", the second argument completes only to "confirm", and only for managers. An
    // empty or "co" prefix suggests it, while "x" suggests nothing.
    if (args.length == 2
        && args[0].equalsIgnoreCase("delete")
        && viewer.hasPermission(PERMISSION_MANAGE)) {
      return "confirm".startsWith(args[1].toLowerCase(java.util.Locale.ROOT))
          ? List.of("confirm")
          : List.of();
    }
    if (args.length != 1) {
      return List.of();
    }
    String prefix = args[0].toLowerCase(java.util.Locale.ROOT);
    List<String> suggestions = new ArrayList<>();
    if (viewer.hasPermission(PERMISSION_MANAGE)) {
      OWNER_SUBCOMMANDS.stream()
          .filter(value -> value.startsWith(prefix))
          .forEach(suggestions::add);
    }
    // Offers online players whose shop viewableShop allows for this viewer, filtered by the same
    // lowercase prefix.
    Bukkit.getOnlinePlayers()
        .stream()
        .filter(target -> browseService.viewableShop(
            target.getUniqueId(),
            viewer.getUniqueId()
        ).isPresent())
        .map(Player::getName)
        .filter(name -> name.toLowerCase(java.util.Locale.ROOT).startsWith(prefix))
        .forEach(suggestions::add);
    // distinct() drops a repeat when a player's name equals a subcommand, and the list is then
    // sorted ignoring case.
    return suggestions.stream()
        .distinct()
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .toList();
  }
}
