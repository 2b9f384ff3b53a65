/*
 * Pre-launch hook that runs SyncFiles.applyPending on a client only; on a dedicated server it does
 * nothing.
 */
package de.syteza.configsync;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Wendet eine vorbereitete Config noch VOR dem Laden der Mods an –
 * nur auf dem Client.
 */
public class ConfigSyncPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            SyncFiles.applyPending();
        }
    }
}
