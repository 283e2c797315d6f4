/*
 * Exercises CarVideoActivity on a HeadUnit started for CarVideoService: the drawer's popular and
 * search tabs, the HUD's hide delay, Hangul jamo typing, library history lengths, search answers
 * that arrive out of order, and the car unplugging. Views are found by their shown text and
 * clicked like taps. List contents are read from act.listItems, and PlaybackService.I is read for
 * the playing queue. Waits go through AppHost.runUntil; holdPlaying pauses the player's looper so
 * the clock can be stepped without playback stalling.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.HeadUnit;
import com.velsatia.tube.stubs.VideoSite;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CarVideoTest {
  /**
   * Kept from startSite so a test can add a video to the catalogue with upload.
   */
  static VideoSite site;
  HeadUnit car;
  CarVideoActivity act;

  @BeforeClass public static void startSite() throws Exception { site = VideoSite.start(); }

  @Before public void start() throws Exception {
    DeviceCodecs.install();
    car = HeadUnit.start(CarVideoService.class);
    act = (CarVideoActivity) car.car;
  }

  @After public void stop() { car.stop(); AppHost.reset(); }

  /** Taps the shown view with that text. */
  void click(String text) { View v = find(car.view(), text); assertNotNull(text, v); v.performClick(); }

  /**
   * Depth-first search that returns the first shown TextView whose text equals the given string;
   * hidden views are skipped, so a label inside a closed panel does not match.
   */
  static View find(View v, String text) {
    if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      View f = find(((ViewGroup) v).getChildAt(i), text);
      if (f != null) return f;
    }
    return null;
  }

  /** Plays the second row of the drawer's popular tab; answers the row. */
  JSONObject playPopular() throws Exception {
    // Opens the drawer's list tab, then the popular tab, waits for at least two rows and clicks
    // position 1; the row is read back only after playback starts.
    click("📋 목록·검색");
    click("🔥 인기");
    assertTrue(AppHost.runUntil(() -> act.listItems.length() > 1, 10000));
    act.listV.performItemClick(null, 1, 1);
    Player p = PlaybackService.I.player;
    assertTrue(AppHost.runUntil(p::isPlaying, 30000));
    return act.listItems.getJSONObject(1);
  }

  @Test public void popularTabListsTheSitesTrendingVideosAndARowPlaysTheListAsAQueue() throws Exception {
    JSONObject row = playPopular();
    // The list must equal the engine's Trending kiosk url by url in the same order, and the whole
    // list becomes the queue.
    JSONArray trending = new JSONObject(EngineHost.call(act, "kiosk", "Trending")).getJSONArray("items");
    assertEquals(trending.length(), act.listItems.length());
    for (int i = 0; i < trending.length(); i++)
      assertEquals(trending.getJSONObject(i).getString("url"), act.listItems.getJSONObject(i).getString("url"));
    PlaybackService ps = PlaybackService.I;
    assertEquals(row.getString("url"), ps.current.getString("url"));
    assertEquals(trending.length(), ps.queue.length());
    assertTrue(ps.carVideo);
    assertTrue(AppHost.runUntil(() -> act.attachedPs == ps, 5000));   // the next tick attaches it
  }

  /** Holds the player's thread while it plays, so the host's steps of the clock can't stall it. */
  ShadowLooper holdPlaying() throws Exception {
    // Waits until playing, pauses the playback looper and drains the main looper; if playback
    // survived that, the paused looper is returned, otherwise it is resumed and the wait starts
    // again. The caller must unPause it.
    Player p = PlaybackService.I.player;
    ShadowLooper t = Shadows.shadowOf(PlaybackService.I.player.getPlaybackLooper());
    while (true) {
      assertTrue(AppHost.runUntil(p::isPlaying, 30000));
      t.pause();
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      if (p.isPlaying()) return t;
      t.unPause();
    }
  }

  @Test public void hudHidesAfterItsDelayAndShowsOnTap() throws Exception {
    // The tick attaches the player before a row is picked, as it does long before a driver can pick one.
    assertTrue(AppHost.runUntil(() -> act.attachedPs != null && act.attachedPs == PlaybackService.I, 5000));
    playPopular();
    ShadowLooper player = holdPlaying();
    try {
      long t0 = SystemClock.uptimeMillis();
      // The HUD must hide between 3.8 s and 4.4 s after the player is held, measured on the
      // Robolectric uptime clock that runUntil steps.
      assertTrue(AppHost.runUntil(() -> act.hud.getVisibility() == View.GONE, 30000));
      long hidAfter = SystemClock.uptimeMillis() - t0;
      assertTrue("hid after " + hidAfter + " ms", hidAfter > 3800 && hidAfter < 4400);
      // A drag that starts and ends at 400,300 acts as a tap and must show the HUD at once.
      car.drag(400, 300, 400, 300);
      assertEquals(View.VISIBLE, act.hud.getVisibility());
    } finally {
      // Releases the player's looper even when an assertion fails.
      player.unPause();
    }
  }

  @Test public void typedHangulJamoComposeIntoSyllablesAndSearch() throws Exception {
    // Adds one video with this title to the catalogue, so the search has a single match.
    site.upload("UCkitchenlab0000000004", "한강 라면 끓이기", "Howto & Style");
    click("📋 목록·검색");
    act.searchIn.performClick();
    // Each character is tapped as its own key, and a space taps the key labelled 띄어쓰기.
    for (String k : "ㅎㅏㄴㄱㅏㅇ ㄹㅏㅁㅕㄴ".split("")) click(k.equals(" ") ? "띄어쓰기" : k);
    // The field must hold the composed syllables, not the separate jamo that were tapped.
    assertEquals("한강 라면", act.searchIn.getText().toString());
    click("✅ 검색·적용");
    assertTrue(AppHost.runUntil(() -> act.listItems.length() > 0, 10000));
    assertEquals(1, act.listItems.length());
    assertEquals("한강 라면 끓이기", act.listItems.getJSONObject(0).getString("name"));
  }

  @Test public void libraryHistoryGivesASavedShortClipsLengthInSeconds() throws Exception {
    // The tick saves the player's position and length in ms, here of a 15 s short.
    CarLib.savePos(act, new JSONObject().put("url", "https://www.youtube.com/watch?v=shFlipPan01").put("name", "Pancake flip #shorts"), 5000, 15000);
    // Tab 8 is opened directly, and the saved clip is the last row of its list.
    act.showNewTab(8);
    JSONObject row = act.listItems.getJSONObject(act.listItems.length() - 1);
    assertEquals("Pancake flip #shorts", row.getString("name"));
    assertEquals(15, row.getLong("dur"));
  }

  @Test public void anOlderSearchAnsweringLastLeavesTheNewerResults() throws Exception {
    // The pool answers the newer search first, as when the older one is slower.
    ThreadPoolExecutor lifo = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>() {
      @Override public boolean offer(Runnable r) { return offerFirst(r); }
    });
    CountDownLatch gate = new CountDownLatch(1);
    // The gate task holds the only thread, so both searches wait behind it; once it is released,
    // the drive search runs before the paper search.
    lifo.execute(() -> { try { gate.await(); } catch (InterruptedException ignored) {} });
    Field pool = CarVideoActivity.class.getDeclaredField("pool");
    pool.setAccessible(true);
    pool.set(act, lifo);
    act.doSearch("paper");
    act.doSearch("drive");
    gate.countDown();
    // Three completed tasks are the gate and the two searches; the paper answer arrives last, yet
    // the list must still show only Night Drive.
    assertTrue(AppHost.runUntil(() -> lifo.getCompletedTaskCount() == 3, 10000));
    assertEquals(1, act.listItems.length());
    assertEquals("Night Drive", act.listItems.getJSONObject(0).getString("name"));
  }

  @Test public void carGoingAwayStopsTheTickAndDetachesThePlayer() throws Exception {
    assertTrue(AppHost.runUntil(() -> act.attachedPs != null, 5000));
    // After the unplug, 400 ms of idle must leave CarLink disconnected, the tick no longer posted
    // on ui and the player detached; a further second shows the player was not attached again.
    car.unplug();
    AppHost.idle(400);
    assertFalse(CarLink.connected);
    assertFalse(act.ui.hasCallbacks(act.tick));
    assertNull(act.attachedPs);
    AppHost.idle(1000);
    assertNull(act.attachedPs);
  }
}
