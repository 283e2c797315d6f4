/*
 * Exercises the native shorts screen that the page opens through the bridge's shorts call. Each
 * test builds MainActivity, points "siteBase" at the video site and opens a list of three shorts
 * at index 1, so the screen starts on the middle one. The tests then drive the parts of
 * ShortsScreen: its pager, its players kept per position, and its comment list with a More button.
 * They also check the ways out of the screen, which close it and hand a route or an event back to
 * the page.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.DeviceCodecs;
import com.velsatia.tube.stubs.VideoSite;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShortsTest {
  static VideoSite site;
  ActivityController<MainActivity> ctl;
  MainActivity act;
  MainActivity.Bridge page;
  ShortsScreen s;

  @BeforeClass public static void startSite() throws Exception { site = VideoSite.start(); }

  @Before public void open() throws Exception {
    DeviceCodecs.install();
    ctl = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    act = ctl.get();
    act.getSharedPreferences("tube", 0).edit().putString("siteBase", site.base()).apply();
    page = (MainActivity.Bridge) Shadows.shadowOf(act.web).getJavascriptInterface("Tube");
    JSONArray shorts = new JSONArray();
    for (String id : new String[]{"shComboHit3", "shFlipPan01", "shBoatFold2"})
      shorts.put(new JSONObject().put("t", "v").put("short", true).put("url", "https://www.youtube.com/watch?v=" + id));
    // Index 1 is the tapped short, and the screen opens on it.
    page.shorts(shorts.toString(), 1);
    // Lets the posted opening run so that act.shorts is set.
    AppHost.idle(50);
    s = act.shorts;
  }

  @After public void stop() { ctl.destroy(); AppHost.reset(); }

  boolean plays(int pos) {
    ExoPlayer p = s.players.get(pos);
    // A position counts as playing when a player exists for it, wants to play and is ready; the
    // null check covers positions that have no player yet.
    return p != null && p.getPlayWhenReady() && p.getPlaybackState() == Player.STATE_READY;
  }

  @Test public void opensOnTheTappedShortAndSwipingPlaysTheNext() throws Exception {
    assertEquals(1, s.cur);
    assertTrue(AppHost.runUntil(() -> plays(1), 30000));
    // Jumps without animation so the page change takes effect at once.
    s.pager.setCurrentItem(2, false);
    assertTrue(AppHost.runUntil(() -> plays(2), 30000));
    // Moving to the next short pauses the player of the one left behind.
    assertFalse(s.players.get(1).getPlayWhenReady());
  }

  int comments() {
    int n = 0;
    // The More button sits in the same list, so it is left out of the count.
    for (int i = 0; i < s.cmList.getChildCount(); i++) if (s.cmList.getChildAt(i) != s.cmMore) n++;
    return n;
  }

  @Test public void commentsLoadTheirSecondPageThroughMore() throws Exception {
    s.openComments();
    assertTrue(AppHost.runUntil(() -> s.cmMore != null, 10000));
    // The first page of comments holds five.
    assertEquals(5, comments());
    s.cmMore.performClick();
    assertTrue(AppHost.runUntil(() -> comments() == 7, 10000));
    // The second page is the last one: once all seven comments are in, the More button is gone.
    assertNull(s.cmMore);
  }

  @Test public void linkedVideoButtonOpensTheWatchRoute() throws Exception {
    // ViewPager2 keeps its pages in an inner RecyclerView, which is its first child.
    RecyclerView rv = (RecyclerView) s.pager.getChildAt(0);
    assertTrue(AppHost.runUntil(() -> {
      for (int i = 0; i < rv.getChildCount(); i++) {
        ShortsScreen.Holder h = (ShortsScreen.Holder) rv.getChildViewHolder(rv.getChildAt(i));
        if (h.pos == 1 && h.link.getVisibility() == View.VISIBLE) return true;
      }
      return false;
    }, 10000));
    for (int i = 0; i < rv.getChildCount(); i++) {
      ShortsScreen.Holder h = (ShortsScreen.Holder) rv.getChildViewHolder(rv.getChildAt(i));
      // Only the holder bound to position 1 gets checked and tapped.
      if (h.pos == 1) { assertTrue(((TextView) h.link).getText().toString().contains("noodles")); h.link.performClick(); }
    }
    AppHost.idle(50);
    // The main page receives the watch route as a JSON-quoted string with the video URL encoded,
    // and the shorts screen is closed.
    assertTrue(Shadows.shadowOf(act.web).getLastEvaluatedJavascript().contains(
        JSONObject.quote("#/watch?url=" + android.net.Uri.encode("https://www.youtube.com/watch?v=klNoodles01"))));
    assertNull(act.shorts);
  }

  @Test public void closingHandsControlBackToThePage() throws Exception {
    act.onBackPressed();
    AppHost.idle(50);
    assertNull(act.shorts);
    // The screen's root is removed from the stage, not just hidden.
    assertEquals(-1, act.stage.indexOfChild(s.rootF));
    assertTrue(Shadows.shadowOf(act.web).getLastEvaluatedJavascript().contains("tubeEvent(\"shorts\",null)"));
  }
}
