// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit;

/** The materials the plug-in names, air, and a few ordinary items, with their real maximum stack sizes. */
public enum Material {
    AIR(0),
    CAVE_AIR(0),
    VOID_AIR(0),
    ARROW(64),
    BARREL(64),
    BARRIER(64),
    CHEST(64),
    DIAMOND(64),
    DIAMOND_BLOCK(64),
    EMERALD(64),
    EMERALD_BLOCK(64),
    ENDER_CHEST(64),
    GOLD_INGOT(64),
    GOLD_NUGGET(64),
    GRAY_DYE(64),
    GRAY_STAINED_GLASS_PANE(64),
    IRON_INGOT(64),
    LIME_DYE(64),
    NAME_TAG(64),
    PAPER(64),
    REDSTONE_BLOCK(64),
    RED_DYE(64),
    REPEATER(64),
    WRITABLE_BOOK(1),
    STONE(64),
    COBBLESTONE(64),
    DIRT(64),
    OAK_LOG(64),
    OAK_PLANKS(64),
    ENDER_PEARL(16),
    EGG(16),
    SNOWBALL(16),
    IRON_SWORD(1),
    DIAMOND_SWORD(1),
    DIAMOND_PICKAXE(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }
}
