// The start command's host for the car (./run car | mirror): starts the stand-in servers on
// 127.0.0.1 and the app's car screen under the stand-in head unit, does what the driver does
// there (car: plays a row of the popular tab; mirror: allows capture, touches the phone's picture
// and stops), then prints what the car screen shows and saves it as target/run.png. Not a test.
package com.velsatia.tube;

import android.app.NotificationManager;
import android.graphics.Point;
import android.graphics.RectF;

import androidx.media3.common.Player;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.HeadUnit;
import com.velsatia.tube.stubs.ScreenCapture;
import com.velsatia.tube.stubs.VideoSite;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadUnitRun {
  @Test public void run() throws Exception {
    boolean mirror = System.getProperty("run.args", "").trim().equals("mirror");
    VideoSite.start();
    DeviceCodecs.install();
    HeadUnit car = null;
    try {
      car = HeadUnit.start(mirror ? CarMirrorService.class : CarVideoService.class);
      if (mirror) mirror(car); else video((CarVideoActivity) car.car);
      AppHost.idle(500);
      AppRun.print(car.view(), "");
      AppRun.save(car.view(), "target/run.png");
      if (mirror) stop(((CarMirrorActivity) car.car).panel);
    } finally {
      if (car != null) car.stop();
    }
  }

  static void video(CarVideoActivity act) throws Exception {
    act.showDrawer(true);
    act.tabBtns[1].performClick();
    AppHost.runUntil(() -> act.listItems.length() > 0, 15000);
    AppRun.Page.items("🔥 인기", new JSONObject().put("items", act.listItems));
    // The list's item listener gets a null view and id 0. A real tap on a ListView passes the
    // row's own view and the id the adapter gives for that position.
    act.listV.performItemClick(null, 0, 0);
    PlaybackService ps = PlaybackService.I;
    Player pl = ps.player;
    AppHost.runUntil(() -> pl.getPlaybackState() == Player.STATE_READY && pl.getCurrentPosition() > 1000, 30000);
    System.out.println("player: " + ps.current.optString("name") + " · state=" + pl.getPlaybackState() + " pos=" + pl.getCurrentPosition()
        + "ms · queue " + (ps.qi + 1) + "/" + ps.queue.length() + " · on the car screen: " + (act.attachedPs == ps));
  }

  static void mirror(HeadUnit car) throws Exception {
    ScreenCapture.answer(true);
    MirrorService s = MirrorService.I;
    Point size = new Point();
    if (s != null && s.vd != null) s.vd.getDisplay().getRealSize(size);
    System.out.println("mirror: " + (s == null || s.vd == null ? MirrorService.lastNote : "virtual display " + s.vd.getDisplay().getName()
        + " " + size.x + "x" + size.y + " on the panel's surface: " + (s.vd.getSurface() == car.surfaceOf(((CarMirrorActivity) car.car).panel.sv))));
    MirrorTouch touch = AppHost.service(MirrorTouch.class);
    // On a device the system calls onServiceConnected itself once the accessibility service is
    // enabled and connected. Here nothing does, so it is called by hand before the drag.
    touch.onServiceConnected();
    car.drag(HeadUnit.W / 2f + 52, HeadUnit.H / 2f, HeadUnit.W / 2f + 52, HeadUnit.H / 2f);
    for (ShadowAccessibilityService.GestureDispatch g : Shadows.shadowOf(touch).getGesturesDispatched()) {
      RectF r = new RectF();
      g.description().getStroke(0).getPath().computeBounds(r, false);
      System.out.println("touch: car (" + (HeadUnit.W / 2 + 52) + "," + HeadUnit.H / 2 + ") → phone (" + r.left + "," + r.top + ")");
    }
  }

  static void stop(MirrorPanel panel) throws Exception {
    panel.side.getChildAt(panel.side.getChildCount() - 1).performClick();
    AppHost.idle(100);
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    System.out.println("stopped: projection " + (MirrorService.ready() ? "on" : "ended") + ", notification "
        + (Shadows.shadowOf(nm).getNotification(41) == null ? "removed" : "still shown"));
  }
}
