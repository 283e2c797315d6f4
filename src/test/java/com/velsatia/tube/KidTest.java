/*
 * Tests KidLock's child mode through MainActivity's page bridge: a used-up daily limit stopping
 * music with a toast, a wrong PIN changing nothing, a grant fetched from a link server lifting the
 * block, and a blocked word skipping a song and logging it. Setup stores the hash of PIN and sets
 * a one-minute limit with no night window. Tests then count time with KidLock.tick and call
 * page.kid with lock before queuing songs.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.common.Player;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.LinkServer;
import com.velsatia.tube.stubs.VideoSite;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KidTest {
  static final String PIN = "2468";
  ActivityController<MainActivity> ctl;
  MainActivity act;
  MainActivity.Bridge page;

  @BeforeClass public static void startSite() throws Exception { VideoSite.start(); }

  @Before public void start() throws Exception {
    DeviceCodecs.install();
    ctl = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    act = ctl.get();
    AppHost.startServices();
    page = (MainActivity.Bridge) Shadows.shadowOf(act.web).getJavascriptInterface("Tube");
    // Writes the PIN's hash straight into KidLock's preferences, so setCfg can check the PIN.
    KidLock.p(act).edit().putString("hash", KidLock.hash(PIN)).apply();
    // No night window, so the time of day plays no part.
    assertEquals("true", page.kid("setCfg", PIN, "{\"limitMin\":1,\"sleepFrom\":0,\"sleepTo\":0}"));
  }

  @After public void stop() { ctl.destroy(); AppHost.reset(); }

  /**
   * Queue entry JSON with t set to v and the watch url of that id.
   */
  static String song(String id) throws Exception {
    return new JSONObject().put("t", "v").put("url", "https://www.youtube.com/watch?v=" + id).toString();
  }

  @Test public void lockedPhonePastItsLimitStopsMusicWithTheReason() throws Exception {
    // A tick of 60 puts the locked phone past the one-minute limit.
    KidLock.tick(act, 60);
    page.kid("lock", "", "");
    page.playQueue("[" + song("mpSpringRn1") + "]", 0, false);
    // Waits until the latest toast equals blockReason; the player must then not be set to play,
    // and a later play command must not change that.
    assertTrue(AppHost.runUntil(() -> KidLock.blockReason(act).equals(ShadowToast.getTextOfLatestToast()), 10000));
    assertEquals("오늘 들을 시간을 다 썼어요 ⏰ 내일 또 들어요", ShadowToast.getTextOfLatestToast());
    assertFalse(PlaybackService.I.player.getPlayWhenReady());
    page.cmd("play", 0);
    AppHost.idle(500);
    assertFalse(PlaybackService.I.player.getPlayWhenReady());
  }

  @Test public void wrongPinChangesNothing() throws Exception {
    page.kid("lock", "", "");
    // With the wrong PIN each guarded action answers false, and readLog answers null; the config
    // must still be locked with the setup limit of 1 and no bonus, and the original PIN must still
    // check.
    assertEquals("false", page.kid("unlock", "1111", ""));
    assertEquals("false", page.kid("setCfg", "1111", "{\"limitMin\":600}"));
    assertEquals("false", page.kid("change", "1111", "9999"));
    assertEquals("false", page.kid("bonus", "1111", "30"));
    assertEquals("null", page.kid("readLog", "1111", ""));
    JSONObject cfg = new JSONObject(page.kid("cfg", "", ""));
    assertTrue(cfg.getBoolean("locked"));
    assertEquals(1, cfg.getInt("limitMin"));
    assertEquals(0, cfg.getInt("bonusMin"));
    assertTrue(KidLock.check(act, PIN));
  }

  @Test public void grantSyncedFromTheLinkLetsMusicPlayPastTheLimit() throws Exception {
    LinkServer link = new LinkServer();
    try {
      // Posts a grant of 30 for music under code fox7 to the link server before the phone is
      // linked.
      HttpURLConnection h = (HttpURLConnection) new URL(link.base() + "/link/fox7/grant").openConnection();
      h.setDoOutput(true);
      try (OutputStream o = h.getOutputStream()) { o.write("{\"music\":30,\"nick\":\"Mom\"}".getBytes()); }
      assertEquals(200, h.getResponseCode());
      KidLock.tick(act, 120);
      page.kid("lock", "", "");
      assertTrue(KidLock.blockReason(act) != null);
      // Linking with the PIN, code and server must fetch the grant, which clears blockReason so
      // the queued song plays.
      assertEquals("true", page.kid("link", PIN, new JSONObject().put("code", "fox7").put("server", link.base()).toString()));
      assertTrue(AppHost.runUntil(() -> KidLock.musicGranted(act), 10000));
      assertEquals(null, KidLock.blockReason(act));
      page.playQueue("[" + song("mpCityLigh2") + "]", 0, false);
      assertTrue(AppHost.runUntil(PlaybackService.I.player::isPlaying, 30000));
    } finally { link.stop(); }
  }

  @Test public void blockedWordInATitleSkipsThatSongAndLogsIt() throws Exception {
    // A limit of 0 with the word night: the first song is skipped, the second plays, and the log
    // names the skipped song and the matching word.
    page.kid("setCfg", PIN, "{\"limitMin\":0,\"words\":\"night\"}");
    page.kid("lock", "", "");
    page.playQueue("[" + song("mpNightDri3") + "," + song("mpSpringRn1") + "]", 0, false);
    assertTrue(AppHost.runUntil(() -> PlaybackService.I.current != null, 30000));
    assertEquals("Spring Rain", PlaybackService.I.current.getString("name"));
    JSONArray log = new JSONArray(page.kid("readLog", PIN, ""));
    assertEquals("Night Drive", log.getJSONObject(0).getString("name"));
    assertEquals("night", log.getJSONObject(0).getString("skip"));
  }
}
