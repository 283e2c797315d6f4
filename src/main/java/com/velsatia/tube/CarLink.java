package com.velsatia.tube;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.connection.CarConnection;

// Следит, подключена ли Android Auto (CarConnection), и держит состояние в connected.
// При отключении останавливает зеркало и видео в машине.
final class CarLink {

    // До первого ответа CarConnection считаем машину подключённой.
    static volatile boolean connected = true;
    /**
     * Set before posting, so repeated calls register only one observer. It is reset only if
     * registration throws.
     */
    private static boolean watching;

    static void watch(Context ctx) {
        if (watching || ctx == null) return;
        watching = true;
        // The observer is never removed, so it should hold the application context, not an
        // Activity.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // observeForever нужно звать с главного потока
        new Handler(Looper.getMainLooper()).post(() -> {
        try { new CarConnection(app).getType().observeForever(t -> {
            // A null type counts as disconnected.
            connected = t != null && t != CarConnection.CONNECTION_TYPE_NOT_CONNECTED;
            // машина отключилась — гасим зеркало
            if (!connected) { try { MirrorService.stop(app); } catch (Throwable ignored) { } }
            // и останавливаем видео в машине, если оно шло
            if (!connected && PlaybackService.carVideoActive) {
                // The flags are cleared before the callback runs, so a second disconnect event
                // does not repeat the stop.
                PlaybackService.carVideoActive = false;
                PlaybackService s = PlaybackService.I;
                if (s != null) s.carVideo = false;
                Runnable r = PlaybackService.onCarVideoStop;
                if (r != null) r.run();
            }
        }); } catch (Throwable t) { watching = false; }   // не вышло — попробуем при следующем вызове
        });
    }

    // Сигнал «машина здесь»: запускает наблюдение и, если подключены, передаёт сигнал в PlaybackService.
    static void beat(Context ctx) {
        watch(ctx);
        // connected starts true, so beats pass through before CarConnection first reports.
        if (connected) PlaybackService.carBeat();
    }

}
