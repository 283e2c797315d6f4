// The start command's host (./run): starts the stand-in servers on 127.0.0.1 and the app under
// Robolectric, does what the page's script does for the route (Robolectric's WebView runs no
// script), then prints what the screen shows and saves it as target/run.png. Not a test.
package com.velsatia.tube;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.DlnaRenderer;
import com.velsatia.tube.stubs.LinkServer;
import com.velsatia.tube.stubs.LyricsService;
import com.velsatia.tube.stubs.VideoSite;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
  static final List<String> events = new ArrayList<>();

  @Test public void run() throws Exception {
    String arg = System.getProperty("run.args", "").trim();
    VideoSite site = VideoSite.start();
    LinkServer link = new LinkServer();
    LyricsService lyrics = new LyricsService();
    DlnaRenderer tv = DlnaRenderer.start("거실 TV");
    System.out.println("video site: " + site.base() + " · parent link server: " + link.base() + " · lyrics: " + lyrics.base()
        + " · TV (DLNA): " + tv.base());
    DeviceCodecs.install();
    try {
      String route = arg.isEmpty() ? "#/" : arg;
      org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("tube", 0).edit()
          .putString("streamHome", site.base() + "/craft/stream/").putString("siteBase", site.base())
          .putString("lyricsBase", lyrics.base()).putString("ssdpHost", "127.0.0.1").putInt("ssdpPort", tv.ssdpPort()).apply();
      MainActivity act = Robolectric.buildActivity(MainActivity.class,
          new Intent().putExtra("open", route)).setup().get();
      AppHost.startServices();
      Page p = new Page(act);
      p.follow(route);
      idle(act, 1500);
      print(act.getWindow().getDecorView(), "");
      System.out.println("page: " + Shadows.shadowOf(act.web).getLastLoadedUrl());
      for (String e : events) System.out.println("event: " + e);
      save(act.getWindow().getDecorView(), "target/run.png");
    } finally {
      link.stop();
      lyrics.stop();
      tv.stop();
    }
  }

  /** What the page's script does for a route, through the same bridge. */
  static final class Page {
    final MainActivity act;
    Page(MainActivity act) { this.act = act; }

    Object bridge() { return Shadows.shadowOf(act.web).getJavascriptInterface("Tube"); }

    String call(String method, Object... args) throws Exception {
      // The page's script on a device reaches only the public methods marked @JavascriptInterface,
      // but this loop picks any declared method whose name and parameter count match, and
      // setAccessible lets it call private ones too.
      for (java.lang.reflect.Method m : bridge().getClass().getDeclaredMethods())
        if (m.getName().equals(method) && m.getParameterCount() == args.length) { m.setAccessible(true); return String.valueOf(m.invoke(bridge(), args)); }
      throw new NoSuchMethodException(method);
    }

    void follow(String route) throws Exception {
      String path = route.replaceFirst("^#/", "").replaceFirst("\\?.*", "");
      String q = route.contains("?") ? route.substring(route.indexOf('?')) : "";
      String url = param(q, "url");
      call("route", route);
      switch (path) {
        case "watch": {
          JSONObject st = new JSONObject(call("watch", url, 720));
          System.out.println("watch: " + (st.has("error") ? st.optString("error") : st.optString("name") + " · " + st.optString("up")));
          Player pl = PlaybackService.I.player;
          AppHost.runUntil(() -> pl.getPlaybackState() == Player.STATE_READY && pl.getCurrentPosition() > 1000, 30000);
          System.out.println("player: state=" + pl.getPlaybackState() + " playing=" + pl.isPlaying() + " pos=" + pl.getCurrentPosition() + "ms");
          break;
        }
        case "stream":
          call("stream", "open");
          AppHost.idle(200);
          System.out.println("stream overlay: " + Shadows.shadowOf(act.streamScr.web).getLastLoadedUrl()
              + (act.streamScr.state == StreamScreen.SHOWN ? " (shown)" : " (hidden)"));
          break;
        case "channel": case "playlist": items(path, new JSONObject(call("engine", path, new JSONArray().put(url).toString()))); break;
        default:
          items("인기", new JSONObject(call("engine", "kiosk", "[\"Trending\"]")));
          items("음악", new JSONObject(call("engine", "kiosk", "[\"trending_music\"]")));
      }
    }

    static String param(String q, String k) {
      for (String kv : q.replaceFirst("^\\?", "").split("&")) if (kv.startsWith(k + "=")) return Uri.decode(kv.substring(k.length() + 1));
      return "";
    }

    static void items(String title, JSONObject r) {
      System.out.println(title + ":");
      JSONArray a = r.optJSONArray("items");
      if (a == null) System.out.println("  " + r.optString("error"));
      else for (int i = 0; i < a.length(); i++) System.out.println("  " + a.optJSONObject(i).optString("name") + " · " + a.optJSONObject(i).optString("up"));
    }
  }

  /** Lets time pass, noting each script the app sends to the page. */
  static void idle(MainActivity act, long ms) throws Exception {
    for (long t = 0; t < ms; t += 50) {
      AppHost.idle(50);
      String js = Shadows.shadowOf(act.web).getLastEvaluatedJavascript();
      if (js != null && (events.isEmpty() || !events.get(events.size() - 1).equals(js))) events.add(js);
    }
  }

  static void print(View v, String indent) {
    String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    System.out.println(indent + v.getClass().getSimpleName() + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)") + text);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
  }

  static void save(View v, String file) throws Exception {
    int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    System.out.println("saved " + file + " (" + w + "x" + h + ")");
  }
}
