/*
 * Tests downloads started through MainActivity's page bridge: a video download stored in the media
 * store with audio and video tracks and then played from that file, an audio-only download stored
 * as m4a, and the removal of a running download. Setup opens the activity, starts the services,
 * takes the "Tube" JavaScript interface and watches URL at 720, waiting for a current item.
 * Downloads are then followed by polling page.downloads(), a JSON array of rows with id, state,
 * uri and err fields.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.VideoSite;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  static final String URL = "https://www.youtube.com/watch?v=bbBehind002"; // a video no other test class caches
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
    page.watch(URL, 720);
    // The result is not asserted; setup only waits up to 30 s for the watch to set a current item.
    AppHost.runUntil(() -> PlaybackService.I.current != null, 30000);
  }

  @After public void stop() { ctl.destroy(); AppHost.reset(); }

  /**
   * Linear scan for the row with that id, null once the list no longer holds it.
   */
  JSONObject row(String id) throws Exception {
    JSONArray a = new JSONArray(page.downloads());
    for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
    return null;
  }

  /**
   * True once the row is done, failed or gone; a parse error counts as not ended, so polling goes
   * on.
   */
  boolean ended(String id) {
    try { JSONObject o = row(id); return o == null || o.getString("state").matches("done|fail"); } catch (Exception e) { return false; }
  }

  @Test public void videoDownloadIsSavedWithBothTracksAndPlaysOffline() throws Exception {
    String id = page.download("video", 360);
    // Within 50 ms the page must have been sent a downloads event through evaluated JavaScript.
    AppHost.idle(50);
    assertTrue(Shadows.shadowOf(act.web).getLastEvaluatedJavascript().contains("tubeEvent(\"downloads\""));
    assertTrue(AppHost.runUntil(() -> ended(id), 60000));
    JSONObject o = row(id);
    // err is the assertion message, so a failing test shows why the download failed.
    assertEquals(o.optString("err"), "done", o.getString("state"));
    assertTrue(o.getString("uri").startsWith("content://media/external_primary/video/"));

    page.playDownload(id);
    Player p = PlaybackService.I.player;
    // Waits until the player is ready on a current item whose localUri equals the saved uri.
    assertTrue(AppHost.runUntil(() -> p.getPlaybackState() == Player.STATE_READY
        && o.optString("uri").equals(PlaybackService.I.current.optString("localUri")), 30000));
    assertTrue(p.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
    assertTrue(p.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO));
    // The first format of each video group must be 360 pixels tall, the height asked for in the
    // download.
    for (Tracks.Group g : p.getCurrentTracks().getGroups()) if (g.getType() == C.TRACK_TYPE_VIDEO) assertEquals(360, g.getTrackFormat(0).height);
  }

  @Test public void audioDownloadIsSavedAsM4a() throws Exception {
    // Audio downloads pass 0 as the quality.
    String id = page.download("audio", 0);
    assertTrue(AppHost.runUntil(() -> ended(id), 60000));
    JSONObject o = row(id);
    assertEquals(o.optString("err"), "done", o.getString("state"));
    Uri uri = Uri.parse(o.getString("uri"));
    try (Cursor c = act.getContentResolver().query(uri, new String[]{MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE}, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertTrue(c.getString(0).endsWith(".m4a"));
      assertEquals("audio/mp4", c.getString(1));
    }
    String box;
    // ISO-8859-1 maps each byte to one char, so MP4 box names can be searched as text; an
    // audio-only file has mp4a and soun but no vide.
    try (InputStream in = act.getContentResolver().openInputStream(uri)) { box = new String(Util.readAll(in), StandardCharsets.ISO_8859_1); }
    assertTrue(box.contains("mp4a") && box.contains("soun") && !box.contains("vide"));
  }

  @Test public void removingARunningDownloadStopsItAndLeavesNoFile() throws Exception {
    String id = page.download("video", 720);
    // Wraps the service's change hook: the page is still notified first, then removeDownload is
    // called with true as soon as the row reads run.
    Runnable toPage = DownloadService.onChange;
    // The page removes it as soon as the list shows it running.
    DownloadService.onChange = () -> {
      toPage.run();
      try { if ("run".equals(row(id).getString("state"))) page.removeDownload(id, true); } catch (Exception ignored) {}
    };
    assertTrue(AppHost.runUntil(() -> { try { return row(id) == null; } catch (Exception e) { return false; } }, 30000));
    // Once the row is gone, the service must stop itself and the list must be empty.
    DownloadService svc = AppHost.service(DownloadService.class);
    assertTrue(AppHost.runUntil(() -> Shadows.shadowOf(svc).isStoppedBySelf(), 30000));
    assertEquals("[]", page.downloads());
    // No file may remain in this folder under Movies; a folder that does not exist also passes.
    String[] left = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "튜브").list();
    assertTrue(left == null || left.length == 0);
  }
}
