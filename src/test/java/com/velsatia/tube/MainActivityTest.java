package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.common.Player;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.VideoSite;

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
    JSONArray items = new JSONObject(page.engine("search", "[\"noodles\",\"videos\"]")).getJSONArray("items");
    assertEquals("Hand-pulled noodles in ten minutes", items.getJSONObject(0).getString("name"));
    assertTrue(new JSONObject(page.engine("search", "[\"  \",\"videos\"]")).has("error"));
  }

  @Test public void watchPlaysThroughTheAppsDataSource() throws Exception {
    String url = "https://www.youtube.com/watch?v=klNoodles01";
    assertEquals(url, new JSONObject(page.watch(url, 720)).getString("url"));
    Player p = PlaybackService.I.player;
    assertTrue(AppHost.runUntil(() -> p.getPlaybackState() == Player.STATE_READY && p.getCurrentPosition() > 500, 30000));
    assertTrue(p.getPlayWhenReady());
    assertEquals(p, act.pv.getPlayer());
    assertEquals(url, PlaybackService.I.current.getString("url"));
  }

  @Test public void openExtraReachesThePage() throws Exception {
    ShadowWebView web = Shadows.shadowOf(act.web);
    assertTrue(web.getLastLoadedUrl().endsWith("index.html#/library"));
    ctl.newIntent(new Intent().putExtra("open", "#/?c=subs"));
    Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(web.getLastEvaluatedJavascript().contains("tubeEvent(\"open\"," + JSONObject.quote("#/?c=subs") + ")"));
  }
}
