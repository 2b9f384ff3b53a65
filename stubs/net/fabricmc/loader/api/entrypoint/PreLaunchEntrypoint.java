/* Stand-in for Fabric Loader's type of the same name (host, not part of the mod). */
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
