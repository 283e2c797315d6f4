// Stand-in for the parent link server, which can't be reached here: an HTTP server on 127.0.0.1
// that keeps each link's events and grants. A child's phone syncs with POST /link/<code>/sync
// (its queued events in, the grants and the server's clock out); a parent's phone grants with
// POST /link/<code>/grant {music, video, reward: minutes from now; nick} and reads the events
// with GET /link/<code>/events.
package com.velsatia.tube.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LinkServer {
  final HttpServer http;
  private final Map<String, JSONObject> links = new HashMap<>();

  public LinkServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/link/", this::handle);
    http.start();
  }

  public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  private synchronized JSONObject link(String code) throws Exception {
    JSONObject l = links.get(code);
    if (l == null) links.put(code, l = new JSONObject().put("events", new JSONArray()).put("musicUntil", 0)
        .put("videoUntil", 0).put("rewardUntil", 0).put("nick", ""));
    return l;
  }

  void handle(HttpExchange x) throws IOException {
    try {
      String[] p = x.getRequestURI().getPath().split("/");   // "", "link", code, action
      JSONObject l = link(p[2]), in = "POST".equals(x.getRequestMethod())
          ? new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
      long now = System.currentTimeMillis();
      String out;
      synchronized (this) {
        switch (p[3]) {
          case "sync": {
            JSONArray ev = in.optJSONArray("events");
            if (ev != null) for (int i = 0; i < ev.length(); i++) l.getJSONArray("events").put(ev.get(i));
            out = new JSONObject(l.toString()).put("now", now).put("events", JSONObject.NULL).toString();
            break;
          }
          case "grant":
            for (String k : new String[]{"music", "video", "reward"}) if (in.has(k)) l.put(k + "Until", now + in.getLong(k) * 60_000);
            if (in.has("nick")) l.put("nick", in.getString("nick"));
            out = l.toString();
            break;
          case "events": out = l.getJSONArray("events").toString(); break;
          default: VideoSite.send(x, 404, "text/plain", new byte[0]); return;
        }
      }
      VideoSite.send(x, 200, "application/json", out.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      VideoSite.send(x, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }
}
