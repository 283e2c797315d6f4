/*
 * Tests StreamScreen, a second WebView overlay that the main page opens with stream("open"), and
 * its TubeApp bridge. ShadowPageWebView answers evaluated scripts: a test puts in an answer keyed
 * by a script fragment, and the screen's scripts pick it up. Setup points "streamHome" at the
 * site's stream page, starts the activity and opens the screen. Tests cover the routes handed back
 * to the page, the engine bridge, the recent list copied into preferences, casting through
 * MediaRouter, and the overlay's shown and mini layouts. stop() unselects any connected route
 * before it destroys the activity.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.mediarouter.media.MediaRouter;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.CastReceiver;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.VideoSite;

import java.util.concurrent.Callable;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class StreamScreenTest {
  static VideoSite site;
  ActivityController<MainActivity> ctl;
  MainActivity act;
  MainActivity.Bridge page;
  StreamScreen s;
  StreamScreen.Bridge tubeApp;

  @BeforeClass public static void startSite() throws Exception { site = VideoSite.start(); }

  @Before public void open() throws Exception {
    // answers is static, so entries left by the previous test are cleared first.
    ShadowPageWebView.answers.clear();
    DeviceCodecs.install();
    ctl = Robolectric.buildActivity(MainActivity.class, new Intent()).create();
    act = ctl.get();
    // The stream screen loads this URL, as the first test checks.
    act.getSharedPreferences("tube", 0).edit().putString("streamHome", site.base() + "/craft/stream/").apply();
    ctl.start().resume().visible();
    AppHost.startServices();
    page = (MainActivity.Bridge) Shadows.shadowOf(act.web).getJavascriptInterface("Tube");
    // Opens the overlay; the idle lets its creation run before s and the TubeApp bridge are read.
    page.stream("open");
    AppHost.idle(100);
    s = act.streamScr;
    tubeApp = (StreamScreen.Bridge) Shadows.shadowOf(s.web).getJavascriptInterface("TubeApp");
  }

  @After public void stop() {
    // MediaRouter's instance is shared across the whole process, so a connected route would
    // otherwise carry into the next test.
    if (TvCast.castConnected(act)) MediaRouter.getInstance(act).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
    ctl.destroy();
    AppHost.reset();
  }

  /** Picks the Chromecast's route, as the TV picker does: its Cast session starts. */
  void castSession() throws Exception {
    MediaRouter mr = MediaRouter.getInstance(act);
    // A one-slot array, because the lambda may only write to an effectively final variable.
    MediaRouter.RouteInfo[] tv = {null};
    assertTrue(AppHost.runUntil(() -> {
      // Matches the receiver by its advertised name; if several routes match, the last one wins.
      for (MediaRouter.RouteInfo r : mr.getRoutes()) if (CastReceiver.NAME.equals(r.getName())) tv[0] = r;
      return tv[0] != null;
    }, 5000));
    tv[0].select();
    assertTrue(AppHost.runUntil(() -> TvCast.castConnected(act), 5000));
  }

  /** Bridge calls come from the WebView's own thread, while the UI thread runs. */
  <T> T fromPage(Callable<T> call) throws Exception {
    FutureTask<T> t = new FutureTask<>(call);
    new Thread(t).start();
    // runUntil keeps the main looper turning while it waits, so a bridge call that waits on work
    // posted to the UI thread can finish. t.get then returns the result or rethrows the call's
    // failure.
    assertTrue(AppHost.runUntil(t::isDone, 10000));
    return t.get();
  }

  @Test public void watchOpensTheVideoInTheNativePlayer() throws Exception {
    assertEquals(site.base() + "/craft/stream/", Shadows.shadowOf(s.web).getLastLoadedUrl());
    String url = "https://www.youtube.com/watch?v=bbTrailer01";
    // The bridge's watch plays nothing itself: it hands the main page a watch route.
    fromPage(() -> { tubeApp.watch(url); return null; });
    AppHost.idle(50);
    assertTrue(Shadows.shadowOf(act.web).getLastEvaluatedJavascript()
        .contains(JSONObject.quote("#/watch?url=" + android.net.Uri.encode(url))));
    // The page then asks the native player to play the same URL.
    page.watch(url, 720);
    Player p = PlaybackService.I.player;
    assertTrue(AppHost.runUntil(() -> p.getPlaybackState() == Player.STATE_READY, 30000));
  }

  @Test public void bridgeSearchesTheEngineAndRefusesOtherCommands() throws Exception {
    JSONArray items = new JSONObject(fromPage(() -> tubeApp.engine("search", "[\"paper boats\",\"videos\"]"))).getJSONArray("items");
    assertEquals("Paper Boats - official trailer", items.getJSONObject(0).getString("name"));
    // The bridge lets search through, while a stream command comes back as an object with an error
    // key.
    assertTrue(new JSONObject(fromPage(() -> tubeApp.engine("stream", "[\"https://www.youtube.com/watch?v=bbTrailer01\"]"))).has("error"));
  }

  @Test public void recentListFromThePageLandsInStreamHist() throws Exception {
    // evaluateJavascript results come JSON-encoded, so the list's JSON text is itself quoted as a
    // string.
    ShadowPageWebView.answers.put("st_streamRecent", JSONObject.quote(
        "[{\"name\":\"Harbor Lights\",\"img\":\"x.png\",\"epLabel\":\"EP1\",\"qLabel\":\"360p\",\"pos\":3,\"dur\":6,\"href\":\"#show/harbor/1\"}]"));
    // Gives the screen's repeated page checks time to run.
    AppHost.idle(1600);
    JSONObject h = new JSONArray(act.getSharedPreferences("tube", 0).getString(StreamScreen.SHK, "[]")).getJSONObject(0);
    assertEquals("Harbor Lights", h.getString("name"));
    // The entry's ep joins epLabel and qLabel with a middle dot, and its url is streamHome plus
    // the item's href: ".../craft/stream/" + "#show/harbor/1".
    assertEquals("EP1 · 360p", h.getString("ep"));
    assertEquals(site.base() + "/craft/stream/#show/harbor/1", h.getString("url"));
  }

  @Test public void theProbeSendsTheSessionAProxiedHlsSourceAsHls() throws Exception {
    castSession();
    String src = site.base() + "/craft/stream/play?action=proxy&id=7";
    // With p set, the source must reach the receiver with the HLS MIME type even though its URL
    // has no playlist extension.
    ShadowPageWebView.answers.put("__castSrc", JSONObject.quote(new JSONObject().put("s", src).put("p", true).put("n", "Harbor Lights").toString()));
    assertTrue(AppHost.runUntil(() -> src.equals(CastReceiver.tv.url), 5000));
    assertEquals("application/x-mpegURL", CastReceiver.tv.contentType);
  }

  @Test public void aDestroyedScreenHearsNoMoreOfTheCastSession() throws Exception {
    String shown = s.castBtn.getText().toString();
    // After destroy the screen must no longer react to cast changes, so its button label stays as
    // it was.
    s.destroy();   // as the activity's onDestroy does
    castSession();
    assertEquals(shown, s.castBtn.getText().toString());
  }

  @Test public void shownAndMiniStatesLayTheOverlayOverThePage() throws Exception {
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) s.root.getLayoutParams();
    float dp = act.getResources().getDisplayMetrics().density;
    assertEquals(View.VISIBLE, s.root.getVisibility());
    // Robolectric gives the page's WebView no size, so the overlay takes the stage it lies on.
    assertEquals(act.stage.getWidth(), s.root.getWidth());
    // For example, at density 1 the overlay is 56 - 2 = 54 px shorter than the stage.
    assertEquals(act.stage.getHeight() - ((int) Math.floor(56 * dp) - 2), s.root.getHeight());

    // Scripts containing this fragment answer 1, which the screen reads as the page's video
    // playing.
    ShadowPageWebView.answers.put("return 1;return 0", "1");   // the page's video plays
    AppHost.idle(1600);
    // The mini rectangle, in dp: x 0, y 300, width 96, height 54.
    page.miniRect("[0,300,96,54]");
    page.stream("leave");
    AppHost.idle(100);
    assertEquals(StreamScreen.MINI, s.state);
    // The mini state scales the whole overlay so its width becomes 96 dp, so the scale is 96·dp
    // divided by the stage width.
    assertEquals(96 * dp / act.stage.getWidth(), s.root.getScaleX(), 0.001);
    assertEquals(Math.round(300 * dp), lp.topMargin);
    // Leaving while the video plays tells the page through an ext event.
    assertTrue(Shadows.shadowOf(act.web).getLastEvaluatedJavascript().contains("tubeEvent(\"ext\","));
  }
}
