/* Stand-in for Fabric API's type of the same name (host, not part of the mod). */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.Launcher;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client) {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    /** True when the server has a receiver for that id. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        Launcher.Connection c = class_310.method_1551().method_1562();
        return c != null && c.remoteIds.contains(type.id().toString());
    }

    public static void send(class_8710 payload) {
        Launcher.Connection c = class_310.method_1551().method_1562();
        if (c == null) throw new IllegalStateException("Nicht mit einem Server verbunden.");
        c.send(PayloadTypeRegistry.playC2S(), payload);
    }

    /** The host's part: hands a received payload to the receiver for its id, on the client's main thread. */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload, class_310 client) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().id().toString());
        if (handler != null) handler.receive(payload, new Context(client));
    }
}
