// The start host of ./run media [query]: a car's media browser (media3 MediaBrowser) connects to
// PlaybackService as Android Auto does, prints the library's root and folders, searches (default
// "i"), picks the first song found and prints what plays and the queue the radio extended. Before
// that it hands over an album as the playlist page's "save as album" does. Not a test.
package com.velsatia.tube;

import android.content.ComponentName;
import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.VideoSite;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaRun {
  @Test public void run() throws Exception {
    String q = System.getProperty("run.args", "").replaceFirst("^\\s*media", "").trim();
    VideoSite.start();
    DeviceCodecs.install();
    try {
      Context app = RuntimeEnvironment.getApplication();
      String pl = "https://www.youtube.com/playlist?list=PLminaparkbest";
      JSONObject album = new JSONObject(EngineHost.call(app, "playlist", pl));
      CarLib.put(app, "albums", new JSONArray().put(new JSONObject().put("url", pl).put("name", album.optString("name"))
          .put("items", album.getJSONArray("items"))).toString());
      AppHost.bindable(PlaybackService.class, MediaSessionService.SERVICE_INTERFACE);
      ListenableFuture<MediaBrowser> f = new MediaBrowser.Builder(app, new SessionToken(app, new ComponentName(app, PlaybackService.class))).buildAsync();
      AppHost.runUntil(f::isDone, 10000);
      MediaBrowser car = f.get();
      MediaItem root = value(car.getLibraryRoot(null));
      print(root.mediaMetadata.title + ":", value(car.getChildren(root.mediaId, 0, 50, null)));
      print("내 앨범:", value(car.getChildren("auto|albf|0", 0, 50, null)));
      print("인기 음악:", value(car.getChildren(AutoLib.TOP, 0, 50, null)));
      if (q.isEmpty()) q = "i";
      car.search(q, null);
      List<MediaItem> found = value(car.getSearchResult(q, 0, 16, null));
      print("search '" + q + "':", found);
      if (found.isEmpty()) return;
      car.setMediaItem(found.get(0));
      car.prepare();
      car.play();
      PlaybackService ps = PlaybackService.I;
      AppHost.runUntil(() -> ps.player.isPlaying() && ps.player.getCurrentPosition() > 1000, 30000);
      System.out.println("the car plays: " + car.getMediaMetadata().title + " · " + car.getMediaMetadata().artist
          + " at " + car.getCurrentPosition() + "ms");
      System.out.println("queue (radio extended):");
      for (int i = 0; i < ps.queue.length(); i++)
        System.out.println((i == ps.qi ? "> " : "  ") + ps.queue.getJSONObject(i).optString("name"));
      print("after playing, " + root.mediaMetadata.title + ":", value(car.getChildren(root.mediaId, 0, 50, null)));
      car.release();
    } finally {
      AppHost.reset();
    }
  }

  static <T> T value(ListenableFuture<LibraryResult<T>> f) throws Exception {
    AppHost.runUntil(f::isDone, 10000);
    return f.get().value;
  }

  static void print(String title, List<MediaItem> items) {
    System.out.println(title);
    for (MediaItem i : items)
      System.out.println("  " + i.mediaMetadata.title + (i.mediaMetadata.artist == null ? "" : " · " + i.mediaMetadata.artist)
          + (Boolean.TRUE.equals(i.mediaMetadata.isBrowsable) ? " [folder]" : "") + "  (" + i.mediaId + ")");
  }
}
