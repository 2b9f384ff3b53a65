/*
 * Calls SyncFiles directly, with no server or client running, after pointing the loader's game
 * folder at a fresh temp folder so every path SyncFiles reads or writes lands there.
 */
package de.syteza.configsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

/** The rules for the files on this PC: what takes part, the settings, and applying a download. */
class SyncFilesTest {
    @TempDir
    Path dir;

    @BeforeEach
    void gameDir() {
        FabricLoader.getInstance().launch(EnvType.CLIENT, dir);
    }

    private void write(String rel, String text) throws Exception {
        Files.createDirectories(dir.resolve(rel).getParent());
        Files.writeString(dir.resolve(rel), text);
    }

    @Test
    void excludedByNamePathAndDeepRules() {
        SyncFiles.Settings s = new SyncFiles.Settings();
        s.ausnehmen = List.of("*.bak", "sub/*.json", "tief/**", "?.txt");
        assertTrue(SyncFiles.excluded("config/configsync.json", new SyncFiles.Settings()));
        assertTrue(SyncFiles.excluded("config/x/y.BAK", s));
        assertTrue(SyncFiles.excluded("config/sub/a.json", s));
        assertFalse(SyncFiles.excluded("config/sub/mehr/a.json", s));
        assertTrue(SyncFiles.excluded("config/tief/a/b/c.json", s));
        assertTrue(SyncFiles.excluded("config/a.txt", s));
        assertFalse(SyncFiles.excluded("config/ab.txt", s));
    }

    @Test
    void safeRelKeepsOnlyConfigAndOptions() {
        // Dots and doubled slashes are normalised; only paths under config/ or options.txt itself
        // pass, and parent steps, absolute or drive paths, the bare config folder and other
        // folders give null.
        assertEquals("config/a.json", SyncFiles.safeRel("./config//a.json"));
        assertEquals("options.txt", SyncFiles.safeRel("options.txt"));
        for (String bad : List.of("config/../x", "/config/a", "C:/config/a", "config", "mods/a.jar")) {
            assertNull(SyncFiles.safeRel(bad), bad);
        }
    }

    @Test
    void settingsDefaultsWrittenOnceAndBrokenFileLeftAlone() throws Exception {
        Path p = dir.resolve("config/configsync.json");
        // The first read writes the defaults; broken JSON falls back to them without being
        // overwritten, and a null list reads as empty.
        SyncFiles.settings();
        assertTrue(Files.readString(p).contains("\"maxDateiKB\": 2048"));
        Files.writeString(p, "{ kaputt");
        assertEquals(2048, SyncFiles.settings().maxDateiKB);
        assertEquals("{ kaputt", Files.readString(p));
        Files.writeString(p, "{\"ausnehmen\": null}");
        assertEquals(List.of(), SyncFiles.settings().ausnehmen);
    }

    @Test
    void applyPendingWritesOnlySafeSelectedEntries() throws Exception {
        // The settings exclude .bak files and options.txt, and six old backups dated the 1st to
        // the 6th are seeded.
        write("config/configsync.json", "{\"optionsTxt\": false, \"ausnehmen\": [\"*.bak\"]}");
        write("config/a.json", "alt");
        for (int day = 1; day <= 6; day++) write("configsync/sicherungen/vor_download_2000010" + day + "_000000.zip", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Seven entries, each holding neu: allowed ones, an excluded one, the settings file,
            // and ones outside config or escaping the folder.
            for (String name : List.of("config/a.json", "config/sub/b.json", "config/x.bak", "config/configsync.json",
                    "options.txt", "mods/evil.jar", "../evil.txt")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("neu".getBytes(StandardCharsets.UTF_8));
            }
        }
        SyncFiles.Pending pending = new SyncFiles.Pending();
        pending.server = "server";
        pending.hash = "h";
        SyncFiles.storePending(bytes.toByteArray(), pending);

        SyncFiles.applyPending();

        // Allowed entries are written, creating sub on the way; the settings file keeps its own
        // content instead of neu.
        assertEquals("neu", Files.readString(dir.resolve("config/a.json")));
        assertEquals("neu", Files.readString(dir.resolve("config/sub/b.json")));
        assertTrue(Files.readString(dir.resolve("config/configsync.json")).contains("optionsTxt"));
        for (String absent : List.of("config/x.bak", "options.txt", "mods/evil.jar", "../evil.txt")) {
            assertFalse(Files.exists(dir.resolve(absent)), absent);
        }
        assertEquals("h", SyncFiles.loadState().get("server"));
        assertFalse(Files.exists(SyncFiles.pendingZip()));
        // Seven backups after the new one is made leave five: the two oldest, the 1st and 2nd, are
        // dropped.
        try (Stream<Path> backups = Files.list(dir.resolve("configsync/sicherungen"))) {
            List<String> names = backups.map(p -> p.getFileName().toString()).sorted().toList();
            assertEquals(5, names.size());
            assertEquals("vor_download_20000103_000000.zip", names.get(0));
        }
    }

    @Test
    void brokenDownloadIsSetAside() throws Exception {
        // Not a zip, so applying moves it to download_fehler.zip and records no state.
        write("configsync/download.zip", "kein zip");
        SyncFiles.applyPending();
        assertTrue(Files.exists(dir.resolve("configsync/download_fehler.zip")));
        assertFalse(Files.exists(SyncFiles.pendingZip()));
        assertTrue(SyncFiles.loadState().isEmpty());
    }
}
