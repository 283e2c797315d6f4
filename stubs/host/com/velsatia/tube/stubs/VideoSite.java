// Stand-in for the video site that the extraction engine reads, which can't be reached here: a
// small HTTP server on 127.0.0.1 holding the catalogue in stubs/site/catalogue.json. It serves the
// catalogue with each media file's init and index byte ranges, the media files with Range,
// thumbnails and WebVTT subtitles, a short's linked video (the reel endpoint ShortsScreen asks,
// under the "siteBase" setting), the streaming site's page (/craft/stream/), and takes new
// uploads while it runs (POST /upload {ch, title, category}).
package com.velsatia.tube.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoSite {
  static final File DIR = new File("stubs/site");
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

  final HttpServer http;
  private final JSONObject catalogue;

  private VideoSite() throws Exception {
    catalogue = new JSONObject(read("catalogue.json"));
    JSONObject media = new JSONObject();
    for (File f : new File(DIR, "media").listFiles())
      if (f.getName().matches(".*\\.(mp4|m4a)")) media.put(f.getName(), ranges(Files.readAllBytes(f.toPath())));
    catalogue.put("media", media);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  private static VideoSite running;

  /**
   * Starts the site on a free port, once, and points the engine at it (the "tube.site" setting).
   * It stays up while the JVM runs: the app's stream cache keeps media urls for an hour.
   */
  public static synchronized VideoSite start() throws Exception {
    if (running == null) running = new VideoSite();
    System.setProperty("tube.site", running.base());
    return running;
  }

  public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }


  static String read(String name) throws IOException {
    return new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8);
  }

  /** A new upload on a channel, published now; answers its video id. */
  public synchronized String upload(String channelId, String title, String category) throws Exception {
    String id = ("up" + Long.toString(System.nanoTime(), 36) + "xxxxxxxxxxx").substring(0, 11);
    catalogue.getJSONArray("videos").put(new JSONObject().put("id", id).put("title", title).put("ch", channelId)
        .put("category", category).put("dur", 90).put("views", 0).put("ts", System.currentTimeMillis() / 1000));
    return id;
  }

  synchronized JSONObject video(String id) throws Exception {
    JSONArray vs = catalogue.getJSONArray("videos");
    for (int i = 0; i < vs.length(); i++) if (vs.getJSONObject(i).getString("id").equals(id)) return vs.getJSONObject(i);
    return null;
  }

  /** A short's panel with its linked video as a play button, in the shape ShortsScreen reads. */
  JSONObject reel(String id) throws Exception {
    JSONObject v = video(id), r = new JSONObject();
    JSONObject to = v == null || !v.has("linked") ? null : video(v.getString("linked"));
    if (to == null) return r;
    JSONObject button = new JSONObject().put("title", to.getString("title")).put("accessibilityText", to.getString("title"))
        .put("iconImage", new JSONObject().put("sources", new JSONArray().put(new JSONObject().put("clientResource",
            new JSONObject().put("imageName", "PLAY_ARROW")))))
        .put("onTap", new JSONObject().put("innertubeCommand", new JSONObject().put("watchEndpoint",
            new JSONObject().put("videoId", to.getString("id")))));
    return r.put("overlay", new JSONObject().put("reelMetapanelViewModel", new JSONObject().put("metadataItems",
        new JSONArray().put(new JSONObject().put("reelCarouselButtonViewModel", new JSONObject().put("buttonViewModel", button))))));
  }

  /** The init (ftyp+moov) and index (sidx) byte ranges of a fragmented MP4, from its top boxes. */
  static JSONObject ranges(byte[] d) throws Exception {
    JSONObject r = new JSONObject().put("size", d.length);
    for (int i = 0; i + 8 <= d.length; ) {
      long size = ((d[i] & 0xffL) << 24) | ((d[i + 1] & 0xff) << 16) | ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
      String type = new String(d, i + 4, 4, StandardCharsets.ISO_8859_1);
      if (size < 8) break;
      if (type.equals("moov")) r.put("init", "0-" + (i + size - 1));
      if (type.equals("sidx")) r.put("index", i + "-" + (i + size - 1));
      i += size;
    }
    return r;
  }

  void handle(HttpExchange x) throws IOException {
    try {
      String p = x.getRequestURI().getPath();
      if (p.equals("/catalogue.json")) {
        String body;
        synchronized (this) { body = catalogue.toString(); }
        send(x, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
      } else if (p.equals("/upload") && "POST".equals(x.getRequestMethod())) {
        JSONObject in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = upload(in.getString("ch"), in.getString("title"), in.optString("category", "Entertainment"));
        send(x, 200, "application/json", new JSONObject().put("id", id).toString().getBytes(StandardCharsets.UTF_8));
      } else if (p.equals("/youtubei/v1/reel/reel_item_watch")) {
        JSONObject in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        send(x, 200, "application/json", reel(in.getJSONObject("playerRequest").getString("videoId")).toString().getBytes(StandardCharsets.UTF_8));
      } else if (p.startsWith("/media/")) {
        File f = new File(DIR, "media/" + new File(p.substring(7)).getName());
        if (!f.isFile()) { send(x, 404, "text/plain", new byte[0]); return; }
        media(x, Files.readAllBytes(f.toPath()), f.getName());
      } else if (p.startsWith("/craft/stream/")) {
        String name = p.endsWith("/") ? "index.html" : new File(p).getName();
        File f = new File(DIR, "stream/" + name);
        if (!f.isFile()) { send(x, 404, "text/plain", new byte[0]); return; }
        send(x, 200, name.endsWith(".js") ? "text/javascript" : "text/html", Files.readAllBytes(f.toPath()));
      } else if (p.startsWith("/thumb/")) {
        send(x, 200, "image/png", Files.readAllBytes(new File(DIR, "media/thumb.png").toPath()));
      } else if (p.startsWith("/subs/")) {
        String[] n = p.substring(6).split("\\.");   // ID.LANG.vtt; no translated tracks (tlang)
        String q = x.getRequestURI().getQuery();
        if (q != null && q.contains("tlang=")) { send(x, 404, "text/plain", new byte[0]); return; }
        JSONObject v = video(n[0]);
        JSONArray cues = v == null || !v.has("subs") ? null : v.getJSONObject("subs").optJSONArray(n[1]);
        if (cues == null) { send(x, 404, "text/plain", new byte[0]); return; }
        StringBuilder b = new StringBuilder("WEBVTT\n\n");
        for (int i = 0; i < cues.length(); i++) {
          JSONArray c = cues.getJSONArray(i);
          b.append(vtt(c.getLong(0))).append(" --> ").append(vtt(c.getLong(1))).append('\n').append(c.getString(2)).append("\n\n");
        }
        send(x, 200, "text/vtt", b.toString().getBytes(StandardCharsets.UTF_8));
      } else {
        send(x, 404, "text/plain", new byte[0]);
      }
    } catch (Exception e) {
      send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  static String vtt(long ms) {
    return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
  }

  /** Serves a media file whole (200) or the asked byte range (206 with Content-Range). */
  static void media(HttpExchange x, byte[] d, String name) throws IOException {
    String type = name.endsWith(".m4a") ? "audio/mp4" : name.endsWith(".ts") ? "video/mp2t"
        : name.endsWith(".m3u8") ? "application/x-mpegURL" : name.endsWith(".png") ? "image/png" : "video/mp4";
    x.getResponseHeaders().set("Accept-Ranges", "bytes");
    String range = x.getRequestHeaders().getFirst("Range");
    Matcher m = range == null ? null : RANGE.matcher(range);
    if (m == null || !m.matches()) { send(x, 200, type, d); return; }
    long a = Long.parseLong(m.group(1)), b = m.group(2).isEmpty() ? d.length - 1 : Math.min(d.length - 1, Long.parseLong(m.group(2)));
    if (a >= d.length || a > b) {
      x.getResponseHeaders().set("Content-Range", "bytes */" + d.length);
      send(x, 416, type, new byte[0]);
      return;
    }
    x.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + d.length);
    byte[] part = new byte[(int) (b - a + 1)];
    System.arraycopy(d, (int) a, part, 0, part.length);
    send(x, 206, type, part);
  }

  static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    boolean head = "HEAD".equals(x.getRequestMethod());
    x.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
    if (!head) try (OutputStream o = x.getResponseBody()) { o.write(body); }
    x.close();
  }
}
