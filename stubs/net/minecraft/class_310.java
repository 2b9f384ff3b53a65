/*
 * Stand-in for Minecraft's MinecraftClient (host, not part of the mod): the one client, its open
 * screen and chat, and the task queue that Launcher's main loop runs. It prints to a text stream what
 * the game would show: chat lines, and each screen that opens with its lines and numbered buttons.
 */
package net.minecraft;

import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 {
    private static final int WIDTH = 427;
    private static final int HEIGHT = 240;
    private static final Object TEXT_RENDERER = new Object();
    private static volatile class_310 instance;

    final PrintStream out;
    final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    volatile boolean running = true;
    volatile Launcher.Connection connection;
    volatile ServerEntry serverEntry;

    public final Hud field_1705 = new Hud();
    /** Player and world: set while the client is in a world, else null. */
    public volatile Object field_1724;
    public volatile Object field_1687;
    public volatile class_437 field_1755;

    class_310(PrintStream out) {
        this.out = out;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Runs the task on the client's main thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public Launcher.Connection method_1562() {
        return connection;
    }

    public ServerEntry method_1558() {
        return serverEntry;
    }

    /** Opens the screen (null closes the open one): sets it up, adds its widgets and prints it. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen == null) {
            out.println("== kein Bildschirm offen ==");
            return;
        }
        screen.field_22787 = this;
        screen.field_22789 = WIDTH;
        screen.field_22790 = HEIGHT;
        screen.field_22793 = TEXT_RENDERER;
        screen.buttons.clear();
        screen.method_25426();
        ScreenEvents.AFTER_INIT.fire(l -> l.afterInit(this, screen, WIDTH, HEIGHT));
        class_332 g = new class_332();
        screen.method_25394(g, 0, 0, 0);
        out.println("== " + screen.title.getString() + " ==");
        g.text().forEach(out::println);
    }

    /** Stops the game: the main loop ends and the connection closes. */
    public void method_1592() {
        running = false;
    }

    public static final class ServerEntry {
        public final String field_3761;

        ServerEntry(String address) {
            this.field_3761 = address;
        }
    }

    public final class Hud {
        private final Chat chat = new Chat();

        public Chat method_1743() {
            return chat;
        }
    }

    public final class Chat {
        public void method_1812(class_2561 line) {
            out.println("[Chat] " + line.getString());
        }
    }
}
