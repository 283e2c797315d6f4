/*
 * Covers channel subscriptions and the background job that checks them for new uploads. The page
 * subscribes through the bridge, and the list is stored under CarLib "subs". The tests expect a
 * JobScheduler job to be pending when notifications are on and a subscription exists, and absent
 * when either is missing. The job's first run records each channel's uploads as seen. A later run
 * that finds an upload past that baseline posts a notification, and tapping it opens MainActivity
 * on the video's watch route.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import com.velsatia.tube.stubs.AppHost;
import com.velsatia.tube.stubs.VideoSite;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SubsTest {
  static final String CHANNEL = "https://www.youtube.com/channel/UCkitchenlab0000000004";
  static VideoSite site;
  ActivityController<MainActivity> ctl;
  MainActivity act;
  MainActivity.Bridge page;
  ShadowNotificationManager notes;

  @BeforeClass public static void startSite() throws Exception { site = VideoSite.start(); }

  @Before public void start() {
    ctl = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    act = ctl.get();
    page = (MainActivity.Bridge) Shadows.shadowOf(act.web).getJavascriptInterface("Tube");
    notes = Shadows.shadowOf(act.getSystemService(NotificationManager.class));
  }

  @After public void stop() { ctl.destroy(); AppHost.reset(); }

  JobScheduler jobs() { return act.getSystemService(JobScheduler.class); }

  @Test public void newUploadAfterTheBaselineNotifiesWithItsWatchRoute() throws Exception {
    // subscribe returns the whole subscription list as JSON.
    JSONArray list = new JSONArray(page.subscribe(CHANNEL, "Kitchen Lab", true));
    assertEquals("Kitchen Lab", list.getJSONObject(0).getString("name"));
    assertEquals(list.toString(), CarLib.get(act, "subs").toString());
    assertNotNull(jobs().getPendingJob(SubsJob.JOB));

    AppHost.runJobs();   // the first run only records the baseline
    // The job runs asynchronously; once the channel id appears in the "seen" map, the baseline is
    // stored.
    assertTrue(AppHost.runUntil(() -> SubsJob.p(act).getString("seen", "{}").contains("UCkitchenlab"), 10000));
    assertEquals(0, notes.size());

    // upload returns the id of the new video.
    String id = site.upload("UCkitchenlab0000000004", "Dumplings at home", "Howto & Style");
    AppHost.runJobs();
    assertTrue(AppHost.runUntil(() -> notes.size() == 1, 10000));
    Notification n = notes.getNotification(SubsJob.NID);
    Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
    // The notification's tap opens MainActivity with the encoded watch route in its "open" extra.
    assertEquals("#/watch?url=" + Uri.encode("https://www.youtube.com/watch?v=" + id), open.getStringExtra("open"));
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
  }

  @Test public void withNotificationsOffNothingIsScheduled() throws Exception {
    page.subsNotify(false);
    page.subscribe(CHANNEL, "Kitchen Lab", true);
    // Subscribing while notifications are off schedules nothing.
    assertNull(jobs().getPendingJob(SubsJob.JOB));
    page.subsNotify(true);
    assertNotNull(jobs().getPendingJob(SubsJob.JOB));
    // Unsubscribing the only channel cancels the pending job.
    page.subscribe(CHANNEL, "Kitchen Lab", false);
    assertNull(jobs().getPendingJob(SubsJob.JOB));
  }
}
