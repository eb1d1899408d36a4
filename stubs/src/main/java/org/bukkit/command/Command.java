// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
