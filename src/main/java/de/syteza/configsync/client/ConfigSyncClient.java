/*
 * Client side of a config sync between this PC and a server. On joining, it sends a HelloRequest
 * if the server accepts one. The Hello reply goes through onHello, which fingerprints local files
 * off the game thread, and then through decide, which compares the server hash, the local hash and
 * the last hash synced for this server key to pick an Advice. Depending on the Advice, it uploads
 * or downloads automatically, opens SyncScreen, or parks the Check in waitingCheck for the tick
 * handler. Uploads send chunks and finish on a Result; downloads collect DownloadChunks, verify
 * SHA-256 and store the archive as pending. All state is static, cleared by reset on join and
 * disconnect, and busy keeps uploads and downloads from overlapping.
 */
package de.syteza.configsync.client;

import de.syteza.configsync.Payloads;
import de.syteza.configsync.ServerStore;
import de.syteza.configsync.SyncFiles;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public class ConfigSyncClient implements ClientModInitializer {

    /** Was der Rechner empfiehlt */
    public enum Advice { DOWNLOAD, UPLOAD, CONFLICT, FIRST_UPLOAD }

    /** Ergebnis des Abgleichs, das der Dialog zeigt */
    public record Check(Payloads.Hello server, String localHash, String lastHash,
                        String device, Advice advice) {}

    /**
     * Set by upload and download and cleared by onResult, by the final download chunk, by failures
     * and by reset; while true, a further upload or download is refused with a chat message.
     */
    private static boolean busy;
    /**
     * Set by checkNow and consumed by the next Hello that arrives, whichever request it answers.
     */
    private static boolean manualCheck;
    private static class_437 manualParent;
    /** Ein Abgleich, der noch angezeigt wird, sobald kein Bildschirm mehr offen ist
     *  (zum Beispiel eben frisch nach dem Beitritt). */
    private static Check waitingCheck;
    /**
     * Recorded as synced for this server only if the following Result is ok.
     */
    private static String uploadingHash;            // Stand, der gerade hochgeladen wird
    /**
     * Non-null only while a download is being collected; chunks arriving while it is null (other
     * than index 0) are dropped.
     */
    private static ByteArrayOutputStream downloadBuf;

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Hello.TYPE,
                (payload, context) -> onHello(payload));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.DownloadChunk.TYPE,
                (payload, context) -> onDownloadChunk(payload));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Result.TYPE,
                (payload, context) -> onResult(payload));

        // Auf jedem Server kurz nachfragen, ob ConfigSync da ist
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Clearing first keeps a busy flag or a half-collected download from the previous
            // server from blocking or corrupting work on this one.
            reset();
            // If the server does not accept HelloRequest, nothing is sent, so no Hello arrives and
            // no dialog or advice appears.
            if (ClientPlayNetworking.canSend(Payloads.HelloRequest.TYPE)) {
                ClientPlayNetworking.send(Payloads.HelloRequest.INSTANCE);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());

        // Abgleich, der noch gewartet hat, zeigen, sobald kein Bildschirm offen ist
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (waitingCheck != null && client.field_1724 != null
                    && client.field_1687 != null && client.field_1755 == null) {
                // The check is taken out of waitingCheck before the screen is opened, so it is
                // shown only once.
                Check c = waitingCheck;
                waitingCheck = null;
                client.method_1507(new SyncScreen(null, c));
            }
        });

        // Knopf im Menü
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // The button is added only to class_433 screens, and only while method_1562 is
            // non-null and the server accepts HelloRequest.
            if (!(screen instanceof class_433) || client.method_1562() == null
                    || !ClientPlayNetworking.canSend(Payloads.HelloRequest.TYPE)) return;
            // The current screen is passed as parent, so leaving the dialog returns to it.
            Screens.getButtons(screen).add(class_4185.method_46430(class_2561.method_43470("Config-Sync"),
                            b -> checkNow(screen))
                    .method_46434(4, 4, 90, 20)
                    .method_46436(class_7919.method_47407(class_2561.method_43470("Mod-Einstellungen mit dem Server abgleichen")))
                    .method_46431());
        });

        // Befehl
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("configsync")
                        .executes(ctx -> { class_310.method_1551().execute(() -> checkNow(null)); return 1; })
                        .then(ClientCommandManager.literal("hochladen").executes(ctx -> {
                            // Each command hands its action to the executor of
                            // class_310.method_1551() instead of running it inside the command
                            // callback, and it always reports 1.
                            class_310.method_1551().execute(ConfigSyncClient::upload); return 1; }))
                        .then(ClientCommandManager.literal("herunterladen").executes(ctx -> {
                            class_310.method_1551().execute(ConfigSyncClient::download); return 1; }))));
    }

    /**
     * Clears only in-memory state; a stored pending download stays on disk.
     */
    private static void reset() {
        busy = false;
        manualCheck = false;
        manualParent = null;
        waitingCheck = null;
        uploadingHash = null;
        downloadBuf = null;
    }

    // -------------------------------------------------- Hilfen

    static void chat(String msg, class_124 color) {
        // When field_1705 is null, the message is silently dropped.
        class_310 mc = class_310.method_1551();
        if (mc.field_1705 != null) mc.field_1705.method_1743().method_1812(
                class_2561.method_43470("[ConfigSync] ").method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470(msg).method_27692(color)));
    }

    /**
     * Per-server key for the synced-hash state and for pending downloads; lowercasing makes
     * addresses that differ only in case share one entry.
     */
    static String serverKey() {
        class_310 mc = class_310.method_1551();
        if (mc.method_1558() != null) return mc.method_1558().field_3761.toLowerCase();
        return "einzelspieler";
    }

    private static boolean connected() {
        return class_310.method_1551().method_1562() != null
                && ClientPlayNetworking.canSend(Payloads.HelloRequest.TYPE);
    }

    // -------------------------------------------------- Abgleich

    static void checkNow(class_437 parent) {
        if (!connected()) {
            chat("Der Server hat ConfigSync nicht installiert.", class_124.field_1061);
            return;
        }
        // Both values are read and cleared by onHello, so they mark only the next reply.
        manualCheck = true;
        manualParent = parent;
        ClientPlayNetworking.send(Payloads.HelloRequest.INSTANCE);
    }

    private static void onHello(Payloads.Hello server) {
        // Flags are copied and cleared before the async work, so a checkNow issued meanwhile is
        // not swallowed.
        boolean manual = manualCheck;
        class_437 parent = manualParent;
        manualCheck = false;
        manualParent = null;
        // The key is taken now rather than after hashing, so the result is filed under the server
        // that sent this Hello.
        String key = serverKey();

        // Fingerabdruck der eigenen Dateien kostet Zeit -> weg vom Spielthread
        CompletableFuture.supplyAsync(() -> {
            try {
                // Settings and snapshot travel together in an Object array because decide needs
                // both; null marks a failed read.
                SyncFiles.Settings s = SyncFiles.settings();
                return new Object[] { SyncFiles.snapshot(s, false), s };
            } catch (Exception e) {
                SyncFiles.LOG.error("[ConfigSync] Fingerabdruck fehlgeschlagen", e);
                return null;
            }
        }).thenAccept(res -> class_310.method_1551().execute(() -> {
            // Runs back on the class_310 executor, so chat and screen changes happen there.
            if (res == null) {
                chat("Konnte die eigenen Config-Dateien nicht lesen (siehe Log).", class_124.field_1061);
                return;
            }
            decide(server, (SyncFiles.Snapshot) res[0], (SyncFiles.Settings) res[1], key, manual, parent);
        }));
    }

    private static void decide(Payloads.Hello server, SyncFiles.Snapshot local, SyncFiles.Settings s,
                               String key, boolean manual, class_437 parent) {
        class_310 mc = class_310.method_1551();
        // Hash last recorded by rememberSynced for this server key; null if this PC never synced
        // with it.
        String last = SyncFiles.loadState().get(key);
        String device = SyncFiles.deviceName(s);

        // 1) Schon heruntergeladen, aber noch nicht übernommen: nur daran erinnern
        SyncFiles.Pending pending = SyncFiles.pending();
        // If the download already waiting matches the server's current state, the user is only
        // reminded and no advice is computed.
        if (pending != null && server.has() && server.hash().equals(pending.hash)) {
            chat("Der heruntergeladene Stand wird beim nächsten Start von Minecraft übernommen.",
                    class_124.field_1054);
            return;
        }

        // 2) Empfehlung bestimmen
        Advice advice;
        if (!server.has()) {
            // ConfigSync installiert, aber noch kein Stand - bei leerem PC nichts melden
            if (local.files() == 0 && !manual) return;
            advice = Advice.FIRST_UPLOAD;
        } else if (server.hash().equals(local.hash())) {
            // Equal hashes count as synced even if the stored hash differs, so the state is
            // updated.
            SyncFiles.rememberSynced(key, local.hash());
            if (manual) chat("Alles synchron – dieser PC hat denselben Stand wie der Server.", class_124.field_1060);
            return;
        } else if (last == null) {
            advice = Advice.DOWNLOAD;       // anderer PC hat schon gepusht, dieser hat noch nie gesynct
        } else {
            // Example with last = A: local B and server A gives UPLOAD; local A and server C gives
            // DOWNLOAD; local B and server C gives CONFLICT. Local equal to server was already
            // handled above.
            boolean localChanged  = !local.hash().equals(last);
            boolean serverChanged = !server.hash().equals(last);
            if (localChanged && serverChanged) advice = Advice.CONFLICT;
            else if (serverChanged)            advice = Advice.DOWNLOAD;
            else                               advice = Advice.UPLOAD;
        }

        Check check = new Check(server, local.hash(), last, device, advice);

        // 3) Automatisch, wenn eindeutig
        if (s.automatisch && !manual && last != null && advice != Advice.CONFLICT) {
            // Automatic only with automatisch set, no manual request, a known last hash and no
            // conflict; every Advice other than DOWNLOAD uploads, including FIRST_UPLOAD when a
            // last hash exists.
            if (advice == Advice.DOWNLOAD) download(); else upload();
            return;
        }

        // 4) Anfragen
        if (manual) {
            // A manual check opens the dialog at once over the screen it came from.
            mc.method_1507(new SyncScreen(parent, check));
        } else {
            waitingCheck = check;           // erscheint, sobald kein Bildschirm offen ist
        }
    }

    // -------------------------------------------------- Hochladen

    static void upload() {
        if (!connected()) {
            chat("Nicht mit einem Server mit ConfigSync verbunden.", class_124.field_1061);
            return;
        }
        if (busy) {
            chat("Es läuft schon ein Abgleich …", class_124.field_1054);
            return;
        }
        // Set before the async packing, so a second call during packing is refused.
        busy = true;
        chat("Packe Config-Dateien …", class_124.field_1080);

        CompletableFuture.supplyAsync(() -> {
            try {
                SyncFiles.Settings s = SyncFiles.settings();
                return new Object[] { SyncFiles.snapshot(s, true), SyncFiles.deviceName(s) };
            } catch (Exception e) {
                SyncFiles.LOG.error("[ConfigSync] ZIP bauen fehlgeschlagen", e);
                return null;
            }
        }).thenAccept(res -> class_310.method_1551().execute(() -> {
            // The connection is checked again because it may have dropped while packing; busy is
            // cleared so a later try is possible.
            if (res == null || !connected()) {
                busy = false;
                chat("Hochladen fehlgeschlagen (siehe Log).", class_124.field_1061);
                return;
            }
            SyncFiles.Snapshot snap = (SyncFiles.Snapshot) res[0];
            String device = (String) res[1];
            byte[] zip = snap.zip();
            // The server's limit of 32 × 1024 × 1024 bytes; the message shows whole megabytes,
            // rounded down.
            if (zip.length > ServerStore.MAX_BYTES) {  // 32 MB
                busy = false;
                chat("Config ist zu groß (" + (zip.length / 1024 / 1024)
                        + " MB). Große Dateien in config/configsync.json ausnehmen.", class_124.field_1061);
                return;
            }
            // Checksum of the archive bytes, sent with every chunk so the receiver can verify the
            // reassembled ZIP; snap.hash is the separate state fingerprint that decide compares.
            String zipSha = SyncFiles.sha256Hex(zip);
            // Ceiling division: 60,000 bytes gives (60000 + 27999) / 28000 = 3 chunks of 28,000,
            // 28,000 and 4,000; an empty archive still yields one empty chunk.
            int chunk = Payloads.UPLOAD_CHUNK, total = Math.max(1, (zip.length + chunk - 1) / chunk);
            // Stored before sending, so onResult can record it once the server confirms.
            uploadingHash = snap.hash();
            for (int i = 0; i < total; i++) {
                byte[] part = Arrays.copyOfRange(zip, i * chunk, Math.min(zip.length, (i + 1) * chunk));
                ClientPlayNetworking.send(new Payloads.UploadChunk(i, total, snap.hash(), zipSha, device, part));
            }
            chat("Lade " + snap.files() + " Dateien hoch (" + Math.max(1, zip.length / 1024) + " KB) …",
                    class_124.field_1080);
        }));
    }

    /**
     * Any Result ends the current operation; only a successful one with an upload in flight
     * updates the synced hash, so a Result during a download never records one.
     */
    private static void onResult(Payloads.Result r) {
        busy = false;
        downloadBuf = null;
        if (r.ok() && uploadingHash != null) SyncFiles.rememberSynced(serverKey(), uploadingHash);
        uploadingHash = null;
        chat(r.message(), r.ok() ? class_124.field_1060 : class_124.field_1061);
    }

    // -------------------------------------------------- Herunterladen

    static void download() {
        if (!connected()) {
            chat("Nicht mit einem Server mit ConfigSync verbunden.", class_124.field_1061);
            return;
        }
        if (busy) {
            chat("Es läuft schon ein Abgleich …", class_124.field_1054);
            return;
        }
        busy = true;
        // A fresh buffer per download, so data from an earlier attempt is not appended to.
        downloadBuf = new ByteArrayOutputStream();
        chat("Lade den Stand vom Server herunter …", class_124.field_1080);
        ClientPlayNetworking.send(Payloads.DownloadRequest.INSTANCE);
    }

    private static void onDownloadChunk(Payloads.DownloadChunk c) {
        // Index 0 always starts a new buffer and discards any partial data; data is appended in
        // arrival order, and the index is used only to spot the first and last chunk.
        if (c.index() == 0) downloadBuf = new ByteArrayOutputStream();
        if (downloadBuf == null) return;
        downloadBuf.writeBytes(c.data());
        // Completion is triggered only by the chunk with index total - 1.
        if (c.index() < c.total() - 1) return;

        byte[] zip = downloadBuf.toByteArray();
        downloadBuf = null;
        busy = false;

        // On a checksum mismatch nothing is stored; busy is already cleared, so a retry is
        // possible.
        if (!SyncFiles.sha256Hex(zip).equals(c.zipSha())) {
            chat("Download beschädigt – bitte nochmal versuchen.", class_124.field_1061);
            return;
        }
        // The pending record carries the server's hash, which decide later compares to suppress
        // advice for a state already downloaded.
        SyncFiles.Pending p = new SyncFiles.Pending();
        p.server = serverKey();
        p.hash = c.hash();
        p.time = c.time();
        p.device = c.device();
        try {
            SyncFiles.storePending(zip, p);
        } catch (Exception e) {
            SyncFiles.LOG.error("[ConfigSync] Download speichern fehlgeschlagen", e);
            chat("Konnte den Download nicht speichern (siehe Log).", class_124.field_1061);
            return;
        }
        chat("Heruntergeladen – wird beim nächsten Start von Minecraft übernommen.", class_124.field_1060);

        class_310 mc = class_310.method_1551();
        // The screen open now is kept so that continuing returns to it; a SyncScreen is not
        // returned to and becomes null instead.
        class_437 before = mc.field_1755;
        mc.method_1507(new class_410(quit -> {
            if (quit) mc.method_1592();
            else mc.method_1507(before instanceof SyncScreen ? null : before);
        }, class_2561.method_43470("Config heruntergeladen"),
                class_2561.method_43470("Die Mods lesen ihre Einstellungen nur beim Start. Der Stand vom Server wird"
                        + " übernommen, sobald Minecraft neu gestartet wird (vorher wird automatisch gesichert)."),
                class_2561.method_43470("Minecraft jetzt beenden"), class_2561.method_43470("Weiterspielen")));
    }
}
