// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
