// Stands in for Google Play services' Cast runtime under Robolectric, which no machine here has:
// shadows of the Cast framework's CastContext, SessionManager, Session, CastSession and
// RemoteMediaClient (registered in robolectric.properties), with only the members the app calls.
// As Play services does, CastContext reads the app's OptionsProvider from the manifest's
// meta-data, its merged selector asks for the category of the options' receiver, and it publishes
// the Cast device (CastReceiver) to MediaRouter. Selecting that route starts a CastSession and
// tells the listeners; unselecting it ends the session. The app's Cast jars stay as they are.
package com.velsatia.tube.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class CastRuntime {
  private CastRuntime() {}

  @Implements(CastContext.class)
  public static class ShadowCastContext {
    static CastContext shared;
    String category;
    SessionManager sessions;

    @Implementation protected void __constructor__(Context context, CastOptions options, List<?> providers,
        @ClassName("com.google.android.gms.internal.cast.zzbf") Object router,
        @ClassName("com.google.android.gms.cast.internal.zzn") Object client) {}

    /** The process's one CastContext, made from the options of the manifest's OptionsProvider. */
    @Implementation protected static synchronized CastContext getSharedInstance(Context context) throws Exception {
      if (shared == null) shared = create(context.getApplicationContext());
      // Again on each call, as the media router that AppHost.reset() dropped comes back new.
      MediaRouter.getInstance(context).addProvider(CastReceiver.tv);
      return shared;
    }

    static CastContext create(Context app) throws Exception {
      Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
      String provider = meta == null ? null : meta.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
      if (provider == null) throw new IllegalStateException("No " + CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY + " meta-data in the manifest");
      CastOptions options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(app);
      CastContext cast = Shadow.newInstance(CastContext.class,
          new Class<?>[] {Context.class, CastOptions.class, List.class, com.google.android.gms.internal.cast.zzbf.class,
              com.google.android.gms.cast.internal.zzn.class},
          new Object[] {app, options, null, null, null});
      ShadowCastContext s = Shadow.extract(cast);
      s.category = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
      s.sessions = new SessionManager(null, app);
      CastReceiver.tv = new CastReceiver(app, s.category, options, Shadow.extract(s.sessions));
      return cast;
    }

    @Implementation protected SessionManager getSessionManager() { return sessions; }

    @Implementation protected MediaRouteSelector getMergedSelector() {
      return new MediaRouteSelector.Builder().addControlCategory(category).build();
    }
  }

  @Implements(SessionManager.class)
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static class ShadowSessionManager {
    final List<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();
    CastSession current;

    @Implementation protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
      listeners.add(listener);
    }

    @Implementation protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
      listeners.remove(listener);
    }

    @Implementation protected CastSession getCurrentCastSession() { return current; }

    /** A session on that receiver: starting, then connected. */
    void start(Context context, String category, CastOptions options, CastReceiver receiver) {
      String id = UUID.randomUUID().toString();
      CastSession s = Shadow.newInstance(CastSession.class,
          new Class<?>[] {Context.class, String.class, String.class, CastOptions.class,
              com.google.android.gms.internal.cast.zzbf.class, com.google.android.gms.cast.framework.media.internal.zzu.class},
          new Object[] {context, category, id, options, null, null});
      ShadowCastSession ss = Shadow.extract(s);
      ss.client = Shadow.newInstance(RemoteMediaClient.class,
          new Class<?>[] {com.google.android.gms.cast.internal.zzar.class}, new Object[] {null});
      ((ShadowRemoteMediaClient) Shadow.extract(ss.client)).receiver = receiver;
      current = s;
      for (SessionManagerListener l : listeners) l.onSessionStarting(s);
      ss.connected = true;
      for (SessionManagerListener l : listeners) l.onSessionStarted(s, id);
    }

    void end() {
      CastSession s = current;
      if (s == null) return;
      for (SessionManagerListener l : listeners) l.onSessionEnding(s);
      ((ShadowSession) Shadow.extract(s)).connected = false;
      current = null;
      for (SessionManagerListener l : listeners) l.onSessionEnded(s, CastStatusCodes.SUCCESS);
    }
  }

  @Implements(Session.class)
  public static class ShadowSession {
    boolean connected;

    @Implementation protected void __constructor__(Context context, String category, String sessionId) {}

    @Implementation protected boolean isConnected() { return connected; }
  }

  @Implements(CastSession.class)
  public static class ShadowCastSession extends ShadowSession {
    RemoteMediaClient client;

    @Implementation protected void __constructor__(Context context, String category, String sessionId, CastOptions options,
        @ClassName("com.google.android.gms.internal.cast.zzbf") Object router,
        @ClassName("com.google.android.gms.cast.framework.media.internal.zzu") Object media) {}

    @Implementation protected RemoteMediaClient getRemoteMediaClient() { return client; }
  }

  @Implements(RemoteMediaClient.class)
  public static class ShadowRemoteMediaClient {
    CastReceiver receiver;

    @Implementation protected void __constructor__(@ClassName("com.google.android.gms.cast.internal.zzar") Object channel) {}

    /** Hands the request to the receiver; the app doesn't read the result, so there is none. */
    @Implementation protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
      receiver.load(request);
      return null;
    }
  }
}
