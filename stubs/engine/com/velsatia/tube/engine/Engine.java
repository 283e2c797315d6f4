// Stand-in for the extraction engine, outside code that can't be had. EngineHost loads it from
// assets/engine.jar as on a device. It reads the catalogue of the video-site stand-in, whose
// address is the "tube.site" setting (a system property), and answers each command from it in
// the engine's JSON shapes; failures answer {"error":…}. Stateless, so any thread may call it.
package com.velsatia.tube.engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Engine {
  static final String WATCH = "https://www.youtube.com/watch?v=";
  static final String CHANNEL = "https://www.youtube.com/channel/";
  static final String PLAYLIST = "https://www.youtube.com/playlist?list=";
  /** Comments and replies per page. */
  static final int PAGE = 5;

  public static String call(String cmd, String[] args) {
    try {
      if ("version".equals(cmd)) return "{\"engine\":\"stand-in\",\"version\":1}";
      Catalogue c = new Catalogue(fetch("/catalogue.json"));
      switch (cmd) {
        case "search": return c.search(args[0]).toString();
        case "kiosk": return c.kiosk(args[0]).toString();
        case "playlist": return c.playlist(args[0]).toString();
        case "channel": case "feed": return c.channel(args[0], "feed".equals(cmd)).toString();
        case "categories": return c.categories(args).toString();
        case "stream": return c.stream(args[0]).toString();
        case "comments": return c.comments(args[0]).toString();
        case "more": return c.more(args[0]).toString();
        default: return error("unknown command: " + cmd);
      }
    } catch (Exception e) {
      return error(String.valueOf(e.getMessage()));
    }
  }

  static String error(String msg) {
    return "{\"error\":" + JSONObject.quote(msg) + "}";
  }

  static String site() {
    String s = System.getProperty("tube.site");
    if (s == null || s.isEmpty()) throw new IllegalStateException("no site is set (tube.site)");
    return s;
  }

  static String fetch(String path) throws Exception {
    HttpURLConnection h = (HttpURLConnection) new URL(site() + path).openConnection();
    h.setConnectTimeout(5000); h.setReadTimeout(10000);
    if (h.getResponseCode() != 200) throw new IllegalStateException("site answered " + h.getResponseCode());
    try (InputStream in = h.getInputStream()) {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      byte[] b = new byte[16384];
      for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
      return o.toString("UTF-8");
    }
  }

  /** One query parameter of a url, or null. */
  static String param(String url, String name) throws Exception {
    int q = url.indexOf('?');
    if (q < 0) return null;
    for (String kv : url.substring(q + 1).split("&")) {
      int e = kv.indexOf('=');
      if (e > 0 && kv.substring(0, e).equals(name)) return URLDecoder.decode(kv.substring(e + 1), "UTF-8");
    }
    return null;
  }

  static final class Catalogue {
    final JSONObject all;
    final List<JSONObject> videos = new ArrayList<>();

    Catalogue(String json) throws Exception {
      all = new JSONObject(json);
      JSONArray vs = all.getJSONArray("videos");
      for (int i = 0; i < vs.length(); i++) videos.add(vs.getJSONObject(i));
    }

    JSONObject channelOf(String id) throws Exception {
      JSONArray cs = all.getJSONArray("channels");
      for (int i = 0; i < cs.length(); i++) if (cs.getJSONObject(i).getString("id").equals(id)) return cs.getJSONObject(i);
      return null;
    }

    JSONObject video(String id) throws Exception {
      for (JSONObject v : videos) if (v.getString("id").equals(id)) return v;
      throw new IllegalArgumentException("no such video: " + id);
    }

    JSONObject videoOfUrl(String url) throws Exception {
      String id = param(url, "v");
      if (id == null || !url.startsWith(WATCH)) throw new IllegalArgumentException("not a watch url: " + url);
      return video(id);
    }

    String up(JSONObject v) throws Exception { JSONObject ch = channelOf(v.getString("ch")); return ch == null ? "" : ch.getString("name"); }

    JSONObject item(JSONObject v) throws Exception {
      return new JSONObject().put("t", "v").put("url", WATCH + v.getString("id")).put("name", v.getString("title"))
          .put("up", up(v)).put("thumb", site() + "/thumb/" + v.getString("id") + ".png").put("dur", v.optLong("dur"))
          .put("short", v.optBoolean("short")).put("live", v.optBoolean("live")).put("ts", v.optLong("ts"));
    }

    JSONObject items(List<JSONObject> vs) throws Exception {
      JSONArray a = new JSONArray();
      for (JSONObject v : vs) a.put(item(v));
      return new JSONObject().put("items", a);
    }

    /** Videos whose title or uploader holds every word of the query. */
    JSONObject search(String q) throws Exception {
      String[] words = q == null ? new String[0] : q.toLowerCase(Locale.ROOT).trim().split("\\s+");
      if (words.length == 0 || words[0].isEmpty()) throw new IllegalArgumentException("empty query");
      List<JSONObject> out = new ArrayList<>();
      for (JSONObject v : videos) {
        String hay = (v.getString("title") + " " + up(v)).toLowerCase(Locale.ROOT);
        boolean all = true;
        for (String w : words) all &= hay.contains(w);
        if (all) out.add(v);
      }
      return items(out);
    }

    /** A kiosk's videos by category, most viewed first; shorts and live streams stay out. */
    JSONObject kiosk(String id) throws Exception {
      List<String> cats;
      switch (id) {
        case "Trending": cats = null; break;
        case "trending_music": cats = Arrays.asList("Music"); break;
        case "trending_gaming": cats = Arrays.asList("Gaming"); break;
        case "trending_movies_and_shows": cats = Arrays.asList("Film & Animation", "Entertainment"); break;
        default: throw new IllegalArgumentException("no such kiosk: " + id);
      }
      List<JSONObject> out = new ArrayList<>();
      for (JSONObject v : videos)
        if (!v.optBoolean("short") && !v.optBoolean("live") && (cats == null || cats.contains(v.getString("category")))) out.add(v);
      out.sort(Comparator.comparingLong((JSONObject v) -> v.optLong("views")).reversed());
      return items(out);
    }

    /** A playlist's videos; the radio form RDAMVM<id> gives the music other than that song. */
    JSONObject playlist(String url) throws Exception {
      String list = param(url, "list");
      if (list == null) throw new IllegalArgumentException("not a playlist url: " + url);
      List<JSONObject> out = new ArrayList<>();
      if (list.startsWith("RDAMVM")) {
        String seed = list.substring(6);
        for (JSONObject v : videos)
          if ("Music".equals(v.getString("category")) && !v.getString("id").equals(seed)) out.add(v);
        return items(out).put("name", "Mix");
      }
      JSONArray ps = all.getJSONArray("playlists");
      for (int i = 0; i < ps.length(); i++) {
        JSONObject p = ps.getJSONObject(i);
        if (!p.getString("id").equals(list)) continue;
        JSONArray ids = p.getJSONArray("videos");
        for (int k = 0; k < ids.length(); k++) out.add(video(ids.getString(k)));
        return items(out).put("name", p.getString("name"));
      }
      throw new IllegalArgumentException("no such playlist: " + list);
    }

    /** A channel's uploads newest first (with their times; the feed is the same list). */
    JSONObject channel(String url, boolean feed) throws Exception {
      String id = url.startsWith(CHANNEL) ? url.substring(CHANNEL.length()).split("[/?]")[0] : "";
      JSONObject ch = channelOf(id);
      if (ch == null) throw new IllegalArgumentException("no such channel: " + url);
      List<JSONObject> out = new ArrayList<>();
      for (JSONObject v : videos) if (v.getString("ch").equals(id)) out.add(v);
      out.sort(Comparator.comparingLong((JSONObject v) -> v.optLong("ts")).reversed());
      JSONObject r = items(out).put("name", ch.getString("name"));
      if (!feed) {
        JSONArray ps = all.getJSONArray("playlists");
        for (int i = 0; i < ps.length(); i++) {
          JSONObject p = ps.getJSONObject(i);
          if (p.getString("ch").equals(id)) r.getJSONArray("items").put(new JSONObject().put("t", "p")
              .put("url", PLAYLIST + p.getString("id")).put("name", p.getString("name")).put("up", ch.getString("name"))
              .put("thumb", site() + "/thumb/" + p.getString("id") + ".png").put("count", p.getJSONArray("videos").length()));
        }
      }
      return r;
    }

    JSONObject categories(String[] urls) throws Exception {
      JSONObject r = new JSONObject();
      for (String u : urls) try { r.put(u, videoOfUrl(u).getString("category")); } catch (IllegalArgumentException ignored) {}
      return new JSONObject().put("map", r);
    }

    JSONObject format(String file, JSONObject f) throws Exception {
      JSONObject m = all.getJSONObject("media").getJSONObject(file);
      f.put("url", site() + "/media/" + file).put("delivery", "PROGRESSIVE_HTTP");
      if (m.has("index")) f.put("init", m.getString("init")).put("index", m.getString("index"));
      return f;
    }

    /** The stream answer: the video's facts, its related items, and formats for the site's media. */
    JSONObject stream(String url) throws Exception {
      JSONObject v = videoOfUrl(url);
      String id = v.getString("id");
      JSONObject r = item(v).put("url", WATCH + id).put("upUrl", CHANNEL + v.getString("ch"))
          .put("upAvatar", site() + "/thumb/" + v.getString("ch") + ".png").put("category", v.getString("category"));
      r.remove("t"); r.remove("ts");
      JSONArray related = new JSONArray();
      for (JSONObject o : videos)
        if (!o.getString("id").equals(id) && o.getString("category").equals(v.getString("category"))) related.put(item(o));
      r.put("related", related);
      JSONArray chapters = new JSONArray(), cs = v.optJSONArray("chapters");
      if (cs != null) for (int i = 0; i < cs.length(); i++)
        chapters.put(new JSONObject().put("t", cs.getJSONArray(i).getLong(0)).put("title", cs.getJSONArray(i).getString(1)));
      r.put("chapters", chapters);
      JSONArray subs = new JSONArray();
      JSONObject s = v.optJSONObject("subs");
      if (s != null) for (String lang : new String[]{"ko", "en"}) if (s.has(lang))
        subs.put(new JSONObject().put("url", site() + "/subs/" + id + "." + lang + ".vtt").put("lang", lang)
            .put("name", lang.equals("ko") ? "한국어" : "English").put("auto", false));
      r.put("subtitles", subs);
      if (v.optBoolean("live")) return r.put("hls", site() + "/media/live.m3u8").put("video", new JSONArray()).put("audio", new JSONArray());
      JSONArray video = new JSONArray();
      if (v.optBoolean("short")) {
        video.put(format("short.mp4", new JSONObject().put("mime", "video/mp4").put("codec", "avc1.4d401e").put("itag", 18)
            .put("bitrate", 110000).put("only", false).put("w", 360).put("h", 640).put("fps", 25).put("res", "360p")));
      } else {
        video.put(format("v360.mp4", new JSONObject().put("mime", "video/mp4").put("codec", "avc1.4d401e").put("itag", 134)
            .put("bitrate", 60000).put("only", true).put("w", 640).put("h", 360).put("fps", 25).put("res", "360p")));
        video.put(format("v720.mp4", new JSONObject().put("mime", "video/mp4").put("codec", "avc1.4d401f").put("itag", 136)
            .put("bitrate", 150000).put("only", true).put("w", 1280).put("h", 720).put("fps", 25).put("res", "720p")));
        video.put(format("muxed.mp4", new JSONObject().put("mime", "video/mp4").put("codec", "avc1.4d401e, mp4a.40.2")
            .put("itag", 18).put("bitrate", 130000).put("only", false).put("w", 640).put("h", 360).put("fps", 25).put("res", "360p")));
      }
      JSONArray audio = new JSONArray().put(format("a.m4a", new JSONObject().put("mime", "audio/mp4").put("codec", "mp4a.40.2")
          .put("itag", 140).put("bitrate", 64).put("trackType", "ORIGINAL")));
      return r.put("video", video).put("audio", audio).put("live", false);
    }

    /** The first page of a video's comments; "next" is the token for the following page. */
    JSONObject comments(String url) throws Exception {
      String id = videoOfUrl(url).getString("id");
      JSONArray cs = all.getJSONObject("comments").optJSONArray(id);
      if (cs == null) return new JSONObject().put("disabled", true).put("count", 0).put("items", new JSONArray()).put("next", "");
      return page(cs, "c:" + id, 0).put("disabled", false).put("count", cs.length());
    }

    /** The page a token names: c:<video>:<from> for comments, r:<video>:<comment>:<from> for replies. */
    JSONObject more(String token) throws Exception {
      String[] t = token.split(":");
      JSONArray cs = all.getJSONObject("comments").optJSONArray(t[1]);
      if (cs == null) throw new IllegalArgumentException("bad token: " + token);
      if (t[0].equals("c")) return page(cs, "c:" + t[1], Integer.parseInt(t[2]));
      if (t[0].equals("r")) {
        JSONArray rs = cs.getJSONObject(Integer.parseInt(t[2])).getJSONArray("replies");
        return page(rs, "r:" + t[1] + ":" + t[2], Integer.parseInt(t[3]));
      }
      throw new IllegalArgumentException("bad token: " + token);
    }

    JSONObject page(JSONArray cs, String prefix, int from) throws Exception {
      JSONArray items = new JSONArray();
      String vid = prefix.split(":")[1];
      for (int i = from; i < Math.min(cs.length(), from + PAGE); i++) {
        JSONObject c = cs.getJSONObject(i);
        JSONArray rs = c.optJSONArray("replies");
        items.put(new JSONObject().put("text", c.getString("text")).put("textType", c.optInt("textType"))
            .put("pinned", c.optBoolean("pinned")).put("up", c.getString("up")).put("date", c.optString("date"))
            .put("likes", c.optInt("likes")).put("hearted", c.optBoolean("hearted"))
            .put("replies", rs == null ? "" : "r:" + vid + ":" + i + ":0").put("replyCount", rs == null ? 0 : rs.length()));
      }
      String next = from + PAGE < cs.length() ? prefix + ":" + (from + PAGE) : "";
      return new JSONObject().put("items", items).put("next", next);
    }
  }
}
