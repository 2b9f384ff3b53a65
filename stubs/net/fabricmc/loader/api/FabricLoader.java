/*
 * Stand-in for Fabric Loader's type of the same name (host, not part of the mod): the game folder
 * and the side that the launcher started. One per JVM, as in the game.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile EnvType env = EnvType.CLIENT;
    private volatile Path gameDir = Path.of(".");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The host's part: set by the launcher before it calls the entrypoints. */
    public void launch(EnvType env, Path gameDir) {
        this.env = env;
        this.gameDir = gameDir;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public EnvType getEnvironmentType() {
        return env;
    }
}
