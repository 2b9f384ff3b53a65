/* Stand-in for Minecraft's ServerPlayerEntity (host, not part of the mod): a joined player and its connection. */
package net.minecraft;

import java.util.UUID;

public class class_3222 {
    private final UUID uuid;
    private final class_2561 name;
    public final Launcher.Connection connection;

    public class_3222(UUID uuid, class_2561 name, Launcher.Connection connection) {
        this.uuid = uuid;
        this.name = name;
        this.connection = connection;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return name;
    }
}
