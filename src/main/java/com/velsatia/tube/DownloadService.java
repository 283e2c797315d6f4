/*
 * Keeps a download queue as a JSON array in shared preferences, guarded by LOCK, and works through
 * it on one background thread while the service stays in the foreground with a progress
 * notification. add() appends a "wait" row, caches the item's info JSON and starts the service.
 * onStartCommand starts runAll when no worker is alive, and runAll passes each row to runOne,
 * which fetches the tracks with get() and muxes them into a pending MediaStore entry. remove()
 * only marks a running row "cancel"; get() and runAll check that mark, so the worker does the
 * cleanup.
 */
package com.velsatia.tube;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads videos/audio in the background as a foreground service. One worker drains a
 *  prefs-backed queue one file at a time and writes straight to MediaStore via MediaMuxer.
 *  The item's info is kept in cacheDir/dl/<id>.json and reused for up to 3h. */
public class DownloadService extends Service {
  /**
   * CH is used as the prefs file name, the notification channel id, the worker thread name and the
   * cache subdirectory.
   */
  static final String CH = "dl";
  /**
   * Every notify call reuses this id, so progress updates replace the foreground notification
   * instead of adding new ones.
   */
  static final int NOTE = 7;
  static final Object LOCK = new Object();
  /**
   * save() copies this into a local before the null check, so clearing it from another thread
   * between the check and the call cannot cause a NullPointerException.
   */
  static volatile Runnable onChange; // called whenever the list changes

  private Thread worker;

  static SharedPreferences prefs(Context c) { return c.getSharedPreferences(CH, Context.MODE_PRIVATE); }

  static JSONArray list(Context c) {
    // A missing or unparsable stored value yields an empty array, so a corrupted list reads as an
    // empty queue instead of throwing.
    try { return new JSONArray(prefs(c).getString("list", "[]")); } catch (Exception e) { return new JSONArray(); }
  }

  static void save(Context c, JSONArray a) {
    // apply() writes to disk later, but the in-memory prefs change at once, so the next list()
    // sees the new array. Every caller in this class holds LOCK, and onChange runs on the caller's
    // thread while that lock is still held.
    prefs(c).edit().putString("list", a.toString()).apply();
    Runnable cb = onChange;
    if (cb != null) cb.run();
  }

  /**
   * Returns the first row with a matching id. The row is a live member of the array, so editing it
   * and then saving the array persists the change.
   */
  static JSONObject find(JSONArray a, String id) {
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o != null && id.equals(o.optString("id"))) return o;
    }
    return null;
  }

  static void update(Context c, String id, String key, Object v) {
    synchronized (LOCK) {
      JSONArray a = list(c);
      JSONObject o = find(a, id);
      // If the row has been removed, this returns without saving, so late updates from the worker
      // never bring a deleted row back.
      if (o == null) return;
      try { o.put(key, v); } catch (Exception ignored) {}
      save(c, a);
    }
  }

  /** Enqueue a download; returns its id. Starts the service (which starts the worker). info: url,name,up,thumb,dur. */
  static String add(Context c, JSONObject info, String kind, int h) throws Exception {
    // The id is the enqueue time in base 36, which matches the "ts" field within a millisecond or
    // so.
    String id = Long.toString(System.currentTimeMillis(), 36);
    JSONObject row = new JSONObject()
      .put("id", id).put("url", info.optString("url")).put("name", info.optString("name"))
      .put("up", info.optString("up")).put("thumb", info.optString("thumb"))
      .put("dur", info.optLong("dur")).put("kind", kind).put("h", h)
      .put("state", "wait").put("progress", 0).put("ts", System.currentTimeMillis());
    synchronized (LOCK) { JSONArray a = list(c); a.put(row); save(c, a); }
    new File(c.getCacheDir(), CH).mkdirs();
    // runOne reads this copy instead of calling the engine again when the row's ts is less than
    // three hours old.
    try (OutputStream os = new FileOutputStream(new File(c.getCacheDir(), CH + "/" + id + ".json")))
      { os.write(info.toString().getBytes("UTF-8")); }
    // startForegroundService requires a prompt startForeground, which is why onStartCommand calls
    // it before anything else.
    c.startForegroundService(new Intent(c, DownloadService.class));
    return id;
  }

  /**
   * Rebuilds the list without the row. A row still in "run" is kept and marked "cancel" so the
   * worker can delete its own output. Any other state is dropped at once.
   */
  static void remove(Context c, String id, boolean deleteFile) {
    synchronized (LOCK) {
      JSONArray a = list(c), keep = new JSONArray();
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.optJSONObject(i); if (o == null) continue;
        if (id.equals(o.optString("id"))) {
          if (deleteFile && !o.optString("uri").isEmpty()) try { c.getContentResolver().delete(Uri.parse(o.optString("uri")), null, null); } catch (Exception ignored) {}
          if ("run".equals(o.optString("state"))) { // worker is fetching it — let it clean up instead
            try { o.put("state", "cancel"); } catch (Exception ignored) {}
            keep.put(o);
          }
        } else keep.put(o);
      }
      save(c, keep);
    }
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent i, int f, int s) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(CH, "다운로드", NotificationManager.IMPORTANCE_LOW));
    startForeground(NOTE, note("다운로드 준비", 0, true), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    // Repeated starts reuse the live worker. It rereads the list on every loop, so rows added
    // while it runs are still picked up.
    if (worker == null || !worker.isAlive()) { worker = new Thread(this::runAll, CH); worker.start(); }
    // Nothing restarts the service after it is killed. A row left in "run" is taken up again on
    // the next start, because runAll also selects "run".
    return START_NOT_STICKY;
  }

  Notification note(String text, int progress, boolean indet) {
    PendingIntent pi = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class).putExtra("open", "#/library"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CH).setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle("튜브 다운로드").setContentText(text).setProgress(100, progress, indet)
      .setOngoing(true).setContentIntent(pi).build();
  }

  /**
   * Each pass reads the list under LOCK but releases the lock before downloading, so add() and
   * remove() are never blocked by a long fetch.
   */
  void runAll() {
    while (true) {
      JSONObject one = null;
      synchronized (LOCK) {
        JSONArray a = list(this);
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i);
          // The first row in "wait" or "run" wins, so an interrupted "run" row is retried before
          // later ones. Rows in "done", "fail" or "cancel" are skipped.
          if (o != null && ("wait".equals(o.optString("state")) || "run".equals(o.optString("state")))) { one = o; break; } }
      }
      if (one == null) break;
      String id = one.optString("id");
      update(this, id, "state", "run");
      try {
        String uri = runOne(one);
        // removed while fetching (remove() left it marked "cancel")? drop the file that was just saved, and the row.
        if (cancelled(id)) { if (uri != null) getContentResolver().delete(Uri.parse(uri), null, null); remove(this, id, false); continue; }
        update(this, id, "uri", uri); update(this, id, "progress", 100); update(this, id, "state", "done");
      } catch (Exception e) {
        // get() throws when it sees the cancel mark, so a cancelled item is removed here rather
        // than recorded as failed.
        if (cancelled(id)) remove(this, id, false);
        else {
          update(this, id, "state", "fail"); update(this, id, "err", e.getMessage() == null ? e.toString() : e.getMessage());
        }
      }
      new File(getCacheDir(), CH + "/" + id + ".json").delete();
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /**
   * A missing row also counts as cancelled.
   */
  boolean cancelled(String id) {
    JSONObject o = find(list(this), id);
    return o == null || "cancel".equals(o.optString("state"));
  }

  /** Resolve + fetch + mux one item into MediaStore. Returns the saved content URI string. */
  String runOne(JSONObject o) throws Exception {
    String id = o.optString("id");
    // 1) stream info: recent cached copy (~3h) or a fresh extraction
    JSONObject st = null;
    File js = new File(getCacheDir(), CH + "/" + id + ".json");
    // The three-hour window is measured from ts, the enqueue time, not from when the file was
    // written. For example, a row that starts 2h after add() reuses the file, while one that
    // starts 4h after add() extracts again.
    if (js.isFile() && System.currentTimeMillis() - o.optLong("ts") < 3 * 3600000L)
      st = new JSONObject(new String(Util.readAll(new FileInputStream(js)), "UTF-8"));
    if (st == null) {
      st = new JSONObject(EngineHost.call(this, "stream", new String[]{ o.optString("url") }));
      // EngineHost.call reports failures as an "error" field rather than throwing, so the field
      // must be checked here.
      if (st.has("error")) throw new Exception(st.optString("error"));
    }
    // 2) pick tracks
    boolean audioOnly = "audio".equals(o.optString("kind"));
    JSONObject vt = null, at = null;
    if (audioOnly) at = StreamPick.pickAudio(st.optJSONArray("audio"), true);
    else { StreamPick pk = StreamPick.pick(st, o.optInt("h", 720), true); vt = pk.video; at = pk.audio; }
    if (vt == null && at == null) throw new Exception("받을 수 있는 파일이 없어요");
    // 3) fetch each track one after another, then mux
    File dir = new File(getCacheDir(), CH); dir.mkdirs();
    File vf = new File(dir, id + ".v"), af = new File(dir, id + ".a");
    // total is 1 or 2. It is passed to get() with index k so that get() can report one overall
    // percentage across both tracks.
    int total = (vt != null ? 1 : 0) + (at != null ? 1 : 0);
    // The finally block deletes both temporary track files on success, failure and cancel.
    // delete() on a file that was never created does nothing.
    try {
      int k = 0;
      if (vt != null) get(id, vt.optString("url"), vf, k++, total, o.optString("name"));
      if (at != null) get(id, at.optString("url"), af, k++, total, o.optString("name"));
      getSystemService(NotificationManager.class).notify(NOTE, note("합치는 중: " + o.optString("name"), 0, true));

      String fname = safe(o.optString("name")) + (audioOnly ? ".m4a" : ".mp4");
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
      cv.put(MediaStore.MediaColumns.MIME_TYPE, audioOnly ? "audio/mp4" : "video/mp4");
      cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
        (audioOnly ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES) + "/튜브");
      // A pending entry stays hidden from other apps until IS_PENDING is set back to 0 after a
      // successful mux.
      cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
      if (audioOnly) { cv.put(MediaStore.Audio.AudioColumns.ARTIST, o.optString("up")); cv.put(MediaStore.Audio.AudioColumns.TITLE, o.optString("name")); }
      Uri coll = audioOnly ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                           : MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      Uri out = getContentResolver().insert(coll, cv);
      if (out == null) throw new Exception("저장 자리를 못 만들었어요");
      try {
        File[] srcs = vt == null ? new File[]{af} : at == null ? new File[]{vf} : new File[]{vf, af};
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(out, "rw")) { mux(srcs, pfd); }
        ContentValues done = new ContentValues(); done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        getContentResolver().update(out, done, null, null);
      } catch (Exception e) { getContentResolver().delete(out, null, null); throw e; }
      return out.toString();
    } finally { vf.delete(); af.delete(); }
  }

  /** Plain sequential copy of the ChunkedDataSource into a file. */
  void get(String id, String url, File out, int k, int total, String label) throws Exception {
    ChunkedDataSource src = new ChunkedDataSource();
    long len = src.open(new DataSpec(Uri.parse(url)));
    try (OutputStream os = new FileOutputStream(out)) {
      byte[] b = new byte[256 * 1024];
      long got = 0, last = 0; int lastPct = -1;
      for (int r; (r = src.read(b, 0, b.length)) != -1; ) {
        os.write(b, 0, r); got += r;
        if (len > 0) {
          // This gives the overall percentage. For example, halfway through the second of two
          // tracks (k=1, total=2) it is (100 + 50) / 2 = 75.
          int pct = (int) ((100L * k + got * 100 / len) / total);
          long now = System.currentTimeMillis();
          // The list is checked for a cancel at most about every 700 ms, and only when the
          // percentage changes. If len is unknown (0 or less), no progress is shown and a cancel
          // is not seen until the fetch ends.
          if (pct != lastPct && now - last > 700) {
            JSONObject o = find(list(this), id);
            if (o == null || "cancel".equals(o.optString("state"))) throw new Exception("취소");
            // Progress is capped at 99 so that only runAll, after a successful save, sets it to
            // 100.
            update(this, id, "progress", Math.min(99, pct));
            getSystemService(NotificationManager.class).notify(NOTE, note(pct + "% · " + label, pct, false));
            lastPct = pct; last = now;
          }
        }
      }
    } finally { src.close(); }
  }

  static void mux(File[] srcs, ParcelFileDescriptor pfd) throws Exception {
    MediaMuxer mux = new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    MediaExtractor[] ex = new MediaExtractor[srcs.length];
    int[] tracks = new int[srcs.length];
    try {
      for (int i = 0; i < srcs.length; i++) {
        ex[i] = new MediaExtractor(); ex[i].setDataSource(srcs[i].getAbsolutePath());
        int pick = -1;
        for (int t = 0; t < ex[i].getTrackCount(); t++) {
          String m = ex[i].getTrackFormat(t).getString(MediaFormat.KEY_MIME);
          // Only the first audio or video track in each file is copied into the output.
          if (m != null && (m.startsWith("video/") || m.startsWith("audio/"))) { pick = t; break; }
        }
        if (pick < 0) throw new Exception("파일 속 내용을 못 찾았어요");
        ex[i].selectTrack(pick);
        tracks[i] = mux.addTrack(ex[i].getTrackFormat(pick));
      }
      mux.start();
      // A single 4 MiB buffer (4 << 20) is reused for every sample.
      ByteBuffer buf = ByteBuffer.allocate(4 << 20);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean[] eos = new boolean[srcs.length];
      while (true) {
        // write the earliest pending sample across all sources
        int pick = -1; long pts = Long.MAX_VALUE;
        for (int i = 0; i < ex.length; i++) if (!eos[i]) {
          long t = ex[i].getSampleTime();
          if (t < 0) eos[i] = true; else if (t < pts) { pts = t; pick = i; }
        }
        if (pick < 0) break;
        buf.clear();
        int n = ex[pick].readSampleData(buf, 0);
        if (n < 0) { eos[pick] = true; continue; }
        // The extractor's sync flag becomes the muxer's key-frame flag, which keeps seek points in
        // the output.
        info.set(0, n, ex[pick].getSampleTime(), (ex[pick].getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        mux.writeSampleData(tracks[pick], buf, info);
        ex[pick].advance();
      }
      // stop() is reached only after every source hits its end. The finally block releases the
      // muxer and extractors even on failure.
      mux.stop();
    } finally {
      mux.release();
      for (MediaExtractor e : ex) if (e != null) e.release();
    }
  }

  static String safe(String s) {
    // Characters that are not allowed in file names, plus control characters, become spaces, and
    // runs of whitespace are then collapsed. For example, "a/b: c" becomes "a b c".
    String r = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
    // Names are cut to 80 characters. The result is trimmed again so the cut cannot leave a
    // trailing space.
    if (r.length() > 80) r = r.substring(0, 80).trim();
    return r.isEmpty() ? "영상" : r;
  }
}
