/*
 * Stand-in for Fabric API's type of the same name (host, not part of the mod): the codec for each
 * payload id, one registry a direction. The host writes and reads payloads on the wire through it.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();

    private final Map<String, class_9139<class_2540, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<class_2540, T> codec) {
        codecs.put(id.id().toString(), codec);
    }

    /** The host's part: the bytes that the codec registered for the payload's id writes. */
    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload) {
        class_9139<class_2540, class_8710> codec = (class_9139<class_2540, class_8710>) codec(payload.method_56479().id().toString());
        class_2540 buf = new class_2540();
        codec.encode(buf, payload);
        return buf.toByteArray();
    }

    /** The host's part: the payload that the codec registered for that id reads from the bytes. */
    public class_8710 decode(String id, byte[] data) {
        return codec(id).decode(new class_2540(data));
    }

    private class_9139<class_2540, ? extends class_8710> codec(String id) {
        class_9139<class_2540, ? extends class_8710> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Unbekannter Pakettyp " + id);
        return codec;
    }
}
