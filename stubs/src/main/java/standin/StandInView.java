// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** An open menu over the player's own inventory. */
final class StandInView implements InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    StandInView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public PlayerInventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }
}
