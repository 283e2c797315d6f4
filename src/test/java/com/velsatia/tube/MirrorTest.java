/*
 * Drives car-screen mirroring under Robolectric. A head unit from HeadUnit starts
 * CarMirrorService, whose activity holds the MirrorPanel, and ScreenCapture.answer plays the phone
 * user's reply to the capture request. Granting starts MirrorService in the foreground, and its
 * virtual display draws onto the panel's surface. MirrorTouch, an accessibility service, turns
 * drags on the car's screen into gestures at phone coordinates and panel buttons into global
 * actions. Each test needs start() first, and stop() resets AppHost so static service state does
 * not reach the next test.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.view.View;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.HeadUnit;
import com.velsatia.tube.stubs.ScreenCapture;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;

/** The phone's screen is 360x720 px; the car's is HeadUnit.W x H (800x480). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-mdpi")
public class MirrorTest {
  HeadUnit car;
  MirrorPanel panel;

  @Before public void start() throws Exception {
    car = HeadUnit.start(CarMirrorService.class);
    // The panel is read from the activity the head unit launched, and the tests reach its views
    // (sv, msg, side) directly.
    panel = ((CarMirrorActivity) car.car).panel;
  }

  @After public void stop() { car.stop(); AppHost.reset(); }

  @Test public void grantingCaptureStartsMirrorServiceInTheForegroundOntoThePanelsSurface() throws Exception {
    ScreenCapture.Token t = ScreenCapture.answer(true);
    MirrorService s = MirrorService.I;
    assertTrue(t.started);
    // 41 is the id of the foreground notification, and the stop test expects the notification with
    // that id to be gone afterwards.
    assertEquals(41, Shadows.shadowOf(s).getLastForegroundNotificationId());
    assertNotNull(s.vd);
    // assertSame checks for the same object, not an equal one: the virtual display must render
    // straight into the panel's surface.
    assertSame(car.surfaceOf(panel.sv), s.vd.getSurface());
    assertEquals(View.GONE, panel.msg.getVisibility());
  }

  @Test public void refusedCaptureIsToldOnThePanel() throws Exception {
    // A refusal hands back no token and leaves no MirrorService instance behind.
    assertNull(ScreenCapture.answer(false));
    assertNull(MirrorService.I);
    assertTrue(panel.msg.getText().toString().startsWith("폰에서 「화면 공유」를 허락하지 않았어요"));
  }

  @Test public void tapAndSwipeBecomeGesturesAtThePhonesCoordinatesAndBackIsTheGlobalAction() throws Exception {
    ScreenCapture.answer(true);
    MirrorTouch touch = AppHost.service(MirrorTouch.class);
    // The test calls onServiceConnected itself before any drag, so the service is set up as if the
    // system had bound it.
    touch.onServiceConnected();
    // The panel's surface is 696x480 from x 104 (right of the buttons); the phone's picture in
    // it is 240x480 (scale 2/3) from x 228 of the surface.
    car.drag(104 + 348, 240, 104 + 348, 240);
    // A swipe upward: x 268 - 228 = 40 maps to 60, and y 400 and y 80 map to 600 and 120.
    car.drag(104 + 268, 400, 104 + 268, 240, 104 + 268, 80);
    List<GestureDispatch> g = Shadows.shadowOf(touch).getGesturesDispatched();
    assertEquals(2, g.size());
    // For the tap only the first point is compared, since both ends are the same.
    assertArrayEquals(new float[]{180, 360}, Arrays.copyOf(ends(g.get(0)), 2), 0.5f);
    assertArrayEquals(new float[]{60, 600, 60, 120}, ends(g.get(1)), 0.5f);
    // Child 0 of the side button column is Back; child 3, used in the stop test, ends mirroring.
    panel.side.getChildAt(0).performClick();
    assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), Shadows.shadowOf(touch).getGlobalActionsPerformed());
  }

  /** The first and the last point of the gesture's stroke. */
  static float[] ends(GestureDispatch g) {
    float[] a = g.description().getStroke(0).getPath().approximate(0.5f);
    // Path.approximate returns (fraction, x, y) triples, so the first point sits at indexes 1 and
    // 2 and the last point in the final two slots.
    return new float[]{a[1], a[2], a[a.length - 2], a[a.length - 1]};
  }

  @Test public void stopEndsTheProjectionAndTheNotification() throws Exception {
    ScreenCapture.Token t = ScreenCapture.answer(true);
    MirrorService s = MirrorService.I;
    panel.side.getChildAt(3).performClick();
    // Lets the main looper run the stop that the click started.
    AppHost.idle(50);
    assertTrue(t.stopped);
    assertFalse(MirrorService.ready());
    assertNull(s.vd);
    assertTrue(Shadows.shadowOf(s).isStoppedBySelf());
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    assertNull(Shadows.shadowOf(nm).getNotification(41));
    assertEquals(View.VISIBLE, panel.msg.getVisibility());
  }
}
