/*
 * Tests MainActivity's page bridge, the "Tube" JavaScript interface: engine search, playback
 * started by watch and shown in the activity's player view, a quality change while playing, and
 * the open extra passed on to the page. The activity starts with open set to #/library and the
 * services started. Page calls reach PlaybackService, and results are read from the JSON the
 * bridge returns or from the JavaScript the web view evaluated.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.common.Player;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.VideoSite;

import java.util.concurrent.FutureTask;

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
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  ActivityController<MainActivity> ctl;
  MainActivity act;
  MainActivity.Bridge page;

  @BeforeClass public static void startSite() throws Exception { VideoSite.start(); }

  @Before public void start() throws Exception {
    DeviceCodecs.install();
    ctl = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open", "#/library")).setup();
    act = ctl.get();
    AppHost.startServices();
    page = (MainActivity.Bridge) Shadows.shadowOf(act.web).getJavascriptInterface("Tube");
  }

  @After public void stop() { ctl.destroy(); AppHost.reset(); }

  @Test public void searchAnswersTheCatalogueAndRefusesAnEmptyQuery() throws Exception {
    // Engine arguments are passed as a JSON array; a blank query must come back as an object with
    // an error field.
    JSONArray items = new JSONObject(page.engine("search", "[\"noodles\",\"videos\"]")).getJSONArray("items");
    assertEquals("Hand-pulled noodles in ten minutes", items.getJSONObject(0).getString("name"));
    assertTrue(new JSONObject(page.engine("search", "[\"  \",\"videos\"]")).has("error"));
  }

  @Test public void watchPlaysThroughTheAppsDataSource() throws Exception {
    String url = "https://www.youtube.com/watch?v=klNoodles01";
    assertEquals(url, new JSONObject(page.watch(url, 720)).getString("url"));
    Player p = PlaybackService.I.player;
    // Waits for ready and more than 0.5 s played, then checks that the activity's view shows the
    // same player.
    assertTrue(AppHost.runUntil(() -> p.getPlaybackState() == Player.STATE_READY && p.getCurrentPosition() > 500, 30000));
    assertTrue(p.getPlayWhenReady());
    assertEquals(p, act.pv.getPlayer());
    assertEquals(url, PlaybackService.I.current.getString("url"));
  }

  @Test public void qualityChangeWhilePlayingReachesThePlayerAndThePage() throws Exception {
    page.watch("https://www.youtube.com/watch?v=ppSpeedrun1", 720);
    PlaybackService ps = PlaybackService.I;
    assertTrue(AppHost.runUntil(() -> ps.currentQuality.equals("720p"), 30000));
    // Asking for 360 must change both the player's video height and currentQuality.
    page.quality(360);
    assertTrue(AppHost.runUntil(() -> ps.player.getVideoFormat().height == 360 && ps.currentQuality.equals("360p"), 15000));
    FutureTask<String> now = new FutureTask<>(page::now);   // the page calls from its own thread
    new Thread(now).start();
    // runUntil keeps stepping the main looper while the other thread waits for its answer.
    assertTrue(AppHost.runUntil(now::isDone, 5000));
    assertEquals("360p", new JSONObject(now.get()).getString("quality"));
  }

  @Test public void openExtraReachesThePage() throws Exception {
    ShadowWebView web = Shadows.shadowOf(act.web);
    // The first load appends the open extra to index.html.
    assertTrue(web.getLastLoadedUrl().endsWith("index.html#/library"));
    // A later intent does not reload the page: after the main looper is drained, the page must
    // have been sent an open event with the quoted route.
    ctl.newIntent(new Intent().putExtra("open", "#/?c=subs"));
    Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(web.getLastEvaluatedJavascript().contains("tubeEvent(\"open\"," + JSONObject.quote("#/?c=subs") + ")"));
  }
}
