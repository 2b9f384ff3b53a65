/*
 * Defines the six packets of the sync protocol, all identified under the configsync namespace.
 * HelloRequest, DownloadRequest and UploadChunk travel to the server; Hello, DownloadChunk and
 * Result travel back. Each record pairs a TYPE from payloadType with a CODEC. The two field-less
 * requests use a codec built on a shared INSTANCE. The others hand a private write method and a
 * buffer-reading constructor to method_56484, so those two must handle fields in exactly the same
 * order. Every string is bounded (128 characters, 512 for Result messages), and every byte array
 * is capped just above its chunk size.
 */
package de.syteza.configsync;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Nachrichten zwischen Spieler und ConfigSync-Server.
 *
 * Hoch (zum Server): Anfragen und Upload-Stücke.
 * Runter (zum Spieler): Antworten und Download-Stücke.
 * Alles mit festen Obergrenzen, damit niemand den Server aufbläst.
 */
public final class Payloads {
    private Payloads() {}

    /** Maximale Größe eines Upload-Stücks von den Spielern. */
    public static final int UPLOAD_CHUNK = 28_000;
    /** Maximale Größe eines Download-Stücks vom Server an die Spieler. */
    public static final int DOWNLOAD_CHUNK = 512 * 1024;

    /**
     * Builds an identifier with namespace configsync and the given path, for example
     * "upload_chunk". Every record passes a different path, so the six types stay distinct.
     */
    private static <T extends class_8710> class_8710.class_9154<T> payloadType(String path) {
        return new class_8710.class_9154<>(class_2960.method_60655("configsync", path));
    }

    // ---- hoch (zum Server) -------------------------------------------------

    /** „Hast du was für mich?" */
    public record HelloRequest() implements class_8710 {
        /**
         * The request has no fields, so one shared instance stands for every request and is what
         * the codec below produces.
         */
        public static final HelloRequest INSTANCE = new HelloRequest();
        public static final class_8710.class_9154<HelloRequest> TYPE = payloadType("hello_request");
        public static final class_9139<class_2540, HelloRequest> CODEC = class_9139.method_56431(INSTANCE);

        /**
         * Returns the TYPE that ConfigSync registers for this record; the other records follow the
         * same pattern.
         */
        @Override
        public class_8710.class_9154<HelloRequest> method_56479() {
            return TYPE;
        }
    }

    /** „Schicke mir meine Config." */
    public record DownloadRequest() implements class_8710 {
        public static final DownloadRequest INSTANCE = new DownloadRequest();
        public static final class_8710.class_9154<DownloadRequest> TYPE = payloadType("download_request");
        public static final class_9139<class_2540, DownloadRequest> CODEC = class_9139.method_56431(INSTANCE);

        @Override
        public class_8710.class_9154<DownloadRequest> method_56479() {
            return TYPE;
        }
    }

    /** Ein Stück der hochgeladenen Config. */
    public record UploadChunk(int index, int total, String hash, String zipSha, String device,
                              byte[] data) implements class_8710 {
        public static final class_8710.class_9154<UploadChunk> TYPE = payloadType("upload_chunk");
        public static final class_9139<class_2540, UploadChunk> CODEC =
            class_8710.method_56484((value, buf) -> value.write(buf), UploadChunk::new);

        /**
         * Reads index, total, hash, zipSha, device and data in the order write emits them. Data is
         * accepted up to UPLOAD_CHUNK + 16 = 28,016 bytes.
         */
        private UploadChunk(class_2540 buf) {
            this(buf.method_10816(), buf.method_10816(), buf.method_10800(128), buf.method_10800(128),
                buf.method_10800(128), buf.method_10803(UPLOAD_CHUNK + 16));
        }

        /**
         * This field order is the wire format; changing it without changing the constructor above
         * breaks decoding on the other side.
         */
        private void write(class_2540 buf) {
            buf.method_10804(index);
            buf.method_10804(total);
            buf.method_10788(hash, 128);
            buf.method_10788(zipSha, 128);
            buf.method_10788(device, 128);
            buf.method_10813(data);
        }

        @Override
        public class_8710.class_9154<UploadChunk> method_56479() {
            return TYPE;
        }
    }

    // ---- runter (zum Spieler) ---------------------------------------------

    /**
     * Antwort auf „Hast du was für mich?".
     * {@code hash} ist die Prüfsumme der ursprünglichen Ordner-Übersicht,
     * {@code zipSha} die Prüfsumme der eigentlichen Datei.
     * {@code device} nennt, woher sie stammt, {@code maxBytes} die
     * Höchstgröße in Bytes.
     */
    public record Hello(boolean has, String hash, String zipSha, long time, String device,
                        long size, int maxBytes) implements class_8710 {
        public static final class_8710.class_9154<Hello> TYPE = payloadType("hello");
        public static final class_9139<class_2540, Hello> CODEC =
            class_8710.method_56484((value, buf) -> value.write(buf), Hello::new);

        /**
         * Mirrors write below field by field: has, hash, zipSha, time, device, size, then maxBytes
         * as a plain int.
         */
        private Hello(class_2540 buf) {
            this(buf.readBoolean(), buf.method_10800(128), buf.method_10800(128), buf.readLong(),
                buf.method_10800(128), buf.readLong(), buf.readInt());
        }

        private void write(class_2540 buf) {
            buf.method_52964(has);
            buf.method_10788(hash, 128);
            buf.method_10788(zipSha, 128);
            buf.method_52974(time);
            buf.method_10788(device, 128);
            buf.method_52974(size);
            buf.method_53002(maxBytes);
        }

        @Override
        public class_8710.class_9154<Hello> method_56479() {
            return TYPE;
        }
    }

    /** Ein Stück der gespeicherten Config zum Herunterladen. */
    public record DownloadChunk(int index, int total, String hash, String zipSha, long time,
                                String device, byte[] data) implements class_8710 {
        public static final class_8710.class_9154<DownloadChunk> TYPE = payloadType("download_chunk");
        public static final class_9139<class_2540, DownloadChunk> CODEC =
            class_8710.method_56484((value, buf) -> value.write(buf), DownloadChunk::new);

        /**
         * Same layout as UploadChunk except that time sits between zipSha and device. Data is
         * allowed up to DOWNLOAD_CHUNK + 16 = 524,304 bytes.
         */
        private DownloadChunk(class_2540 buf) {
            this(buf.method_10816(), buf.method_10816(), buf.method_10800(128), buf.method_10800(128),
                buf.readLong(), buf.method_10800(128), buf.method_10803(DOWNLOAD_CHUNK + 16));
        }

        /**
         * Each chunk repeats hash, zipSha, time and device, so any single chunk describes the
         * whole file it belongs to.
         */
        private void write(class_2540 buf) {
            buf.method_10804(index);
            buf.method_10804(total);
            buf.method_10788(hash, 128);
            buf.method_10788(zipSha, 128);
            buf.method_52974(time);
            buf.method_10788(device, 128);
            buf.method_10813(data);
        }

        @Override
        public class_8710.class_9154<DownloadChunk> method_56479() {
            return TYPE;
        }
    }

    /** Ergebnis eines Uploads bzw. ein Fehlergrund. */
    public record Result(boolean ok, String message) implements class_8710 {
        public static final class_8710.class_9154<Result> TYPE = payloadType("result");
        public static final class_9139<class_2540, Result> CODEC =
            class_8710.method_56484((value, buf) -> value.write(buf), Result::new);

        /**
         * The message limit of 512 must match the 512 used in write; it is wider than the 128 used
         * for every other string.
         */
        private Result(class_2540 buf) {
            this(buf.readBoolean(), buf.method_10800(512));
        }

        private void write(class_2540 buf) {
            buf.method_52964(ok);
            buf.method_10788(message, 512);
        }

        @Override
        public class_8710.class_9154<Result> method_56479() {
            return TYPE;
        }
    }
}
