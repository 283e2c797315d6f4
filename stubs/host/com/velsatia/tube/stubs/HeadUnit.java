// Stand-in for the car's head unit and the Android Auto host, which no machine here has: it does
// the host's part for the app under Robolectric. It answers the car-connection provider that
// androidx.car.app's CarConnection queries, creates the CarActivity that a CarActivityService
// names, attaches it to a Context, runs its lifecycle and shows its content view at the car
// screen's size in a Robolectric activity. As the car's display it hands each SurfaceView shown
// there a surface, and it passes the car's touches on to the screen.
package com.velsatia.tube.stubs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.car.app.connection.CarConnection;

import com.google.android.apps.auto.sdk.CarActivity;
import com.google.android.apps.auto.sdk.CarActivityService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public final class HeadUnit {
  /** The car screen in pixels. */
  public static final int W = 800, H = 480;
  /** What the connection provider answers: a phone projecting to the car, or nothing. */
  static volatile int type = CarConnection.CONNECTION_TYPE_NOT_CONNECTED;

  public final CarActivity car;
  final ActivityController<Activity> screen;
  final Map<SurfaceView, Display> surfaces = new LinkedHashMap<>();

  private HeadUnit(CarActivity car, ActivityController<Activity> screen) { this.car = car; this.screen = screen; }

  /** Connects the car and shows the activity that the service names, started and resumed. */
  public static HeadUnit start(Class<? extends CarActivityService> service) throws Exception {
    type = CarConnection.CONNECTION_TYPE_PROJECTION;
    Robolectric.setupContentProvider(Connection.class, "androidx.car.app.connection");
    // Robolectric gives each test a new Application, so an observer that CarLink registered in an
    // earlier one watches a link that is gone: the app watches afresh, as in a new process.
    Class<?> link = Class.forName("com.velsatia.tube.CarLink");
    set(link, "watching", false);
    set(link, "connected", true);
    CarActivity car = AppHost.service(service).getCarActivity().getConstructor().newInstance();
    HeadUnit h = new HeadUnit(car, Robolectric.buildActivity(Activity.class).setup());
    car.attach(h.screen.get());
    car.onCreate(null);
    FrameLayout frame = new FrameLayout(h.screen.get());
    frame.addView(car.getContentView(), new FrameLayout.LayoutParams(W, H));
    frame.getViewTreeObserver().addOnGlobalLayoutListener(h::giveSurfaces);
    h.screen.get().setContentView(frame);
    car.onStart();
    car.onResume();
    AppHost.idle(50);
    return h;
  }

  static void set(Class<?> c, String name, boolean v) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.setBoolean(null, v);
  }

  /** The car screen's view. */
  public View view() { return car.getContentView(); }

  /** The car display's surface behind that SurfaceView, or null while it has none. */
  public Surface surfaceOf(SurfaceView v) { Display d = surfaces.get(v); return d == null ? null : d.surface; }

  /** A touch on the car screen along the points (x, y pairs, px): down, moves, up. */
  public void drag(float... xy) throws Exception {
    long down = SystemClock.uptimeMillis();
    for (int i = 0; i < xy.length; i += 2) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0);
      view().dispatchTouchEvent(e);
      e.recycle();
      AppHost.idle(20);
    }
    AppHost.idle(50);
  }

  /** The car is unplugged: the provider answers "not connected" and CarConnection is told. */
  public void unplug() {
    type = CarConnection.CONNECTION_TYPE_NOT_CONNECTED;
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CarConnection.ACTION_CAR_CONNECTION_UPDATED));
  }

  /** The car screen closes: the activity is paused, stopped and destroyed, its surfaces go. */
  public void stop() {
    car.onPause();
    car.onStop();
    for (Map.Entry<SurfaceView, Display> e : surfaces.entrySet()) {
      for (SurfaceHolder.Callback cb : callbacks(e.getKey())) cb.surfaceDestroyed(e.getValue());
      e.getValue().frames.close();
    }
    surfaces.clear();
    car.onDestroy();
    screen.pause().stop().destroy();
  }

  /** Gives each SurfaceView laid out on the car screen a surface of its size, as a display does. */
  void giveSurfaces() { walk(view(), surfaces); }

  /** Gives each SurfaceView shown under v a surface of its size, kept in the display's map. */
  static void walk(View v, Map<SurfaceView, Display> surfaces) {
    if (v instanceof SurfaceView && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0) {
      SurfaceView sv = (SurfaceView) v;
      Display d = surfaces.get(sv);
      boolean created = d == null;
      if (created) surfaces.put(sv, d = new Display(v.getWidth(), v.getHeight()));
      boolean resized = created || d.frame.width() != v.getWidth() || d.frame.height() != v.getHeight();
      d.frame.set(0, 0, v.getWidth(), v.getHeight());
      for (SurfaceHolder.Callback cb : callbacks(sv)) {
        // Each callback learns of the surface once, also one added after it came, as a device's
        // getSurface() would show it.
        boolean unseen = d.told.add(cb);
        if (unseen) cb.surfaceCreated(d);
        if (unseen || resized) cb.surfaceChanged(d, PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
      }
    }
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), surfaces);
  }

  static ArrayList<SurfaceHolder.Callback> callbacks(SurfaceView v) {
    return new ArrayList<>(Shadows.shadowOf(v).getFakeSurfaceHolder().getCallbacks());
  }

  /** One surface of a display, as the SurfaceView's callbacks see it; the display reads its frames. */
  static final class Display implements SurfaceHolder {
    final ImageReader frames;
    final Surface surface;
    final Rect frame = new Rect();
    final Set<Callback> told = new HashSet<>();

    Display(int w, int h) {
      frames = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
      surface = frames.getSurface();
    }

    @Override public Surface getSurface() { return surface; }
    @Override public Rect getSurfaceFrame() { return frame; }
    @Override public boolean isCreating() { return false; }
    @Override public Canvas lockCanvas() { return surface.lockCanvas(null); }
    @Override public Canvas lockCanvas(Rect dirty) { return surface.lockCanvas(dirty); }
    @Override public void unlockCanvasAndPost(Canvas c) { surface.unlockCanvasAndPost(c); }
    @Override public void addCallback(Callback c) {}
    @Override public void removeCallback(Callback c) {}
    @Override public void setType(int t) {}
    @Override public void setFixedSize(int w, int h) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int f) {}
    @Override public void setKeepScreenOn(boolean on) {}
  }

  /** The car-connection provider that CarConnection queries for the column CarConnectionState. */
  public static final class Connection extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      MatrixCursor c = new MatrixCursor(new String[]{CarConnection.CAR_CONNECTION_STATE});
      c.addRow(new Object[]{type});
      return c;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }
}
