/*
 * Keeps a streaming web page alive in a WebView layer over the activity's stage, shown full-size
 * (SHOWN), shrunk into a mini rectangle (MINI) or hidden, with fullscreen video, TV casting, an
 * asset-version check and a copy of the page's recent-watch list. A self-rescheduling probe runs
 * every 1.5 s on the activity's ui handler: it injects a script hook, reads the best video source
 * into the cast fields, polls whether anything plays, and mirrors localStorage into
 * SharedPreferences. The cast fields feed castMedia and sendNow, and the Bridge lets same-origin
 * pages update them and ask for casting, PiP or outside links. apply() must run after every state
 * change so CSS, the mini bar event, layout and the cast button agree. destroy() stops the probe
 * and removes the cast listener.
 */
package com.velsatia.tube;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * 스트리밍 사이트를 띄우는 WebView 오버레이 — 숨김/크게 보기/미니 상태, 전체화면,
 * TV 캐스트 버튼, 서버 버전 확인, 최근 본 목록 동기화를 맡는다.
 */
final class StreamScreen {
    /**
     * View states: HIDDEN removes the layer, SHOWN lines it up with the activity's web view, MINI
     * draws a 16:9 box scaled into the activity's mini rectangle with the click shield on top.
     */
    static final int HIDDEN = 0, SHOWN = 1, MINI = 2;

    final MainActivity activity;
    final WebView web;
    final FrameLayout root;        // stage 위 스트리밍 레이어
    final View shield;             // 미니 모드에서만 보이는 클릭 가드
    /**
     * Always an http(s) address after setHome; origin is its scheme plus authority, and every
     * same-site check compares page addresses against origin.
     */
    String home;
    String origin;
    int state = HIDDEN;
    boolean freshLoad;             // 새 버전으로 다시 받은 첫 로드 — 끝나면 캐시 모드를 기본으로 되돌린다
    int newVer;                    // 서버의 ?v=N 이 현재 페이지보다 클 때 그 값(0=일치/모름)
    long verAt;                    // 마지막 백그라운드 버전 체크 시각(60초에 1번)
    /**
     * Volatile because openExternal reads it on the JavaScript bridge thread while the touch
     * listener writes it on the UI thread.
     */
    volatile long lastTouch;       // 사용자 마지막 탭 시각 — openExternal 입력 게이트
    /**
     * Starts empty, while sendExt only ever builds "null" or a JSON object, so the first call
     * always sends.
     */
    String sentExt = "";           // 마지막으로 보낸 바 상태 — 변화 있을 때만 보냄
    boolean wasPlaying;            // PiP 진입 직전 재생 상태 — 최소화돼도 계속 재생하려고
    boolean pipWant;               // 사용자가 스트리밍 PiP를 요청했다
    // 전체화면: 웹페이지가 onShowCustomView 를 부르면 플레이어를 화면 전체로 띄운다.
    View fullView;
    WebChromeClient.CustomViewCallback fullCb;

    // TV 캐스트
    CastContext cast;
    /** The session listener on the process's CastContext; destroy() takes it off. */
    SessionManagerListener<CastSession> castListener;
    TextView castBtn;
    String castSrc, castSub, castTitle, castRef;
    /**
     * castDur only takes positive lengths from the probe, so it keeps the last known length while
     * the page reports none.
     */
    double castT, castDur;    // 현재 위치(초) + 영상 길이(초)
    /**
     * Filled by tvCastList and cleared by tvCast; castMedia copies it into each media request as
     * fallback sources.
     */
    final List<String> castAlts = new ArrayList<>();
    // TV 재생 중 폰 영상을 멈췄다는 안내 토스트의 디바운스 시각
    long dupToastAt;
    /**
     * Volatile because poll writes it from an evaluateJavascript callback while yieldTo and other
     * callers read it.
     */
    volatile boolean vidPlaying;      // 현재 화면에 실제 재생 중인 영상 — 폴링으로 갱신

    /**
     * Static weak reference so yieldTo can reach the live screen without holding it; each
     * constructor replaces it, and destroy clears it only if it still points at that instance.
     */
    static WeakReference<StreamScreen> cur;

    // Hls.loadSource 를 가로채 마지막 소스를 window.__castSrc 에 남긴다(한 번만 설치)
    static final String HOOK = "(function(){if(window.__tc)return;window.__tc=1;"
        + "function w(H){try{if(H&&H.prototype&&!H.__tc){var o=H.prototype.loadSource;"
        + "H.prototype.loadSource=function(u){window.__castSrc=u;return o.apply(this,arguments)};H.__tc=1}}catch(e){}return H}"
        + "var h=window.Hls;if(h)w(h);try{Object.defineProperty(window,'Hls',{configurable:true,get:function(){return h},"
        + "set:function(v){h=w(v)}})}catch(e){}})();";
    // 캐스트할 영상 정보(src/sub/ref/위치/길이/재생 여부/제목)를 JSON 으로 돌려준다
    static final String PROBE = "(function(){var vs=document.querySelectorAll('video'),b=null;"
        + "for(var i=0;i<vs.length;i++){var v=vs[i];if(!b||(!v.paused&&b.paused))b=v}"
        + "var s=(window.ST&&ST.bestCastStreamUrl)||(b&&(b.currentSrc||b.src))||'';if(!/^https?:/.test(s))s=(window.ST&&ST.currentStreamUrl)||window.__castSrc||'';"
        + "if(!/^https?:/.test(s))return '';var sub=(window.ST&&ST.currentSubProxyUrl)||'';var ref=(window.ST&&ST.bestCastReferer)||'';"
        + "var lbl=(window.ST&&(ST.currentLabel||(ST.currentTitle&&ST.currentTitle.name)))||document.title||'';"
        + "return JSON.stringify({s:s,sub:sub,ref:ref,t:(b&&b.currentTime)||(window.ST&&ST.curSec)||0,"
        + "d:(b&&isFinite(b.duration)&&b.duration>0?b.duration:0)||(window.ST&&ST.durationSec)||0,p:!!(b&&!b.paused),n:lbl})})()";
    // 현재 페이지의 script/link 에 붙은 ?v=N 최대값
    static final String JS_VER = "(function(){var m=0;document.querySelectorAll('script[src],link[href]').forEach(function(e){var x=/[?&]v=(\\d+)/.exec(e.getAttribute('src')||e.getAttribute('href')||'');if(x)m=Math.max(m,+x[1])});return m})()";
    static final String PAUSE_ALL = "document.querySelectorAll('video').forEach(function(v){v.pause()})";
    /**
     * Returns 1 if any video is neither paused nor ended, so one playing video among several
     * counts.
     */
    static final String PLAYING = "(function(){var vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++)if(!vs[i].paused&&!vs[i].ended)return 1;return 0})()";
    // 최근 본 스트리밍 목록 SharedPreferences 키(가공본 / 원본)
    static final String SHK = "streamHist", SHK_RAW = "streamHistRaw";

    // 1.5초마다: 후크 주입 + 캐스트 정보 수집, 재생 상태 폴링, 최근 본 목록 동기화
    final Runnable probe = new Runnable() {
        @Override
        public void run() {
            // HOOK runs before PROBE in the same evaluation so the hook is in place first. The
            // result is a JSON-encoded JS string, so JSONTokener.nextValue first unwraps the outer
            // quotes and the inner text is then parsed as the object.
            web.evaluateJavascript(HOOK + PROBE, r -> {
                String src = null, sub = null, ref = null;
                if (r != null && r.length() > 2) {
                    try {
                        JSONObject o = new JSONObject(new JSONTokener(r).nextValue().toString());
                        src = o.optString("s");
                        sub = o.optString("sub");
                        ref = o.optString("ref");
                        castT = o.optDouble("t", 0.0);
                        castTitle = o.optString("n");
                        double d = o.optDouble("d", 0.0);
                        // Skips zero and NaN so a stream whose length is not yet known keeps the
                        // previous castDur.
                        if (d > 0 && !Double.isNaN(d)) castDur = d;
                        // TV 쪽에서 이미 재생 중이면 폰 영상은 멈춘다
                        if (o.optBoolean("p") && TvService.fromStream()) {
                            pauseAll();
                            long now = SystemClock.uptimeMillis();
                            if (now - dupToastAt > 8000) {
                                dupToastAt = now;
                                activity.toast("\ud83d\udcfa TV\uc5d0\uc11c \ub098\uc624\ub294 \uc911\uc774\ub77c \ud3f0 \uc601\uc0c1\uc740 \uba48\ucdc4\uc5b4\uc694 \u2014 \ud3f0\uc5d0\uc11c \ubcf4\ub824\uba74 TV \uc5f0\uacb0\uc744 \ub04a\uc5b4 \uc8fc\uc138\uc694");
                            }
                        }
                        // 캐스트 연결 중 새 영상이 재생되면 바로 TV로 넘긴다
                        if (sameSite() && castConnected()
                                && o.optBoolean("p") && !src.equals(lastSent)) {
                            castSrc = src;
                            castSub = sub;
                            sendNow();
                        }
                    } catch (Exception ignore) {}
                }
                // These assignments run for every result, parsed or not: off-site pages clear the
                // source so the cast button hides, subtitles are kept only for http addresses, and
                // castRef survives ticks where the page supplies none.
                if (!sameSite()) { src = null; sub = null; ref = null; }
                castSrc = src;
                castSub = sub != null && sub.startsWith("http") ? sub : null;
                if (ref != null && !ref.isEmpty()) castRef = ref;
                castUi();
            });
            poll();
            if (sameSite()) {
                // getItem comes back JSON-encoded, "null" when unset; anything under four
                // characters is at most an empty string literal and is ignored.
                web.evaluateJavascript("localStorage.getItem('st_streamRecent')", r -> {
                    try {
                        if (r != null && !r.equals("null") && r.length() >= 4) {
                            String raw = new JSONTokener(r).nextValue().toString();
                            SharedPreferences sp = activity.getSharedPreferences("tube", Context.MODE_PRIVATE);
                            if (!raw.equals(sp.getString(SHK_RAW, ""))) {
                                JSONArray list = new JSONArray(raw);
                                JSONArray out = new JSONArray();
                                // Keeps at most the first 30 entries, renaming img to thumb and
                                // merging episode details into one ep label.
                                for (int i = 0; i < list.length() && i < 30; i++) {
                                    JSONObject e = list.getJSONObject(i);
                                    JSONObject h = new JSONObject();
                                    h.put("name", e.optString("name"));
                                    h.put("thumb", e.optString("img"));
                                    String ep = e.optString("epLabel");
                                    String q = e.optString("qLabel");
                                    String srv = e.optString("srvName");
                                    // Quality wins over server name: epLabel "E3" with qLabel
                                    // "1080p" gives "E3 · 1080p"; with an empty qLabel and srvName
                                    // "A" it gives "E3 · A".
                                    if (!q.isEmpty()) ep = ep + " \u00b7 " + q;
                                    else if (!srv.isEmpty()) ep = ep + " \u00b7 " + srv;
                                    h.put("ep", ep);
                                    h.put("pos", e.optInt("pos"));
                                    h.put("dur", e.optInt("dur"));
                                    // Builds an absolute link from origin, the path of home and
                                    // the entry's href, so a relative href such as "#/show/5"
                                    // lands under the streaming home path.
                                    h.put("url", origin + Uri.parse(home).getPath()
                                            + e.optString("href"));
                                    out.put(h);
                                }
                                // Both keys go in one edit so the stored list and the raw string
                                // it came from change together.
                                sp.edit().putString(SHK, out.toString()).putString(SHK_RAW, raw).apply();
                            }
                        }
                    } catch (Exception ignore) {}
                });
            }
            // Reschedules itself on the ui handler; destroy removes this callback to end the loop.
            activity.ui.postDelayed(this, 1500);
        }
    };

    /**
     * setHome must run first because origin is needed by the client checks and home by loadUrl;
     * the probe starts right after the first load is requested.
     */
    StreamScreen(MainActivity a, String home) {
        activity = a;
        cur = new WeakReference<>(this);
        setHome(home);
        root = new FrameLayout(a);
        root.setBackgroundColor(Color.parseColor("#0f0f0f"));      // WebView 로드 전 깜빡임 방지용 바탕색
        web = new WebView(a);
        web.setBackgroundColor(Color.parseColor("#0f0f0f"));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);            // 최근 본 목록 저장소
        // Lets pages start playback without a tap, which onPip also relies on when resuming
        // videos.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(true);            // onCreateWindow 로 새 창 요청을 받아 거절하려고
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        web.addJavascriptInterface(new Bridge(), "TubeApp");
        // 사용자 마지막 탭 시각 — openExternal() 이 최근 입력에만 응답하게 한다.
        web.setOnTouchListener((v, e) -> { lastTouch = SystemClock.uptimeMillis(); return false; });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // 같은 오리진의 메인 프레임 이동만 허용, 다른 도메인은 막는다
                if (!r.isForMainFrame()) return false;
                Uri u = r.getUrl();
                String o = u.getScheme() + "://" + u.getAuthority();
                if (o.equals(origin)) return false;
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                // 새 버전 첫 로드 끝 — 이후는 정상 캐시로 복귀
                if (freshLoad) { freshLoad = false; v.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second fullscreen request while one is showing is dismissed at once through
                // its own callback.
                if (fullView != null) { cb.onCustomViewHidden(); return; }
                fullView = view; fullCb = cb;
                fullView.setBackgroundColor(Color.BLACK);
                ((FrameLayout) a.getWindow().getDecorView()).addView(fullView,
                        new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                WindowInsetsController c = a.getWindow().getInsetsController();
                if (c != null) {
                    c.hide(WindowInsets.Type.systemBars());
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
                // 센서 가로 회전. 닫을 때 UNSPECIFIED(-1)로 복귀.
                a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            @Override public void onHideCustomView() { exitFull(); }
            // 새 창은 만들지 않는다
            @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
                // Returning false means no window is created, so new-window requests are dropped.
                return false;
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        shield = new View(a);
        shield.setVisibility(View.GONE);
        // In mini state this view covers the page, so a tap asks the activity to open the stream
        // route instead of reaching the page.
        shield.setOnClickListener(v -> a.event("open", JSONObject.quote("#/stream")));  // 미니 탭 → 크게
        root.addView(shield, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The cast button is added after the WebView and shield, so it draws above both.
        buildCast();
        // Stays hidden until open() sets SHOWN and apply() lays it out.
        root.setVisibility(View.GONE);
        a.stage.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        web.loadUrl(this.home);
        // 후크 주입·캐스트 정보 수집을 주기적으로 돌린다
        a.ui.post(probe);
    }

    void setHome(String url) {
        home = (url != null && url.startsWith("http")) ? url : DEFAULT;
        Uri u = Uri.parse(home);
        origin = u.getScheme() + "://" + u.getAuthority();
    }

    boolean sameSite() {
        String u = web.getUrl();
        // The trailing slash keeps a longer host name that begins with the same text from counting
        // as the same site; a page with no address is not same-site.
        return u != null && u.startsWith(origin + "/");
    }

    /**
     * 페이지 열기 — 다른 오리진의 주소면 home 자체를 그리로 바꾸고 로드한다.
     */
    void open(String url) {
        // Loading is skipped for the current home address and for non-http input, but the screen
        // is still shown and the version check still runs.
        if (url != null && url.startsWith("http") && !url.equals(home)) {
            Uri u = Uri.parse(url);
            String o = u.getScheme() + "://" + u.getAuthority();
            // A URL from another origin becomes the new home, moving origin with it, so same-site
            // checks accept the newly opened site.
            if (!o.equals(origin)) setHome(url);              // 새 오리진 → home 으로 승격
            web.loadUrl(url);
        }
        state = SHOWN;
        apply();
        checkVer();
    }

    /**
     * HTML 에서 src/href 속성에 붙은 ?v=N 의 최대값.
     */
    static int maxVer(String html) {
        // Example: src="a.js?v=12" and href="b.css?x=1&v=30" give 30; a number too large for int
        // fails to parse and is skipped.
        Matcher m = Pattern.compile("(?:src|href)=\"[^\"]*[?&]v=(\\d+)").matcher(html);
        int max = 0;
        while (m.find()) try { max = Math.max(max, Integer.parseInt(m.group(1))); } catch (Exception ignore) {}
        return max;
    }

    void checkVer() {
        if (!sameSite()) return;
        // A newer version already found on the server is compared again against the page without
        // another download.
        if (newVer > 0) { compareVer(newVer); return; }              // 이미 확인함 → 바로 다시 비교
        long now = SystemClock.uptimeMillis();
        // verAt of 0 means never checked; otherwise at most one download per 60000 ms.
        if (verAt != 0 && now - verAt < 60000) return;              // 60초 디바운스
        verAt = now;
        // home is copied before the thread starts, so a later setHome does not change which
        // address this check downloads.
        String url = home;
        new Thread(() -> {
            try {
                // 무캐시로 홈 HTML 을 받아 ?v= 최대값을 본다
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setConnectTimeout(6000); c.setReadTimeout(8000);
                if (c.getResponseCode() != 200) return;
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] tmp = new byte[8192];
                try (java.io.InputStream in = c.getInputStream()) {
                    // The size check runs before each read, so the buffer stops near 262144 bytes
                    // (256 << 10) but may exceed it by up to one 8192-byte chunk.
                    int r; while (buf.size() < (256 << 10) && (r = in.read(tmp)) > 0) buf.write(tmp, 0, r);
                }
                int v = maxVer(buf.toString("UTF-8"));
                // Posted to the ui handler because compareVer touches the WebView.
                if (v > 0) activity.ui.post(() -> compareVer(v));
            } catch (Exception ignore) {}                            // 오프라인/지연 = 조용히 포기
        }).start();
    }

    void compareVer(final int v) {
        if (!sameSite()) return;
        web.evaluateJavascript(JS_VER, r -> {
            int local = 0;
            // Strips everything but digits from the script result; a null result becomes "0", and
            // text with no digits such as "null" fails to parse and leaves 0.
            try { local = Integer.parseInt(r == null ? "0" : r.replaceAll("[^0-9]", "")); } catch (Exception ignore) {}
            // Acts only when the page's own version is known: local 12 against server 13 counts as
            // newer, while an unknown local version clears newVer.
            if (local > 0 && v > local) {
                // Reloads without cache at once only when nothing plays and the screen is shown;
                // otherwise the version is remembered for the next open, and the toast repeats
                // only when the version differs from the remembered one.
                if (!vidPlaying && state == SHOWN) {
                    // 재생 중이 아니면 무캐시로 바로 다시 받는다
                    newVer = 0; freshLoad = true;
                    web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    web.reload();
                    activity.toast("🆕 스트리밍 화면을 새 판(v" + v + ")으로 다시 받았어요");
                    return;
                }
                if (newVer != v)
                    activity.toast("🆕 스트리밍 화면 새 판(v" + v + ") — 영상을 멈추고 탭을 다시 열면 바뀌어요");
                newVer = v;
            } else newVer = 0;                                       // 일치 확정
        });
    }

    /** 뒤로: 화면에서 내리되 페이지는 살려 둔다. */
    void leave() {
        // Only acts from SHOWN; fullscreen is closed first so the player does not remain on the
        // decor view.
        if (state != SHOWN) return;
        exitFull();
        state = vidPlaying ? MINI : HIDDEN;    // 재생 중이면 미니로 계속 보임
        apply();
    }

    /** 영상 멈춤 + stage 에서 완전히 내림 */
    void close() {
        // Pauses in the page and clears vidPlaying directly instead of waiting for the next poll.
        web.evaluateJavascript(PAUSE_ALL, null);
        vidPlaying = false;
        state = HIDDEN;
        apply();
    }

    /** 재생 ⇄ 일시정지 토글 */
    void toggle() {
        web.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){if(v.paused)v.play();else v.pause()})", null);
        // Polls after 250 ms so the new play or pause state has time to show in the page.
        web.postDelayed(this::poll, 250);
    }

    /** 시작 페이지로(이미 있으면 맨 위로) */
    void home() {
        // On the home page it scrolls to the top instead of reloading.
        if (web.getUrl() != null && web.getUrl().equals(home)) { web.evaluateJavascript("scrollTo(0,0)", null); return; }
        web.loadUrl(home);
    }

    /**
     * Shared refresh after any state or PiP change: page CSS, the mini bar event, layout, then
     * cast button visibility.
     */
    void apply() {
        css(state == MINI || (activity.inPip && activity.streamPip));
        sendExt();
        layout();
        castUi();
    }

    // body.in-pip 클래스 토글 — 값이 바뀔 때만
    void css(boolean inPip) {
        // pipCss starts false, so the first call with false sends nothing to the page.
        if (inPip == pipCss) return;
        pipCss = inPip;
        web.evaluateJavascript("document.body&&document.body.classList.toggle('in-pip'," + inPip + ")", null);
    }

    boolean pipCss;

    /** 미니 상태일 때 바 상태(제목/재생 여부)를 보낸다 — 그 밖엔 "null". */
    void sendExt() {
        // Only MINI produces a JSON bar state; a JSON failure falls back to "null", the same as
        // any other state.
        String cmd;
        if (state == MINI) {
            try {
                cmd = new JSONObject()
                    .put("name", castTitle == null || castTitle.isEmpty() ? "스트리밍" : castTitle)
                    .put("up", "📡 스트리밍")
                    .put("playing", vidPlaying).toString();
            } catch (Exception e) { cmd = "null"; }
        } else cmd = "null";
        // Duplicate states are dropped, so poll can call this every tick while the activity only
        // sees changes.
        if (cmd.equals(sentExt)) return;
        sentExt = cmd;
        activity.event("ext", cmd);
    }

    boolean imeOn() {
        try {
            WindowInsets ins = activity.getWindow().getDecorView().getRootWindowInsets();
            // Reports whether the soft keyboard is showing; missing insets or any exception count
            // as hidden.
            return ins != null && ins.isVisible(WindowInsets.Type.ime());
        } catch (Exception e) { return false; }
    }

    void layout() {
        // Positions are margins in the stage's coordinates, taken from the activity web view's
        // offset inside the stage.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) root.getLayoutParams();
        boolean pip = activity.inPip;
        // Hidden state, or PiP that is not for the stream, removes the layer without touching its
        // layout.
        if (state == HIDDEN || (pip && !activity.streamPip)) { root.setVisibility(View.GONE); return; }

        if (pip) {
            // In PiP the layer fills the stage and the shield is off so the video itself is
            // visible.
            p.width = MATCH_PARENT; p.height = MATCH_PARENT; p.leftMargin = 0; p.topMargin = 0;
            shield.setVisibility(View.GONE);
        } else {
            int[] wl = new int[2], sl = new int[2];
            activity.web.getLocationInWindow(wl);
            activity.stage.getLocationInWindow(sl);
            float dp = activity.getResources().getDisplayMetrics().density;
            if (state == SHOWN) {
                int wh = activity.web.getHeight() > 0 ? activity.web.getHeight() : activity.stage.getHeight();
                p.width  = activity.web.getWidth() > 0 ? activity.web.getWidth() : MATCH_PARENT;
                // Leaves a bottom strip of floor(56 dp) minus 2 px when the keyboard is closed; at
                // density 2.75 and height 2000 that is 2000 - 152 = 1848, and with the keyboard
                // open the full 2000.
                p.height = Math.max(0, wh - (imeOn() ? 0 : (int) Math.floor(56 * dp) - 2));
                p.leftMargin = wl[0] - sl[0]; p.topMargin = wl[1] - sl[1];
                shield.setVisibility(View.GONE);
            } else {
                float[] mr = activity.miniRect;
                int w = activity.web.getWidth() > 0 ? activity.web.getWidth() : activity.stage.getWidth();
                // The box keeps 16:9 at the full width: 1080 px wide gives round(607.5) = 608 px
                // high, never below 1.
                int h = Math.max(1, Math.round(w * 9f / 16f));
                // 항상 16:9 상자로 그린 뒤 미니 자리 크기로 축소
                p.width = w; p.height = h;
                root.setPivotX(0); root.setPivotY(0);
                if (mr == null) {
                    p.leftMargin = 0; p.topMargin = 0;
                    // With no mini rectangle the box is scaled down to about one pixel at the
                    // stage's top-left corner.
                    root.setScaleX(1f / w); root.setScaleY(1f / h);
                } else {
                    // miniRect holds x, y, width, height in dp; width 160 at density 3 against a
                    // 1080 px box scales X by 480 / 1080.
                    root.setScaleX((mr[2] * dp) / w); root.setScaleY((mr[3] * dp) / h);
                    p.leftMargin = (wl[0] - sl[0]) + Math.round(mr[0] * dp);
                    p.topMargin = (wl[1] - sl[1]) + Math.round(mr[1] * dp);
                }
                shield.setVisibility(View.VISIBLE);
            }
        }
        // Scale is reset for every non-mini layout so a shrunken mini box never carries over.
        if (state != MINI || pip) { root.setScaleX(1f); root.setScaleY(1f); }
        root.setLayoutParams(p);
        root.setVisibility(View.VISIBLE);
        // Raised above the stage's other children each time it is shown.
        root.bringToFront();
    }

    /**
     * Returns true when it consumed the back press: fullscreen closes first, then page history is
     * used only when shown and nothing plays.
     */
    boolean back() {
        if (fullView != null) { exitFull(); return true; }     // 전체화면을 먼저 접는다
        if (state == SHOWN && !vidPlaying && web.canGoBack()) { web.goBack(); return true; }  // 재생 중엔 페이지 히스토리를 건드리지 않음
        return false;
    }

    void exitFull() {
        if (fullView == null) return;
        ((FrameLayout) activity.getWindow().getDecorView()).removeView(fullView);
        fullView = null;
        WindowInsetsController c = activity.getWindow().getInsetsController();
        if (c != null) c.show(WindowInsets.Type.systemBars());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The callback is cleared before it is called, so a re-entrant onHideCustomView finds
        // fullView null and returns.
        if (fullCb != null) { WebChromeClient.CustomViewCallback cb = fullCb; fullCb = null; cb.onCustomViewHidden(); }
    }

    /**
     * True when the screen is visible and a video plays or the user asked for stream PiP.
     */
    boolean owns() { return state != HIDDEN && (vidPlaying || pipWant); }

    void onPip(boolean inPip) {
        // Entering PiP records whether a video was playing; leaving PiP drops the PiP request.
        if (inPip) wasPlaying = vidPlaying;   // 최소화 순간의 재생 상태 기억
        else pipWant = false;                 // 복귀 = 스트리밍 PiP 의도 해제
        apply();
        // PiP 전환 중 멈춘 영상을 다시 재생
        if (inPip && wasPlaying) web.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){if(v.paused&&v.currentTime>0)v.play()})", null);
    }

    void pauseAll() {
        web.evaluateJavascript(PAUSE_ALL, null);
    }

    /** 다른 재생이 시작될 때: 미니/PiP 면 닫고, 재생만 중이면 정지 */
    static void yieldTo() {
        StreamScreen s = cur == null ? null : cur.get();
        if (s == null) return;
        s.activity.ui.post(() -> {
            // A visible mini or stream PiP closes completely; a hidden or full screen only pauses.
            if (s.state == MINI || (s.activity.inPip && s.activity.streamPip)) s.close();
            else if (s.vidPlaying) s.pauseAll();
        });
    }

    void destroy() {
        // Removing the probe first stops further callbacks that would touch the WebView after
        // destroy.
        activity.ui.removeCallbacks(probe);
        if (cur != null && cur.get() == this) cur = null;
        if (castListener != null) cast.getSessionManager().removeSessionManagerListener(castListener, CastSession.class);
        web.destroy();
    }

    // ── TV 캐스트 ──

    void buildCast() {
        // When the shared cast context cannot be created, cast stays null: the button is still
        // built but no session listener is added.
        try { cast = CastContext.getSharedInstance(activity); } catch (Throwable t) { cast = null; }
        float dp = activity.getResources().getDisplayMetrics().density;
        castBtn = new TextView(activity);
        castBtn.setText("📡 TV로");
        castBtn.setTextColor(Color.WHITE);
        castBtn.setTextSize(15);
        castBtn.setPadding(Math.round(16 * dp), Math.round(10 * dp), Math.round(16 * dp), Math.round(10 * dp));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xe0303030);
        bg.setCornerRadius(24 * dp);
        bg.setStroke(Math.round(dp), 0x55ffffff);
        castBtn.setBackground(bg);
        castBtn.setVisibility(View.GONE);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        bp.rightMargin = Math.round(14 * dp);
        bp.bottomMargin = Math.round(60 * dp);
        root.addView(castBtn, bp);
        // 페이지에 자체 캐스트 함수가 있으면 그걸 부르고, 없을 때만 기본 TV 선택으로
        castBtn.setOnClickListener(v -> web.evaluateJavascript(
            "(typeof window.launchNativeTubeTvCast==='function')?(window.launchNativeTubeTvCast(),1):0",
            r -> { if (!"1".equals(r)) TvCast.pick(activity, this::castMedia); }));
        if (cast != null) {
            cast.getSessionManager().addSessionManagerListener(castListener = new SessionManagerListener<CastSession>() {
                @Override public void onSessionStarted(@NonNull CastSession s, @NonNull String id) {
                    // Marking the current source as sent keeps the probe from loading it again
                    // right after the session starts.
                    lastSent = castSrc; castUi();
                }
                @Override public void onSessionResumed(@NonNull CastSession s, boolean wasSuspended) { castUi(); }
                // Clearing lastSent lets the same source be sent again in a later session.
                @Override public void onSessionEnded(@NonNull CastSession s, int error) { lastSent = null; castUi(); }
                @Override public void onSessionStartFailed(@NonNull CastSession s, int error) {
                    Toast.makeText(activity, "TV 연결이 안 됐어요", Toast.LENGTH_SHORT).show(); castUi();
                }
                @Override public void onSessionStarting(@NonNull CastSession s) {}
                @Override public void onSessionEnding(@NonNull CastSession s) {}
                @Override public void onSessionResuming(@NonNull CastSession s, @NonNull String id) {}
                @Override public void onSessionSuspended(@NonNull CastSession s, int reason) {}
                @Override public void onSessionResumeFailed(@NonNull CastSession s, int error) {}
            }, CastSession.class);
        }
    }

    void poll() {
        web.evaluateJavascript(PLAYING, r -> {
            // Playing counts only on same-site pages; the off-site case never reports playback.
            boolean playing = "1".equals(r) && sameSite();   // 다른 도메인의 영상은 재생 취급 안 함
            boolean first = playing && !vidPlaying;
            vidPlaying = playing;
            // streamStarted fires only on the change from not playing to playing, not on every
            // tick.
            if (first) activity.streamStarted();
            if (state == MINI) sendExt();   // 재생/일시정지 상태 갱신(값 같으면 no-op)
        });
    }

    boolean castConnected() {
        // Null cast context or no current session both mean not connected.
        CastSession s = cast == null ? null : cast.getSessionManager().getCurrentCastSession();
        return s != null && s.isConnected();
    }

    /** TvCast 에 넘길 지금 영상 — 보낼 src 가 있을 때만 */
    TvCast.Media castMedia() {
        // Returns null when there is no source, e.g. after an off-site probe cleared castSrc.
        if (castSrc == null) return null;
        TvCast.Media m = new TvCast.Media();
        m.url = castSrc;
        m.subUrl = castSub;
        String s = castSrc.toLowerCase();
        // action=proxy 는 noref=1 이 아니면 HLS 로 취급
        m.mime = s.contains(".m3u8") || (s.contains("action=proxy") && !s.contains("noref=1")) ? "application/x-mpegURL"
            : (s.contains(".webm") ? "video/webm" : "video/mp4");
        m.title = castTitle == null || castTitle.isEmpty() ? "튜브 스트리밍" : castTitle;
        // castT is in seconds, so 12.5 becomes 12500 ms.
        m.posMs = (long) (castT * 1000.0);
        m.pauseLocal = this::pauseAll;   // 캐스트 시작 후 폰 영상 정지
        m.alts.addAll(castAlts);    // 폴백 후보들
        m.referer = castRef;
        try {
            m.stream = new JSONObject().put("name", m.title).put("url", m.url).put("src", "stream")
                .put("durMs", (long) (castDur * 1000.0));
        } catch (Exception ignore) {}
        return m;
    }

    void castUi() {
        if (castBtn == null) return;
        boolean on = TvCast.connected(activity);
        castBtn.setText(on ? "📺 TV에서 재생 중" : "📺 TV로");
        // 크게 보기에서만 — 보낼 영상 후보나 TV 연결이 있을 때
        castBtn.setVisibility(state == SHOWN && fullView == null && !activity.inPip
            && (castSrc != null || on) ? View.VISIBLE : View.GONE);
    }

    static final String DEFAULT = "https://tube.example/craft/stream/";

    /** 마지막으로 TV에 보낸 src */
    String lastSent;

    void sendNow() {
        CastSession sess = cast == null ? null : cast.getSessionManager().getCurrentCastSession();
        // Needs a connected session and a source; otherwise nothing is sent and lastSent stays as
        // it was.
        if (sess == null || !sess.isConnected() || castSrc == null) return;
        RemoteMediaClient rmc = sess.getRemoteMediaClient();
        if (rmc == null) return;
        // 콘텐츠 종류는 castMedia 와 같은 규칙 (action=proxy 는 noref=1 이 아니면 HLS)
        String ct = castMedia().mime;
        MediaMetadata meta = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        meta.putString(MediaMetadata.KEY_TITLE, castTitle == null || castTitle.isEmpty() ? "튜브 스트리밍" : castTitle);
        MediaInfo mi = new MediaInfo.Builder(castSrc)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(ct).setMetadata(meta).build();
        rmc.load(new MediaLoadRequestData.Builder()
            .setMediaInfo(mi).setAutoplay(true)
            .setCurrentTime((long) (castT * 1000.0)).build());
        lastSent = castSrc;
        // Recording the source and pausing the phone together stops the probe from sending it
        // again and avoids double playback.
        pauseAll();
        Toast.makeText(activity, "TV로 보냈어요", Toast.LENGTH_SHORT).show();
    }

    /**
     * 스트리밍 페이지에 붙는 JS 브리지("TubeApp").
     */
    final class Bridge {
        // 지금 떠 있는 페이지가 같은 오리진인지 — UI 스레드에서 주소를 읽어 온다
        private boolean onSite() {
            // Bridge methods run off the UI thread while getUrl must be read on it, so the address
            // is fetched through a post and latch; after a 2 s timeout the array is still null and
            // the page counts as off-site.
            final String[] pageUrl = new String[1];
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            activity.ui.post(() -> { try { pageUrl[0] = web.getUrl(); } finally { latch.countDown(); } });
            try { latch.await(2, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignore) {}
            String u = pageUrl[0];
            return u != null && u.startsWith(origin + "/");
        }
        @JavascriptInterface
        public String engine(String action, String argsJson) {
            // 같은 오리진 페이지에서만, 검색만 허용
            final String[] pageUrl = new String[1];
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            activity.ui.post(() -> { try { pageUrl[0] = web.getUrl(); } finally { latch.countDown(); } });
            try { latch.await(2, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignore) {}
            String u = pageUrl[0];
            // Refuses off-site callers first, then any action other than search.
            if (u == null || !u.startsWith(origin + "/")) return "{\"error\":\"이 페이지에서는 못 써요\"}";
            if (!"search".equals(action)) return "{\"error\":\"search 만 돼요\"}";
            try {
                // argsJson must be a JSON array; each element becomes a string, with optString
                // giving "" for null, and a bad array is reported back as an error JSON.
                JSONArray ja = new JSONArray(argsJson);
                String[] a = new String[ja.length()];
                for (int i = 0; i < a.length; i++) a[i] = ja.optString(i);
                return EngineHost.call(activity, action, a);
            } catch (Exception e) {
                return "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
            }
        }

        @JavascriptInterface
        public void watch(String url) {
            // Only YouTube watch or youtu.be links pass; playlist links open the playlist route
            // and others the watch route, each URL-encoded into the hash.
            if (url == null || !url.matches("https://(www\\.|m\\.)?youtube\\.com/.*|https://youtu\\.be/.*")) return;
            if (!onSite()) return;
            activity.event("open", JSONObject.quote(url.contains("/playlist?")
                ? "#/playlist?url=" + Uri.encode(url) : "#/watch?url=" + Uri.encode(url)));
        }

        @JavascriptInterface
        public void pip() {
            // The same-site check runs on the UI thread after the post, where sameSite can read
            // the WebView safely.
            activity.ui.post(() -> { if (!sameSite()) return; pipWant = true; activity.streamPipNow(); });
        }

        /** 현재 영상을 TV 로 보내기 — 주어진 url 이 있으면 그것으로 캐스트 정보를 바꾼다 */
        @JavascriptInterface
        public void tvCast(String url, String sub, String title, long posMs) {
            activity.ui.post(() -> {
                if (!sameSite()) return;
                // A non-http url keeps the current cast fields and only opens the picker; an http
                // url replaces the source and clears old fallbacks and referer.
                if (url != null && url.startsWith("http")) {
                    castSrc = url; castAlts.clear(); castRef = null;  // 이전 영상의 referer 를 남기지 않는다
                    castSub = sub != null && sub.startsWith("http") ? sub : null;
                    if (title != null && !title.isEmpty()) castTitle = title;
                    // posMs of zero or less keeps the probe's position.
                    if (posMs > 0) castT = posMs / 1000.0;
                }
                TvCast.pick(activity, StreamScreen.this::castMedia);
            });
        }

        /** 폴백 후보 리스트 포함 — 첫 후보를 본선으로, 나머지는 대체 후보로 */
        @JavascriptInterface
        public void tvCastList(String json) {
            activity.ui.post(() -> {
                if (!sameSite()) return;
                try {
                    JSONObject m = new JSONObject(json);
                    JSONArray a = m.optJSONArray("urls");
                    castAlts.clear();
                    // Non-http and duplicate entries are dropped; the first survivor becomes the
                    // main source and the rest stay as fallbacks.
                    if (a != null) for (int i = 0; i < a.length(); i++) {
                        String u = a.optString(i);
                        if (u.startsWith("http") && !castAlts.contains(u)) castAlts.add(u);
                    }
                    if (!castAlts.isEmpty()) {
                        castSrc = castAlts.remove(0);
                        String sub = m.optString("sub");
                        castSub = sub.startsWith("http") ? sub : null;
                        // A missing ref becomes null rather than an empty string.
                        castRef = m.optString("ref", null);
                        String t = m.optString("title");
                        if (!t.isEmpty()) castTitle = t;
                        long pos = m.optLong("posMs");
                        if (pos > 0) castT = pos / 1000.0;
                    }
                } catch (Exception ignore) {}
                // The picker opens even when the JSON fails or lists no usable URL, using whatever
                // source is already set.
                TvCast.pick(activity, StreamScreen.this::castMedia);
            });
        }

        /** 화면 미러링 설정 열기 */
        @JavascriptInterface
        public void openCastSettings() {
            activity.ui.post(() -> { if (sameSite()) TvCast.mirror(activity); });
        }

        /** 현재 TV 재생 상태 JSON */
        @JavascriptInterface
        public String tvNow() {
            // Off-site callers get the text "null" instead of the TV state.
            if (!onSite()) return "null";
            return TvService.stateJson();
        }

        /** TV 재생 조작 명령 */
        @JavascriptInterface
        public void tvCmd(String cmd, long ms) {
            if (!onSite()) return;
            TvService.cmd(activity, cmd, ms);
        }

        /** 외부 브라우저로 열기 — 최근(2초 내) 사용자 터치가 있을 때만 */
        @JavascriptInterface
        public void openExternal(String url) {
            // Cheap checks run first: an http(s) address and a touch within 2000 ms, e.g. a touch
            // at 5000 allows calls up to 7000; only then the blocking site check.
            if (url == null || !url.matches("https?://.*")) return;
            if (SystemClock.uptimeMillis() - lastTouch > 2000) return;
            if (!onSite()) return;
            activity.ui.post(() -> {
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception ignore) {}
            });
        }
    }
}
