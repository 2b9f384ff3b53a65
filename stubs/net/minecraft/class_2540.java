/*
 * Stand-in for Minecraft's PacketByteBuf (host, not part of the mod): a byte buffer that is written
 * when made empty and read when made from bytes. Ints and longs are big-endian, lengths VarInts.
 */
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Unlike the game's buffer, which reads and writes one ByteBuf, writes here go to a separate
 * stream that reads never see, and reading past the end throws BufferUnderflowException instead of
 * Netty's IndexOutOfBoundsException.
 */
public class class_2540 {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteBuffer in;

    public class_2540() {
        this.in = ByteBuffer.allocate(0);
    }

    public class_2540(byte[] data) {
        this.in = ByteBuffer.wrap(data);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    /** Writes a VarInt: seven bits a byte, the high bit set while more follow. */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt zu lang");
    }

    public class_2540 method_10788(String s, int max) {
        if (s.length() > max) throw new IllegalArgumentException("Text länger als " + max + " Zeichen");
        return method_10813(s.getBytes(StandardCharsets.UTF_8));
    }

    public String method_10800(int max) {
        String s = new String(method_10803(max * 3), StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalArgumentException("Text länger als " + max + " Zeichen");
        return s;
    }

    public class_2540 method_10813(byte[] data) {
        method_10804(data.length);
        out.writeBytes(data);
        return this;
    }

    public byte[] method_10803(int max) {
        int n = method_10816();
        if (n < 0 || n > max) throw new IllegalArgumentException(n + " Bytes, erlaubt sind " + max);
        byte[] data = new byte[n];
        in.get(data);
        return data;
    }

    public class_2540 method_52964(boolean value) {
        out.write(value ? 1 : 0);
        return this;
    }

    public class_2540 method_52974(long value) {
        out.writeBytes(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        return this;
    }

    public class_2540 method_53002(int value) {
        out.writeBytes(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        return this;
    }

    public boolean readBoolean() {
        return in.get() != 0;
    }

    public long readLong() {
        return in.getLong();
    }

    public int readInt() {
        return in.getInt();
    }
}
