/*
 * Keeps one uploaded config per player UUID as <uuid>.zip plus a <uuid>.json metadata file under
 * configsync-daten in the game directory. hello reports that metadata. download reads the zip and
 * sends it back as DownloadChunk pieces. uploadChunk collects incoming pieces in the shared
 * UPLOADS map until the announced count is reached, then checks and stores the file. An upload
 * must begin with index 0 and continue strictly in order. Failure, completion or disconnect
 * removes the player's entry, so the next attempt starts over.
 */
package de.syteza.configsync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

/**
 * Die gespeicherten Configs auf dem Server-PC: pro Nutzer eine Datei unter
 * configsync-daten/ (wird direkt im Server-Ordner angelegt).
 *
 * Beim Speichern bleibt eine ältere Version als .prev.zip-Sicherung
 * daneben erhalten. Der Dateiname ist die Minecraft-UUID, also bekommt
 * jeder Zugriff nur auf seine eigene Kopie.
 */
public final class ServerStore {
    private ServerStore() {}

    /** Höchstgröße einer gespeicherten Config in Bytes. Größere Uploads werden abgelehnt. */
    public static final int MAX_BYTES = 32 * 1024 * 1024;

    private static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("configsync-daten");
    }

    private static Path zip(UUID id) {
        return dir().resolve(id + ".zip");
    }

    private static Path meta(UUID id) {
        return dir().resolve(id + ".json");
    }

    /** Begleitdaten einer gespeicherten Config. */
    public static final class Meta {
        /** Prüfsumme der ursprünglichen Ordner-Übersicht. */
        public String hash = "";
        /** Prüfsumme der eigentlichen, komprimierten Datei. */
        public String zipSha = "";
        /** Wann die Config auf dem Server gespeichert wurde. */
        public long time;
        public String device = "";
        /**
         * size is the stored zip length in bytes, and name is the player name at upload time; name
         * is never sent to clients.
         */
        public long size;
        public String name = "";
    }

    /**
     * The zip decides whether a config exists: without it this returns null even if a JSON file is
     * present; otherwise the metadata comes from SyncFiles.readJson.
     */
    private static Meta readMeta(UUID id) {
        if (!Files.isRegularFile(zip(id))) {
            return null;
        }
        return SyncFiles.readJson(meta(id), Meta.class);
    }

    /** Der Spieler fragt, ob für ihn etwas liegt. */
    public static void hello(class_3222 player) {
        Meta info = readMeta(player.method_5667());
        // With no stored config the reply has has=false, empty strings and zeros. maxBytes is sent
        // in both branches, so the client always learns the limit.
        if (info == null) {
            ServerPlayNetworking.send(player,
                new Payloads.Hello(false, "", "", 0, "", 0, MAX_BYTES));
        } else {
            ServerPlayNetworking.send(player,
                new Payloads.Hello(true, info.hash, info.zipSha, info.time,
                    orEmpty(info.device), info.size, MAX_BYTES));
        }
    }

    /** Der Spieler will seine Config holen. */
    public static void download(class_3222 player) {
        UUID id = player.method_5667();
        Meta info = readMeta(id);
        if (info == null) {
            ServerPlayNetworking.send(player, new Payloads.Result(false, "Auf dem Server liegt noch keine Config von dir."));
            return;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(zip(id));
        } catch (IOException e) {
            ServerPlayNetworking.send(player, new Payloads.Result(false, "Server konnte die Datei nicht lesen."));
            return;
        }
        int chunk = Payloads.DOWNLOAD_CHUNK;
        // Rounds up but never drops below one. For example, 1,200,000 bytes give 3 chunks of
        // 524,288, 524,288 and 151,424 bytes, and an empty file still sends one empty chunk.
        int total = Math.max(1, (data.length + chunk - 1) / chunk);
        for (int i = 0; i < total; i++) {
            // The end of each slice is clipped to data.length, so only the final chunk can be
            // shorter.
            byte[] part = Arrays.copyOfRange(data, i * chunk, Math.min(data.length, (i + 1) * chunk));
            ServerPlayNetworking.send(player, new Payloads.DownloadChunk(
                i, total, info.hash, info.zipSha, info.time, orEmpty(info.device), part));
        }
        SyncFiles.LOG.info("[ConfigSync] {} lädt seine Config herunter ({} KB).",
            player.method_5477().getString(), data.length / 1024);
    }

    // ---- Upload -------------------------------------------------------------

    private static final class Upload {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        /**
         * total is fixed by chunk 0; next is the index the following chunk must carry.
         */
        int total;
        int next;
        String hash;
        String zipSha;
        String device;
    }

    /**
     * Keyed by player UUID and shared by uploadChunk, fail and forget, so each player has at most
     * one upload in progress.
     */
    private static final Map<UUID, Upload> UPLOADS = new ConcurrentHashMap<>();

    public static void uploadChunk(class_3222 player, Payloads.UploadChunk payload) {
        UUID id = player.method_5667();
        Upload progress;
        if (payload.index() == 0) {
            // The long cast keeps the product from overflowing int. With 28,000-byte chunks the
            // bound is 33,582,432, so a total of 1199 passes and 1200 is refused; a total of 0 or
            // less is refused too.
            if (payload.total() < 1 || (long) payload.total() * Payloads.UPLOAD_CHUNK > MAX_BYTES + Payloads.UPLOAD_CHUNK) {
                fail(player, "Config ist zu groß (max. " + (MAX_BYTES / (1024 * 1024)) + " MB).");
                return;
            }
            progress = new Upload();
            progress.total = payload.total();
            progress.hash = payload.hash();
            progress.zipSha = payload.zipSha();
            progress.device = payload.device();
            // Chunk 0 always starts fresh and replaces any earlier unfinished upload for this
            // player.
            UPLOADS.put(id, progress);
        } else {
            progress = UPLOADS.get(id);
            // A later chunk needs an upload in progress, exactly the expected index and the same
            // total. A skipped, repeated or out-of-order chunk aborts the whole upload.
            if (progress == null || payload.index() != progress.next || payload.total() != progress.total) {
                fail(player, "Upload durcheinander geraten – bitte nochmal versuchen.");
                return;
            }
        }

        progress.buf.writeBytes(payload.data());
        progress.next++;

        // This is checked after every append, so an oversized stream stops before all chunks
        // arrive, even when each chunk was within its own cap.
        if (progress.buf.size() > MAX_BYTES) {
            fail(player, "Config ist zu groß.");
            return;
        }
        if (progress.next < progress.total) {
            return;
        }

        // The entry is removed before the checks, so no completed upload lingers whatever the
        // outcome.
        UPLOADS.remove(id);
        byte[] data = progress.buf.toByteArray();
        // Prüfsumme muss stimmen und die Datei mit der ZIP-Kennung "PK" beginnen.
        if (!SyncFiles.sha256Hex(data).equals(progress.zipSha)
            || data.length < 4 || data[0] != 'P' || data[1] != 'K') {
            fail(player, "Upload beschädigt – bitte nochmal versuchen.");
            return;
        }

        try {
            // Order matters. The old zip is copied to .prev.zip, the new bytes go to a .zip.tmp
            // file, and only then is that file moved over the real zip; the JSON metadata is
            // written last.
            Files.createDirectories(dir());
            // Alte Kopie als Sicherung stehen lassen.
            Path dest = zip(id);
            if (Files.isRegularFile(dest)) {
                Files.copy(dest, dir().resolve(id + ".prev.zip"), StandardCopyOption.REPLACE_EXISTING);
            }
            Path tmp = dir().resolve(id + ".zip.tmp");
            Files.write(tmp, data);
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);

            Meta info = new Meta();
            info.hash = progress.hash;
            info.zipSha = progress.zipSha;
            info.time = System.currentTimeMillis();
            info.device = progress.device;
            info.size = data.length;
            info.name = player.method_5477().getString();
            SyncFiles.writeJson(meta(id), info);
        } catch (IOException e) {
            // The upload entry is already gone at this point, so after an I/O error the client has
            // to resend from chunk 0.
            SyncFiles.LOG.error("[ConfigSync] Speichern fehlgeschlagen", e);
            fail(player, "Server konnte die Config nicht speichern.");
            return;
        }

        SyncFiles.LOG.info("[ConfigSync] Config von {} (\u201e{}\u201c) gespeichert ({} KB).",
            player.method_5477().getString(), progress.device, data.length / 1024);
        // The reported size is at least 1 KB: a 500-byte zip gives 500 / 1024 = 0, which is shown
        // as 1.
        ServerPlayNetworking.send(player,
            new Payloads.Result(true, "Config auf dem Server gespeichert (" + Math.max(1, data.length / 1024) + " KB)."));
    }

    /** Angefangene Uploads aufräumen, wenn der Spieler geht. */
    public static void forget(UUID id) {
        UPLOADS.remove(id);
    }

    private static void fail(class_3222 player, String msg) {
        // Dropping the entry means any later chunk with an index above 0 is refused until a new
        // chunk 0 arrives.
        UPLOADS.remove(player.method_5667());
        ServerPlayNetworking.send(player, new Payloads.Result(false, msg));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
