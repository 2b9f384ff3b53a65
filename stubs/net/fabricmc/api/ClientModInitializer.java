/* Stand-in for Fabric Loader's type of the same name (host, not part of the mod). */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
