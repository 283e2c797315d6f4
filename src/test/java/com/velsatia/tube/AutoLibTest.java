/*
 * Drives a Media3 MediaBrowser, as a car's media client would, against the library session of
 * PlaybackService, checking the root folders, search filtering, queue playback with the radio and
 * empty-query voice search. Each test connects a fresh browser in connect and releases it in stop.
 * Every asynchronous result is awaited with AppHost.runUntil before get is called, so the
 * session's callbacks get the main looper. Music history is seeded through AutoLib.setHist as a
 * JSON array of url, name and dur entries. Search takes two steps: search starts it, then
 * getSearchResult fetches a page by the same query.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.VideoSite;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The car's media browser against PlaybackService's library session (AutoLib). */
@RunWith(RobolectricTestRunner.class)
public class AutoLibTest {
  /**
   * Prefix for watch addresses; tests append a video id to build the url values they compare
   * against.
   */
  static final String W = "https://www.youtube.com/watch?v=";
  final Context app = RuntimeEnvironment.getApplication();
  /**
   * Item counts from onSearchResultChanged, one entry per notification, so a test can check that
   * one search announced exactly one count.
   */
  final List<Integer> found = new ArrayList<>();
  MediaBrowser car;

  @BeforeClass public static void startSite() throws Exception { VideoSite.start(); }

  /**
   * Codecs are installed and the service made bindable before the builder runs, since buildAsync
   * binds to PlaybackService through its SessionToken; the future is read only after runUntil sees
   * it done within 10 s.
   */
  @Before public void connect() throws Exception {
    DeviceCodecs.install();
    AppHost.bindable(PlaybackService.class, MediaSessionService.SERVICE_INTERFACE);
    ListenableFuture<MediaBrowser> f = new MediaBrowser.Builder(app, new SessionToken(app, new ComponentName(app, PlaybackService.class)))
        .setListener(new MediaBrowser.Listener() {
          @Override public void onSearchResultChanged(MediaBrowser b, String q, int n, MediaLibraryService.LibraryParams p) { found.add(n); }
        }).buildAsync();
    assertTrue(AppHost.runUntil(f::isDone, 10000));
    car = f.get();
  }

  @After public void stop() { car.release(); AppHost.reset(); }

  /**
   * Waits up to 10 s for a library call and unwraps its value, which is null when the result
   * carries no value.
   */
  static <T> T value(ListenableFuture<LibraryResult<T>> f) throws Exception {
    assertTrue(AppHost.runUntil(f::isDone, 10000));
    return f.get().value;
  }

  /**
   * String.valueOf turns a missing title into the text "null" instead of throwing, so a failed
   * comparison still prints the whole list.
   */
  static List<String> titles(List<MediaItem> items) {
    List<String> r = new ArrayList<>();
    for (MediaItem i : items) r.add(String.valueOf(i.mediaMetadata.title));
    return r;
  }

  /** The page's hand-off of its music history. */
  void history(String id, String name) throws Exception {
    // A one-entry JSON array with a dur of 187, stored as the history string.
    AutoLib.setHist(app, new JSONArray().put(new JSONObject().put("url", W + id).put("name", name).put("dur", 187)).toString());
  }

  /**
   * The car's search call only starts the search; the first page of up to 16 results is then
   * fetched by query.
   */
  List<MediaItem> search(String q) throws Exception {
    car.search(q, null);
    return value(car.getSearchResult(q, 0, 16, null));
  }

  /**
   * The root must list its five folders in this exact order, the album folder's title must carry
   * the track count of the engine's playlist (three here), and TOP must start with Spring Rain.
   */
  @Test public void rootListsItsFolders() throws Exception {
    history("mpCityLigh2", "City Lights");
    CarLib.put(app, "albums", new JSONArray().put(new JSONObject().put("name", "Mina Park best")
        .put("items", new JSONObject(EngineHost.call(app, "playlist", "https://www.youtube.com/playlist?list=PLminaparkbest")).getJSONArray("items"))).toString());
    MediaItem root = value(car.getLibraryRoot(null));
    List<String> ids = new ArrayList<>();
    for (MediaItem i : value(car.getChildren(root.mediaId, 0, 50, null))) ids.add(i.mediaId);
    assertEquals(List.of(AutoLib.MIX, AutoLib.SHUF, AutoLib.RECENT, AutoLib.ALBS, AutoLib.TOP), ids);
    assertEquals(List.of("Mina Park best (3곡)"), titles(value(car.getChildren(AutoLib.ALBS, 0, 50, null))));
    assertEquals("Spring Rain", titles(value(car.getChildren(AutoLib.TOP, 0, 50, null))).get(0));
  }

  @Test public void searchKeepsMusicOfOneToTwelveMinutes() throws Exception {
    // "i" also finds non-music of that length, a one hour mix, a 35 s jingle, shorts and a live stream.
    assertEquals(List.of("Spring Rain", "City Lights", "Night Drive"), titles(search("i")));
    // One notification, reporting the three items left after filtering.
    assertEquals(List.of(3), found);
  }

  /**
   * City Lights, the second search result, becomes the car's item and is played through the
   * controller.
   */
  @Test public void choosingASongPlaysTheQueueAndTheRadioExtendsIt() throws Exception {
    car.setMediaItem(search("i").get(1));
    car.prepare();
    car.play();
    PlaybackService ps = PlaybackService.I;
    assertTrue(AppHost.runUntil(() -> ps.current != null, 30000));
    assertEquals(W + "mpCityLigh2", ps.current.getString("url"));
    // The radio of the queue's last song adds the music not queued yet, while the car plays.
    assertTrue(AppHost.runUntil(() -> ps.queue.length() > 3 && car.isPlaying(), 30000));
    // Two songs were added after the first three, and the fourth entry came from the radio.
    assertEquals(5, ps.queue.length());
    assertEquals(W + "mpLongMix04", ps.queue.getJSONObject(3).getString("url"));
  }

  @Test public void aQueueStartedWhileTheRadioFetchesGetsNoneOfItsMix() throws Exception {
    PlaybackService ps = PlaybackService.I;
    ps.playQueue(new JSONArray().put(new JSONObject().put("url", W + "mpSpringRn1")), 0, true, false, false);
    ps.next();   // past the end: the radio fetches the song's mix
    JSONArray mine = new JSONArray().put(new JSONObject().put("url", W + "mpCityLigh2")).put(new JSONObject().put("url", W + "mpNightDri3"));
    // The queue is replaced while the radio's fetch is still running; the late mix must not be
    // appended, so the length stays 2 and qi stays 0.
    ps.playQueue(mine, 0, false, false, false);
    assertTrue(AppHost.runUntil(() -> ps.current != null && (W + "mpCityLigh2").equals(ps.current.optString("url")), 30000));
    assertEquals(2, ps.queue.length());
    assertEquals(0, ps.qi);
  }

  @Test public void voiceSearchWithAnEmptyQueryPlaysFromHistory() throws Exception {
    history("mpNightDri3", "Night Drive");
    // An item holding only an empty search query, with no media id or URI.
    car.setMediaItem(new MediaItem.Builder().setRequestMetadata(new MediaItem.RequestMetadata.Builder().setSearchQuery("").build()).build());
    car.prepare();
    car.play();
    PlaybackService ps = PlaybackService.I;
    assertTrue(AppHost.runUntil(() -> ps.current != null, 30000));
    assertEquals(W + "mpNightDri3", ps.current.getString("url"));
    // The player itself must reach playing, not only the choice of a current song.
    assertTrue(AppHost.runUntil(() -> ps.player.isPlaying(), 30000));
  }
}
