/*
 * Plays a list of short videos full-screen, one per page of a vertical ViewPager2 laid over the
 * host activity's stage, and locks the screen to portrait while open. Each page change goes
 * through select(), which keeps ExoPlayer instances only for a window around the current page and
 * asks EngineHost on a background pool for stream info. Results are cached by item url in streams,
 * and players are built from them when they arrive. bindVisible() and Holder.attach() then connect
 * those players to the cards on screen. A bottom scrub strip, a paged comment sheet with
 * translation and replies, a watch-history writer, a linked-video lookup and picture-in-picture
 * hooks share this state. Every view change runs on the main thread through ui, and close() tears
 * everything down.
 */
package com.velsatia.tube;

import android.app.PictureInPictureParams;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.LruCache;
import android.util.Rational;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// 쇼츠 전용 화면. 세로 ViewPager2의 카드마다 ExoPlayer를 붙여 위아래로 넘겨 본다(세로 고정).
final class ShortsScreen extends ContextWrapper {
  /**
   * SharedPreferences key, in the "tube" file, under which recordSeen() keeps the watch history as
   * a JSON array string.
   */
  static final String HK = "shortsHist";
  /**
   * Host activity; it supplies the window, the stage this screen is added to, the web view whose
   * bounds layout() copies, and the inPip and full flags.
   */
  final MainActivity activity;
  /**
   * Each entry is an object read for url, thumb, name, up, upUrl and dur; the constructor replaces
   * this empty array only when a non-null one is passed.
   */
  JSONArray items = new JSONArray();
  /**
   * Starts at -1 so the first select(0) is not skipped by the pos == cur guard.
   */
  int cur = -1;
  final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * bg runs engine calls, comment and reply pages, translations and linked-video lookups; img only
   * downloads thumbnails. close() shuts both pools down.
   */
  final ExecutorService bg = Executors.newFixedThreadPool(3), img = Executors.newFixedThreadPool(3);
  /**
   * Stream info keyed by item url; reads and writes of this map and of resolving are done while
   * holding the streams lock.
   */
  final Map<String, JSONObject> streams = new HashMap<>();
  /**
   * Urls whose stream request is in flight, so a second resolve() for the same url returns at
   * once.
   */
  final Set<String> resolving = new HashSet<>();
  /**
   * Players keyed by page index, not by url; select() releases the ones outside the window.
   */
  final Map<Integer, ExoPlayer> players = new LinkedHashMap<>();
  /**
   * Bounded by bytes, not by count: 24 << 20 is 25,165,824 bytes. With sizeOf returning the
   * bitmap's byte count, 720×1280 ARGB thumbnails (3,686,400 bytes each) fit six at a time.
   */
  final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(24 << 20) {
    @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
  };
  /**
   * Urls that already got one fresh resolve after a playback error; entries are never removed, so
   * a url that fails again only shows the toast.
   */
  final Set<String> retried = new HashSet<>();
  /**
   * Linked-video results by video id: {videoId, title}, or an empty array when there is none. It
   * is concurrent because bg threads write it.
   */
  final Map<String, String[]> linked = new ConcurrentHashMap<>();
  ViewPager2 pager; FrameLayout rootF; View progress; TextView seekBubble;
  boolean paused, closed, seeking, inPip, edgeTouch; long seekPos, seekLive, edgeAt; boolean seekWasPlaying;

  // 진행바 가로길이를 재생 진행률에 맞춰 200ms마다 갱신
  final Runnable tick = new Runnable() {
    @Override public void run() {
      // Bar width is pager width × position ÷ duration; for example 1080 px × 15,000 ms ÷ 60,000
      // ms gives 270 px. While scrubbing, seekPos is used so the bar follows the finger.
      ExoPlayer p = players.get(cur);
      int w = p != null && p.getDuration() > 0
          ? (int) (pager.getWidth() * (seeking ? seekPos : p.getCurrentPosition()) / p.getDuration()) : 0;
      ViewGroup.LayoutParams lp = progress.getLayoutParams();
      // Layout params are reset only when the width changed, so a paused video does not trigger a
      // layout every 200 ms.
      if (lp.width != w) { lp.width = w; progress.setLayoutParams(lp); }
      // Re-posts itself forever; only the removeCallbacks calls in the scrub handler and close()
      // stop it.
      ui.postDelayed(this, 200);
    }
  };

  /**
   * Lets this ContextWrapper use the activity's window the way an Activity would.
   */
  Window getWindow() { return activity.getWindow(); }

  ShortsScreen(MainActivity act, JSONArray arr, int start) {
    super(act);
    activity = act; if (arr != null) items = arr;
    // Clamps the start page; with 4 items a start of 10 becomes 3, a negative start becomes 0, and
    // an empty list also gives 0.
    int s = Math.max(0, Math.min(start, items.length() - 1));
    rootF = new FrameLayout(this); rootF.setBackgroundColor(0xFF000000); rootF.setKeepScreenOn(true);
    // A clickable root swallows taps that no card handles, so they do not reach views under it in
    // the stage.
    rootF.setClickable(true);
    // Limit 1 keeps the neighbouring pages laid out, so their holders exist for bindVisible() to
    // attach preloaded players.
    pager = new ViewPager2(this); pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL); pager.setOffscreenPageLimit(1);
    pager.setAdapter(new Adapter());
    rootF.addView(pager, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // 진행바: 가로길이 = 재생 진행률. 두께는 스크럽 중에만 커진다.
    progress = new View(this); progress.setBackgroundColor(Color.parseColor("#ff3b3b"));
    FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(0, 6, Gravity.BOTTOM);
    rootF.addView(progress, pp);
    buildSeek(rootF);
    buildComments(rootF);
    // 댓글 시트를 맨 위로 올린다
    rootF.removeView(sheet); rootF.addView(sheet);
    // The root fills the stage for now; layout() later sizes and moves it to match the web view or
    // the PiP window.
    activity.stage.addView(rootF, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // 상태바 숨김 + 세로 고정
    WindowInsetsController wic = getWindow().getInsetsController();
    if (wic != null) { wic.hide(WindowInsets.Type.statusBars()); wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // Runs the baseFix built in buildSeek; it must come after buildComments so that cmBtn already
    // exists and gets its margin.
    applyBase();
    StreamScreen.yieldTo(); // 영상 재생권 양도

    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override public void onPageSelected(int pos) { select(pos); }
    });
    // Warms the thumbnail cache for the start page and the six after it; prefetchThumb ignores
    // indexes past the end.
    for (int i = 0; i <= 6; i++) prefetchThumb(s + i);
    // Without animation; for s > 0 this fires onPageSelected, which calls select(s).
    pager.setCurrentItem(s, false);
    if (s == 0) select(0); // pos 0은 페이지 선택 콜백이 오지 않을 수 있어 직접 시작
    // Starts the 200 ms progress-bar loop.
    ui.post(tick);
  }

  void select(int pos) {
    // ViewPager2 can report the same page again; repeated calls are ignored.
    if (pos == cur) return;
    // paused is reset so a newly reached card plays even if the previous one was paused by a tap.
    cur = pos; paused = false;
    // The activity's PiP params are refreshed a little later, once the new player may know its
    // video size.
    ui.postDelayed(this::pipUpdate, 1500);
    if (sheet != null && sheet.getVisibility() == View.VISIBLE) closeComments(); // 넘기면 이전 영상의 댓글은 닫는다
    // 2.5초 머문 영상만 기록
    ui.postDelayed(() -> { if (cur == pos) recordSeen(pos); }, 2500);
    // 창([pos-1..pos+2])을 벗어난 플레이어만 해제하고, 창 안의 나머지는 멈춰 둔다
    for (Iterator<Map.Entry<Integer, ExoPlayer>> it = players.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<Integer, ExoPlayer> e = it.next();
      int k = e.getKey();
      if (k < pos - 1 || k > pos + 2) { e.getValue().release(); it.remove(); }
      else if (k != pos) e.getValue().setPlayWhenReady(false);
    }
    // Stream info is requested for this page and four ahead; resolve() returns at once for cached,
    // in-flight or out-of-range pages.
    for (int i = 0; i <= 4; i++) resolve(pos + i);
    for (int i = 1; i <= 6; i++) prefetchThumb(pos + i);
    // Players are built only for pos..pos+2; the page above keeps a player only if one already
    // exists.
    ensurePlayer(pos, true);
    ensurePlayer(pos + 1, false);
    ensurePlayer(pos + 2, false);
    // Cards already on screen do not rebind on their own, so newly built players are attached
    // here.
    bindVisible();
  }

  void ensurePlayer(int pos, boolean autoplay) {
    // Covers pos + 1 and pos + 2 running past the last item.
    if (pos < 0 || pos >= items.length()) return;
    ExoPlayer p = players.get(pos);
    if (p == null) {
      JSONObject st = streams.get(url(pos));
      if (st == null) { resolve(pos); return; }   // 스트림이 오면 플레이어를 짓는다
      // makePlayer returns null when StreamPick finds no video stream; nothing is stored in that
      // case.
      p = makePlayer(st, pos); if (p == null) return;
      players.put(pos, p);
    }
    // The current page restarts from 0 on every call, including the one made when its stream info
    // arrives, and honours a tap-pause.
    if (pos == cur) { p.seekTo(0); p.setPlayWhenReady(!paused); }
    else p.setPlayWhenReady(false);
  }

  ExoPlayer makePlayer(JSONObject st, final int pos) {
    // A null sp.video means this stream info has nothing playable for this screen.
    StreamPick sp = StreamPick.pick(st, 720, false);
    if (sp.video == null) return null;
    // Media3 order: at least 4 s and at most 20 s buffered, 0.5 s to start playing, 1 s to resume
    // after a stall. These are small because up to four players buffer at once.
    DefaultLoadControl lc = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(4000, 20000, 500, 1000)
        .build();
    ExoPlayer p = new ExoPlayer.Builder(this, TubeLevel.factory(this)).setLoadControl(lc).build();
    // Each short loops on its own until the user swipes away.
    p.setRepeatMode(Player.REPEAT_MODE_ONE);
    p.addListener(new Player.Listener() {
      @Override public void onPlayerError(PlaybackException e) {
        // 실패한 스트림 캐시와 플레이어를 버리고 한 번만 다시 받는다; 그래도 안 되면 토스트.
        String failed = url(pos);
        // Release is posted so it runs after this listener callback returns, not from inside the
        // player's own event dispatch.
        ExoPlayer broken = players.remove(pos); if (broken != null) ui.post(broken::release);
        // Dropping the cached info is needed; otherwise resolve() would see the url in streams and
        // return without fetching.
        synchronized (streams) { streams.remove(failed); }
        // Set.add returns false on the second failure of the same url, so that case skips the
        // refetch and shows the toast only if the page is still current.
        if (retried.add(failed)) resolve(pos);
        else if (pos == cur) toast("\uc774 \uc1fc\uce20\ub294 \ubabb \ud2c0\uc5b4\uc694 \u2014 \uc704\ub85c \ubc00\uc5b4 \ub118\uae30\uc138\uc694");
      }
    });
    ProgressiveMediaSource.Factory df = new ProgressiveMediaSource.Factory(new ChunkedDataSource.Factory());
    MediaSource v = df.createMediaSource(MediaItem.fromUri(sp.video.optString("url")));
    if (sp.audio != null) {
      MediaSource ad = df.createMediaSource(MediaItem.fromUri(sp.audio.optString("url")));
      // Media3 flags: adjust period time offsets and clip durations, so the separate video and
      // audio tracks play as one aligned timeline.
      v = new MergingMediaSource(true, true, v, ad);
    }
    p.setMediaSource(v); // 음성이 따로 있으면 영상+음성 병합, 아니면 단일 스트림
    // Prepared paused; ensurePlayer() decides whether this page should play.
    p.setPlayWhenReady(false); p.prepare();
    return p;
  }

  /**
   * Returns an empty string when the index holds no object.
   */
  String url(int pos) { JSONObject o = items.optJSONObject(pos); return o == null ? "" : o.optString("url"); }

  void resolve(final int pos) {
    if (pos < 0 || pos >= items.length()) return;
    final String u = url(pos);
    // Check and mark happen in one locked step, so two quick calls for one url cannot both start a
    // request.
    synchronized (streams) { if (streams.containsKey(u) || resolving.contains(u)) return; resolving.add(u); }
    bg.execute(() -> {
      JSONObject r = null;
      // A thrown exception and a reply with an "error" key both end up as null.
      try { r = new JSONObject(EngineHost.call(this, "stream", new String[]{u})); if (r.has("error")) r = null; } catch (Exception e) {}
      final JSONObject res = r;
      ui.post(() -> {
        // Runs on the main thread. Failures are not cached, so a later resolve() for this url will
        // try again.
        synchronized (streams) { resolving.remove(u); if (res != null) streams.put(u, res); }
        // In-flight state is cleared before the closed check, so it stays consistent even after
        // close().
        if (closed) return;
        if (res == null) { if (pos == cur) toast("\uc774 \uc1fc\uce20\ub294 \ubabb \ud2c0\uc5b4\uc694 \u2014 \uc704\ub85c \ubc00\uc5b4 \ub118\uae30\uc138\uc694"); return; }
        // Players are built only if the page is still inside the window cur-1..cur+2; otherwise
        // the info waits in streams until select() reaches it.
        if (pos >= cur - 1 && pos <= cur + 2) { ensurePlayer(pos, pos == cur); bindVisible(); }
      });
    });
  }

  // 보이는 카드들에 플레이어를 다시 붙인다
  void bindVisible() {
    // ViewPager2's first child is its internal RecyclerView; only holders currently attached to it
    // are visited.
    RecyclerView rv = (RecyclerView) pager.getChildAt(0);
    for (int i = 0; i < rv.getChildCount(); i++) {
      RecyclerView.ViewHolder vh = rv.getChildViewHolder(rv.getChildAt(i));
      if (vh instanceof Holder) ((Holder) vh).attach();
    }
  }

  // 썸네일 비동기 로드 + LRU 캐시
  void loadThumb(final String urlStr, final ImageView iv) {
    // Clears the old image and tags the view with the url first. A recycled ImageView then shows
    // no stale picture, and late downloads for another url are dropped by the tag check below.
    iv.setImageDrawable(null); iv.setTag(urlStr);
    if (urlStr == null || urlStr.isEmpty()) return;
    // A cache hit is set synchronously, with no background work.
    Bitmap cached = thumbs.get(urlStr); if (cached != null) { iv.setImageBitmap(cached); return; }
    img.execute(() -> {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(10000);
        InputStream in = c.getInputStream(); Bitmap bm = BitmapFactory.decodeStream(in); in.close();
        // A stream that does not decode gives null and is not cached; any network error is dropped
        // silently.
        if (bm != null) { thumbs.put(urlStr, bm); ui.post(() -> { if (urlStr.equals(iv.getTag())) iv.setImageBitmap(bm); }); }
      } catch (Exception ignored) {}
    });
  }

  // 표시할 view 없이 썸네일만 받아 thumbs LRU에 채운다
  void prefetchThumb(int position) {
    if (position < 0 || position >= items.length()) return;
    final String s = items.optJSONObject(position).optString("thumb");
    // Already-cached thumbnails are skipped; this only fills thumbs and never touches a view.
    if (s.isEmpty() || thumbs.get(s) != null) return;
    img.execute(() -> {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(s).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(10000);
        InputStream in = c.getInputStream(); Bitmap bm = BitmapFactory.decodeStream(in); in.close();
        if (bm != null) thumbs.put(s, bm);
      } catch (Exception ignored) {}
    });
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, 26 dp is 71.5, which rounds to 72 px.
   */
  int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  // 하단 여백/마진을 기본 배치로 되돌린다(buildSeek에서 지정)
  Runnable baseFix;
  /**
   * Does nothing until buildSeek assigns baseFix.
   */
  void applyBase() { if (baseFix != null) baseFix.run(); }

  int pipMargin; // 페이저 아래 여백. PiP 중엔 0, 복귀 시 이 값으로 복원.
  View cmBtn; LinearLayout cmList; ScrollView cmScroll; TextView cmTitle; FrameLayout sheet; TextView cmMore; String cmNext; // 댓글 시트 상태
  /**
   * textBottom is the bottom padding of card text in pixels; it starts as a raw 90 px until
   * baseFix sets dp(26). zx0/zy0 are the scrub strip's touch-down point, and zslop is the pixel
   * threshold of the swipe gate.
   */
  int cmSeq, textBottom = 90; float zx0, zy0; int zslop = 24; // 스크럽 스와이프 게이트

  void buildSeek(FrameLayout root) {
    // 스크럽 중에 시간("1:23 / 4:56") 버블을 띄운다
    seekBubble = new TextView(this); seekBubble.setTextColor(Color.WHITE); seekBubble.setTextSize(20);
    seekBubble.setTypeface(Typeface.DEFAULT_BOLD); seekBubble.setPadding(dp(18), dp(8), dp(18), dp(8));
    GradientDrawable bb = new GradientDrawable(); bb.setColor(0xAA000000); bb.setCornerRadius(dp(24));
    seekBubble.setBackground(bb); seekBubble.setVisibility(View.GONE);
    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // This 70 dp margin is replaced by 110 dp as soon as baseFix runs in the constructor.
    bp.bottomMargin = dp(70); root.addView(seekBubble, bp);
    // 화면 맨 아래 ~26dp 스크럽 띠
    View bar = new View(this);
    // The strip has no background, so it only catches touches. It is added after the pager and
    // therefore sits above it.
    root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, dp(26), Gravity.BOTTOM));
    // Resets the pager, strip, progress bar, seek bubble and comments button to their normal
    // margins, sets textBottom, and rebinds the visible cards so their text columns get the new
    // padding.
    baseFix = () -> {
      FrameLayout.LayoutParams pl = (FrameLayout.LayoutParams) pager.getLayoutParams();
      pipMargin = 0; pl.bottomMargin = 0; pager.setLayoutParams(pl);
      FrameLayout.LayoutParams zl = (FrameLayout.LayoutParams) bar.getLayoutParams();
      zl.bottomMargin = 0; bar.setLayoutParams(zl);
      FrameLayout.LayoutParams gl = (FrameLayout.LayoutParams) progress.getLayoutParams();
      gl.bottomMargin = 0; progress.setLayoutParams(gl);
      FrameLayout.LayoutParams sl = (FrameLayout.LayoutParams) seekBubble.getLayoutParams();
      sl.bottomMargin = dp(110); seekBubble.setLayoutParams(sl);
      if (cmBtn != null) {
        FrameLayout.LayoutParams cl = (FrameLayout.LayoutParams) cmBtn.getLayoutParams();
        // Overrides the 150 dp margin given in buildComments.
        cl.bottomMargin = dp(90); cmBtn.setLayoutParams(cl);
      }
      textBottom = dp(26);
      bindVisible();
    };
    // 띠 전체를 시스템 제스처 제외 영역으로 둔다
    bar.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob) -> v.setSystemGestureExclusionRects(
        Collections.singletonList(new Rect(0, 0, v.getWidth(), v.getHeight()))));
    // Receives every touch that starts on the strip and turns horizontal drags into seeks.
    bar.setOnTouchListener((v, ev) -> {
      // With no player or no known duration every event is consumed and nothing else happens.
      ExoPlayer p = players.get(cur); if (p == null || p.getDuration() <= 0) return true;
      long dur = p.getDuration();
      int act = ev.getActionMasked();
      // 의도 게이트 -- 가로로 끈 때만(수평 이동량이 수직의 1.5배) 시크하고, 세로 스와이프는 페이저에 넘긴다(false).
      if (act == MotionEvent.ACTION_DOWN) { zx0 = ev.getX(); zy0 = ev.getY(); return true; }
      if (!seeking) {
        if (act != MotionEvent.ACTION_MOVE) return true;
        float dx = Math.abs(ev.getX() - zx0), dy = Math.abs(ev.getY() - zy0);
        // With zslop 24: a move of dx 10, dy 30 is vertical and is given up.
        if (dy > zslop && dy > dx) return false;      // 페이지 스와이프 -- 페이저에 넘긴다
        // dx 30, dy 5 still waits, because 30 < 36; dx 40, dy 10 passes both tests and starts a
        // scrub.
        if (dx < zslop * 1.5f || dx < dy * 1.5f) return true; // 모호 -- 대기
        // The action is rewritten so the switch runs the start-of-scrub setup before the move
        // handling.
        act = MotionEvent.ACTION_DOWN; // 가로 끌기 확정 -- 여기서 스크럽 시작
      }
      switch (act) {
        case MotionEvent.ACTION_DOWN:
          // The missing break is intended: the down case falls through into the move case, so the
          // first scrub event also sets a position.
          seeking = true; v.getParent().requestDisallowInterceptTouchEvent(true); // 페이저가 가로채지 않게
          setBar(dp(5));
          seekWasPlaying = p.getPlayWhenReady();
          p.setSeekParameters(SeekParameters.CLOSEST_SYNC); // 스크럽 중엔 가까운 키프레임으로
          p.setPlayWhenReady(false); // 탐색하는 동안 일시정지
        case MotionEvent.ACTION_MOVE:
          // The finger's share of the strip width, clamped to 0..1, times the duration; x 540 on a
          // 1080 px strip of a 60,000 ms video gives 30,000 ms. Math.max(1, …) prevents division
          // by zero before layout.
          seekPos = (long)(Math.max(0f, Math.min(1f, ev.getX() / Math.max(1, v.getWidth()))) * dur);
          seekBubble.setText(fmt(seekPos) + " / " + fmt(dur));
          seekBubble.setVisibility(View.VISIBLE);
          // Live seeks are limited to one per 120 ms; the bar and bubble still follow every move.
          if (System.currentTimeMillis() - seekLive > 120) { seekLive = System.currentTimeMillis(); p.seekTo(seekPos); }
          // Draws the bar once at seekPos, then removes the pending tick so the periodic loop
          // stays paused while the finger is down.
          tick.run(); ui.removeCallbacks(tick); break; // 드래그 중 바 따라가게
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          p.setSeekParameters(SeekParameters.EXACT);
          // Capped 300 ms before the end; for a 60,000 ms video, letting go at the far right seeks
          // to 59,700.
          p.seekTo(Math.min(seekPos, Math.max(0, dur - 300))); // 손 뗀 자리로
          // Playback resumes only if it was playing before the scrub and the card was not
          // tap-paused.
          p.setPlayWhenReady(seekWasPlaying && !paused);
          seeking = false; setBar(6); seekBubble.setVisibility(View.GONE);
          // Restarts the periodic progress loop that the move handling stopped.
          ui.removeCallbacks(tick); ui.post(tick); break;
      }
      return true;
    });
  }

  /**
   * Sets the bar thickness in pixels; release restores the raw 6 px it was created with.
   */
  void setBar(int h) { ViewGroup.LayoutParams lp = progress.getLayoutParams(); lp.height = h; progress.setLayoutParams(lp); }

  /**
   * Minutes do not roll over into hours: 83,000 ms gives "1:23" and 3,725,000 ms gives "62:05".
   */
  static String fmt(long ms) { long s = ms / 1000; return (s / 60) + ":" + String.format(Locale.US, "%02d", s % 60); }

  // 쇼츠 안의 댓글 버튼과 하단 시트
  void buildComments(final FrameLayout root) {
    final TextView btn = new TextView(this);
    btn.setText("\ud83d\udcac\n\ub313\uae00"); btn.setGravity(Gravity.CENTER); btn.setTextColor(Color.WHITE); btn.setTextSize(13);
    btn.setShadowLayer(8f, 0, 0, Color.BLACK); btn.setPadding(dp(8), dp(8), dp(8), dp(8));
    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(64), WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
    // The bottom margin set here is replaced by 90 dp when baseFix runs.
    bp.bottomMargin = dp(150); bp.rightMargin = dp(8);
    root.addView(btn, bp); cmBtn = btn; btn.setOnClickListener(v -> openComments());

    // The sheet is a full-screen dimmed overlay; only the panel inside it, at the bottom, holds
    // content.
    sheet = new FrameLayout(this); sheet.setBackgroundColor(0x66000000); sheet.setVisibility(View.GONE);
    sheet.setOnClickListener(v -> closeComments()); // 시트 바깥을 치면 닫는다
    LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable pb = new GradientDrawable(); pb.setColor(0xFF212121);
    float rad = dp(16);
    // GradientDrawable radii come as x/y pairs for top-left, top-right, bottom-right and
    // bottom-left, so only the top corners are rounded.
    pb.setCornerRadii(new float[]{rad, rad, rad, rad, 0, 0, 0, 0}); panel.setBackground(pb);
    panel.setClickable(true); // 안쪽 터치가 바깥 닫기로 새지 않도록
    LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(18), dp(12), dp(6), dp(8));
    cmTitle = new TextView(this); cmTitle.setTextColor(0xFFFFFFFF); cmTitle.setTextSize(17); cmTitle.setTypeface(Typeface.DEFAULT_BOLD);
    head.addView(cmTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView x = new TextView(this); x.setText("\u2715"); x.setTextColor(0xFFFFFFFF); x.setTextSize(20); x.setPadding(dp(14), dp(4), dp(14), dp(4));
    x.setOnClickListener(v -> closeComments()); head.addView(x);
    panel.addView(head);
    cmScroll = new ScrollView(this); cmList = new LinearLayout(this); cmList.setOrientation(LinearLayout.VERTICAL);
    cmList.setPadding(dp(16), 0, dp(16), dp(24)); cmScroll.addView(cmList);
    panel.addView(cmScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    // 끝에서 300dp 안쪽까지 스크롤하면 다음 댓글을 불러온다
    cmScroll.setOnScrollChangeListener((v, scX, scY, ox, oy) -> {
      // Both are null when no further page exists or none has loaded yet.
      if (cmMore == null || cmNext == null) return;
      // Remaining pixels below the viewport: content bottom minus visible height plus scroll
      // offset. With 3000 − (1200 + 1600) = 200, which is under dp(300), the next page is
      // requested.
      int rem = cmScroll.getChildAt(0).getBottom() - (cmScroll.getHeight() + scY);
      // This can fire on many scroll events in a row; the tag guard in the more button's click
      // handler turns the repeats into no-ops.
      if (rem < dp(300)) cmMore.performClick();
    });
    // The panel is 62% of the display height as measured when the sheet is built.
    sheet.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, (int)(getResources().getDisplayMetrics().heightPixels * 0.62f), Gravity.BOTTOM));
    root.addView(sheet, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  void openComments() {
    if (cur < 0 || cur >= items.length()) return;
    // Each open gets a new sequence number. Replies that carry an older number, from an earlier
    // open, a close or a page swipe, are discarded.
    final String u = url(cur); final int seq = ++cmSeq;
    cmList.removeAllViews(); cmNext = null; cmMore = null; cmTitle.setText("\ub313\uae00");
    // A loading note is shown and the scroll reset at once, before the request is made.
    cmList.addView(note("\ubd88\ub7ec\uc624\ub294 \uc911\u2026")); sheet.setVisibility(View.VISIBLE); cmScroll.scrollTo(0, 0);
    bg.execute(() -> {
      JSONObject r = null; try { r = new JSONObject(EngineHost.call(this, "comments", new String[]{u})); } catch (Exception ignored) {}
      final JSONObject res = r;
      ui.post(() -> {
        // Drops the result if the sheet was closed or reopened since, or if the screen is closed.
        if (seq != cmSeq || closed) return;
        cmList.removeAllViews();
        if (res == null || res.has("error")) { cmList.addView(note("\ub313\uae00\uc744 \ubabb \ubd88\ub7ec\uc654\uc5b4\uc694. \u2715 \ub2eb\uace0 \ub2e4\uc2dc \ub20c\ub7ec \ubcf4\uc138\uc694.")); return; }
        if (res.optBoolean("disabled")) { cmList.addView(note("\ub313\uae00\uc744 \ub9c9\uc544 \ub454 \uc601\uc0c1\uc774\uc5d0\uc694")); return; }
        long cnt = res.optLong("count", -1);
        // A positive count is shown with grouping, for example 12,345; the default -1 or a count
        // of 0 keeps the plain title.
        cmTitle.setText(cnt > 0 ? "\ub313\uae00 " + String.format(Locale.US, "%,d", cnt) + "\uac1c" : "\ub313\uae00");
        addComments(res, seq);
      });
    });
  }

  void addComments(JSONObject res, final int seq) {
    if (cmMore != null) { cmList.removeView(cmMore); cmMore = null; } // 이전 "더 보기"는 뗀다
    JSONArray arr = res.optJSONArray("items");
    if (arr != null) for (int i = 0; i < arr.length(); i++) cmList.addView(commentView(arr.optJSONObject(i)));
    // The empty-list note appears only when nothing has been shown at all, so an empty later page
    // adds nothing after existing comments.
    if ((arr == null || arr.length() == 0) && cmList.getChildCount() == 0) cmList.addView(note("\ub313\uae00\uc774 \uc5c6\uc5b4\uc694"));
    // isNull is checked first, because a JSON null read through optString would come back as the
    // text "null".
    cmNext = res.isNull("next") ? null : res.optString("next", null);
    if (cmNext == null || cmNext.isEmpty()) { cmNext = null; return; } // 마지막 페이지
    cmMore = note("\ub313\uae00 \ub354 \ubcf4\uae30"); cmMore.setTextColor(0xFF3ea6ff);
    final TextView more = cmMore;
    more.setOnClickListener(v -> {
      // The tag marks a load in flight, so repeated clicks, including those fired by the scroll
      // listener, do nothing until it clears.
      if (more.getTag() != null) return; more.setTag(1); more.setText("\ubd88\ub7ec\uc624\ub294 \uc911\u2026");
      // The token is read at click time, before the next addComments replaces cmNext.
      final String nx = cmNext;
      bg.execute(() -> {
        JSONObject m = null; try { m = new JSONObject(EngineHost.call(this, "more", new String[]{nx})); } catch (Exception ignored) {}
        final JSONObject res2 = m;
        ui.post(() -> {
          if (seq != cmSeq) return;
          // On failure the tag is cleared so a tap or further scrolling can try again.
          if (res2 == null || res2.has("error")) { more.setTag(null); more.setText("\ub2e4\uc2dc \ud574 \ubcf4\uae30"); return; }
          // The recursive call removes this button and appends the new page with a fresh button if
          // there is yet another page.
          addComments(res2, seq);
        });
      });
    });
    cmList.addView(cmMore);
  }

  /**
   * Builds the grey centred text used for loading, empty, error and more notes.
   */
  TextView note(String s) { TextView tv = new TextView(this); tv.setText(s); tv.setTextColor(0xFFaaaaaa); tv.setTextSize(14); tv.setGravity(Gravity.CENTER); tv.setPadding(0, dp(20), 0, dp(20)); return tv; }

  // 댓글 한 줄: 작성자·날짜 헤더 + 본문, 좋아요/번역/답글 버튼, 그 아래 답글 상자
  View commentView(final JSONObject c) {
    // A null entry becomes an empty view, so callers can loop without checks.
    if (c == null) return new View(this);
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0, dp(10), 0, dp(10));
    final TextView txt = new TextView(this); txt.setTextColor(0xFFFFFFFF); txt.setTextSize(14.5f); txt.setLineSpacing(0, 1.15f);
    final String origTxt = c.optString("text");
    // Only textType 1 is treated as HTML and flattened to trimmed plain text; any other value is
    // used as given.
    final String plainOrig = c.optInt("textType") == 1
        ? Html.fromHtml(origTxt, Html.FROM_HTML_MODE_COMPACT).toString().trim() : origTxt;
    SpannableStringBuilder sb = new SpannableStringBuilder();
    // The header spans are set before the body is appended, so grey colour and smaller size cover
    // only the header.
    sb.append((c.optBoolean("pinned") ? "\ud83d\udccc " : "") + c.optString("up") + "  \u00b7  " + c.optString("date"));
    sb.setSpan(new ForegroundColorSpan(0xFFaaaaaa), 0, sb.length(), 0);
    sb.setSpan(new RelativeSizeSpan(0.88f), 0, sb.length(), 0);
    // The header length is kept so a translation can reuse the exact styled header from origSb.
    final int head = sb.length();
    sb.append("\n").append(plainOrig);
    final SpannableStringBuilder origSb = new SpannableStringBuilder(sb); // 원문(번역에서 되돌릴 때의 기준)
    txt.setText(sb);
    row.addView(txt);
    LinearLayout foot = new LinearLayout(this); foot.setPadding(0, dp(4), 0, 0);
    long cl = c.optLong("likes");
    // A like count above 0 is shown with grouping, and a hearted comment gets an extra marker.
    foot.addView(foot((cl > 0 ? "\ud83d\udc4d " + String.format(Locale.US, "%,d", cl) : "\ud83d\udc4d") + (c.optBoolean("hearted") ? "  \u2764\ufe0f" : ""), 0xFFaaaaaa));
    final LinearLayout rbox = new LinearLayout(this); rbox.setOrientation(LinearLayout.VERTICAL); rbox.setPadding(dp(22), 0, 0, 0);
    if (foreign(plainOrig)) { // 한글이 없는 본문에만 번역 버튼
      final TextView tr = foot("\ud83c\udf10 \ubc88\uc5ed", 0xFF3ea6ff);
      tr.setOnClickListener(v -> {
        // Tag states: null means idle, "busy" ignores the tap, and "done" restores the saved
        // original text and resets the button.
        if (tr.getTag() != null) { if ("done".equals(tr.getTag())) { txt.setText(origSb); tr.setText("\ud83c\udf10 \ubc88\uc5ed"); tr.setTag(null); } return; }
        tr.setTag("busy"); tr.setText("\ubc88\uc5ed \uc911\u2026");
        bg.execute(() -> {
          // Tr.translate is expected to return JSON text, with "text" on success or "error"
          // otherwise.
          JSONObject tv = null; try { tv = new JSONObject(Tr.translate(plainOrig)); } catch (Exception ignored) {}
          final JSONObject fr = tv;
          ui.post(() -> {
            // On failure the button goes back to idle and the error text, or a generic message, is
            // shown.
            if (fr == null || fr.has("error")) { tr.setTag(null); tr.setText("\ud83c\udf10 \ubc88\uc5ed"); Toast.makeText(this, fr == null ? "\ubc88\uc5ed \uc2e4\ud328" : fr.optString("error"), Toast.LENGTH_SHORT).show(); return; }
            SpannableStringBuilder nb = new SpannableStringBuilder(origSb.subSequence(0, head)); // 헤더는 그대로 두고 본문만 바꾼다
            nb.append("\n").append(fr.optString("text")); txt.setText(nb); tr.setText("\uc6d0\ubb38 \ubcf4\uae30"); tr.setTag("done");
          });
        });
      });
      foot.addView(tr);
    }
    String cont = c.optString("replies", "");
    // "replies" holds a continuation token; the "null" check covers a JSON null read through
    // optString.
    if (!cont.isEmpty() && !"null".equals(cont)) {
      int nr = c.optInt("replyCount");
      final TextView rt = foot("\ub2f5\uae00" + (nr > 0 ? " " + nr + "\uac1c" : "") + " \u25be", 0xFF3ea6ff);
      rt.setOnClickListener(v -> {
        // Once replies have loaded, a tap only toggles the reply box instead of loading again.
        if ("open".equals(rt.getTag())) { rbox.setVisibility(rbox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); return; }
        if (rt.getTag() != null) return; // 불러오는 중
        rt.setTag("busy"); rt.setText("\ubd88\ub7ec\uc624\ub294 \uc911\u2026");
        loadReplies(cont, rbox, rt, nr);
      });
      foot.addView(rt);
    }
    row.addView(foot); row.addView(rbox);
    return row;
  }

  void loadReplies(final String cont, final LinearLayout rbox, final TextView rt, final int nr) {
    // Captures the sheet's sequence number, so closing or reopening the sheet discards this
    // result.
    final int seq = cmSeq;
    bg.execute(() -> {
      JSONObject r = null; try { r = new JSONObject(EngineHost.call(this, "more", new String[]{cont})); } catch (Exception ignored) {}
      final JSONObject res = r;
      ui.post(() -> {
        if (seq != cmSeq) return;
        if (res == null || res.has("error")) { rt.setTag(null); rt.setText("\ub2f5\uae00 \ub2e4\uc2dc \ud574 \ubcf4\uae30"); return; }
        // The "open" tag switches the reply button to show/hide toggling for later taps.
        rt.setTag("open"); rt.setText("\ub2f5\uae00" + (nr > 0 ? " " + nr + "\uac1c" : "") + " \u25b4");
        JSONArray arr = res.optJSONArray("items");
        // Replies are built with commentView, so a reply that carries its own "replies" token gets
        // a nested reply button too.
        if (arr != null) for (int i = 0; i < arr.length(); i++) rbox.addView(commentView(arr.optJSONObject(i)));
        final String nx = res.isNull("next") ? null : res.optString("next", null);
        if (nx != null && !nx.isEmpty()) {
          final TextView more = foot("\ub2f5\uae00 \ub354 \ubcf4\uae30", 0xFF3ea6ff);
          more.setPadding(0, dp(6), 0, dp(6));
          // The more button removes itself and marks the reply button busy; the next page, and
          // possibly a new more button, are appended at the end of rbox.
          more.setOnClickListener(v -> { rbox.removeView(more); rt.setTag("busy"); loadReplies(nx, rbox, rt, nr); });
          rbox.addView(more);
        }
      });
    });
  }

  /**
   * Builds the small text used for the like count and the action buttons under a comment.
   */
  TextView foot(String s, int color) { TextView tv = new TextView(this); tv.setText(s); tv.setTextColor(color); tv.setTextSize(12.5f); tv.setPadding(0, dp(2), dp(16), dp(2)); return tv; }

  // 외국어 추측 -- URL·@멘션·숫자·공백·문장부호·기호를 빼고 2자 이상 남았는데 한글이 없으면 외국어로 본다.
  static boolean foreign(String s) {
    // Removes urls, @mentions, digits, whitespace, punctuation and symbols. "Nice video!! 👍"
    // leaves "Nicevideo", 9 letters with no Hangul, so it counts as foreign.
    String t = (s == null ? "" : s).replaceAll("https?://\\S+|@\\S+|[\\d\\s\\p{P}\\p{S}]", "");
    // The ranges cover Hangul syllables and compatibility jamo; a single remaining letter is never
    // enough.
    return t.length() >= 2 && !t.matches("(?s).*[\\uAC00-\\uD7A3\\u3131-\\u318E].*");
  }

  /**
   * Bumping cmSeq invalidates every comment, more and reply request still in flight.
   */
  void closeComments() { cmSeq++; sheet.setVisibility(View.GONE); }

  /**
   * Always reports the back press as handled: an open sheet is closed first, otherwise the whole
   * screen.
   */
  boolean back() { if (sheet != null && sheet.getVisibility() == View.VISIBLE) { closeComments(); return true; } close(); return true; }

  // 플레이어·스레드를 정리하고, 전체화면이 아니면 상태바를 되살린다.
  void close() {
    // A second call does nothing, so close() can be reached from back(), openChannel() and
    // openLinked() without harm.
    if (closed) return; closed = true;
    // Removes the progress loop and every pending delayed task, such as history recording and PiP
    // updates.
    ui.removeCallbacksAndMessages(null);
    for (ExoPlayer p : players.values()) p.release();
    players.clear();
    // shutdownNow interrupts running downloads; results that still get posted are stopped by the
    // closed checks.
    bg.shutdownNow(); img.shutdownNow();
    activity.stage.removeView(rootF);
    WindowInsetsController wic = getWindow().getInsetsController();
    // The status bar comes back only when the activity is not in its own full mode.
    if (wic != null && !activity.full) wic.show(WindowInsets.Type.statusBars());
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    // Tells the activity this screen is gone.
    activity.shortsClosed(this);
  }

  // PiP면 전체를 채우고, 아니면 WebView 자리(아래 바 높이 제외)를 덮는다.
  void layout() {
    if (closed) return;
    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) rootF.getLayoutParams();
    // In PiP the root fills the whole window with no offset.
    if (activity.inPip) { p.width = MATCH_PARENT; p.height = MATCH_PARENT; p.leftMargin = 0; p.topMargin = 0; } else {
      int[] wl = new int[2], sl = new int[2];
      activity.web.getLocationInWindow(wl); activity.stage.getLocationInWindow(sl);
      // The web view's height, or the stage's if the web view is not yet measured, is used as the
      // base.
      int wh = activity.web.getHeight() > 0 ? activity.web.getHeight() : activity.stage.getHeight();
      p.width = activity.web.getWidth() > 0 ? activity.web.getWidth() : MATCH_PARENT;
      // Subtracts a bottom bar of 56 dp less 2 px; at density 3 that is 168 − 2 = 166 px.
      int nav = (int) Math.floor(56 * getResources().getDisplayMetrics().density) - 2;
      p.height = Math.max(0, wh - nav);
      // The offsets are the web view's position relative to the stage, so the root lines up
      // exactly over the web view.
      p.leftMargin = wl[0] - sl[0]; p.topMargin = wl[1] - sl[1];
    }
    rootF.setLayoutParams(p);
    // Keeps the root above any other stage children added later.
    rootF.bringToFront();
  }

  // 본 쇼츠를 기록 맨 앞에 넣는다(같은 url은 중복 제거, 최대 300개)
  void recordSeen(int pos) {
    JSONObject it = items.optJSONObject(pos); if (it == null) return;
    try {
      SharedPreferences sp = getSharedPreferences("tube", MODE_PRIVATE);
      // A missing history starts from an empty array.
      JSONArray hist = new JSONArray(sp.getString(HK, "[]"));
      JSONArray nw = new JSONArray();
      JSONObject rec = new JSONObject().put("url", it.optString("url")).put("name", it.optString("name"))
          .put("up", it.optString("up")).put("thumb", it.optString("thumb")).put("dur", it.optLong("dur"))
          .put("ts", System.currentTimeMillis());
      nw.put(rec);
      // The new record goes first; older entries with the same url are skipped; the loop stops at
      // 300 including the new one. With 300 unrelated entries, the oldest one is dropped.
      for (int i = 0; i < hist.length() && nw.length() < 300; i++) {
        JSONObject o = hist.optJSONObject(i);
        if (o != null && !o.optString("url").equals(rec.optString("url"))) nw.put(o);
      }
      sp.edit().putString(HK, nw.toString()).apply();
    } catch (Exception ignored) {}
  }

  // 채널 URL은 목록 항목에서, 없으면 받아 둔 스트림 정보에서 찾는다
  void openChannel(int pos) {
    JSONObject it = items.optJSONObject(pos); if (it == null) return;
    String ch = it.optString("upUrl");
    if (ch.isEmpty()) {
      // The lock matches the one that guards every other access to streams.
      JSONObject st; synchronized (streams) { st = streams.get(url(pos)); }
      if (st != null) ch = st.optString("upUrl");
    }
    if (ch.isEmpty()) { toast("\ucc44\ub110 \uc815\ubcf4\ub97c \uc544\uc9c1 \ubabb \ubc1b\uc558\uc5b4\uc694 \u2014 \uc7a0\uc2dc \ub4a4 \ub2e4\uc2dc \ub20c\ub7ec \uc8fc\uc138\uc694"); return; }
    // The screen closes before the activity is asked to open the channel route on its shorts tab.
    close();
    activity.event("open", JSONObject.quote("#/channel?url=" + Uri.encode(ch) + "&tab=shorts"));
  }

  static String vidOf(String u) {
    Matcher m = Pattern
        .compile("(?:v=|youtu\\.be/|/shorts/)([A-Za-z0-9_-]{11})").matcher(u == null ? "" : u);
    return m.find() ? m.group(1) : null;
  }

  // 카드 아래에 연결된 본 영상 링크를 보인다(결과는 linked에 캐시)
  void showLink(final Holder h, final int pos) {
    // The link is hidden and its tag cleared first, so a recycled card never shows the previous
    // item's link.
    h.link.setVisibility(View.GONE); h.link.setTag(null);
    JSONObject it = items.optJSONObject(pos);
    final String id = it == null ? null : vidOf(it.optString("url"));
    if (id == null) return;
    String[] cached = linked.get(id);
    if (cached == null) {
      // A null result means the request failed; it is not cached, so the next bind of this item
      // tries again.
      bg.execute(() -> { final String[] f = fetchLinked(id);
        if (f == null) return; // 요청 실패 -- 캐시하지 않고 다음 바인드 때 다시 시도
        linked.put(id, f);
        // Redraws only if the holder still shows the same page, since it may have been recycled
        // meanwhile.
        ui.post(() -> { if (h.pos == pos) showLink(h, pos); }); });
      return;
    }
    // An empty array means there is no linked video, so the link stays hidden.
    if (cached.length == 2) { h.link.setText("\u25b6 " + cached[1]); h.link.setTag(cached[0]); h.link.setVisibility(View.VISIBLE); }
  }

  // reel_item_watch 응답에서 연결된 영상을 찾는다. 실패면 null, 없으면 빈 배열.
  String[] fetchLinked(String videoId) {
    try {
      // The base comes from the "siteBase" preference, with the built-in default when it is unset.
      HttpURLConnection c = (HttpURLConnection) new URL(getSharedPreferences("tube", MODE_PRIVATE).getString("siteBase",
          "https://www.youtube.com") + "/youtubei/v1/reel/reel_item_watch?prettyPrint=false").openConnection();
      c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setDoOutput(true);
      c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/json");
      // The video id is inserted into the request's JSON body as a string.
      String body = "{\"context\":{\"client\":{\"clientName\":\"WEB\",\"clientVersion\":\"2.20251101.00.00\","
          + "\"hl\":\"ko\",\"gl\":\"KR\"}},\"playerRequest\":{\"videoId\":\"" + videoId + "\"},"
          + "\"params\":\"CAUwAg%3D%3D\",\"disablePlayerResponse\":true}";
      c.getOutputStream().write(body.getBytes("UTF-8"));
      // A non-200 reply is treated as a failure, not as "no link", so it is retried later.
      if (c.getResponseCode() != 200) return null;
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      InputStream in = c.getInputStream(); byte[] b = new byte[16384]; int n;
      while ((n = in.read(b)) > 0) bo.write(b, 0, n); in.close();
      String[] r = findLinked(new JSONObject(bo.toString("UTF-8")), false);
      // A parsed response with no match is cached as an empty array, so it is not asked for again.
      return r != null ? r : new String[0];
    } catch (Exception e) { return null; }
  }

  // reelMetapanelViewModel 아래의 reelCarouselButtonViewModel 중 PLAY_ARROW 아이콘 버튼의 {videoId, 제목}을 찾는다.
  static String[] findLinked(Object n, boolean inCarousel) {
    // Depth-first over objects and arrays; the first match wins and ends the search.
    if (n instanceof JSONObject) {
      JSONObject o = (JSONObject) n;
      if (inCarousel && o.has("reelCarouselButtonViewModel")) {
        JSONObject b = o.optJSONObject("reelCarouselButtonViewModel").optJSONObject("buttonViewModel");
        // Handles a button view model nested one level deeper.
        if (b != null && b.has("buttonViewModel")) b = b.optJSONObject("buttonViewModel");
        if (b != null) {
          JSONObject cmd = b.optJSONObject("onTap") == null ? null
              : b.optJSONObject("onTap").optJSONObject("innertubeCommand");
          JSONObject we = cmd == null ? null : cmd.optJSONObject("watchEndpoint");
          // The icon object is turned into JSON text and only searched for the play-arrow marker.
          String icon = b.optJSONObject("iconImage") == null ? "" : b.optJSONObject("iconImage").toString();
          if (we != null && !we.optString("videoId").isEmpty() && icon.contains("PLAY_ARROW"))
            return new String[]{ we.optString("videoId"),
                b.optString("accessibilityText", b.optString("title", "\ubcf8 \uc601\uc0c1")) };
        }
      }
      for (Iterator<String> it = o.keys(); it.hasNext(); ) {
        String k = it.next();
        // inCarousel turns true on descending through a reelMetapanelViewModel key and stays true
        // for that whole subtree.
        String[] r = findLinked(o.opt(k), inCarousel || "reelMetapanelViewModel".equals(k));
        if (r != null) return r;
      }
    } else if (n instanceof JSONArray) {
      JSONArray arr = (JSONArray) n;
      for (int i = 0; i < arr.length(); i++) {
        String[] r = findLinked(arr.opt(i), inCarousel);
        if (r != null) return r;
      }
    }
    return null;
  }

  /**
   * The tag is the video id set by showLink(); a hidden link has a null tag and is ignored.
   */
  void openLinked(Object tag) { if (!(tag instanceof String)) return; close();
    activity.event("open", JSONObject.quote("#/watch?url=" + Uri.encode("https://www.youtube.com/watch?v=" + tag))); }

  void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

  /**
   * Only the current card resumes, and only if it was not tap-paused.
   */
  void onStart() { ExoPlayer p = players.get(cur); if (p != null && !paused) p.setPlayWhenReady(true); }

  /**
   * Pauses every player in the window, not just the current one.
   */
  void onStop() { for (ExoPlayer p : players.values()) p.setPlayWhenReady(false); }

  /**
   * PiP is allowed only while the current player wants to play, is not tap-paused and has been
   * prepared.
   */
  boolean pipOk() {
    ExoPlayer p = players.get(cur);
    return p != null && p.getPlayWhenReady() && !paused && p.getPlaybackState() != Player.STATE_IDLE;
  }

  PictureInPictureParams pipParams() {
    PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
    ExoPlayer p = players.get(cur);
    int vw, vh;
    if (p != null && p.getVideoSize().width > 0 && p.getVideoSize().height > 0) {
      vw = p.getVideoSize().width; vh = p.getVideoSize().height;
    } else { vw = 9; vh = 16; }
    // The PiP aspect ratio is clamped to Android's allowed 1:2.39..2.39:1 and rounded up, so the
    // lower limit stays allowed. For example 1080×1920 gives 0.5625, sent as 563/1000. The 9:16
    // default is used when no video size is known yet.
    double r = Math.max(1 / 2.39, Math.min(2.39, vw / (double) vh));
    int rn = (int) Math.ceil(r * 1000);
    b.setAspectRatio(new Rational(rn, 1000));
    return b.build();
  }
  void pipUpdate() { activity.updatePip(); }

  // 화면 가장자리(시스템 제스처 영역)에서 시작한 터치 동안엔 페이저 스와이프를 막는다
  void preTouch(MotionEvent ev) {
    // Edge detection runs only when a gesture starts.
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      int decorH = getWindow().getDecorView().getHeight();
      int nav;
      try { WindowInsets wi = getWindow().getDecorView().getRootWindowInsets();
        nav = wi != null ? wi.getInsets(WindowInsets.Type.systemGestures()
            | WindowInsets.Type.navigationBars()).bottom : 0; } catch (Exception e) { nav = 0; }
      if (decorH > 0 && ev.getRawY() > decorH - Math.max(dp(48), nav)) edgeAt = System.currentTimeMillis();
      // Left, right and top zones use the system gesture insets, with minimums of 18 dp at the
      // sides and 40 dp at the top.
      int sw = getWindow().getDecorView().getWidth();
      Insets gi = Insets.NONE; try {
        WindowInsets wi = getWindow().getDecorView().getRootWindowInsets();
        if (wi != null) gi = wi.getInsets(WindowInsets.Type.systemGestures()); } catch (Exception e) {}
      float gx = ev.getRawX(), gy = ev.getRawY();
      // At density 3 a touch within 54 px of the left or right edge counts as an edge touch unless
      // the system inset is wider.
      boolean inEdge = gy < Math.max(dp(40), gi.top)
          || gx < Math.max(dp(18), gi.left)
          || (sw > 0 && gx > sw - Math.max(dp(18), gi.right))
          || (decorH > 0 && gy > decorH - Math.max(dp(48), nav));
      // Pager swiping stays off until postTouch sees this gesture end; in PiP nothing changes
      // here.
      if (inEdge && pager != null && !inPip) { pager.setUserInputEnabled(false); edgeTouch = true; }
    }
  }
  void postTouch(MotionEvent ev) {
    int ac = ev.getActionMasked();
    if (edgeTouch && (ac == MotionEvent.ACTION_UP || ac == MotionEvent.ACTION_CANCEL)) {
      // Swiping is restored only outside PiP, matching what onPip() set.
      edgeTouch = false; if (pager != null) pager.setUserInputEnabled(!inPip);
    }
  }

  void onPip(boolean pip) {
    // The root is resized first, so the rest runs against the PiP or normal bounds.
    inPip = pip; layout();
    if (inPip && sheet != null && sheet.getVisibility() == View.VISIBLE) closeComments();
    // PiP 동안 페이저 외의 오버레이는 숨기고, 복귀 시 원래 가시성으로 되돌린다
    for (int i = 0; i < rootF.getChildCount(); i++) {
      View ch = rootF.getChildAt(i);
      if (ch == pager) continue;
      // The prior visibility is saved in a view tag, so leaving PiP restores each overlay as it
      // was, including ones that were already hidden.
      if (inPip) { ch.setTag(R.id.pip_vis, ch.getVisibility()); ch.setVisibility(View.GONE); }
      else { Object v = ch.getTag(R.id.pip_vis); if (v instanceof Integer) ch.setVisibility((Integer) v); }
    }
    pager.setUserInputEnabled(!inPip); // PiP 중엔 스와이프 없음
    FrameLayout.LayoutParams pl = (FrameLayout.LayoutParams) pager.getLayoutParams();
    // Outside PiP the pager gets back pipMargin, which baseFix keeps at 0.
    pl.bottomMargin = inPip ? 0 : pipMargin; pager.setLayoutParams(pl);
    View rv = pager.getChildAt(0);
    if (rv instanceof RecyclerView) for (int i = 0; i < ((RecyclerView) rv).getChildCount(); i++) {
      RecyclerView.ViewHolder vh = ((RecyclerView) rv).getChildViewHolder(((RecyclerView) rv).getChildAt(i));
      // Card text is hidden in PiP and always shown again afterwards.
      if (vh instanceof Holder) ((Holder) vh).text.setVisibility(inPip ? View.GONE : View.VISIBLE);
    }
  }

  // 카드 하나: 썸네일 위에 플레이어, 재생 아이콘, 제목/채널 텍스트, 연결 영상 링크
  final class Holder extends RecyclerView.ViewHolder {
    final FrameLayout box; final ImageView thumb, playIcon; final PlayerView pv;
    /**
     * pos is -1 while the holder is unbound or recycled.
     */
    final TextView text, link; final LinearLayout col; int pos = -1;
    Holder(FrameLayout b) {
      super(b); box = b; b.setBackgroundColor(0xFF000000);
      thumb = new ImageView(ShortsScreen.this); thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
      b.addView(thumb, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      // Zoom mode fills the card and crops the video; the transparent shutter lets the thumbnail
      // underneath show until the first frame.
      pv = new PlayerView(ShortsScreen.this); pv.setUseController(false); pv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
      pv.setShutterBackgroundColor(Color.TRANSPARENT);
      b.addView(pv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      playIcon = new ImageView(ShortsScreen.this); playIcon.setImageResource(android.R.drawable.ic_media_play); playIcon.setAlpha(0.8f);
      playIcon.setVisibility(View.GONE); b.addView(playIcon, new FrameLayout.LayoutParams(180, 180, Gravity.CENTER));
      text = new TextView(ShortsScreen.this); text.setTextColor(0xFFFFFFFF); text.setTextSize(15);
      text.setShadowLayer(8f, 0, 0, 0xFF000000);
      text.setPadding(40, 0, dp(84), 0);

      col = new LinearLayout(ShortsScreen.this);
      col.setOrientation(LinearLayout.VERTICAL);
      // textBottom is read only at construction; attach() updates the padding if baseFix changes
      // it later.
      col.setPadding(0, 0, 0, textBottom);

      col.addView(text, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

      link = new TextView(ShortsScreen.this); link.setTextColor(0xFFFFFFFF); link.setTextSize(13);
      link.setSingleLine(true); link.setEllipsize(TextUtils.TruncateAt.END);
      GradientDrawable lb = new GradientDrawable(); lb.setColor(0x80000000); lb.setCornerRadius(dp(8));
      link.setBackground(lb); link.setPadding(dp(10), dp(6), dp(10), dp(6));
      link.setVisibility(View.GONE);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      lp.topMargin = dp(6); lp.leftMargin = 40 - dp(4); lp.rightMargin = dp(84);
      col.addView(link, lp);
      link.setOnClickListener(v -> openLinked(link.getTag()));
      box.addView(col, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
      // pos is read at click time, because rebinding changes it.
      text.setOnClickListener(v -> openChannel(pos));              // 제목/채널을 누르면 채널로
      b.setOnClickListener(v -> {                   // 현재 카드를 누르면 재생/일시정지
        // Taps on cards other than the current one, or without a player, do nothing.
        ExoPlayer p = players.get(pos); if (p == null || pos != cur) return;
        // A playing card becomes paused and a paused one plays: playWhenReady true sets paused
        // true, then playback is set to false.
        paused = p.getPlayWhenReady(); p.setPlayWhenReady(!paused);
        playIcon.setVisibility(paused ? View.VISIBLE : View.GONE); pipUpdate();
      });
    }
    void bind(int i) {
      // pos must be set first, because showLink() and attach() both look up state by it.
      pos = i;
      JSONObject it = items.optJSONObject(i);
      text.setText(it.optString("name") + "\n@" + it.optString("up"));
      playIcon.setVisibility(View.GONE);
      loadThumb(it.optString("thumb"), thumb);        // 스트림이 오기 전까지는 썸네일
      showLink(this, i);
      attach();
    }
    /**
     * The player is swapped only when it changed; a null player detaches the view, leaving the
     * thumbnail visible.
     */
    void attach() { ExoPlayer p = players.get(pos); if (pv.getPlayer() != p) pv.setPlayer(p);
      // Brings the padding up to date after baseFix has changed textBottom.
      if (col.getPaddingBottom() != textBottom) col.setPadding(0, 0, 0, textBottom);
      // Only the current card shows the play icon, following the shared paused flag.
      if (pos == cur) playIcon.setVisibility(paused ? View.VISIBLE : View.GONE); }
  }

  final class Adapter extends RecyclerView.Adapter<Holder> {
    @Override public Holder onCreateViewHolder(ViewGroup p, int vt) {
      FrameLayout f = new FrameLayout(p.getContext());
      f.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      return new Holder(f);
    }
    @Override public void onBindViewHolder(Holder h, int pos) { h.bind(pos); }
    /**
     * Detaching the player and clearing pos stops a recycled card from holding on to another
     * page's player.
     */
    @Override public void onViewRecycled(Holder h) { h.pv.setPlayer(null); h.pos = -1; }
    /**
     * The page count follows the items array given to the constructor.
     */
    @Override public int getItemCount() { return items.length(); }
  }
}
