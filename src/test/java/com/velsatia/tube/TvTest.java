/*
 * Tests sending playback from the phone to a TV. Each test starts a DLNA renderer and points SSDP
 * discovery at it through the "ssdpHost" and "ssdpPort" preferences before the activity exists,
 * then opens MainActivity on the watch route. sendToTv plays a video on the phone and picks the
 * renderer in the picker that the TV button opens. From then on TvService runs the session, and
 * TvService.last holds the renderer's latest reported state. Other tests cover a presentation
 * display, the picker's pairing rows, a bare DLNA load, a renderer that stops answering, and a
 * cast receiver with its route controller.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Looper;

import androidx.mediarouter.app.MediaRouteControllerDialog;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.CastReceiver;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.DlnaRenderer;
import com.velsatia.tube.stubs.VideoSite;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TvTest {
  static final String W = "https://www.youtube.com/watch?v=";
  static VideoSite site;
  DlnaRenderer tv;
  ActivityController<MainActivity> ctl;
  MainActivity act;
  MainActivity.Bridge page;

  @BeforeClass public static void startSite() throws Exception { site = VideoSite.start(); }

  @Before public void start() throws Exception {
    DeviceCodecs.install();
    tv = DlnaRenderer.start("Living room TV");
    // Set before the activity is built, so discovery looks for the renderer on loopback.
    RuntimeEnvironment.getApplication().getSharedPreferences("tube", 0).edit()
        .putString("ssdpHost", "127.0.0.1").putInt("ssdpPort", tv.ssdpPort()).apply();
    ctl = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open", "#/watch")).setup();
    act = ctl.get();
    AppHost.startServices();
    page = (MainActivity.Bridge) Shadows.shadowOf(act.web).getJavascriptInterface("Tube");
  }

  @After public void stop() {
    // Ends any TV session the test left running before the renderer and the activity go.
    TvService.end(act, false);
    tv.stop();
    ctl.destroy();
    AppHost.reset();
  }

  /** Plays the video on the phone, presses the watch page's TV button and picks the TV it lists. */
  void sendToTv(String id) throws Exception {
    page.watch(W + id, 720);
    PlaybackService ps = PlaybackService.I;
    // Waits for playback on the phone before the picker opens.
    assertTrue(AppHost.runUntil(() -> ps.player.isPlaying(), 30000));
    page.tv();
    AppHost.idle(50);
    AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
    // Discovery is asynchronous, so the poll waits until the renderer is listed as the first row.
    assertTrue(AppHost.runUntil(() -> "📺 Living room TV".equals(picker.getListView().getAdapter().getItem(0)), 10000));
    picker.getListView().performItemClick(null, 0, 0);
    // The handover is complete once TvService reports the renderer playing.
    assertTrue(AppHost.runUntil(() -> TvService.active() && TvService.last != null && TvService.last.playing, 20000));
  }

  /** The menu the TV button opens while a TV plays; clicks its item. */
  void remote(int item) throws Exception {
    page.tv();
    AppHost.idle(50);
    // Clicks the item by its index in whichever dialog opened last.
    Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
  }

  @Test public void theLiveStreamGoesToTheTvThroughThePhonesRelay() throws Exception {
    sendToTv("ppLiveNigh2");
    // The TV fetched the stream from the relay (HLS as one transport stream), not from the site.
    assertTrue(tv.uri, tv.uri.matches("http://127\\.0\\.0\\.1:\\d+/v/\\w+/video\\.ts"));
    assertFalse(tv.uri.startsWith(site.base()));
    // 188 bytes is one MPEG transport stream packet, so more than 100 packets must have been
    // fetched.
    assertTrue(AppHost.runUntil(() -> tv.fetched > 188 * 100, 10000));
    // The phone's player stays paused while the TV plays.
    assertFalse(PlaybackService.I.player.getPlayWhenReady());
  }

  @Test public void theRemoteMenuPausesSeeksAndHandsBackToThePhone() throws Exception {
    sendToTv("bbBehind002");
    // Unlike the live stream, this video goes to the TV straight from the site.
    assertTrue(tv.uri.startsWith(site.base() + "/media/"));
    // Item 0 of the remote menu pauses the TV.
    remote(0);
    assertTrue(AppHost.runUntil(() -> tv.state.equals("PAUSED_PLAYBACK"), 10000));
    // Seeks to 4000 ms; the reported state must reach that position and stay paused.
    TvService.cmd(act, "seek", 4000);
    assertTrue(AppHost.runUntil(() -> TvService.last != null && TvService.last.pos == 4000 && !TvService.last.playing, 10000));
    // Item 9 hands playback back: the session ends at once, the TV stops and the phone resumes.
    remote(9);
    assertFalse(TvService.active());
    assertTrue(AppHost.runUntil(() -> tv.state.equals("STOPPED"), 10000));
    PlaybackService ps = PlaybackService.I;
    assertTrue(AppHost.runUntil(() -> ps.player.isPlaying(), 10000));
    // The phone resumes near the TV's 4000 ms position, within 1500 ms.
    assertEquals(4000, ps.player.getCurrentPosition(), 1500);
  }

  @Test public void thePlayerShowsOnAPresentationDisplayWhileItIsThere() throws Exception {
    page.watch(W + "bbBehind002", 720);
    PlaybackService ps = PlaybackService.I;
    assertTrue(AppHost.runUntil(() -> ps.player.isPlaying(), 30000));
    // A 1280x720 presentation display at 160 dpi appears, as a TV on a cable would.
    VirtualDisplay d = act.getSystemService(DisplayManager.class)
        .createVirtualDisplay("tv", 1280, 720, 160, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
    // TvFill must show the phone's existing player, not a new one.
    assertTrue(AppHost.runUntil(() -> TvFill.showing() && TvFill.tv.getPlayer() == ps.player, 5000));
    // The display goes between frames, as a cable is pulled: the listeners' news comes first.
    AppHost.idle(300);
    d.release();
    // Runs the display-removed callbacks that are queued on the main looper.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    // With the display gone, TvFill hides and drops its view.
    assertTrue(AppHost.runUntil(() -> !TvFill.showing() && TvFill.tv == null, 5000));
  }

  /** The rows of the picker the watch page's TV button opens. */
  List<Object> pickerRows() throws Exception {
    page.tv();
    AppHost.idle(50);
    AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
    List<Object> rows = new ArrayList<>();
    for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) rows.add(picker.getListView().getAdapter().getItem(i));
    // Dismissed so that the next call's latest dialog is the newly opened one.
    picker.dismiss();
    return rows;
  }

  @Test public void thePickerOffersTheTvsYoutubeAppPairingAndKeepsAPairing() throws Exception {
    page.watch(W + "bbBehind002", 720);
    assertTrue(AppHost.runUntil(() -> PlaybackService.I.player.isPlaying(), 30000));
    // With no pairing saved, the list holds the pairing row.
    assertTrue(pickerRows().contains("🔗 TV 유튜브 앱 리모컨 짝짓기 (TV 코드, 한 번만)"));
    // A pairing as the pair dialog saves it stays through the next open.
    TvCast.tvPrefs(act).edit().putString("lounge_id", "screen-1").putString("lounge_name", "Den TV").apply();
    List<Object> rows = pickerRows();
    // After the save, the list has a row naming the saved TV and another pairing row.
    assertTrue(rows.toString(), rows.contains("🎬 Den TV · 유튜브 앱 (리모컨)") && rows.contains("🔗 TV 유튜브 짝 다시 짓기"));
  }

  @Test public void aDlnaLoadWithoutAMimeTypeGoesAsMp4() throws Exception {
    // Reads the renderer's device description for its name and its control URLs.
    TvCast.Dev d = TvCast.describe(tv.base() + "/description.xml");
    String url = site.base() + "/media/v360.mp4";
    // A load with a null MIME type still goes through, and the renderer receives the URL
    // unchanged.
    new TvLink.Dlna(d.name, d.control, d.rc).load(url, null, "Paper Boats", 0);
    assertEquals(url, tv.uri);
  }

  @Test public void aTvThatStopsAnsweringEndsTheSession() throws Exception {
    sendToTv("bbBehind002");
    // The renderer goes away mid-session, and the service must notice and end the session within
    // 15 s.
    tv.stop();
    assertTrue(AppHost.runUntil(() -> !TvService.active(), 15000));
  }

  @Test public void aChromecastPlaysTheVideoWhileThePhonePausesAndItsControllerStopsIt() throws Exception {
    page.watch(W + "bbBehind002", 720);
    PlaybackService ps = PlaybackService.I;
    assertTrue(AppHost.runUntil(() -> ps.player.isPlaying() && ps.player.getCurrentPosition() > 1000, 30000));
    page.tv();
    AppHost.idle(50);
    AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
    // The receiver's row is found by its text, because the DLNA renderer is listed in the same
    // picker.
    String row = "📡 " + CastReceiver.NAME + "  · 구글 캐스트";
    int[] at = {-1};
    assertTrue(AppHost.runUntil(() -> {
      for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) if (row.equals(picker.getListView().getAdapter().getItem(i))) at[0] = i;
      return at[0] >= 0;
    }, 10000));
    picker.getListView().performItemClick(null, at[0], 0);
    CastReceiver cast = CastReceiver.tv;
    // The receiver has fetched media and the phone no longer wants to play.
    assertTrue(AppHost.runUntil(() -> cast.fetched > 0 && !ps.player.getPlayWhenReady(), 10000));
    assertTrue(cast.url, cast.url.startsWith(site.base() + "/media/"));
    assertEquals(ps.current.optString("name"), cast.title);
    // The receiver starts where the phone was, within 500 ms.
    assertEquals(ps.player.getCurrentPosition(), cast.startMs, 500);
    assertTrue(cast.autoplay);
    // With the session on, the TV button opens the route's controller; its stop ends the session.
    page.tv();
    AppHost.idle(50);
    MediaRouteControllerDialog controller = (MediaRouteControllerDialog) ShadowDialog.getLatestDialog();
    assertTrue(controller.isShowing());
    controller.findViewById(android.R.id.button1).performClick();
    // The poll waits until the cast connection is gone.
    assertTrue(AppHost.runUntil(() -> !TvCast.connected(act), 5000));
  }
}
