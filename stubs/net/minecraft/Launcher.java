/*
 * Stand-in for the host, not part of the mod and not in its jar: starts a dedicated server or a
 * client the way Minecraft started through Fabric would, on this machine's loopback address.
 *
 *   server DIR [PORT]            game folder DIR, port 25565 unless given (0: any free port)
 *   client DIR NAME [HOST:PORT]  standard input: /configsync …, esc, click N, quit
 *
 * The entrypoints come from fabric.mod.json: preLaunch at every start; main and client once a JVM,
 * since their registrations stay with the host (a server and a client in one JVM share them, as
 * the game's integrated server does). On the wire the client sends its name, the server answers
 * with the payload ids it has receivers for, and then each payload goes as its id, a length and
 * the bytes that its registered codec wrote.
 */
package net.minecraft;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class Launcher {
    private static final Set<String> INITIALIZED = ConcurrentHashMap.newKeySet();
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("server")) {
            Server server = server(Path.of(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 25565);
            System.out.println("Server läuft auf 127.0.0.1:" + server.port() + " (beenden mit Strg+C)");
        } else if (args.length >= 3 && args[0].equals("client")) {
            Client client = client(Path.of(args[1]), args[2], args.length > 3 ? args[3] : "localhost:25565", System.out);
            daemon(() -> new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(client::input));
            client.thread.join();
        } else {
            System.err.println("Aufruf: server ORDNER [PORT] | client ORDNER NAME [HOST:PORT]");
            System.exit(2);
        }
    }

    /** Sets the side and the game folder, then calls the entrypoints named under each key. */
    private static void launch(EnvType env, Path dir, String... keys) throws Exception {
        FabricLoader.getInstance().launch(env, dir);
        JsonObject entrypoints;
        try (Reader r = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (String key : keys) {
            if (!key.equals("preLaunch") && !INITIALIZED.add(key)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                if (entrypoint instanceof PreLaunchEntrypoint p) p.onPreLaunch();
                else if (entrypoint instanceof ModInitializer m) m.onInitialize();
                else ((ClientModInitializer) entrypoint).onInitializeClient();
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    // ---- server ---------------------------------------------------------------

    public static Server server(Path dir, int port) throws Exception {
        launch(EnvType.SERVER, dir, "preLaunch", "main");
        Server server = new Server(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.socket.accept();
                    daemon(() -> server.serve(s));
                }
            } catch (IOException closed) {
                // close() ends the server.
            }
        }, "Server").start();
        return server;
    }

    public static final class Server implements Closeable {
        private final ServerSocket socket;
        /** The server's one main thread: receivers and the disconnect hook run here. */
        private final ExecutorService main = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Server thread");
            t.setDaemon(true);
            return t;
        });
        private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

        private Server(ServerSocket socket) {
            this.socket = socket;
        }

        public int port() {
            return socket.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            socket.close();
            connections.forEach(Connection::close);
        }

        private void serve(Socket s) {
            Connection c;
            try {
                c = new Connection(s);
                String name = c.in.readUTF();
                c.player = new class_3222(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                        class_2561.method_43470(name), c);
                c.out.writeUTF(String.join(" ", ServerPlayNetworking.ids()));
                c.out.flush();
            } catch (IOException e) {
                return;
            }
            connections.add(c);
            c.read(PayloadTypeRegistry.playC2S(), payload -> main.execute(() -> ServerPlayNetworking.receive(payload, c.player)));
            connections.remove(c);
            main.execute(() -> ServerPlayConnectionEvents.DISCONNECT.fire(l -> l.onPlayDisconnect(c, this)));
        }
    }

    // ---- client ---------------------------------------------------------------

    public static Client client(Path dir, String name, String address, PrintStream out) throws Exception {
        launch(EnvType.CLIENT, dir, "preLaunch", "main", "client");
        class_310 mc = new class_310(out);
        Client client = new Client(mc);
        ClientCommandRegistrationCallback.EVENT.fire(l -> l.register(client.commands, null));

        int colon = address.lastIndexOf(':');
        Connection c = new Connection(colon < 0 ? new Socket(address, 25565)
                : new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
        c.out.writeUTF(name);
        c.out.flush();
        c.remoteIds.addAll(List.of(c.in.readUTF().split(" ")));
        mc.connection = c;
        mc.serverEntry = new class_310.ServerEntry(address);
        mc.field_1724 = name;
        mc.field_1687 = address;
        daemon(() -> {
            c.read(PayloadTypeRegistry.playS2C(), payload -> mc.execute(() -> ClientPlayNetworking.receive(payload, mc)));
            mc.execute(mc::method_1592);
        });
        mc.execute(() -> ClientPlayConnectionEvents.JOIN.fire(l -> l.onPlayReady(c, c, mc)));
        client.thread.start();
        return client;
    }

    public static final class Client {
        public final class_310 mc;
        public final Thread thread = new Thread(this::loop, "Render thread");
        private final CommandDispatcher<Object> commands = new CommandDispatcher<>();

        private Client(class_310 mc) {
            this.mc = mc;
        }

        /** Takes one typed line; it runs on the client's main thread. */
        public void input(String line) {
            mc.execute(() -> {
                try {
                    run(line.trim());
                } catch (RuntimeException e) {
                    mc.out.println(e.getMessage());
                }
            });
        }

        private void run(String line) {
            if (line.startsWith("/")) {
                commands.execute(line.substring(1));
            } else if (line.equals("esc")) {
                if (mc.field_1755 == null) mc.method_1507(new class_433());
                else mc.field_1755.method_25419();
            } else if (line.startsWith("click ") && mc.field_1755 != null) {
                mc.field_1755.buttons.get(Integer.parseInt(line.substring(6).trim()) - 1).press();
            } else if (line.equals("quit")) {
                mc.method_1592();
            } else if (!line.isEmpty()) {
                mc.out.println("Eingaben: /configsync …, esc, click N, quit");
            }
        }

        /** Runs the queued tasks and fires a tick every 50 ms until the game stops, then disconnects. */
        private void loop() {
            long nextTick = System.nanoTime();
            while (mc.running) {
                try {
                    long wait = nextTick - System.nanoTime();
                    Runnable task = wait > 0 ? mc.tasks.poll(wait, TimeUnit.NANOSECONDS) : null;
                    if (task != null) {
                        task.run();
                    } else {
                        ClientTickEvents.END_CLIENT_TICK.fire(l -> l.onEndTick(mc));
                        nextTick += TICK_NANOS;
                    }
                } catch (InterruptedException e) {
                    mc.running = false;
                } catch (RuntimeException e) {
                    e.printStackTrace(mc.out);
                }
            }
            Connection c = mc.connection;
            c.close();
            ClientPlayConnectionEvents.DISCONNECT.fire(l -> l.onPlayDisconnect(c, mc));
            mc.connection = null;
            mc.serverEntry = null;
            mc.field_1724 = null;
            mc.field_1687 = null;
            mc.out.println("Minecraft beendet.");
        }
    }

    // ---- connection -------------------------------------------------------------

    /** One side of a play connection; on the server, the handler that DISCONNECT hands on. */
    public static final class Connection {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        /** The payload ids that the other side has receivers for. */
        public final Set<String> remoteIds = ConcurrentHashMap.newKeySet();
        private class_3222 player;

        private Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        public class_3222 method_32311() {
            return player;
        }

        /** Sends the payload as its id, a length and its codec's bytes; a closed connection drops it. */
        public synchronized void send(PayloadTypeRegistry registry, class_8710 payload) {
            byte[] data = registry.encode(payload);
            try {
                out.writeUTF(payload.method_56479().id().toString());
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException closed) {
                // The other side has gone; the disconnect is handled by the reader.
            }
        }

        /** Decodes each payload that arrives with the codec registered for its id, until the connection ends. */
        private void read(PayloadTypeRegistry registry, Consumer<class_8710> handler) {
            try {
                while (true) {
                    String id = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    handler.accept(registry.decode(id, data));
                }
            } catch (IOException closed) {
                // The connection has ended.
            } catch (RuntimeException e) {
                System.err.println("Fehlerhaftes Paket, Verbindung getrennt: " + e);
            }
            close();
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }
}
