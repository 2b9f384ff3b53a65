/*
 * Server entry point that connects the ConfigSync packets to ServerStore. It first registers the
 * three client-to-server and three server-to-client payload types. It then attaches a receiver for
 * each incoming type, which passes the sending player (and, for uploads, the chunk) to
 * ServerStore. A disconnect hook clears any half-finished upload, so per-player state in
 * ServerStore does not outlive the connection.
 */
package de.syteza.configsync;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/**
 * Serverseitige Kernlogik von ConfigSync.
 *
 * Gespeichert wird pro Nutzer (Minecraft-UUID) – so folgt ihm die Config über
 * Geräte und Name-Änderungen hinweg.
 */
public class ConfigSync implements ModInitializer {

    @Override
    public void onInitialize() {
        // Pakettypen bekannt machen.
        PayloadTypeRegistry.playC2S().register(Payloads.HelloRequest.TYPE, Payloads.HelloRequest.CODEC);
        PayloadTypeRegistry.playC2S().register(Payloads.DownloadRequest.TYPE, Payloads.DownloadRequest.CODEC);
        PayloadTypeRegistry.playC2S().register(Payloads.UploadChunk.TYPE, Payloads.UploadChunk.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.Hello.TYPE, Payloads.Hello.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.DownloadChunk.TYPE, Payloads.DownloadChunk.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.Result.TYPE, Payloads.Result.CODEC);

        // The types are registered above before these receivers are attached. The handlers ignore
        // the empty request payloads and act only on who sent them.
        ServerPlayNetworking.registerGlobalReceiver(Payloads.HelloRequest.TYPE,
            (payload, context) -> ServerStore.hello(context.player()));

        ServerPlayNetworking.registerGlobalReceiver(Payloads.DownloadRequest.TYPE,
            (payload, context) -> ServerStore.download(context.player()));

        ServerPlayNetworking.registerGlobalReceiver(Payloads.UploadChunk.TYPE,
            (payload, context) -> ServerStore.uploadChunk(context.player(), payload));

        // method_5667 yields the same UUID key that ServerStore.uploadChunk uses for its UPLOADS
        // entries.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            ServerStore.forget(handler.method_32311().method_5667()));
    }
}
