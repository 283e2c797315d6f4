// Stand-in for a Chromecast on the home network, which no machine here has, as Play services'
// stand-in (CastRuntime) finds it: one MediaRouter route named NAME that matches the app's Cast
// receiver category. Selecting the route starts a Cast session on it, unselecting it ends the
// session. It plays what a session's RemoteMediaClient loads: it keeps what it was told (URL,
// content type, title, start position, autoplay) and fetches the URL as a TV does.
package com.velsatia.tube.stubs;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class CastReceiver extends MediaRouteProvider {
  public static final String NAME = "Bedroom TV";
  /** The receiver that the Cast runtime published; a run or a test reads what it was told here. */
  public static volatile CastReceiver tv;

  /** What the last load request gave. */
  public volatile String url, contentType, title;
  public volatile long startMs;
  public volatile boolean autoplay;
  /** Bytes fetched from the URL being played. */
  public volatile long fetched;
  private volatile Thread fetch;

  final String category;
  final CastOptions options;
  final CastRuntime.ShadowSessionManager sessions;

  CastReceiver(Context context, String category, CastOptions options, CastRuntime.ShadowSessionManager sessions) {
    super(context);
    this.category = category;
    this.options = options;
    this.sessions = sessions;
    IntentFilter f = new IntentFilter();
    f.addCategory(category);
    setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("cast-receiver", NAME)
        .addControlFilter(f).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
        .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV).build()).build());
  }

  @Override public RouteController onCreateRouteController(String routeId) {
    return new RouteController() {
      @Override public void onSelect() { sessions.start(getContext(), category, options, CastReceiver.this); }

      @Override public void onUnselect(int reason) { sessions.end(); }
    };
  }

  /** Takes a load request: keeps what it says and fetches the media, replacing what played. */
  synchronized void load(MediaLoadRequestData request) {
    MediaInfo info = request.getMediaInfo();
    MediaMetadata meta = info.getMetadata();
    url = info.getContentId();
    contentType = info.getContentType();
    title = meta == null ? null : meta.getString(MediaMetadata.KEY_TITLE);
    startMs = request.getCurrentTime();
    autoplay = Boolean.TRUE.equals(request.getAutoplay());
    fetched = 0;
    String u = url;
    fetch = new Thread(() -> {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(15000);
        try (InputStream in = c.getInputStream()) {
          byte[] b = new byte[65536];
          for (int n; (n = in.read(b)) > 0 && fetch == Thread.currentThread(); ) fetched += n;
        }
      } catch (Exception ignored) {}
    }, "cast-fetch");
    fetch.setDaemon(true);
    fetch.start();
  }
}
