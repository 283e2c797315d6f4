package com.velsatia.tube;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The child's side of the link to a parent's phone. Events wait in a bounded queue in prefs
 * "kid"; sync uploads them to the link server and takes back the parent's grants and the
 * link's clock. The server's address is the "server" setting, saved with the link code.
 */
final class KidLink {
  /** Outbound events kept at most; the oldest go first. */
  static final int MAX_QUEUE = 300;
  /** Least time between two syncs that are not forced. */
  static final long SYNC_EVERY_MS = 60_000;

  private KidLink() {}

  static SharedPreferences p(Context c) { return KidLock.p(c); }

  /** "kid" when this phone is linked as a child, else "". */
  static String role(Context c) { return p(c).getString("role", ""); }

  static boolean kid(Context c) { return "kid".equals(role(c)) && !p(c).getString("link", "").isEmpty(); }

  /** Time on the link's clock: local time plus the offset learned at the last sync. */
  static long now(Context c) { return System.currentTimeMillis() + p(c).getLong("clockOfs", 0); }

  static synchronized void queue(Context c, JSONObject ev) {
    try {
      JSONArray a = new JSONArray(p(c).getString("outq", "[]")), keep = new JSONArray();
      a.put(ev);
      for (int i = Math.max(0, a.length() - MAX_QUEUE); i < a.length(); i++) keep.put(a.get(i));
      p(c).edit().putString("outq", keep.toString()).apply();
    } catch (Exception ignored) {}
  }

  /** Uploads the queue and takes the grants. Network: call it on a worker. Never throws. */
  static void sync(Context c, boolean force) {
    try {
      SharedPreferences p = p(c);
      String server = p.getString("server", "");
      if (!kid(c) || server.isEmpty()) return;
      long t0 = System.currentTimeMillis();
      if (!force && t0 - p.getLong("syncAt", 0) < SYNC_EVERY_MS) return;
      JSONArray sent;
      synchronized (KidLink.class) { sent = new JSONArray(p.getString("outq", "[]")); }
      HttpURLConnection h = (HttpURLConnection) new URL(server + "/link/"
          + TvLink.enc(p.getString("link", "")) + "/sync").openConnection();
      h.setConnectTimeout(5000); h.setReadTimeout(10000); h.setDoOutput(true); h.setRequestMethod("POST");
      h.setRequestProperty("Content-Type", "application/json");
      try (OutputStream o = h.getOutputStream()) {
        o.write(new JSONObject().put("events", sent).toString().getBytes(StandardCharsets.UTF_8));
      }
      if (h.getResponseCode() != 200) return;
      JSONObject r = new JSONObject(new String(Util.readAll(h.getInputStream()), StandardCharsets.UTF_8));
      long t1 = System.currentTimeMillis();
      synchronized (KidLink.class) {
        JSONArray q = new JSONArray(p.getString("outq", "[]")), rest = new JSONArray();
        for (int i = sent.length(); i < q.length(); i++) rest.put(q.get(i)); // 보내는 동안 쌓인 것
        p.edit().putString("outq", rest.toString())
            .putLong("clockOfs", r.optLong("now", (t0 + t1) / 2) - (t0 + t1) / 2)
            .putLong("musicUntil", r.optLong("musicUntil", 0))
            .putLong("videoUntil", r.optLong("videoUntil", 0))
            .putLong("rewardUntil", r.optLong("rewardUntil", 0))
            .putString("nick", r.optString("nick", ""))
            .putLong("syncAt", t1).apply();
      }
    } catch (Throwable ignored) {}
  }
}
