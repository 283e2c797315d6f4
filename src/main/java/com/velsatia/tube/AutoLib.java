/*
 * Serves a browsable, playable media library to Media3 controllers. Its lists come from history
 * arrays in SharedPreferences, album data from CarLib, and trending and search results fetched
 * through EngineHost on one background thread. Playable track ids take the form auto|<list
 * key>|<index>, which listOf maps back to the same JSON list for both onGetItem and play. The
 * latest search result is kept in found/foundQ under the instance lock so that onGetSearchResult
 * can reuse it. play sets ps.autoPending before handing a JSON queue to ps.playQueue, and clears
 * the flag on each path that plays nothing.
 */
package com.velsatia.tube;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Android Auto 자동차 화면용 미디어 브라우저 — AndroidX Media3 API.
// 루트: 비슷한 곡 이어 듣기(기록 재생) / 들었던 곡 섞어 듣기 / 최근 들은 곡(목록) / 인기 음악.
// 음악 식별: 영상 카테고리가 "Music"이면서 60초~12분.
// 재생: autoPending을 켠 뒤 ps.playQueue로 넘긴다.
class AutoLib implements MediaLibraryService.MediaLibrarySession.Callback {
  /**
   * SHUF and MIX carry a dummy third part so that play's split yields three fields, passes its
   * length check and branches on the middle field.
   */
  static final String ROOT = "auto|root", RECENT = "auto|recent", SHUF = "auto|shuffle|0",
      MIX = "auto|mix|0", TOP = "auto|top", ALBS = "auto|albums",
      VRECENT = "auto|vrecent", VTOP = "auto|vtop";
  /**
   * Preference keys under which the music and video history JSON arrays are stored.
   */
  static final String HK = "autoMusicHist", VHK = "autoVideoHist";
  /**
   * A single worker thread, so network fetches and searches run one at a time in submission order.
   */
  final ExecutorService bg = Executors.newSingleThreadExecutor();
  final PlaybackService ps;
  /**
   * topAt holds System.currentTimeMillis() from the last non-empty fetch, and the same applies to
   * vtopAt on the next line.
   */
  JSONArray top = new JSONArray(); long topAt; // 인기 음악
  JSONArray vtop = new JSONArray(); long vtopAt; // 인기 동영상
  /**
   * Read and written only inside synchronized(this), because search runs on the worker thread
   * while listOf may read found from the session's thread.
   */
  JSONArray found = new JSONArray(); String foundQ = ""; // 최신 검색 결과 임시 저장

  AutoLib(PlaybackService p) { ps = p; }

  // ===== 재생 기록 =====
  static SharedPreferences sp(Context c) { return c.getSharedPreferences("tube", Context.MODE_PRIVATE); }
  /**
   * A missing key reads as "[]". Any parse failure also yields an empty array, so callers never
   * see null.
   */
  static JSONArray hist(Context c) {
    try { return new JSONArray(sp(c).getString(HK, "[]")); } catch (Exception e) { return new JSONArray(); }
  }
  // 동영상 기록 — 비어 있으면 음악 기록으로 폴백
  static JSONArray videoHist(Context c) {
    try {
      JSONArray a = new JSONArray(sp(c).getString(VHK, "[]"));
      // An empty video history falls back to the music history, and so does a corrupt one through
      // the catch.
      return a.length() > 0 ? a : hist(c);
    } catch (Exception e) { return hist(c); }
  }
  static void setHist(Context c, String json) { // 음악 기록이 비어 있을 때만 복사(이미 있으면 안 덮어씀)
    try {
      // Parsed only to validate the string. Malformed JSON throws, and nothing is stored.
      new JSONArray(json);
      if (hist(c).length() <= 0) sp(c).edit().putString(HK, json).apply();
    } catch (Exception ignored) {}
  }
  static void addHist(Context c, JSONObject t) { addHistKey(c, HK, t); }
  static void addVideoHist(Context c, JSONObject t) { addHistKey(c, VHK, t); }
  /**
   * Keeps the list most-recent-first with no duplicate URLs, capped at 100. For example, old [B,
   * A, C] plus A gives [A, B, C].
   */
  private static void addHistKey(Context c, String key, JSONObject t) {
    try {
      String url = t.optString("url");
      // Tracks with no URL are never recorded.
      if (url.isEmpty()) return;
      JSONArray old = new JSONArray(sp(c).getString(key, "[]")), n = new JSONArray();
      n.put(new JSONObject().put("url", url).put("name", t.optString("name"))
          .put("up", t.optString("up")).put("thumb", t.optString("thumb"))
          .put("dur", t.optLong("dur")));
      // The new entry counts toward the 100 limit, so at most 99 older entries survive.
      for (int i = 0; i < old.length() && n.length() < 100; i++)
        if (!url.equals(old.optJSONObject(i).optString("url"))) n.put(old.optJSONObject(i));
      sp(c).edit().putString(key, n.toString()).apply();
    } catch (Exception ignored) {}
  }

  // ===== 항목 만들기 =====
  static MediaItem folder(String id, String title) {
    // A node the controller can open but not play.
    return new MediaItem.Builder().setMediaId(id)
        .setMediaMetadata(new MediaMetadata.Builder().setTitle(title)
            .setIsBrowsable(true).setIsPlayable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build()).build();
  }
  /**
   * A node that plays directly. The subtitle goes in the artist field.
   */
  static MediaItem action(String id, String title, String sub) {
    return new MediaItem.Builder().setMediaId(id)
        .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).setArtist(sub)
            .setIsBrowsable(false).setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST).build()).build();
  }
  /**
   * The id encodes the list key and the position within that list. The index must match that
   * list's order when play or onGetItem resolves it again. An empty thumbnail gives no artwork
   * instead of an empty Uri.
   */
  static MediaItem song(String k, int i, JSONObject t) {
    String th = t.optString("thumb");
    return new MediaItem.Builder().setMediaId("auto|" + k + "|" + i)
        .setMediaMetadata(new MediaMetadata.Builder().setTitle(t.optString("name"))
            .setArtist(t.optString("up"))
            .setArtworkUri(th.isEmpty() ? null : Uri.parse(th))
            .setIsBrowsable(false).setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).build()).build();
  }
  // 자동차 재생 목록에 넣는 곡 정보 — url/name/up/thumb/dur만 남긴다 (실패하면 원본 그대로)
  static JSONObject songOf(JSONObject src) {
    try {
      return new JSONObject().put("url", src.optString("url"))
          .put("name", src.optString("name")).put("up", src.optString("up"))
          .put("thumb", src.optString("thumb")).put("dur", src.optLong("dur"));
    } catch (Exception e) { return src; }
  }
  /**
   * Takes only the first n entries, so indices stay equal to positions in a.
   */
  static ImmutableList<MediaItem> songs(String k, JSONArray a, int n) {
    ImmutableList.Builder<MediaItem> b = ImmutableList.builder();
    for (int i = 0; i < a.length() && i < n; i++) b.add(song(k, i, a.optJSONObject(i)));
    return b.build();
  }

  // ===== 인기 음악(30분 캐시) =====
  JSONArray topSongs() {
    // The cache counts only when it is non-empty and younger than 30 × 60,000 = 1,800,000 ms.
    if (top.length() > 0 && System.currentTimeMillis() - topAt < 30 * 60_000L) return top;
    try {
      // Only entries whose t field is "v" are kept, up to 40, each reduced by songOf.
      JSONArray items = new JSONObject(EngineHost.call(ps, "kiosk", "trending_music")).optJSONArray("items");
      JSONArray r = new JSONArray();
      if (items != null)
        for (int i = 0; i < items.length() && r.length() < 40; i++) {
          JSONObject o = items.getJSONObject(i);
          if ("v".equals(o.optString("t"))) r.put(songOf(o));
        }
      // An empty or failed fetch leaves the previous cache and timestamp untouched, so stale or
      // empty data is returned.
      if (r.length() > 0) { top = r; topAt = System.currentTimeMillis(); }
    } catch (Exception ignored) {}
    return top;
  }

  // ===== 인기 동영상(자동차 화면, 30분 캐시) =====
  // 키오스크를 차례로 시도해 처음 결과가 나온 것을 쓴다
  JSONArray topVideos() {
    if (vtop.length() > 0 && System.currentTimeMillis() - vtopAt < 30 * 60_000L) return vtop;
    // Kiosks are tried in order. The first one that yields at least one non-short video wins, and
    // an exception just moves on to the next kiosk.
    for (String k : new String[]{"Trending", "trending_movies_and_shows", "trending_gaming", "trending_music"})
      try {
        JSONArray items = new JSONObject(EngineHost.call(ps, "kiosk", k)).optJSONArray("items");
        JSONArray r = new JSONArray();
        if (items != null)
          for (int i = 0; i < items.length() && r.length() < 40; i++) {
            JSONObject o = items.getJSONObject(i);
            if ("v".equals(o.optString("t")) && !o.optBoolean("short")) r.put(songOf(o));
          }
        if (r.length() > 0) { vtop = r; vtopAt = System.currentTimeMillis(); break; }
      } catch (Exception ignored) {}
    return vtop;
  }

  // ===== 동영상 검색(자동차 검색) =====
  JSONArray searchVideos(String q) {
    // Keeps up to 30 non-short videos. Any failure returns what was collected so far, and found is
    // not touched.
    JSONArray r = new JSONArray();
    try {
      JSONArray items = new JSONObject(EngineHost.call(ps, "search", q, "videos")).optJSONArray("items");
      if (items != null)
        for (int i = 0; i < items.length() && r.length() < 30; i++) {
          JSONObject o = items.getJSONObject(i);
          if ("v".equals(o.optString("t")) && !o.optBoolean("short")) r.put(songOf(o));
        }
    } catch (Exception ignored) {}
    return r;
  }

  // ===== 음악 검색 — filter=videos + Music 카테고리 태그 =====
  // 라이브·쇼츠가 아닌 60초~12분 영상을 최대 16개 고르고, categories로 카테고리를 받아
  // (최대 2회 시도) "Music"인 것만 남긴다.
  JSONArray search(String q) {
    JSONArray r = new JSONArray();
    try {
      JSONArray items = new JSONObject(EngineHost.call(ps, "search", q, "videos")).optJSONArray("items");
      java.util.List<JSONObject> cand = new java.util.ArrayList<>();
      if (items != null)
        for (int i = 0; i < items.length() && cand.size() < 16; i++) {
          JSONObject o = items.getJSONObject(i);
          long dur = o.optLong("dur");
          // Both duration bounds are inclusive, so 60 and 720 pass while 59 and 721 do not.
          if ("v".equals(o.optString("t")) && !o.optBoolean("live")
              && !o.optBoolean("short") && dur >= 60 && dur <= 720) cand.add(o);
        }
      String[] urls = new String[cand.size()];
      for (int i = 0; i < urls.length; i++) urls[i] = cand.get(i).optString("url");
      JSONObject cat = null;
      // The loop stops after the first successful call or after two attempts. With no candidates
      // it never runs, so cat stays null and the result is empty.
      for (int t = 0; t < 2 && cat == null && urls.length > 0; t++)
        try {
          cat = new JSONObject(EngineHost.call(ps, "categories", urls)).optJSONObject("map");
        } catch (Exception ignored) {}
      if (cat != null)
        for (JSONObject c : cand)
          if ("Music".equals(cat.optString(c.optString("url")))) r.put(songOf(c));
    } catch (Exception ignored) {}
    // This also runs after a failure, so an empty result replaces the previous cache for that
    // query.
    synchronized (this) { found = r; foundQ = q; } // 검색 직후 onGetSearchResult가 계산 없이 받는다
    return r;
  }

  // ===== 내 앨범 =====
  JSONArray albums() { return CarLib.get(ps, "albums"); }
  /**
   * An out-of-range index, including -1 from parseInt, or an album without items yields an empty
   * array.
   */
  JSONArray albumItems(int idx) {
    JSONObject o = albums().optJSONObject(idx);
    JSONArray it = o == null ? null : o.optJSONArray("items");
    return it == null ? new JSONArray() : it;
  }
  JSONArray listOf(String k) { // auto|<k>|<idx> 접두사별 곡 목록 (onGetItem·play에서 공용)
    // "a3" selects album 3. A non-numeric suffix cannot match, and an overflowing one parses to -1
    // and gives an empty list.
    if (k.matches("a\\d+")) return albumItems(parseInt(k.substring(1)));
    switch (k) {
      case "recent": return hist(ps);
      case "vrecent": return videoHist(ps); // 최근 동영상
      // vtop and top return the in-memory caches without fetching, so they may be empty before the
      // first load.
      case "vtop": return vtop;
      case "top": return top;
      case "search": synchronized (this) { return found; }
    }
    return new JSONArray();
  }

  // ===== MediaLibrarySession.Callback =====
  @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
      MediaLibraryService.MediaLibrarySession s, MediaSession.ControllerInfo b,
      MediaLibraryService.LibraryParams params) {
    Log.i("TUBEAUTO", "root " + b.getPackageName());
    return Futures.immediateFuture(LibraryResult.ofItem(folder(ROOT, "튜브 뮤직"), params));
  }

  /**
   * page and pageSize are ignored, and each list is returned whole.
   */
  @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
      MediaLibraryService.MediaLibrarySession s, MediaSession.ControllerInfo b,
      String parentId, int page, int pageSize, MediaLibraryService.LibraryParams params) {
    if (ROOT.equals(parentId)) {
      ImmutableList.Builder<MediaItem> r = ImmutableList.builder();
      JSONArray h = hist(ps);
      // The mix, shuffle and recent entries appear only when music history exists. The mix
      // subtitle names the newest track.
      if (h.length() > 0) { // 음악 기록이 있을 때만 음악 섹션
        r.add(action(MIX, "▶ 비슷한 곡 이어 듣기", "'" + h.optJSONObject(0).optString("name") + "' 비슷한 곡"));
        r.add(action(SHUF, "🔀 들었던 곡 섞어 듣기", h.length() + "곡"));
        r.add(folder(RECENT, "최근 들은 곡"));
      }
      if (albums().length() > 0) r.add(folder(ALBS, "내 앨범"));
      r.add(folder(TOP, "인기 음악"));
      return Futures.immediateFuture(LibraryResult.ofItemList(r.build(), params));
    }
    if (ALBS.equals(parentId)) {
      ImmutableList.Builder<MediaItem> r = ImmutableList.builder();
      JSONArray as = albums();
      for (int i = 0; i < as.length(); i++)
        r.add(folder("auto|albf|" + i, as.optJSONObject(i).optString("name") + " (" + albumItems(i).length() + "곡)"));
      return Futures.immediateFuture(LibraryResult.ofItemList(r.build(), params));
    }
    // 10 is the length of "auto|albf|", so "auto|albf|2" gives index 2.
    if (parentId.startsWith("auto|albf|")) { // 앨범 안 곡
      int idx = parseInt(parentId.substring(10));
      JSONArray it = albumItems(idx);
      ImmutableList.Builder<MediaItem> r = ImmutableList.builder();
      // A shuffle action is offered only when the album has more than one song.
      if (it.length() > 1) r.add(action("auto|ashuf|" + idx, "🔀 섞어 듣기", it.length() + "곡"));
      r.addAll(songs("a" + idx, it, 200)); // 최대 200곡
      return Futures.immediateFuture(LibraryResult.ofItemList(r.build(), params));
    }
    if (RECENT.equals(parentId)) // 저장된 기록 → 즉시
      return Futures.immediateFuture(LibraryResult.ofItemList(songs("recent", hist(ps), 50), params));
    // The future completes on the worker thread once topSongs returns, whether it returns cached,
    // fresh or empty data.
    if (TOP.equals(parentId)) { // 네트워크 올 수 있음 → 백그라운드 비동기
      SettableFuture<LibraryResult<ImmutableList<MediaItem>>> f = SettableFuture.create();
      bg.execute(() -> f.set(LibraryResult.ofItemList(songs("top", topSongs(), 40), params)));
      return f;
    }
    // Unknown parents get an empty list rather than an error.
    return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
  }

  @Override public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
      MediaLibraryService.MediaLibrarySession s, MediaSession.ControllerInfo b, String mediaId) {
    if (ROOT.equals(mediaId)) return Futures.immediateFuture(LibraryResult.ofItem(folder(ROOT, "튜브 뮤직"), null));
    if (RECENT.equals(mediaId)) return Futures.immediateFuture(LibraryResult.ofItem(folder(RECENT, "최근 들은 곡"), null));
    if (TOP.equals(mediaId)) return Futures.immediateFuture(LibraryResult.ofItem(folder(TOP, "인기 음악"), null));
    if (ALBS.equals(mediaId)) return Futures.immediateFuture(LibraryResult.ofItem(folder(ALBS, "내 앨범"), null));
    if (mediaId.startsWith("auto|albf|")) {
      JSONObject ao = albums().optJSONObject(parseInt(mediaId.substring(10)));
      if (ao != null) return Futures.immediateFuture(LibraryResult.ofItem(folder(mediaId, ao.optString("name")), null));
    }
    // The pipe is escaped because split takes a regex. "auto|recent|3" resolves to entry 3 of
    // listOf("recent"). "auto|albf|9" for a missing album also lands here, finds nothing and
    // errors.
    String[] p = mediaId.split("\\|");
    if (p.length == 3) {
      JSONObject o = listOf(p[1]).optJSONObject(parseInt(p[2]));
      if (o != null) return Futures.immediateFuture(LibraryResult.ofItem(song(p[1], parseInt(p[2]), o), null));
    }
    return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
  }

  // ===== 차량 검색 — 검색이 끝나면 결과 수를 알림 =====
  @Override public ListenableFuture<LibraryResult<Void>> onSearch(
      MediaLibraryService.MediaLibrarySession s, MediaSession.ControllerInfo b,
      String query, MediaLibraryService.LibraryParams params) {
    // Returns success at once. The controller learns the result count later through
    // notifySearchResultChanged.
    bg.execute(() -> {
      int n = search(query).length();
      s.notifySearchResultChanged(b, query, n, params);
    });
    return Futures.immediateFuture(LibraryResult.ofVoid());
  }

  @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
      MediaLibraryService.MediaLibrarySession s, MediaSession.ControllerInfo b,
      String query, int page, int pageSize, MediaLibraryService.LibraryParams params) {
    SettableFuture<LibraryResult<ImmutableList<MediaItem>>> f = SettableFuture.create();
    bg.execute(() -> { // 같은 검색어면 onSearch가 계산해 둔 결과 재사용
      // Reuse needs an exact string match with foundQ. Otherwise a fresh search runs, which itself
      // replaces found.
      JSONArray r; synchronized (this) { r = query.equals(foundQ) ? found : null; }
      // Capped at 16 items, the most that search's candidate limit can produce.
      f.set(LibraryResult.ofItemList(songs("search", r == null ? search(query) : r, 16), params));
    });
    return f;
  }

  // ===== 재생 경로 =====
  @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
      MediaSession s, MediaSession.ControllerInfo b,
      List<MediaItem> items, int startIndex, long startPositionMs) {
    Log.i("TUBEAUTO", "onSetMediaItems " + items.size());
    // Only one item is played, with startIndex clamped into range. For example, 5 with three items
    // plays index 2 and -1 plays index 0. The list is returned unchanged.
    if (!items.isEmpty()) play(items.get(Math.max(0, Math.min(startIndex, items.size() - 1))));
    return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(items, startIndex, startPositionMs));
  }

  @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(
      MediaSession s, MediaSession.ControllerInfo b, List<MediaItem> items) {
    // Only the first added item is played.
    if (!items.isEmpty()) play(items.get(0));
    return Futures.immediateFuture(items);
  }

  /**
   * True if any item has an auto| id, or has an empty id but a search query.
   */
  static boolean isAuto(List<MediaItem> items) {
    for (MediaItem i : items)
      if (i.mediaId.startsWith("auto|")
          || (i.mediaId.isEmpty() && i.requestMetadata.searchQuery != null)) return true;
    return false;
  }

  void play(MediaItem item) {
    Log.i("TUBEAUTO", "차에서 고름 id=" + item.mediaId
        + " q=" + item.requestMetadata.searchQuery);
    // Set before any branching. Each path that ends without calling playQueue resets it to false.
    ps.autoPending = true;
    String q = item.requestMetadata.searchQuery == null ? null
        : item.requestMetadata.searchQuery.toString();
    // An empty id with a query is a search request. A blank query plays the music history instead.
    if (item.mediaId.isEmpty() && q != null) { // 음성 음악 검색 → 검색 결과 재생(빈 쿼리면 히스토리)
      bg.execute(() -> {
        JSONArray r = q.trim().isEmpty() ? hist(ps) : search(q);
        // The result is posted to ps.main so that playQueue and toast run there rather than on the
        // worker thread.
        ps.main.post(() -> { if (r.length() > 0) ps.playQueue(r, 0, true, false, false);
          else { ps.autoPending = false; ps.toast("음악을 못 찾았어요: " + q); } });
      });
      return;
    }
    String[] p = item.mediaId.split("\\|");
    // Ids with fewer than three fields, such as ROOT, play nothing.
    if (p.length < 3) { ps.autoPending = false; return; }
    JSONArray h = hist(ps);
    // Only the newest history track is queued, as a one-item list.
    if ("mix".equals(p[1])) { // 가장 최근 곡 하나로 재생 시작
      if (h.length() > 0) ps.playQueue(new JSONArray().put(h.optJSONObject(0)), 0, true, false, false);
      else ps.autoPending = false;
      return;
    }
    if ("shuffle".equals(p[1])) { // 들었던 곡 섞어 듣기
      java.util.List<JSONObject> all = new java.util.ArrayList<>();
      // At most 100 history entries are shuffled, matching addHistKey's cap.
      for (int i = 0; i < h.length() && i < 100; i++) all.add(h.optJSONObject(i));
      java.util.Collections.shuffle(all);
      if (all.isEmpty()) ps.autoPending = false;
      else ps.playQueue(new JSONArray(all), 0, true, false, false);
      return;
    }
    if ("ashuf".equals(p[1])) { // 앨범 안 곡 섞어 듣기
      java.util.List<JSONObject> all = new java.util.ArrayList<>();
      JSONArray it = albumItems(parseInt(p[2]));
      for (int i = 0; i < it.length(); i++) all.add(it.optJSONObject(i));
      java.util.Collections.shuffle(all);
      if (all.isEmpty()) ps.autoPending = false;
      else ps.playQueue(new JSONArray(all), 0, true, false, false);
      return;
    }
    // With an empty top cache, fetching happens first on the worker thread. The index is then
    // checked against the fetched list before playing.
    if ("top".equals(p[1]) && top.length() == 0) { // 인기 첫 선택 = 네트워크 → 백그라운드
      bg.execute(() -> {
        JSONArray r = topSongs();
        int idx = parseInt(p[2]);
        ps.main.post(() -> { if (idx >= 0 && idx < r.length()) ps.playQueue(r, idx, true, false, false);
          else ps.autoPending = false; });
      });
      return;
    }
    // Other keys resolve through listOf. The whole list is queued starting at the chosen index,
    // and out-of-range or -1 indices clear the pending flag.
    JSONArray list = listOf(p[1]);
    int idx = parseInt(p[2]);
    if (idx >= 0 && idx < list.length()) ps.playQueue(list, idx, true, false, false);
    else ps.autoPending = false;
  }

  /**
   * Any unparsable or overflowing string becomes -1, which every range check here rejects.
   */
  static int parseInt(String s) {
    try { return Integer.parseInt(s); } catch (Exception e) { return -1; }
  }

  /**
   * Interrupts the running task and discards tasks that have not started.
   */
  void release() { bg.shutdownNow(); }
}
