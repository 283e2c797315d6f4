// Stand-in for the synced-lyrics search service, which can't be reached here: an HTTP server on
// 127.0.0.1 answering GET /api/search?track_name=&artist_name= or ?q= from stubs/site/lyrics.json
// (synced LRC and plain lyrics with each track's length), as a JSON array of matching entries.
package com.velsatia.tube.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LyricsService {
  final HttpServer http;
  private final JSONArray all;
  /** Searches asked so far. */
  public final AtomicInteger searches = new AtomicInteger();

  public LyricsService() throws Exception {
    all = new JSONArray(VideoSite.read("lyrics.json"));
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/api/search", this::search);
    http.start();
  }

  public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  static boolean hasWords(String hay, String words) {
    for (String w : words.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!hay.contains(w)) return false;
    return true;
  }

  void search(HttpExchange x) throws IOException {
    searches.incrementAndGet();
    try {
      Map<String, String> q = new HashMap<>();
      String raw = x.getRequestURI().getRawQuery();
      if (raw != null) for (String kv : raw.split("&")) {
        int e = kv.indexOf('=');
        if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
      }
      JSONArray out = new JSONArray();
      for (int i = 0; i < all.length(); i++) {
        JSONObject o = all.getJSONObject(i);
        String track = o.getString("trackName").toLowerCase(Locale.ROOT), artist = o.getString("artistName").toLowerCase(Locale.ROOT);
        boolean match = q.containsKey("q") ? hasWords(track + " " + artist, q.get("q"))
            : q.containsKey("track_name") && hasWords(track, q.get("track_name"))
              && (!q.containsKey("artist_name") || hasWords(artist, q.get("artist_name")));
        if (match) out.put(o);
      }
      VideoSite.send(x, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      VideoSite.send(x, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }
}
