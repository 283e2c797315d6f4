/*
 * Checks three playback extras through the page's JavaScript bridge: the floating popup window
 * (FloatWin), translated subtitle cues and synced lyrics. The video site and lyrics service start
 * once for the whole class. Each test builds MainActivity, points the "lyricsBase" preference at
 * the lyrics service, starts services and takes the bridge registered under the name Tube.
 * Playback runs through PlaybackService.I, and the tests poll it with AppHost.runUntil because
 * items load asynchronously. After each test the popup is hidden, the activity destroyed and
 * AppHost reset.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.LyricsService;
import com.velsatia.tube.stubs.VideoSite;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PopupSubsLyricsTest {
  /**
   * All tests share this service, so its searches counter only grows. Tests compare its value
   * before and after a call rather than checking absolute counts.
   */
  static LyricsService lyrics;
  ActivityController<MainActivity> ctl;
  MainActivity act;
  MainActivity.Bridge page;

  @BeforeClass public static void startSite() throws Exception { VideoSite.start(); lyrics = new LyricsService(); }
  @AfterClass public static void stopLyrics() { lyrics.stop(); }

  @Before public void start() throws Exception {
    DeviceCodecs.install();
    ctl = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    act = ctl.get();
    // Set before anything asks for lyrics; the last test changes this value to steer where
    // Lyrics.get sends its request.
    act.getSharedPreferences("tube", 0).edit().putString("lyricsBase", lyrics.base()).apply();
    AppHost.startServices();
    page = (MainActivity.Bridge) Shadows.shadowOf(act.web).getJavascriptInterface("Tube");
  }

  /**
   * FloatWin.I is static, so a popup left open would otherwise still be seen by the next test.
   */
  @After public void stop() { if (FloatWin.I != null) FloatWin.hide(); ctl.destroy(); AppHost.reset(); }

  static String songs(String... ids) throws Exception {
    StringBuilder b = new StringBuilder("[");
    // b.length() > 1 means something already follows the opening bracket, so a comma goes before
    // every item except the first: ids a, b give [{…a},{…b}].
    for (String id : ids) b.append(b.length() > 1 ? "," : "").append(new JSONObject().put("t", "v").put("url", "https://www.youtube.com/watch?v=" + id));
    return b.append("]").toString();
  }

  static View withIcon(View v, int res) {
    // Searches depth-first for the first ImageView whose drawable was created from res, and
    // returns null if no view matches.
    if (v instanceof ImageView && Shadows.shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      View f = withIcon(((ViewGroup) v).getChildAt(i), res);
      if (f != null) return f;
    }
    return null;
  }

  @Test public void popupOpensWithThePlayerAndItsNextMovesTheQueue() throws Exception {
    // The popup needs the overlay permission, which is granted here before it opens.
    ShadowSettings.setCanDrawOverlays(true);
    page.playQueue(songs("mpSpringRn1", "mpCityLigh2"), 0, false);
    PlaybackService ps = PlaybackService.I;
    assertTrue(AppHost.runUntil(() -> ps.current != null, 20000));
    page.popup();
    AppHost.idle(100);
    assertNotNull(FloatWin.I);
    // The popup shows the service's own player rather than a second one, so its controls move the
    // same queue.
    assertEquals(ps.player, FloatWin.I.player);
    View next = withIcon(FloatWin.I.root, androidx.media3.ui.R.drawable.exo_icon_next);
    next.performClick();
    // The queue index moves at once, but the new title only appears after the next item has
    // loaded, so the title is polled.
    assertEquals(1, ps.qi);
    assertTrue(AppHost.runUntil(() -> "City Lights".equals(ps.current.optString("name")), 20000));
  }

  @Test public void aFullWindowHeldPastTheEdgeStaysUnderTheFingerAndStashes() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    page.playQueue(songs("mpSpringRn1"), 0, false);
    assertTrue(AppHost.runUntil(() -> PlaybackService.I.current != null, 20000));
    page.popup();
    AppHost.idle(500);
    FloatWin w = FloatWin.I;
    // The finger takes the window near its left side and drags 60% of it past the right edge.
    float x = w.lp.x + 10, y = w.lp.y + w.height / 2f, dx = w.area.right - w.lp.x - w.width * 0.4f;
    long t = SystemClock.uptimeMillis();
    w.root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    w.root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
    // Records where the window sits under the finger before the wait.
    int held = w.lp.x;
    AppHost.idle(1500);   // the finger rests while the area watcher runs
    // While the finger stays down, the watcher must not pull the window back inside the area.
    assertEquals(held, w.lp.x);
    w.root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
    // Letting go with most of the window past the edge stashes it.
    assertTrue(w.stashed);
  }

  @Test public void aTrackWithKoreanTranslationOnGivesTheTranslatedCue() throws Exception {
    // The subtitle settings go in one key at a time before the video is requested.
    page.subs("on", "true");
    page.subs("track", "1");   // the English track (Korean is the first)
    page.subs("ko", "true");
    page.watch("https://www.youtube.com/watch?v=klNoodles01", 720);
    assertTrue(AppHost.runUntil(() -> PlaybackService.I.current != null, 20000));
    assertTrue(AppHost.runUntil(() -> {
      // cue(1000) asks for the cue at 1000 ms as JSON. Until a cue exists the parse can fail, and
      // a failure counts as not yet.
      try { return "[en→ko] Welcome to the kitchen".equals(new JSONObject(page.cue(1000)).getString("text")); }
      catch (Exception e) { return false; }
    }, 20000));
  }

  @Test public void musicGetsItsSyncedLineAndAMissingTitleEndsNoneWithoutRetry() throws Exception {
    page.playQueue(songs("mpSpringRn1"), 0, false);
    assertTrue(AppHost.runUntil(() -> PlaybackService.I.lyricsJson().contains("\"st\":\"ok\""), 20000));
    // 2500 ms into the song, this is the synced line.
    assertEquals("Spring is here again", new JSONObject(page.lyrics(2500)).getString("line"));

    page.playQueue(songs("mpJingle005"), 0, false);
    assertTrue(AppHost.runUntil(() -> PlaybackService.I.lyricsJson().contains("\"st\":\"none\""), 20000));
    // The search count right after the no-lyrics result.
    int asked = lyrics.searches.get();
    assertEquals("none", Lyrics.get(act, "https://www.youtube.com/watch?v=mpJingle005", "Morning jingle",
        "Mina Park - Topic", 35).getString("st"));
    // No new search was made: a "none" result for this video is kept and not asked for again.
    assertEquals(asked, lyrics.searches.get());
  }

  @Test public void lyricsTheServiceCouldNotAnswerAreAskedForAgain() throws Exception {
    int closed;
    // Opening and closing a socket on port 0 gives a free port that nothing listens on, so a
    // request to it fails.
    try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
    String url = "https://www.youtube.com/watch?v=mpSpringRn1";
    act.getSharedPreferences("tube", 0).edit().putString("lyricsBase", "http://127.0.0.1:" + closed).apply();
    assertEquals("err", Lyrics.get(act, url, "Spring Rain", "Mina Park - Topic", 212).getString("st"));
    act.getSharedPreferences("tube", 0).edit().putString("lyricsBase", lyrics.base()).apply();
    // The "err" answer was not kept: asking again with a working service reaches it and gets "ok".
    assertEquals("ok", Lyrics.get(act, url, "Spring Rain", "Mina Park - Topic", 212).getString("st"));
  }
}
