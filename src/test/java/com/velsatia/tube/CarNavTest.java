/*
 * Tests the navigation-template screens of CarNavVideoService through the androidx.car.app testing
 * classes. CarHost opens a TestCarContext on the service, AppHost starts the services, and
 * TestScreenManager gives the screen stack. Tests read the template of the top screen, press strip
 * actions through their click delegates, and wait with AppHost.runUntil for a loading template or
 * for the player. Teardown destroys the car lifecycle before AppHost.reset.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.Player;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.CarHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.VideoSite;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarNavTest {
  /**
   * One shared no-op callback: sendClick and the search delegate require an OnDoneCallback, but
   * the tests ignore completion.
   */
  static final OnDoneCallback DONE = new OnDoneCallback() {};
  TestCarContext car;
  TestScreenManager screens;

  @BeforeClass public static void startSite() throws Exception { VideoSite.start(); }

  /** The car's template host opens the app's session, which starts the playback service. */
  @Before public void start() throws Exception {
    DeviceCodecs.install();
    car = CarHost.open(AppHost.service(CarNavVideoService.class));
    AppHost.startServices();
    screens = car.getCarService(TestScreenManager.class);
  }

  /** The car leaves: the screens stop (and car video with them) before the services go. */
  @After public void stop() {
    car.getLifecycleOwner().getRegistry().setCurrentState(Lifecycle.State.DESTROYED);
    AppHost.reset();
  }

  /**
   * Fires the action as the host would, through its click delegate.
   */
  static void click(Action a) { a.getOnClickDelegate().sendClick(DONE); }

  /**
   * The cast holds only while a screen with a NavigationTemplate is on top; any other template
   * throws ClassCastException.
   */
  NavigationTemplate nav() { return (NavigationTemplate) screens.getTop().onGetTemplate(); }

  @Test public void firstScreenShowsTheNavigationTemplateWithItsStrips() {
    assertTrue(screens.getTop() instanceof CarNavVideoService.VideoPlayerScreen);
    // The tests below rely on these indices: map actions 0 and 1 seek, map action 2 opens search,
    // and action 3 opens browse.
    assertEquals(4, nav().getActionStrip().getActions().size());
    assertEquals(3, nav().getMapActionStrip().getActions().size());
  }

  @Test public void mapStripSeeksBackAndForth() throws Exception {
    // Videos that no other test class plays: StreamCache keeps stream answers, with the address
    // the site had then, for an hour.
    PlaybackService.I.playQueue(new JSONArray().put(new JSONObject().put("url", "https://www.youtube.com/watch?v=ppSpeedrun1")), 0, true, false, true);
    Player p = PlaybackService.I.player;
    // Playback must be past 1 s, so that the 10 s seek back is clamped to 0.
    assertTrue(AppHost.runUntil(() -> p.isPlaying() && p.getCurrentPosition() > 1000, 30000));
    click(nav().getMapActionStrip().getActions().get(0));
    assertEquals(0, p.getCurrentPosition());   // -10 s from about 1 s stops at 0
    click(nav().getMapActionStrip().getActions().get(1));
    // Forward from 0 must land on exactly 10000 ms.
    assertEquals(10000, p.getCurrentPosition());
  }

  @Test public void browseListsTheCatalogueAndChoosingPlays() throws Exception {
    // Action 3 pushes the browse screen, which is then read from the top of the stack.
    click(nav().getActionStrip().getActions().get(3));
    Screen browse = screens.getTop();
    // The list template reports loading until the catalogue answers.
    assertTrue(AppHost.runUntil(() -> !((ListTemplate) browse.onGetTemplate()).isLoading(), 10000));
    List<Item> rows = ((ListTemplate) browse.onGetTemplate()).getSectionedLists().get(0).getItemList().getItems();
    assertEquals(9, rows.size());   // the catalogue's videos less shorts and the live stream
    assertEquals("Spring Rain", ((Row) rows.get(0)).getTitle().toString());   // most viewed first
    ((Row) rows.get(3)).getOnClickDelegate().sendClick(DONE);
    // After the fourth row is clicked, playback must start and pass 0.5 s, and the player screen
    // must be back on top.
    Player p = PlaybackService.I.player;
    assertTrue(AppHost.runUntil(() -> p.isPlaying() && p.getCurrentPosition() > 500, 30000));
    assertEquals("Paper Boats - official trailer", PlaybackService.I.current.getString("name"));
    assertTrue(screens.getTop() instanceof CarNavVideoService.VideoPlayerScreen);
  }

  @Test public void searchAnswersAQuery() throws Exception {
    // Map action 2 opens the search screen; the query is submitted through the template's search
    // delegate, as the host would send it.
    click(nav().getMapActionStrip().getActions().get(2));
    Screen search = screens.getTop();
    ((SearchTemplate) search.onGetTemplate()).getSearchCallbackDelegate().sendSearchSubmitted("noodles", DONE);
    assertTrue(AppHost.runUntil(() -> !((SearchTemplate) search.onGetTemplate()).isLoading(), 10000));
    List<Item> rows = ((SearchTemplate) search.onGetTemplate()).getItemList().getItems();
    // The template must hold exactly one row once loading ends.
    assertEquals(1, rows.size());
    assertEquals("Hand-pulled noodles in ten minutes", ((Row) rows.get(0)).getTitle().toString());
  }
}
