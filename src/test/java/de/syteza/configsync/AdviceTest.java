package de.syteza.configsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The advice on joining, from the server's copy, this PC's files and the last state synced here. */
class AdviceTest {
    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = new Game(dir);
    }

    @AfterEach
    void stop() throws Exception {
        game.close();
    }

    @Test
    void adviceTable() throws Exception {
        Path state = dir.resolve("configsync/state.json");
        game.join();
        assertFalse(game.quietUntil(dir.resolve("config/configsync.json")).contains("=="), "leerer PC, nichts auf dem Server");
        game.quit();

        game.write("config/a.json", "A");
        game.join().await("Empfehlung: hochladen, damit deine anderen Geräte ihn holen können");
        game.type("click 1").await("Config auf dem Server gespeichert");
        String hashA = SyncFiles.loadState().get(game.key());
        game.quit();

        Files.delete(state);
        game.join();
        assertFalse(game.quietUntil(state).contains("=="), "synchron");
        assertEquals(hashA, SyncFiles.loadState().get(game.key()));
        game.quit();

        game.write("config/a.json", "B");
        game.join().await("Empfehlung: hochladen – hier wurde etwas geändert");
        game.type("click 2").await("Config auf dem Server gespeichert");
        game.quit();

        game.write("config/a.json", "A");
        SyncFiles.rememberSynced(game.key(), hashA);
        game.join().await("Empfehlung: herunterladen – auf dem Server ist ein neuerer Stand");
        game.quit();

        game.write("config/a.json", "C");
        game.join().await("Achtung: auf beiden Seiten geändert – eine Seite wird überschrieben!");
        game.quit();

        Files.delete(state);
        game.join().await("Empfehlung: herunterladen (Stand von deinem anderen Gerät holen)");
        game.type("click 1").await("== Config heruntergeladen ==");
        game.type("/configsync").await("Der heruntergeladene Stand wird beim nächsten Start von Minecraft übernommen.");
    }
}
