package com.velsatia.tube;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * The program's start: the main page (assets/index.html) in a WebView with the shared player
 * above it. The page reaches Java through the "Tube" bridge, which hands each call to the class
 * that does the work; Java reaches the page through {@link #event}.
 */
public class MainActivity extends Activity {
  /** The app's screen is not visible (a video played now reopens it). */
  static volatile boolean uiHidden = true;
  /** Background play allowed (the settings route's switch). */
  static volatile boolean bgOk;

  final Handler ui = new Handler(Looper.getMainLooper());
  FrameLayout stage;
  WebView web;
  PlayerView pv;
  boolean inPip, streamPip, full;
  /** The page's mini-player slot {x, y, w, h} in dp, or null. */
  float[] miniRect;
  ShortsScreen shorts;
  StreamScreen streamScr;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    bgOk = getSharedPreferences("tube", MODE_PRIVATE).getBoolean("bgOk", false);
    stage = new FrameLayout(this);
    stage.setBackgroundColor(Color.BLACK);
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    web.addJavascriptInterface(new Bridge(), "Tube");
    stage.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    pv = new PlayerView(this);
    pv.setVisibility(View.GONE);
    stage.addView(pv, new FrameLayout.LayoutParams(MATCH_PARENT, (int) (getResources().getDisplayMetrics().widthPixels * 9 / 16f)));
    stage.addOnLayoutChangeListener((v, l, t, r, bo, ol, ot, or, ob) -> {
      if (r - l == or - ol && bo - t == ob - ot) return;   // the overlays follow size changes
      if (shorts != null) shorts.layout();
      if (streamScr != null) streamScr.layout();
    });
    setContentView(stage);
    try { startService(new Intent(this, PlaybackService.class)); } catch (Exception ignored) {}
    ui.post(attach);
    getSystemService(DisplayManager.class).registerDisplayListener(tvDisplay, ui);
    String route = getIntent().getStringExtra("open");
    web.loadUrl("file:///android_asset/index.html" + (route != null && route.startsWith("#") ? route : ""));
    if (getIntent().getBooleanExtra("resumePlay", false)) resumePlay();
    DownloadService.onChange = () -> event("downloads", "null");
  }

  /** Hands the service's player to the PlayerView once the service is up. */
  final Runnable attach = new Runnable() { public void run() {
    PlaybackService ps = PlaybackService.I;
    if (ps == null) { ui.postDelayed(this, 300); return; }
    if (pv.getPlayer() != ps.player) pv.setPlayer(ps.player);
    PlaybackService.onQueue = () -> event("queue", "null");
    PlaybackService.onQuality = () -> event("quality", JSONObject.quote(ps.currentQuality));
    fill();
  }};

  /** A presentation display (a TV on a cable or screen mirroring) came or went. */
  final DisplayManager.DisplayListener tvDisplay = new DisplayManager.DisplayListener() {
    public void onDisplayAdded(int id) { fill(); }
    public void onDisplayRemoved(int id) { fill(); }
    public void onDisplayChanged(int id) {}
  };

  /** The player shows on a presentation display while one is there (TvFill), else here. */
  void fill() {
    android.view.Display d = TvFill.find(this);
    PlaybackService ps = PlaybackService.I;
    if (d != null && ps != null) TvFill.show(this, d, ps.player);
    else if (d == null) TvFill.hide(pv);
  }

  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    setIntent(i);
    String route = i.getStringExtra("open");
    if (route != null) event("open", JSONObject.quote(route));
    if (i.getBooleanExtra("resumePlay", false)) resumePlay();
  }

  /** A controller played video while the screen was hidden: show it on the watch route. */
  void resumePlay() {
    PlaybackService ps = PlaybackService.I;
    if (ps == null || ps.current == null) return;
    event("open", JSONObject.quote("#/watch?url=" + Uri.encode(ps.current.optString("url"))));
    ps.player.play();
  }

  @Override protected void onStart() { super.onStart(); uiHidden = false; if (shorts != null) shorts.onStart(); }

  @Override protected void onStop() {
    uiHidden = true;
    if (shorts != null) shorts.onStop();
    PlaybackService ps = PlaybackService.I;
    // Video stops with the screen unless background play is on; music goes on.
    if (ps != null && !bgOk && !inPip && !ps.music && !ps.audioOnly && !isChangingConfigurations()) ps.player.pause();
    super.onStop();
  }

  @Override protected void onDestroy() {
    ui.removeCallbacks(attach);
    getSystemService(DisplayManager.class).unregisterDisplayListener(tvDisplay);
    TvFill.hide(null);
    // The services outlive this screen: their callbacks must not reach its page once it is gone.
    DownloadService.onChange = null;
    PlaybackService.onQueue = null;
    PlaybackService.onQuality = null;
    if (streamScr != null) streamScr.destroy();
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    if (shorts != null && shorts.back()) return;
    if (streamScr != null && streamScr.back()) return;
    if (streamScr != null && streamScr.state == StreamScreen.SHOWN) streamScr.leave();
    if (web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  /** The streaming overlay, made on first use with the site's home (setting "streamHome"). */
  StreamScreen streamScreen() {
    if (streamScr == null) streamScr = new StreamScreen(this, getSharedPreferences("tube", MODE_PRIVATE).getString("streamHome", null));
    return streamScr;
  }

  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    ShortsScreen s = shorts;
    if (s != null) s.preTouch(ev);
    boolean r = super.dispatchTouchEvent(ev);
    if (s != null) s.postTouch(ev);
    return r;
  }

  void toast(String s) { ui.post(() -> Toast.makeText(this, s, Toast.LENGTH_SHORT).show()); }

  /** Calls the page's handler: tubeEvent(name, arg), arg being JSON text. Any thread. */
  void event(String name, String jsonArg) {
    String js = "window.tubeEvent&&tubeEvent(" + JSONObject.quote(name) + "," + (jsonArg == null ? "null" : jsonArg) + ")";
    ui.post(() -> web.evaluateJavascript(js, null));
  }

  /** The overlay's video started: the shared player gives way. */
  void streamStarted() { PlaybackService ps = PlaybackService.I; if (ps != null) ps.player.pause(); }

  /** The overlay asked for picture-in-picture of its video. */
  void streamPipNow() {
    streamPip = true;
    try { enterPictureInPictureMode(new PictureInPictureParams.Builder().build()); } catch (Exception e) { streamPip = false; }
  }

  /** Shorts changed what picture-in-picture should show. */
  void updatePip() {
    try {
      if (shorts != null && shorts.pipOk()) setPictureInPictureParams(shorts.pipParams());
    } catch (Exception ignored) {}
  }

  void shortsClosed(ShortsScreen s) { if (shorts == s) shorts = null; event("shorts", "null"); }

  @Override protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    PlaybackService ps = PlaybackService.I;
    boolean video = ps != null && ps.player.isPlaying() && !ps.music && !ps.audioOnly;
    try {
      if (shorts != null && shorts.pipOk()) enterPictureInPictureMode(shorts.pipParams());
      else if (streamScr != null && streamScr.owns()) streamPipNow();
      else if (video) enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    } catch (Exception ignored) {}
  }

  @Override public void onPictureInPictureModeChanged(boolean pip, Configuration c) {
    super.onPictureInPictureModeChanged(pip, c);
    inPip = pip;
    if (!pip) streamPip = false;
    if (shorts != null) shorts.onPip(pip);
    if (streamScr != null) streamScr.onPip(pip);
    event("pip", String.valueOf(pip));
  }

  PlaybackService ps() { return PlaybackService.I; }

  /** The page's bridge. Runs on the WebView's bridge thread; player calls go to the UI thread. */
  final class Bridge {
    @JavascriptInterface public String engine(String cmd, String argsJson) {
      try {
        JSONArray ja = new JSONArray(argsJson);
        String[] a = new String[ja.length()];
        for (int i = 0; i < a.length; i++) a[i] = ja.optString(i);
        return EngineHost.call(MainActivity.this, cmd, a);
      } catch (Exception e) { return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"; }
    }

    /** Plays a watch url at most maxH high; answers the stream (name, chapters, related…). */
    @JavascriptInterface public String watch(String url, int maxH) {
      PlaybackService ps = ps();
      if (ps == null) return "{\"error\":\"플레이어가 아직 없어요\"}";
      JSONObject cur = ps.current;
      if (cur != null && url.equals(cur.optString("url"))) return cur.toString();
      String r = StreamCache.get(MainActivity.this, url);
      try {
        JSONObject st = new JSONObject(r);
        if (st.has("error")) return r;
        long at = CarLib.resumeAt(MainActivity.this, url);
        ui.post(() -> {
          String err = ps.loadWatch(st, maxH, at, true);
          if (err != null) { toast(err); return; }
          TubeSubs.reload();
          AutoLib.addVideoHist(MainActivity.this, st);
          pv.setVisibility(View.VISIBLE);
        });
        return r;
      } catch (Exception e) { return "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}"; }
    }

    /** Another height for the playing video, from where it is. */
    @JavascriptInterface public void quality(int maxH) {
      ui.post(() -> { PlaybackService ps = ps(); if (ps != null && ps.current != null)
        ps.loadWatch(ps.current, maxH, ps.player.getCurrentPosition(), false); });
    }

    /** Plays a list as a queue (music mode), radio extending it at its end. */
    @JavascriptInterface public void playQueue(String json, int start, boolean radio) {
      ui.post(() -> { try { ps().playQueue(new JSONArray(json), start, radio, false); } catch (Exception e) { toast("못 틀었어요"); } });
    }

    /** play, pause, seek (ms), next, prev, jump (index), stop. */
    @JavascriptInterface public void cmd(String c, long v) {
      ui.post(() -> {
        PlaybackService ps = ps();
        if (ps == null) return;
        switch (c) {
          case "play": ps.forSession.play(); break;
          case "pause": ps.player.pause(); break;
          case "seek": ps.player.seekTo(v); break;
          case "next": ps.next(); break;
          case "prev": ps.prev(); break;
          case "jump": ps.jump((int) v); break;
          case "stop": ps.stopAll(); pv.setVisibility(View.GONE); break;
        }
      });
    }

    /** What plays now: {url, name, up, pos, dur, playing, quality, music, qi, queue}. */
    @JavascriptInterface public String now() {
      PlaybackService ps = ps();
      if (ps == null) return "null";
      Object[] r = new Object[1];
      java.util.concurrent.CountDownLatch l = new java.util.concurrent.CountDownLatch(1);
      ui.post(() -> {
        try {
          JSONObject cur = ps.current;
          r[0] = new JSONObject().put("url", cur == null ? "" : cur.optString("url"))
              .put("name", cur == null ? "" : cur.optString("name")).put("up", cur == null ? "" : cur.optString("up"))
              .put("pos", ps.player.getCurrentPosition()).put("dur", ps.player.getDuration())
              .put("playing", ps.player.isPlaying()).put("ready", ps.player.getPlaybackState() == Player.STATE_READY)
              .put("quality", ps.currentQuality).put("music", ps.music).put("qi", ps.qi).put("queue", ps.queue);
        } catch (Exception ignored) {} finally { l.countDown(); }
      });
      try { l.await(2, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
      return String.valueOf(r[0]);
    }

    /** Subtitle settings: on, track, ko, delay, size (TubeSubs' preferences). */
    @JavascriptInterface public void subs(String key, String v) {
      switch (key) {
        case "on": TubeSubs.setEnabled(MainActivity.this, Boolean.parseBoolean(v)); break;
        case "track": TubeSubs.setTrackPref(MainActivity.this, Integer.parseInt(v)); break;
        case "ko": TubeSubs.setForceKo(MainActivity.this, Boolean.parseBoolean(v)); break;
        case "delay": TubeSubs.setDelayMs(MainActivity.this, Long.parseLong(v)); break;
        case "size": TubeSubs.setSizeSp(MainActivity.this, Integer.parseInt(v)); break;
      }
    }

    /** The track choices and the subtitle cue at posMs of the playing video. */
    @JavascriptInterface public String cue(long posMs) {
      PlaybackService ps = ps();
      JSONObject cur = ps == null ? null : ps.current;
      try {
        return new JSONObject().put("on", TubeSubs.isEnabled(MainActivity.this))
            .put("choices", new JSONArray(TubeSubs.trackChoices(cur)))
            .put("label", TubeSubs.getActiveLabel(MainActivity.this))
            .put("text", TubeSubs.cueAt(MainActivity.this, cur, posMs)).toString();
      } catch (Exception e) { return "{}"; }
    }

    /** The playing song's lyrics (PlaybackService.lyricsJson) with the line at posMs. */
    @JavascriptInterface public String lyrics(long posMs) {
      PlaybackService ps = ps();
      if (ps == null) return "{\"st\":\"none\"}";
      try {
        JSONObject l = new JSONObject(ps.lyricsJson());
        JSONArray lines = l.optJSONArray("lines");
        int i = lines == null ? -1 : Lyrics.lineAt(lines, posMs);
        return l.put("line", i < 0 ? "" : lines.optJSONArray(i).optString(1)).toString();
      } catch (Exception e) { return "{\"st\":\"none\"}"; }
    }

    /** Lists the page hands to the car (hist, feed, recs, subs, albums). */
    @JavascriptInterface public void put(String key, String json) { CarLib.put(MainActivity.this, key, json); }

    /** Positions the car saved, taken once. */
    @JavascriptInterface public String takePos() { return CarLib.takePos(MainActivity.this); }

    /** The page's music history, for the car's first start. */
    @JavascriptInterface public void setHist(String json) { AutoLib.setHist(MainActivity.this, json); }

    /** The page's mini-player slot in dp, or empty for none. */
    @JavascriptInterface public void miniRect(String json) {
      ui.post(() -> {
        try { JSONArray a = new JSONArray(json);
          miniRect = new float[]{(float) a.getDouble(0), (float) a.getDouble(1), (float) a.getDouble(2), (float) a.getDouble(3)};
        } catch (Exception e) { miniRect = null; }
        if (streamScr != null) streamScr.layout();
      });
    }

    /**
     * The child lock's settings calls with the parent's PIN (KidLock): cfg, lock, unlock,
     * change (arg: new PIN), setCfg (arg: JSON), bonus (arg: minutes), sleepOff, readLog,
     * clearLog, and link (arg: {code, server}) to link this phone as a child for KidLink.
     */
    @JavascriptInterface public String kid(String action, String pin, String arg) {
      MainActivity c = MainActivity.this;
      try {
        switch (action) {
          case "cfg": return KidLock.cfg(c).toString();
          case "lock": KidLock.lock(c); return "true";
          case "unlock": return String.valueOf(KidLock.unlock(c, pin));
          case "change": return String.valueOf(KidLock.change(c, pin, arg));
          case "setCfg": return String.valueOf(KidLock.setCfg(c, pin, new JSONObject(arg)));
          case "bonus": return String.valueOf(KidLock.bonus(c, pin, Integer.parseInt(arg)));
          case "sleepOff": return String.valueOf(KidLock.sleepOffToday(c, pin));
          case "readLog": return String.valueOf(KidLock.readLog(c, pin));
          case "clearLog": return String.valueOf(KidLock.clearLog(c, pin));
          case "link": {
            if (!KidLock.admin(c, pin)) return "false";
            JSONObject l = new JSONObject(arg);
            KidLock.p(c).edit().putString("role", "kid").putString("link", l.getString("code"))
                .putString("server", l.getString("server")).apply();
            new Thread(() -> KidLink.sync(c, true)).start();
            return "true";
          }
        }
      } catch (Exception e) { return "false"; }
      return "false";
    }

    /** The streaming overlay: open (the #/stream route), leave, close, toggle (play/pause), home. */
    @JavascriptInterface public void stream(String cmd) {
      ui.post(() -> {
        StreamScreen s = streamScreen();
        switch (cmd) {
          case "open": s.open(null); break;
          case "leave": s.leave(); break;
          case "close": s.close(); break;
          case "toggle": s.toggle(); break;
          case "home": s.home(); break;
        }
      });
    }

    /**
     * Subscribes to a channel (on) or drops it: the list in prefs "subs" (which SubsJob checks),
     * the car's "subs" list, and the job's schedule. Answers the new list.
     */
    @JavascriptInterface public String subscribe(String url, String name, boolean on) {
      MainActivity c = MainActivity.this;
      synchronized (SubsJob.class) {
        try {
          JSONArray a = new JSONArray(SubsJob.p(c).getString("list", "[]")), out = new JSONArray();
          for (int i = 0; i < a.length(); i++) if (!url.equals(a.getJSONObject(i).optString("url"))) out.put(a.get(i));
          if (on) out.put(new JSONObject().put("url", url).put("name", name));
          SubsJob.p(c).edit().putString("list", out.toString()).apply();
          CarLib.put(c, "subs", out.toString());
          SubsJob.schedule(c);
          return out.toString();
        } catch (Exception e) { return "[]"; }
      }
    }

    /** The subscriptions and the new-upload notification switch: {list, notify}. */
    @JavascriptInterface public String subs() {
      return "{\"list\":" + SubsJob.p(MainActivity.this).getString("list", "[]")
          + ",\"notify\":" + SubsJob.p(MainActivity.this).getBoolean("notify", true) + "}";
    }

    /** The settings route's new-upload notification switch: schedules or cancels the job. */
    @JavascriptInterface public void subsNotify(boolean on) {
      SubsJob.p(MainActivity.this).edit().putBoolean("notify", on).apply();
      SubsJob.schedule(MainActivity.this);
    }

    /** The subscriptions feed was seen: the waiting notification goes. */
    @JavascriptInterface public void clearPending() { SubsJob.clearPending(MainActivity.this); }

    /** Opens the shorts viewer on a list of shorts at the tapped one. */
    @JavascriptInterface public void shorts(String json, int index) {
      ui.post(() -> {
        try {
          if (shorts != null) shorts.close();
          shorts = new ShortsScreen(MainActivity.this, new JSONArray(json), index);
          shorts.layout();
        } catch (Exception e) { toast("쇼츠를 못 열었어요"); }
      });
    }

    /**
     * The popup player over other apps with the shared player, its prev/next on the queue; without
     * the overlay permission it asks for it first.
     */
    @JavascriptInterface public void popup() {
      ui.post(() -> {
        PlaybackService ps = ps();
        if (ps == null) return;
        if (!FloatWin.can(MainActivity.this)) {
          startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
          return;
        }
        FloatWin.nav = ps.forSession;
        FloatWin.show(MainActivity.this, ps.player);
      });
    }

    /** The settings route's background-play switch. */
    @JavascriptInterface public void bgPlay(boolean on) {
      bgOk = on;
      getSharedPreferences("tube", MODE_PRIVATE).edit().putBoolean("bgOk", on).apply();
    }

    /** The route the page shows; the player shows on the watch route. */
    @JavascriptInterface public void route(String r) {
      ui.post(() -> pv.setVisibility(r.startsWith("#/watch") && ps() != null && ps().current != null ? View.VISIBLE : View.GONE));
    }

    /**
     * The watch page's TV button: the TV picker for the playing stream (the phone pauses once the
     * TV plays), or the remote menu while a TV session runs; "continue on the phone" resumes the
     * shared player at the TV's position.
     */
    @JavascriptInterface public void tv() {
      ui.post(() -> {
        PlaybackService ps = ps();
        if (ps == null) return;
        TvCast.pick(MainActivity.this, () -> TvCast.fromStream(ps.current, ps.player.getCurrentPosition(), ps.player::pause),
            at -> { ps.player.seekTo(at); ps.forSession.play(); });
      });
    }

    /** The settings route's TV log (TvLog), and its clear button. */
    @JavascriptInterface public String tvLog() { return TvLog.dump(); }

    @JavascriptInterface public void tvLogClear() { TvLog.clear(); }

    /** Downloads the playing video (its stream answer): kind "video" at most h high, or "audio". Answers the id, or "". */
    @JavascriptInterface public String download(String kind, int h) {
      PlaybackService ps = ps();
      if (ps == null || ps.current == null) return "";
      try { return DownloadService.add(MainActivity.this, ps.current, kind, h); } catch (Exception e) { toast("못 받았어요"); return ""; }
    }

    /** The downloads (DownloadService.list): id, name, up, thumb, kind, state, progress, uri, err. */
    @JavascriptInterface public String downloads() { return DownloadService.list(MainActivity.this).toString(); }

    @JavascriptInterface public void removeDownload(String id, boolean deleteFile) { DownloadService.remove(MainActivity.this, id, deleteFile); }

    /** Plays a finished download from its saved file and shows the player. */
    @JavascriptInterface public void playDownload(String id) {
      JSONObject o = DownloadService.find(DownloadService.list(MainActivity.this), id);
      if (o == null || o.optString("uri").isEmpty()) return;
      ui.post(() -> {
        PlaybackService ps = ps();
        try { if (ps != null && ps.load(o.put("localUri", o.optString("uri")), 0, 0) == null) pv.setVisibility(View.VISIBLE); } catch (Exception e) { toast("못 틀었어요"); }
      });
    }
  }
}
