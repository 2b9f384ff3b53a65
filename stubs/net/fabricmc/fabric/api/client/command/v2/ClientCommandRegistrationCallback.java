/* Stand-in for Fabric API's type of the same name (host, not part of the mod). */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>();

    /** The stand-in has no command source and no registry access: both are plain objects. */
    void register(CommandDispatcher<Object> dispatcher, Object registryAccess);
}
