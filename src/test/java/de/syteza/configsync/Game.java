package de.syteza.configsync;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.Launcher;
import net.minecraft.class_8710;

/** A server and a client started through the host's launcher in one game folder, and what the client shows. */
final class Game implements AutoCloseable {
    static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));

    final Path dir;
    final Launcher.Server server;
    Launcher.Client client;
    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    private int seen;

    Game(Path dir) throws Exception {
        this.dir = dir;
        this.server = Launcher.server(dir, 0);
    }

    String key() {
        return "127.0.0.1:" + server.port();
    }

    Path stored(String suffix) {
        return dir.resolve("configsync-daten").resolve(STEVE + suffix);
    }

    void write(String rel, String text) throws IOException {
        Files.createDirectories(dir.resolve(rel).getParent());
        Files.writeString(dir.resolve(rel), text);
    }

    /** Starts the client (again) as Steve and joins the server. */
    Game join() throws Exception {
        client = Launcher.client(dir, "Steve", key(), new PrintStream(shown, true, StandardCharsets.UTF_8));
        return this;
    }

    Game type(String line) {
        client.input(line);
        return this;
    }

    void send(class_8710 payload) {
        client.mc.execute(() -> ClientPlayNetworking.send(payload));
    }

    /** Waits until the client shows the text after what was awaited before; returns what it showed up to there. */
    String await(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            String all = shown.toString(StandardCharsets.UTF_8);
            int at = all.indexOf(text, seen);
            if (at >= 0) {
                String part = all.substring(seen, at + text.length());
                seen = at + text.length();
                return part;
            }
        }
        return fail("Nicht gezeigt: " + text + "\n" + shown.toString(StandardCharsets.UTF_8).substring(seen));
    }

    /** Waits for the file, then a moment more, and returns what the client showed meanwhile. */
    String quietUntil(Path file) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !Files.exists(file) && System.currentTimeMillis() < end; ) Thread.sleep(10);
        Thread.sleep(500);
        return shown.toString(StandardCharsets.UTF_8).substring(seen);
    }

    void quit() throws InterruptedException {
        type("quit");
        client.thread.join();
        await("Minecraft beendet.");
    }

    @Override
    public void close() throws Exception {
        if (client != null && client.thread.isAlive()) quit();
        server.close();
    }
}
