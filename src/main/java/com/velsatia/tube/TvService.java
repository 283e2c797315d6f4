package com.velsatia.tube;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Owns the TV session that TvCast begins: polls the TV's state about once a second into
 * {@link #last}, runs remote commands on a worker thread, and keeps a foreground notice so play
 * goes on after leaving the app. The session ends when the TV stops answering.
 */
public class TvService extends Service {
  static final String CH = "tv";
  /** Polls in a row that may fail before the TV counts as gone. */
  static final int GONE_AFTER = 3;

  static volatile TvLink link;
  static volatile TvLink.State last;
  /** The stream the TV plays (the engine's stream answer). */
  static volatile JSONObject stream;
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();

  static boolean active() { return link != null; }

  static boolean fromStream() { JSONObject s = stream; return s != null && "stream".equals(s.optString("src")); }

  static String stateJson() { TvLink.State s = last; return s == null ? "null" : s.toJson(); }

  static String mmss(long ms) {
    long s = Math.max(0, ms) / 1000;
    return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                     : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
  }

  /** Takes over a link that already plays; any earlier session ends without stopping its TV. */
  static void begin(Context c, TvLink tv, JSONObject s) {
    TvLink old = link;
    if (old != null && old != tv) old.close();
    link = tv; stream = s; last = null;
    Thread t = new Thread(() -> pollLoop(c.getApplicationContext(), tv), "tv-poll");
    t.setDaemon(true); t.start();
    TvLog.add("TV 세션 시작: " + tv.name + " (" + tv.kind() + ")");
    try { c.startForegroundService(new Intent(c, TvService.class)); } catch (Exception e) { TvLog.add("알림 못 띄움 " + e); }
  }

  private static void pollLoop(Context app, TvLink tv) {
    int fails = 0;
    while (link == tv) {
      try {
        TvLink.State s = tv.poll();
        if (link != tv) return;
        last = s; fails = s.alive ? 0 : GONE_AFTER;
      } catch (Exception e) { fails++; }
      if (fails >= GONE_AFTER) { TvLog.add("TV 응답 없음 → 연결 끝"); end(app, false); return; }
      try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
    }
  }

  /** Remote commands: toggle, back and fwd (∓10 s), seek (absolute ms), subshift (DLNA, ±ms). */
  static void cmd(Context c, String cmd, long ms) {
    TvLink tv = link;
    if (tv == null) return;
    worker.execute(() -> {
      try {
        TvLink.State s = last;
        long pos = s == null ? 0 : s.pos;
        switch (cmd) {
          case "toggle": if (s != null && s.playing) tv.pause(); else tv.play(); break;
          case "back": tv.seek(Math.max(0, pos - 10_000)); break;
          case "fwd": tv.seek(pos + 10_000); break;
          case "seek": tv.seek(ms); break;
          case "subshift": if (tv instanceof TvLink.Dlna) ((TvLink.Dlna) tv).shiftSub(ms, pos); break;
          default: TvLog.add("모르는 명령 " + cmd);
        }
      } catch (Exception e) { TvLog.add("명령 " + cmd + " 오류 " + e); }
    });
  }

  /** Sends another stream to the session's TV at posMs. */
  static void send(Context c, JSONObject s, long posMs) {
    TvLink tv = link;
    if (tv == null || s == null) return;
    worker.execute(() -> {
      try {
        if (tv instanceof TvLink.Lounge) {
          ((TvLink.Lounge) tv).load(Uri.parse(s.optString("url")).getQueryParameter("v"), posMs);
        } else if (tv instanceof TvLink.Dlna) {
          TvLink.Dlna d = (TvLink.Dlna) tv;
          TvCast.Media m = TvCast.fromStream(s, posMs, null);
          String[] u = TvCast.relayUrls(m, d.control);
          d.load(u[0], u[1], m.mime, m.title, m.posMs);
        }
        stream = s;
      } catch (Exception e) { TvLog.add("다시 보내기 오류 " + e); }
    });
  }

  /** Ends the session; stopTv also stops the TV's playback. */
  static void end(Context c, boolean stopTv) {
    TvLink tv = link;
    if (tv == null) return;
    link = null; last = null; stream = null;
    worker.execute(() -> {
      if (stopTv) try { tv.stop(); } catch (Exception e) { TvLog.add("TV 정지 오류 " + e); }
      tv.close();
    });
    TvLog.add("TV 세션 끝");
    c.stopService(new Intent(c, TvService.class));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(CH, "TV", NotificationManager.IMPORTANCE_LOW));
    TvLink tv = link;
    Notification n = new Notification.Builder(this, CH).setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("📺 " + (tv == null ? "TV" : tv.name) + "에서 재생 중").setOngoing(true).build();
    startForeground(43, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    if (tv == null) stopSelf();
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
