/*
 * Joins a client to a fresh server, then feeds the server hand-built upload chunks or writes its
 * stored files directly, and checks what the client prints and what lands on disk.
 */
package de.syteza.configsync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's rules for uploads and downloads, through a joined client. */
class ServerStoreTest {
    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = new Game(dir).join();
    }

    @AfterEach
    void stop() throws Exception {
        game.close();
    }

    /**
     * Only index, total, checksum and data vary; the hash and device name stay fixed.
     */
    private void chunk(int index, int total, String zipSha, byte[] data) {
        game.send(new Payloads.UploadChunk(index, total, "h", zipSha, "PC", data));
    }

    @Test
    void uploadsThatBreakTheRulesAreRefused() throws Exception {
        byte[] zip = {'P', 'K', 3, 4};
        String sha = SyncFiles.sha256Hex(zip);
        // A total of 0 is refused with the same too-large message as a total of 1200 chunks.
        chunk(0, 0, sha, zip);
        game.await("Config ist zu groß (max. 32 MB).");
        chunk(0, 1200, sha, zip);
        game.await("Config ist zu groß (max. 32 MB).");
        // Skipping index 1, or sending it twice below, breaks the order.
        chunk(0, 3, sha, zip);
        chunk(2, 3, sha, zip);
        game.await("Upload durcheinander geraten");
        chunk(0, 3, sha, zip);
        chunk(1, 3, sha, zip);
        chunk(1, 3, sha, zip);
        game.await("Upload durcheinander geraten");
        chunk(0, 1, "falsch", zip);
        game.await("Upload beschädigt");
        // The checksum is right, but the data does not start with PK, so the server still refuses
        // it as damaged.
        byte[] notZip = {'X', 'K', 3, 4};
        chunk(0, 1, SyncFiles.sha256Hex(notZip), notZip);
        game.await("Upload beschädigt");
        assertFalse(Files.exists(game.stored(".zip")));
    }

    /**
     * Puts a zip and its record into the server's store without uploading; zipSha need not match,
     * so the client's check can be tested.
     */
    private void storeOnServer(byte[] data, String zipSha) throws Exception {
        Files.createDirectories(game.stored(".zip").getParent());
        Files.write(game.stored(".zip"), data);
        ServerStore.Meta meta = new ServerStore.Meta();
        meta.hash = "h";
        meta.zipSha = zipSha;
        SyncFiles.writeJson(game.stored(".json"), meta);
    }

    @Test
    void downloadsArriveWholeInChunksAndAreChecked() throws Exception {
        game.type("/configsync herunterladen").await("Auf dem Server liegt noch keine Config von dir.");
        // 1.2 MB of random bytes must arrive whole across chunks, and an empty zip also arrives,
        // as size 0.
        byte[] big = new byte[1_200_000];
        new Random(2).nextBytes(big);
        storeOnServer(big, SyncFiles.sha256Hex(big));
        game.type("/configsync herunterladen").await("Heruntergeladen");
        assertArrayEquals(big, Files.readAllBytes(SyncFiles.pendingZip()));
        storeOnServer(new byte[0], SyncFiles.sha256Hex(new byte[0]));
        game.type("/configsync herunterladen").await("Heruntergeladen");
        assertEquals(0, Files.size(SyncFiles.pendingZip()));
        // Removed so that the next check shows a bad checksum leaves no pending zip behind.
        Files.delete(SyncFiles.pendingZip());
        storeOnServer(big, "falsch");
        game.type("/configsync herunterladen").await("Download beschädigt");
        assertFalse(Files.exists(SyncFiles.pendingZip()));
    }
}
