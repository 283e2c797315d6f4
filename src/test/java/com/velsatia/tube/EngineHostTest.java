/*
 * Tests how EngineHost picks its engine jar: the bundled engine answering search and stream calls,
 * a downloaded jar with a higher number taking over, and an unreadable downloaded jar being
 * deleted in favour of the bundled one. Before each test the static call field is cleared by
 * reflection, so the next call loads an engine again. version() then reports the number of the jar
 * in use, 1 for the bundled one here.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velsatia.tube.stubs.VideoSite;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineHostTest {
  Context app;

  @BeforeClass public static void startSite() throws Exception { VideoSite.start(); }

  /** Each test loads the engine afresh, as a new process would. */
  @Before public void unload() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // With the field null, the next EngineHost.call loads an engine again.
    Field f = EngineHost.class.getDeclaredField("call");
    f.setAccessible(true);
    f.set(null, null);
  }

  @Test public void bundledEngineSearchesAndStreamsFromTheSite() throws Exception {
    // Each result name must contain the query phrase, and the answer must come from version 1.
    JSONArray items = new JSONObject(EngineHost.call(app, "search", "paper boats", "videos")).getJSONArray("items");
    assertEquals(1, EngineHost.version());
    assertTrue(items.length() > 0);
    for (int i = 0; i < items.length(); i++)
      assertTrue(items.getJSONObject(i).getString("name").toLowerCase().contains("paper boat"));

    String url = items.getJSONObject(0).getString("url");
    JSONObject st = new JSONObject(EngineHost.call(app, "stream", url));
    assertEquals(url, st.getString("url"));
    JSONObject v = st.getJSONArray("video").getJSONObject(0);
    HttpURLConnection h = (HttpURLConnection) new URL(v.getString("url")).openConnection();
    // A 100-byte range request must get 206, a Content-Range starting at 0-99 and exactly 100
    // bytes.
    h.setRequestProperty("Range", "bytes=0-99");
    assertEquals(206, h.getResponseCode());
    assertTrue(h.getHeaderField("Content-Range").startsWith("bytes 0-99/"));
    assertEquals(100, Util.readAll(h.getInputStream()).length);
  }

  @Test public void newerDownloadedEngineWins() throws Exception {
    EngineHost.dir(app).mkdirs();
    // Copies the bundled jar under the name engine-5.jar; the number in the name is what version()
    // then reports.
    Util.copy(app.getAssets().open("engine.jar"), new FileOutputStream(new File(EngineHost.dir(app), "engine-5.jar")));
    assertTrue(EngineHost.call(app, "version").contains("engine"));
    assertEquals(5, EngineHost.version());
  }

  @Test public void brokenDownloadIsDroppedForTheBundledEngine() throws Exception {
    File bad = new File(EngineHost.dir(app), "engine-7.jar");
    EngineHost.dir(app).mkdirs();
    // A file that is not a jar: the call must still answer without an error object, from version
    // 1, and the file must be deleted.
    try (FileOutputStream o = new FileOutputStream(bad)) { o.write("not a jar".getBytes()); }
    assertFalse(EngineHost.call(app, "kiosk", "Trending").startsWith("{\"error\""));
    assertEquals(1, EngineHost.version());
    assertFalse(bad.exists());
  }
}
