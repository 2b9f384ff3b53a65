/* Stand-in for Fabric API's type of the same name (host, not part of the mod). */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.Launcher;
import net.minecraft.class_310;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    private ClientPlayConnectionEvents() {}

    public interface Join {
        void onPlayReady(Launcher.Connection handler, Launcher.Connection sender, class_310 client);
    }

    public interface Disconnect {
        void onPlayDisconnect(Launcher.Connection handler, class_310 client);
    }
}
