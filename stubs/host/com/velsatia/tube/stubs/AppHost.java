// Plays the Android system's part for runs and tests under Robolectric: it starts the services
// that the app asked to start and binds those that clients bind, as the system would, and lets
// time pass for the player and the app's background threads. As the phone's display it hands each
// SurfaceView shown in the app's resumed activities a surface, so the player renders its frames.
package com.velsatia.tube.stubs;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

public final class AppHost {
  static final Map<String, ServiceController<?>> running = new HashMap<>();
  static final Map<SurfaceView, HeadUnit.Display> surfaces = new HashMap<>();

  private AppHost() {}

  /** Creates each service the app started (once) and delivers its start intent. */
  @SuppressWarnings("unchecked")
  public static void startServices() throws Exception {
    if (ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI) == null) Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
    for (Intent i; (i = app.getNextStartedService()) != null; ) {
      ComponentName cn = i.getComponent();
      ServiceController<?> c = running.get(cn.getClassName());
      if (c == null) {
        c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), i).create();
        running.put(cn.getClassName(), c);
      }
      c.withIntent(i).startCommand(0, 1);
    }
  }

  /** The running service of that class, created now if nothing started it yet. */
  @SuppressWarnings("unchecked")
  public static <T extends Service> T service(Class<T> cls) {
    return (T) running.computeIfAbsent(cls.getName(), k -> Robolectric.buildService(cls).create()).get();
  }

  /** Starts each job the app scheduled, as the system's job scheduler would when it falls due. */
  @SuppressWarnings("unchecked")
  public static void runJobs() throws Exception {
    JobScheduler js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    for (JobInfo j : js.getAllPendingJobs()) {
      JobService s = service((Class<? extends JobService>) Class.forName(j.getService().getClassName()));
      s.onStartJob(Shadow.newInstanceOf(JobParameters.class));
    }
  }

  /**
   * Lets clients bind the service as the system does for an intent with that action: creates the
   * service (once), asks its onBind and hands the binder to each client's connection.
   */
  public static void bindable(Class<? extends Service> cls, String action) {
    Intent i = new Intent(action).setClassName(RuntimeEnvironment.getApplication(), cls.getName());
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(i.getComponent(), service(cls).onBind(i));
  }

  /**
   * Stops every service this host created, so the next run starts afresh, and drops the media
   * router, whose system half Robolectric resets after each test.
   */
  public static void reset() {
    androidx.mediarouter.media.MediaRouter.resetGlobalRouter();
    for (ServiceController<?> c : running.values()) try { c.destroy(); } catch (Exception ignored) {}
    running.clear();
    surfaces.clear();
  }

  /**
   * Lets ms of clock time pass at the pace of real time, which the player's own timing (and
   * the network) follow, running the main looper's tasks as they fall due.
   */
  public static void idle(long ms) throws Exception {
    // Frames come as the clock reaches them, as on a device: Robolectric's default draws the
    // next frame at once and moves the clock on, which an endless animation never lets end.
    ShadowChoreographer.setPaused(true);
    long last = System.nanoTime();
    for (long done = 0; done < ms; ) {
      Thread.sleep(2);
      long step = Math.min(ms - done, Math.max(1, (System.nanoTime() - last) / 1_000_000));
      last += step * 1_000_000;
      ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
      startServices();
      for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
        if (a.getClass().getName().startsWith("com.velsatia.tube.")) HeadUnit.walk(a.getWindow().getDecorView(), surfaces);
      done += step;
    }
  }

  /** Lets time pass until the condition holds; false when timeoutMs of real time ran out. */
  public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      idle(10);
    }
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    return true;
  }
}
