// Stand-in for the phone system's screen capture under Robolectric, which has none: the consent
// dialog that an app's capture request opens, and the projection token it hands back. Android's
// own MediaProjectionManager and MediaProjection run on that token, and Robolectric's display
// manager creates the virtual displays they ask for.
package com.velsatia.tube.stubs;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public final class ScreenCapture {
  private ScreenCapture() {}

  /**
   * Opens the activity that the app started last and answers the capture request it made, as the
   * user does in the consent dialog: allowed gives a new token, refused gives null.
   */
  @SuppressWarnings("unchecked")
  public static Token answer(boolean allow) throws Exception {
    Intent start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(start.getComponent().getClassName()), start).setup().get();
    ShadowActivity sa = Shadows.shadowOf(a);
    ShadowActivity.IntentForResult ask = sa.getNextStartedActivityForResult();
    Token t = allow ? new Token() : null;
    Bundle b = new Bundle();
    if (t != null) b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", t);
    sa.receiveResult(ask.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? new Intent().putExtras(b) : null);
    AppHost.idle(50);
    return t;
  }

  /** The system's side of one projection: started by the app, stopped by the app or the user. */
  public static final class Token extends IMediaProjection.Stub {
    final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
    public volatile boolean started, stopped;

    @Override public void start(IMediaProjectionCallback cb) { started = true; callbacks.add(cb); }
    @Override public void stop() throws RemoteException {
      if (stopped) return;
      stopped = true;
      for (IMediaProjectionCallback cb : new ArrayList<>(callbacks)) cb.onStop();
    }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback cb) { callbacks.add(cb); }
    @Override public void unregisterCallback(IMediaProjectionCallback cb) { callbacks.remove(cb); }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie c) {}
    @Override public void setTaskId(int id) {}
    @Override public boolean isValid() { return started && !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
  }
}
