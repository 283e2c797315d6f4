// The start host of ./run nav: the car's template host (androidx.car.app:app-testing with CarHost)
// opens a session of CarNavVideoService and prints the video screen's template, then opens the
// browse list, picks its first video, hands the map screen the car's surface and prints what plays
// where. Not a test.
package com.velsatia.tube;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.media3.common.Player;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.CarHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.VideoSite;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavRun {
  @Test public void run() throws Exception {
    VideoSite.start();
    DeviceCodecs.install();
    TestCarContext car = CarHost.open(AppHost.service(CarNavVideoService.class));
    AppHost.startServices();
    TestScreenManager screens = car.getCarService(TestScreenManager.class);
    CarNavVideoService.VideoPlayerScreen screen = (CarNavVideoService.VideoPlayerScreen) screens.getTop();
    NavigationTemplate nav = (NavigationTemplate) screen.onGetTemplate();
    System.out.println("VideoPlayerScreen: NavigationTemplate");
    strip("action strip", nav.getActionStrip());
    strip("map action strip", nav.getMapActionStrip());
    click(nav.getActionStrip().getActions().get(3));
    AppHost.runUntil(() -> !((ListTemplate) screens.getTop().onGetTemplate()).isLoading(), 10000);
    List<Item> rows = ((ListTemplate) screens.getTop().onGetTemplate()).getSectionedLists().get(0).getItemList().getItems();
    System.out.println("browse:");
    for (Item i : rows) System.out.println("  " + ((Row) i).getTitle());
    click((Row) rows.get(0));
    // Back on the map screen the host hands it the car's surface.
    Surface surface = new Surface(new SurfaceTexture(0));
    // The surface is always 800 by 480 at 160 dpi here, where a car host passes the size and
    // density of the car's own display.
    car.getCarService(TestAppManager.class).getSurfaceCallback().onSurfaceAvailable(new SurfaceContainer(surface, 800, 480, 160));
    Player p = PlaybackService.I.player;
    AppHost.runUntil(() -> p.isPlaying() && p.getCurrentPosition() > 1000, 30000);
    System.out.println("top screen: " + screens.getTop().getClass().getSimpleName());
    System.out.println("playing: " + PlaybackService.I.current.optString("name") + " state=" + p.getPlaybackState()
        + " pos=" + p.getCurrentPosition() + "ms, video on the car's surface: " + (screen.activeSurface == surface && screen.attachedPs != null));
  }

  static void click(Object o) {
    (o instanceof Row ? ((Row) o).getOnClickDelegate() : ((Action) o).getOnClickDelegate()).sendClick(new OnDoneCallback() {});
  }

  static void strip(String name, ActionStrip s) {
    System.out.println(name + ":");
    for (Action a : s.getActions()) System.out.println("  " + (a.getTitle() != null ? a.getTitle() : a.getIcon() != null
        ? "[" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(a.getIcon().getIcon().getResId()) + "]" : a));
  }
}
