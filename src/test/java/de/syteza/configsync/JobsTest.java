/*
 * Drives the mod end to end: each test gets a fresh server in a temp game folder, starts and quits
 * the client through Game, types into it and waits for what it prints. The client's choice on
 * joining depends on files in that folder: the config files written here, configsync/state.json
 * with the last synced hash per server key, and the server's stored copy, which tests seed or
 * delete between joins. As await consumes printed text in order, each awaited text must follow the
 * previous one.
 */
package de.syteza.configsync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.Launcher;

/** One test a job of jobs.md, through the mod as the launcher joins it, and the advice table on joining. */
class JobsTest {
    @TempDir
    Path dir;
    Game game;

    /**
     * Starts only the server, so each test can write config files before its first join.
     */
    @BeforeEach
    void start() throws Exception {
        game = new Game(dir);
    }

    @AfterEach
    void stop() throws Exception {
        game.close();
    }

    /**
     * Holds the last synced hash per server key; tests delete it so the client treats this PC as
     * never synced with that server.
     */
    private Path state() {
        return dir.resolve("configsync/state.json");
    }

    /**
     * Upload is the marked first choice because the server holds nothing yet; the client stays
     * joined afterwards.
     */
    private void uploadFirst() throws Exception {
        game.write("config/a.json", "A");
        game.join().await("» Hochladen");
        game.type("click 1").await("Config auf dem Server gespeichert");
    }

    @Test
    void job1_entrypointsFromFabricModJsonServeTheCommand() throws Exception {
        game.join().type("/configsync").await("Auf dem Server liegt noch keine Config von dir.");
    }

    @Test
    void job2_checkOnJoiningWaitsUntilNoScreenIsOpen() throws Exception {
        // While the pause menu is open no Config-Sync dialog may appear, checked until the
        // settings file exists and half a second more; closing the menu lets the advice through.
        game.write("config/a.json", "A");
        game.join().type("esc").await("== Spielmenü ==");
        assertFalse(game.quietUntil(dir.resolve("config/configsync.json")).contains("== Config-Sync =="));
        game.type("esc").await("== kein Bildschirm offen ==");
        game.await("Empfehlung: hochladen, damit deine anderen Geräte ihn holen können");
    }

    @Test
    void adviceTableOnJoining() throws Exception {
        Path state = state();
        game.join();
        // Nothing here and nothing on the server gives no screen at all, and screen headings are
        // framed by ==.
        assertFalse(game.quietUntil(dir.resolve("config/configsync.json")).contains("=="), "leerer PC, nichts auf dem Server");
        game.quit();

        game.write("config/a.json", "A");
        game.join().await("Empfehlung: hochladen, damit deine anderen Geräte ihn holen können");
        game.type("click 1").await("Config auf dem Server gespeichert");
        String hashA = SyncFiles.loadState().get(game.key());
        game.quit();

        // Same content on both sides but no state: the client stays quiet and records the shared
        // hash again, which is why waiting for state.json works.
        Files.delete(state);
        game.join();
        assertFalse(game.quietUntil(state).contains("=="), "synchron");
        assertEquals(hashA, SyncFiles.loadState().get(game.key()));
        game.quit();

        // Changed here since the last sync while the server is unchanged: upload is advised, as
        // choice 2 because download is listed first once the server has a copy.
        game.write("config/a.json", "B");
        game.join().await("Empfehlung: hochladen – hier wurde etwas geändert");
        game.type("click 2").await("Config auf dem Server gespeichert");
        game.quit();

        // A here and A recorded as synced while the server holds B: download is advised.
        game.write("config/a.json", "A");
        SyncFiles.rememberSynced(game.key(), hashA);
        game.join().await("Empfehlung: herunterladen – auf dem Server ist ein neuerer Stand");
        game.quit();

        // C here and B on the server both differ from the synced A, so both sides changed.
        game.write("config/a.json", "C");
        game.join().await("Achtung: auf beiden Seiten geändert – eine Seite wird überschrieben!");
        game.quit();

        // No state and differing content: download is advised, and its result waits for the next
        // start.
        Files.delete(state);
        game.join().await("Empfehlung: herunterladen (Stand von deinem anderen Gerät holen)");
        game.type("click 1").await("== Config heruntergeladen ==");
        game.type("/configsync").await("Der heruntergeladene Stand wird beim nächsten Start von Minecraft übernommen.");
    }

    @Test
    void job3_automaticSyncUploadsAndDownloadsByItself() throws Exception {
        uploadFirst();
        String hashA = SyncFiles.loadState().get(game.key());
        game.quit();
        // Automatic mode is read on the next join: B is uploaded, then the server's B is
        // downloaded for the next start, both without a dialog.
        game.write("config/configsync.json", "{\"automatisch\": true}");
        game.write("config/a.json", "B");
        game.join().await("Config auf dem Server gespeichert");
        game.quit();
        game.write("config/a.json", "A");
        SyncFiles.rememberSynced(game.key(), hashA);
        game.join().await("Heruntergeladen – wird beim nächsten Start von Minecraft übernommen.");
    }

    @Test
    void job4_manualCheckFromCommandAndPauseMenu() throws Exception {
        uploadFirst();
        game.type("/configsync").await("Alles synchron – dieser PC hat denselben Stand wie der Server.");
        // Changed while joined; the pause menu's Config-Sync button runs the check again, and
        // choice 3 returns to the pause menu.
        game.write("config/a.json", "B");
        game.type("esc").await("[1] Config-Sync");
        game.type("click 1").await("Empfehlung: hochladen – hier wurde etwas geändert");
        game.type("click 3").await("== Spielmenü ==");
    }

    @Test
    void job5_dialogShowsStateAndMarksTheAdvice() throws Exception {
        // The device name from the settings appears for this PC and with the server's copy; the
        // advised choice is framed by » «, and an empty server offers only upload and nothing.
        game.write("config/configsync.json", "{\"geraetename\": \"Laptop\"}");
        game.write("config/a.json", "A");
        String first = game.join().await("Vorher wird gesichert.");
        assertTrue(first.contains("[1] » Hochladen  (dieser PC → Server) «\n[2] Nichts tun"), first);
        game.type("click 1").await("Config auf dem Server gespeichert");
        game.quit();
        game.write("config/a.json", "B");
        String screen = game.join().await("Vorher wird gesichert.");
        assertTrue(screen.contains("Server: Stand vom ") && screen.contains(" (von „Laptop“)"), screen);
        assertTrue(screen.contains("Dieser PC („Laptop“): seit dem letzten Abgleich geändert"), screen);
        assertTrue(screen.contains("[1] Herunterladen  (Server → dieser PC)\n[2] » Hochladen  (dieser PC → Server) «\n[3] Nichts tun"), screen);
        game.type("click 3").await("== kein Bildschirm offen ==");
    }

    @Test
    void job6_uploadStoresTheCopyAndKeepsThePreviousOne() throws Exception {
        byte[] big = new byte[100_000];
        new Random(1).nextBytes(big);
        Files.createDirectories(dir.resolve("config"));
        Files.write(dir.resolve("config/big.dat"), big);
        game.write("config/a.json", "A");
        game.join().type("/configsync hochladen").await("Config auf dem Server gespeichert");
        byte[] first = Files.readAllBytes(game.stored(".zip"));
        // The server's record names the player, holds the SHA-256 of the stored zip, and the same
        // hash the client recorded as synced.
        ServerStore.Meta meta = SyncFiles.readJson(game.stored(".json"), ServerStore.Meta.class);
        assertEquals("Steve", meta.name);
        assertEquals(SyncFiles.sha256Hex(first), meta.zipSha);
        assertEquals(meta.hash, SyncFiles.loadState().get(game.key()));
        game.write("config/a.json", "B");
        game.type("/configsync hochladen").await("Config auf dem Server gespeichert");
        assertArrayEquals(first, Files.readAllBytes(game.stored(".prev.zip")));
    }

    @Test
    void job7_downloadStoresTheCopyAndOffersToQuit() throws Exception {
        uploadFirst();
        game.quit();
        // B here, no state and A on the server make download the marked advice.
        game.write("config/a.json", "B");
        Files.delete(state());
        game.join().await("» Herunterladen");
        game.type("click 1").await("== Config heruntergeladen ==");
        game.await("[1] Minecraft jetzt beenden\n[2] Weiterspielen");
        game.type("click 1").await("Minecraft beendet.");
        // The download waits as a pending zip tagged with the server key and holding the server's
        // A.
        SyncFiles.Pending pending = SyncFiles.pending();
        assertEquals(game.key(), pending.server);
        try (ZipFile zip = new ZipFile(SyncFiles.pendingZip().toFile())) {
            assertEquals("A", new String(zip.getInputStream(zip.getEntry("config/a.json")).readAllBytes()));
        }
    }

    @Test
    void job8_downloadIsAppliedOnTheNextClientStartOnly() throws Exception {
        game.write("config/a.json", "A");
        // A zip of A is stored as a pending download for this server, then the file is changed to
        // B so that applying it shows.
        SyncFiles.Snapshot snap = SyncFiles.snapshot(SyncFiles.settings(), true);
        game.write("config/a.json", "B");
        SyncFiles.Pending pending = new SyncFiles.Pending();
        pending.server = game.key();
        pending.hash = snap.hash();
        SyncFiles.storePending(snap.zip(), pending);
        // A server starting in the same folder leaves the pending download in place; only the
        // client's start applies it.
        Launcher.server(dir, 0).close();
        assertTrue(Files.exists(SyncFiles.pendingZip()), "nichts auf einem Server");
        game.join();
        // After joining, A is back, the pending zip is gone, its hash is recorded as synced, and
        // one backup exists.
        assertEquals("A", Files.readString(dir.resolve("config/a.json")));
        assertFalse(Files.exists(SyncFiles.pendingZip()));
        assertEquals(snap.hash(), SyncFiles.loadState().get(game.key()));
        try (var backups = Files.list(dir.resolve("configsync/sicherungen"))) {
            assertEquals(1, backups.count());
        }
    }

    @Test
    void job9_settingsChooseWhatIsUploaded() throws Exception {
        // Excludes geheim at any depth and .bak files, caps files at 1 KB so the 2000-byte file
        // drops out, and leaves out options.txt; with the settings file excluded by default, only
        // a.json remains.
        game.write("config/configsync.json", "{\"ausnehmen\": [\"geheim/**\", \"*.bak\"], \"maxDateiKB\": 1, \"optionsTxt\": false}");
        game.write("config/a.json", "A");
        game.write("config/geheim/x/k.json", "K");
        game.write("config/b.bak", "B");
        game.write("config/big.txt", "x".repeat(2000));
        game.write("options.txt", "fov:70");
        game.join().type("/configsync hochladen").await("Config auf dem Server gespeichert");
        try (ZipFile zip = new ZipFile(game.stored(".zip").toFile())) {
            assertEquals("config/a.json", zip.stream().map(e -> e.getName()).reduce((a, b) -> a + "," + b).orElse(""));
        }
    }

    @Test
    void job10_leavingDropsAHalfFinishedUpload() throws Exception {
        // 30,000 bytes starting with PK, as a zip does, sent as chunks of 28,000 and 2,000 bytes.
        byte[] zip = new byte[30_000];
        zip[0] = 'P';
        zip[1] = 'K';
        String sha = SyncFiles.sha256Hex(zip);
        game.join().send(new Payloads.UploadChunk(0, 2, "h", sha, "PC", Arrays.copyOf(zip, 28_000)));
        // Leaving drops the first chunk on the server, so chunk 1 arrives alone and is refused as
        // out of order.
        game.quit();
        game.join().send(new Payloads.UploadChunk(1, 2, "h", sha, "PC", Arrays.copyOfRange(zip, 28_000, 30_000)));
        game.await("Upload durcheinander geraten – bitte nochmal versuchen.");
    }
}
