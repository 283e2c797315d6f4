/*
 * Shows the shared player's video on the car display and layers its controls on top: an
 * auto-hiding HUD, a list drawer, settings and subtitle panels, a streaming WebView and a touch
 * keyboard. The tick runnable runs every 350 ms and drives most of the work. It checks the car
 * link, attaches the player's listener and SurfaceView through ensureAttached, and refreshes the
 * progress bar, the subtitle overlay and the saved resume position. Drawer lists are fetched on a
 * three-thread pool and handed back through ui.post; listSeq and curTab drop answers that arrive
 * after the user has moved on. Text typed on the built-in keyboard is assembled by HangulComposer,
 * and kbdTarget decides whether it goes to the drawer search, an input on the streaming page or a
 * streaming search. carGone stops the tick and detaches the player when the car screen goes away.
 */
package com.velsatia.tube;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.car.input.CarRestrictedEditText;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import com.google.android.apps.auto.sdk.CarActivity;
import com.google.android.apps.auto.sdk.CarUiController;
import com.google.android.gms.car.input.CarEditable;
import com.google.android.gms.car.input.CarEditableListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * 차 화면에서 영상을 재생하는 액티비티.
 *
 * <p>폰 화면과 같은 {@link PlaybackService} 플레이어를 SurfaceView에 붙여 쓰고,
 * 그 위에 자동 숨김 HUD·목록 드로어·설정 창·자막 창·스트리밍 WebView·내장 자판을 겹쳐 띄운다.</p>
 * onStop 에서 PlaybackService.onCarVideoStop 을 호출한다.
 */
public class CarVideoActivity extends CarActivity {

    // 스트리밍 페이지에 넣는 차 화면용 CSS
    static final String CAR_STREAM_CSS = "html.car #sSubOverlay{bottom:5%!important;max-height:40%!important}html.car #subText{pointer-events:none!important}html.car #sPlayerHost:not(.floating-popup):not(.hide){position:fixed!important;left:0!important;top:0!important;width:62vw!important;height:100vh!important;z-index:30}html.car #sPlayerHost:not(.floating-popup) #sPlayerStage{height:100%!important;display:flex!important;flex-direction:column}html.car #sPlayerHost:not(.floating-popup) #sVideoViewport{aspect-ratio:auto!important;flex:1 1 auto;min-height:0;height:auto!important}html.car #sPlayerHost:not(.floating-popup) #sNativeVid{width:100%;height:100%;object-fit:contain}html.car body:has(#sPlayerHost:not(.hide):not(.floating-popup)) #view{margin-left:62vw!important;padding-bottom:40px!important}#actSamsungTv,#btnSamsungTv,#btnHudTv,[title=\"삼성 TV 수신모드\"]{display:none!important}";

    /**
     * Main-thread handler. The tick loop and the HUD auto-hide timer are scheduled on it, and
     * every result computed on a pool thread reaches the views only through ui.post.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Three worker threads shared by tab loads, engine lists, the feed refresh and thumbnail
     * downloads. onDestroy calls shutdownNow, so queued jobs are dropped and running ones are
     * interrupted.
     */
    final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Thumbnail bitmaps keyed by their URL. sizeOf is not overridden, so the limit of 60 counts
     * entries, not bytes.
     */
    final LruCache<String, Bitmap> thumbs = new LruCache<>(60);

    // 루트/영상
    FrameLayout root, videoBox, hud, drawer, settingsPanel, kbdOverlay;
    /**
     * Body of the settings panel. refreshSettingsContent empties it and rebuilds every chip from
     * the current state each time it runs.
     */
    LinearLayout settingsContent;
    /**
     * The subtitle panel is open when subDialogOn is true. showDrawer, showSettings and
     * showSubDialog each close the other two, so at most one of these three flags is true at a
     * time.
     */
    FrameLayout subDialogPanel; LinearLayout subDialogContent; boolean subDialogOn = false;
    /**
     * activeSurface is the last valid Surface taken from sv's holder. surfaceDestroyed sets it
     * back to null after taking it off the player.
     */
    SurfaceView sv; Surface activeSurface;
    /**
     * Display aspect of the current video. It starts at 16:9 so that updateSurfaceSize has a ratio
     * before the player reports a size. videoW is already corrected by the pixel aspect ratio.
     */
    int videoW = 16, videoH = 9;
    CarInputEditText searchIn;
    /**
     * tabBtns is indexed by tab number 0 to 9. buildDrawer fills only the indexes listed in
     * TAB_IDX, so slot 0 stays null, and every loop over it checks for null.
     */
    LinearLayout searchRow, kbdRowsBox; TextView[] tabBtns = new TextView[10];
    // 터치만으로 한글을 조합해 입력하는 내장 자판
    TextView kbdModeBtn, kbdShiftBtn, kbdPreviewV;
    /**
     * Set by showInAppKeyboard and read by submitInAppKeyboard and updateKbdPreview. Closing the
     * keyboard leaves the value unchanged.
     */
    int kbdTarget = 0; // 0=드로어 검색어, 1=스트리밍 페이지 입력창, 2=스트리밍 검색
    /**
     * kbdShift lasts for one key press only: a key handler clears it after inserting a character.
     * The mode button also clears it.
     */
    boolean kbdKorean = true, kbdOn = false, kbdShift = false;
    /**
     * Holds the text being typed on the built-in keyboard: the committed characters plus the
     * syllable still being built.
     */
    final HangulComposer hangul = new HangulComposer();
    
    // 자막
    TextView subOverlayV, ccBtn, subV;
    /**
     * hudOn also decides how high the subtitle sits. updateSubtitleOverlay lifts it above the seek
     * bar while the HUD is visible.
     */
    boolean hudOn = true, drawerOn = false, settingsOn = false;
    /**
     * Saved under the preference key "carCropFill". The HUD fit button and the settings chip both
     * toggle this same flag and key.
     */
    boolean cropFill = false;   // 꽉 채움(넘치는 쪽을 잘라냄) vs 화면 맞춤(잘림 없이 레터박스)

    // HUD
    TextView playBtn, fitBtn, titleV, timeCurV, timeDurV, loadingV;
    ProgressBar spin;
    SeekBar seek;
    /**
     * True while the user drags the seek bar. updateProgress returns early while it is set, so the
     * 350 ms tick does not move the thumb away from the finger.
     */
    boolean draggingSeek = false;

    // 드로어 (분류 탭 + 목록/검색)
    TextView gearBtn; // "⚙ 설정" — HUD 상단바에서 설정 패널 열기
    /**
     * Async list loads compare this value when their answer arrives and discard the result if the
     * user has switched tabs in the meantime.
     */
    int curTab = 6; // 기본 탭은 홈(6)
    ListView listV; TextView emptyV; ItemAdapter adapter;
    /**
     * The rows the adapter draws and the click handler indexes. setList replaces the array as a
     * whole, so getCount and getView always read one consistent array.
     */
    JSONArray listItems = new JSONArray();
    /**
     * loadEngineList, showNewTab and doSearch increment it before starting work. An answer is
     * applied only if the sequence number it captured still equals listSeq.
     */
    int listSeq; // 분류 전환/검색 때 늦게 도착한 응답이 현재 화면을 덮지 않게

    /**
     * Saved under "carMaxH" and passed as the height cap to every load or reload started from this
     * screen.
     */
    int maxQualityH = 720; // 차 영상 최대 화질 (설정 창에서 바꿀 수 있음)
    /**
     * refreshSettingsContent reads it back from the player each time it runs, so the speed chips
     * follow changes made elsewhere.
     */
    float curSpeed = 1f;   // 차 화면 영상의 현재 재생 속도

    /**
     * Created on first use in showMirror and then kept as a child of root.
     */
    MirrorPanel mirror;

    // 스트리밍 WebView
    FrameLayout streamBox;
    WebView streamWeb;
    View streamFullView;
    /**
     * While the page shows a video full screen, streamFullView holds that view and streamFullCb
     * holds the callback to report when it closes. Both are null otherwise.
     */
    WebChromeClient.CustomViewCallback streamFullCb;
    /**
     * Page loaded when the streaming screen opens with no address. closeStreamPlayer also takes
     * the path of this address to rebuild history links.
     */
    String streamHome = "https://stream.example/craft/stream/";
    String streamOrigin = "https://stream.example";
    /**
     * While true, the HUD does not auto-hide, the subtitle overlay is hidden, the audio-only
     * reload in ensureAttached is skipped and resumeTick does nothing.
     */
    boolean streamActive = false;

    // 플레이어 연결
    PlaybackService attachedPs;
    // 소리만 재생 중인 곡을 차 화면에선 영상으로 다시 불러온다. 같은 곡은 4초 간격으로 최대 3번까지만.
    long upgradedAt; int upgradeTries;
    /**
     * Address of the last item reloaded with video. Together with upgradedAt and upgradeTries it
     * limits how often ensureAttached reloads the same item.
     */
    String upgradedUrl = "";

    // 보던 곳 이어보기
    String resumeUrl = "";
    /**
     * resumeMs is the saved position to jump to once resumeUrl starts playing. posSavedAt is the
     * wall-clock time of the last position save and spaces saves 5 s apart.
     */
    long resumeMs, posSavedAt;

    /**
     * Added in ensureAttached and removed in detachPlayer, so it is only ever registered on
     * attachedPs.
     */
    final Player.Listener playerListener = new Player.Listener() {
        @Override public void onIsPlayingChanged(boolean isPlaying) {
            // 플레이어가 재생을 시작하면 스트리밍 페이지의 영상은 멈춘다
            if (isPlaying && streamWeb != null) {
                // Pauses every HTML video element on the streaming page so the page and the native
                // player never play sound at the same time.
                streamWeb.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){v.pause()})", null);
            }
            // A row picked in the drawer starts playing after its poke, so the hide timer starts here.
            if (isPlaying) pokeHud();
            updateUi();
        }
        @Override public void onPlaybackStateChanged(int state) { updateUi(); }
        // Once the first frame has rendered, the video size is usually known, so the surface is
        // resized before the HUD is refreshed.
        @Override public void onRenderedFirstFrame() { updateSurfaceSize(); updateUi(); }
        @Override public void onVideoSizeChanged(VideoSize size) {
            if (size.width > 0 && size.height > 0) {
                // Scales the stored width by the pixel aspect ratio. For example, 1440x1080 with
                // ratio 1.333 gives videoW 1920 and videoH 1080, a 16:9 frame.
                videoW = Math.round(size.width * size.pixelWidthHeightRatio); videoH = size.height;
                updateSurfaceSize();
            }
        }
    };

    /**
     * Both creation and size changes rebind the player, because each of them can hand over a
     * different valid Surface.
     */
    final SurfaceHolder.Callback surfaceCb = new SurfaceHolder.Callback() {
        @Override public void surfaceCreated(SurfaceHolder holder) {
            Surface s = holder.getSurface();
            if (s != null && s.isValid()) { activeSurface = s; bindSurfaceToPlayer(); }
        }
        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Surface s = holder.getSurface();
            if (s != null && s.isValid()) { activeSurface = s; bindSurfaceToPlayer(); }
        }
        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            // Falls back to the live service instance when nothing is attached yet, so a surface
            // that is torn down early is still removed from the player.
            PlaybackService ps = attachedPs != null ? attachedPs : PlaybackService.I;
            if (ps != null && ps.player != null && activeSurface != null) {
                // The player is told to drop this surface before the reference is cleared. Any
                // exception here is ignored so teardown always finishes.
                try { ps.player.clearVideoSurface(activeSurface); } catch (Throwable ignored) {}
            }
            activeSurface = null;
        }
    };

    // 0.35초마다: 차 연결 확인, 플레이어 연결, 진행바·자막·이어보기 갱신
    final Runnable tick = new Runnable() {
        // Runs every 350 ms while the activity is started. Each step depends on the one before:
        // the car link first, then attaching, then sizing, progress, subtitles and resume.
        @Override public void run() {
            CarLink.beat(getApplicationContext());
            // If the car link is gone, carGone(true) runs and the tick returns without scheduling
            // itself again, so the loop stays stopped until onStart posts it.
            if (!CarLink.connected) { carGone(true); return; }
            ensureAttached();
            syncVideoSize();
            updateProgress();
            updateSubtitleOverlay();
            resumeTick();
            // The tick schedules itself again. onStart removes any pending copy before posting, so
            // two loops never run side by side.
            ui.postDelayed(this, 350);
        }
    };

    /**
     * The same conditions as pokeHud are checked again when the timer fires, because a panel may
     * have opened or playback may have paused during the 4 s wait.
     */
    final Runnable autoHideHud = () -> {
        PlaybackService ps = PlaybackService.I;
        if (ps != null && ps.player != null && ps.player.isPlaying() && !drawerOn && !settingsOn && !subDialogOn && !streamActive && !kbdOn) {
            showHud(false);
        }
    };

    // ── 차 입력기 연결/해제 ──
    void startCarInput(CarInputEditText w) {
        // Input starts only when it is not already active, so repeated calls do not restart it.
        // Any throwable is swallowed.
        try {
            if (a() != null && !a().isInputActive()) a().startInput(w);
        } catch (Throwable ignored) {}
    }

    /**
     * Input stops only when it is active. Failures are ignored here as well, because this runs on
     * close and teardown paths.
     */
    void stopCarInput() {
        try {
            if (a() != null && a().isInputActive()) a().stopInput();
        } catch (Throwable ignored) {}
    }

    /**
     * Converts dp to whole pixels with the display density. At density 2.0, dp(14) returns 28 and
     * dp(0.3f) rounds to 1.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Every setting and saved list on this screen lives in the private "tube" preferences file.
     */
    SharedPreferences sp() { return getSharedPreferences("tube", MODE_PRIVATE); }
    /**
     * Builds a rounded background. A stroke is drawn only when strokeColor is not 0, and it is at
     * least 1 px wide even when dp(1) would round to 0.
     */
    GradientDrawable pill(int color, float radiusDp, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) d.setStroke(Math.max(1, dp(1)), strokeColor);
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 설정이 바뀌어도 액티비티를 다시 만들지 않는다
        setIgnoreConfigChanges(-1);
        // setIgnoreConfigChanges is called before super.onCreate, so the choice is already in
        // place when the base activity initializes.
        super.onCreate(savedInstanceState);
        try {
            CarUiController ui = getCarUiController();
            if (ui != null) {
                ui.getStatusBarController().hideAppHeader();
                ui.getMenuController().hideMenuButton();
            }
        } catch (Throwable ignored) {}
        // The saved preferences are read before buildViews because the fit button's label and the
        // first settings chips depend on them.
        maxQualityH = sp().getInt("carMaxH", 720); // 기본 720p 사용
        cropFill = sp().getBoolean("carCropFill", false);
        streamHome = sp().getString("streamHome", streamHome);
        streamOrigin = Uri.parse(streamHome).getScheme() + "://" + Uri.parse(streamHome).getAuthority();
        // Starts the playback service. If that fails, ensureAttached simply keeps waiting on each
        // tick until PlaybackService.I and its player exist.
        try { startService(new Intent(this, PlaybackService.class)); } catch (Throwable ignored) {}
        buildViews(this);
        setContentView(root);
    }

    /**
     * Children are added to root in drawing order: video, subtitle, spinner, hint, HUD, drawer,
     * subtitle panel, settings, streaming box, keyboard. Later views sit on top, and bringToFront
     * raises a panel when it opens.
     */
    void buildViews(Context c) {
        root = new FrameLayout(c); root.setBackgroundColor(Color.BLACK);

        // 영상 박스
        videoBox = new FrameLayout(c); videoBox.setBackgroundColor(Color.BLACK);
        // Ignores layout changes that only move the box. When its size changes, the resize is
        // posted so it runs after the current layout pass.
        videoBox.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (r - l == orr - ol && b - t == ob - ot) return;
            v.post(this::updateSurfaceSize);
        });
        sv = new SurfaceView(c);
        sv.getHolder().addCallback(surfaceCb);
        // sv is centered in the box and sized by updateSurfaceSize. In fill mode it is made larger
        // than the box, and the parent clips the overflow.
        videoBox.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        // A tap on the video closes the topmost overlay first, in this order: keyboard, subtitle
        // panel, settings, drawer. Only when none is open does it toggle the HUD.
        videoBox.setOnClickListener(v -> {
            if (kbdOn) { showInAppKeyboard(false, 0, ""); return; }
            if (subDialogOn) { showSubDialog(false); return; }
            if (settingsOn) { showSettings(false); return; }
            if (drawerOn) { showDrawer(false); return; }
            showHud(!hudOn);
        });
        root.addView(videoBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // 화면 하단 자막 표시
        subOverlayV = new TextView(c);
        // The starting size comes from the subtitle settings. updateSubtitleOverlay applies it
        // again on every update, so size changes take effect without rebuilding the view.
        subOverlayV.setTextColor(Color.WHITE); subOverlayV.setTextSize(TypedValue.COMPLEX_UNIT_SP, TubeSubs.getSizeSp(c));
        subOverlayV.setTypeface(Typeface.DEFAULT_BOLD); subOverlayV.setGravity(Gravity.CENTER);
        subOverlayV.setPadding(dp(14), dp(6), dp(14), dp(6)); subOverlayV.setBackground(pill(0xBF000000, 10, 0));
        subOverlayV.setVisibility(View.GONE);
        // Tapping the subtitle text opens the subtitle panel directly.
        subOverlayV.setOnClickListener(v -> showSubDialog(true));
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // These are starting margins. updateSubtitleOverlay then switches bottomMargin between 58
        // dp and 18 dp depending on whether the HUD is visible.
        sl.bottomMargin = dp(26); sl.leftMargin = sl.rightMargin = dp(24);
        root.addView(subOverlayV, sl);

        spin = new ProgressBar(c, null, android.R.attr.progressBarStyleLarge);
        spin.setVisibility(View.GONE);
        root.addView(spin, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        loadingV = new TextView(c);
        loadingV.setTextColor(0xCCFFFFFF); loadingV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loadingV.setGravity(Gravity.CENTER); loadingV.setPadding(dp(20), dp(12), dp(20), dp(12));
        loadingV.setBackground(pill(0xB0181818, 16, 0x33FFFFFF));
        // updateUi shows this hint only when there is no current item, no pending auto-play and an
        // empty queue. Tapping it opens the drawer.
        loadingV.setText("🎬 재생 중인 영상이 없어요 — 「📋 목록·검색」에서 골라 주세요");
        loadingV.setOnClickListener(v -> showDrawer(true));
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ll.topMargin = dp(72);
        root.addView(loadingV, ll);

        // 오버레이 HUD (상단바 + 중앙 재생컨트롤 + 하단 시크바)
        hud = new FrameLayout(c);
        hud.setBackgroundColor(0x55000000);

        LinearLayout top = new LinearLayout(c);
        top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(10), dp(14), dp(10)); top.setBackgroundColor(0xAA000000);
        LinearLayout tInfo = new LinearLayout(c); tInfo.setOrientation(LinearLayout.VERTICAL);
        titleV = new TextView(c);
        titleV.setTextColor(Color.WHITE); titleV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleV.setTypeface(Typeface.DEFAULT_BOLD); titleV.setSingleLine(true);
        titleV.setEllipsize(TextUtils.TruncateAt.END); titleV.setText("튜브 영상");
        subV = new TextView(c);
        subV.setTextColor(0xFFCCCCCC); subV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subV.setSingleLine(true); subV.setEllipsize(TextUtils.TruncateAt.END); subV.setText("차 화면 영상 플레이어");
        tInfo.addView(titleV); tInfo.addView(subV);
        // Weight 1 with width 0 lets the title block take the leftover width, while the action
        // buttons keep their natural size.
        top.addView(tInfo, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // 자막 창 버튼
        ccBtn = makeActionBtn(c, TubeSubs.isEnabled(c) ? "📝 자막 ✓" : "📝 자막");
        // Sets the button's checkmark and color to match whether subtitles are enabled, right
        // after creation.
        updateCcBtnStyle();
        ccBtn.setOnClickListener(v -> showSubDialog(!subDialogOn));
        LinearLayout.LayoutParams ccp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        ccp.leftMargin = dp(6);
        top.addView(ccBtn, ccp);

        fitBtn = makeActionBtn(c, cropFill ? "꽉 채움" : "화면 맞춤");
        // The new mode is saved at once and the surface is resized right away, so the picture
        // switches between fit and fill without waiting for a tick.
        fitBtn.setOnClickListener(v -> { cropFill = !cropFill; sp().edit().putBoolean("carCropFill", cropFill).apply();
            fitBtn.setText(cropFill ? "꽉 채움" : "화면 맞춤"); updateSurfaceSize(); pokeHud(); });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        fp.leftMargin = dp(6);
        top.addView(fitBtn, fp);

        // 상단바의 설정 버튼
        gearBtn = makeActionBtn(c, "⚙ 설정");
        gearBtn.setOnClickListener(v -> showSettings(!settingsOn));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        gp.leftMargin = dp(6);
        top.addView(gearBtn, gp);

        // "📱 폰 화면" — 폰 화면 미러 패널을 연다
        TextView mirrorBtn = makeActionBtn(c, "📱 폰 화면");
        mirrorBtn.setBackground(pill(0xFF2E7D32, 20, 0x55FFFFFF));
        mirrorBtn.setOnClickListener(v -> showMirror(true));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)); mp.leftMargin = dp(6);
        top.addView(mirrorBtn, mp);

        // "📡 스트리밍" — 스트리밍 WebView 화면을 연다
        TextView streamBtn = makeActionBtn(c, "📡 스트리밍");
        streamBtn.setBackground(pill(0xFF1565C0, 20, 0x55FFFFFF));
        streamBtn.setOnClickListener(v -> openStreamPlayer(null));
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        vp.leftMargin = dp(6);
        top.addView(streamBtn, vp);

        TextView drawerBtn = makeActionBtn(c, "📋 목록·검색");
        drawerBtn.setBackground(pill(0xFFE53935, 20, 0x55FFFFFF));
        drawerBtn.setOnClickListener(v -> showDrawer(!drawerOn));
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        qp.leftMargin = dp(6);
        top.addView(drawerBtn, qp);
        hud.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        LinearLayout mid = new LinearLayout(c);
        mid.setOrientation(LinearLayout.HORIZONTAL); mid.setGravity(Gravity.CENTER);
        TextView mPrev = makeCircleBtn(c, "⏮", 22, 56);
        mPrev.setOnClickListener(v -> { prevTrack(); pokeHud(); });
        TextView mBack = makeCircleBtn(c, "⏪ 10", 16, 56);
        // Skips back 10 000 ms. seekBy clamps the target at zero.
        mBack.setOnClickListener(v -> { seekBy(-10_000); pokeHud(); });
        playBtn = makeCircleBtn(c, "▶", 26, 72);
        playBtn.setBackground(pill(0xDDFF3D00, 36, 0x88FFFFFF));
        playBtn.setOnClickListener(v -> { togglePlay(); pokeHud(); });
        TextView mFwd = makeCircleBtn(c, "10 ⏩", 16, 56);
        mFwd.setOnClickListener(v -> { seekBy(10_000); pokeHud(); });
        TextView mNext = makeCircleBtn(c, "⏭", 22, 56);
        mNext.setOnClickListener(v -> { nextTrack(); pokeHud(); });
        addSpaced(mid, mPrev, dp(56), dp(56), dp(10));
        addSpaced(mid, mBack, dp(64), dp(56), dp(10));
        addSpaced(mid, playBtn, dp(72), dp(72), dp(14));
        addSpaced(mid, mFwd, dp(64), dp(56), dp(10));
        addSpaced(mid, mNext, dp(56), dp(56), dp(10));
        hud.addView(mid, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        LinearLayout bot = new LinearLayout(c);
        bot.setOrientation(LinearLayout.HORIZONTAL); bot.setGravity(Gravity.CENTER_VERTICAL);
        bot.setPadding(dp(18), dp(10), dp(18), dp(14)); bot.setBackgroundColor(0x99000000);
        timeCurV = new TextView(c); timeCurV.setTextColor(Color.WHITE); timeCurV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); timeCurV.setText("0:00");
        // Progress is stored in thousandths of the duration, so the bar's resolution does not
        // depend on how long the video is.
        seek = new SeekBar(c); seek.setMax(1000);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Programmatic setProgress calls from updateProgress are ignored. Only the user's
                // drag updates the time label.
                if (!fromUser) return;
                PlaybackService ps = PlaybackService.I;
                long d = ps != null && ps.player != null ? ps.player.getDuration() : 0;
                // Shows the time at the thumb as d * progress / 1000. For example, with a duration of
                // 200 000 ms and progress = 250 the label reads 0:50.
                if (d > 0) timeCurV.setText(fmtTime(d * progress / 1000));
            }
            // While the user drags, auto-hide is cancelled and draggingSeek stops updateProgress
            // from moving the thumb.
            @Override public void onStartTrackingTouch(SeekBar s) { draggingSeek = true; ui.removeCallbacks(autoHideHud); }
            @Override public void onStopTrackingTouch(SeekBar s) {
                draggingSeek = false;
                PlaybackService ps = PlaybackService.I;
                long d = ps != null && ps.player != null ? ps.player.getDuration() : 0;
                // Seeks only when the duration is known. For example, a 200 000 ms video released
                // at progress 500 seeks to 100 000 ms.
                if (ps != null && ps.player != null && d > 0) ps.player.seekTo(d * s.getProgress() / 1000);
                pokeHud();
            }
        });
        timeDurV = new TextView(c); timeDurV.setTextColor(0xFFCCCCCC); timeDurV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); timeDurV.setText("0:00");
        bot.addView(timeCurV, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        slp.leftMargin = slp.rightMargin = dp(10);
        bot.addView(seek, slp);
        bot.addView(timeDurV, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        hud.addView(bot, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        root.addView(hud, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The panels are built after the HUD so that, by add order, they are drawn above it.
        buildDrawer(c);

        // 자막 설정 창
        buildSubDialogPanel(c);

        // 차 영상 설정 창 (스크롤형, 칩 나열)
        buildSettingsPanel(c);

        // 스트리밍 WebView 화면
        buildStreamBox(c);

        // 내장 자판
        buildInAppKeyboard(c);
    }

    // 자막 켜짐/꺼짐에 따라 자막 버튼의 글자와 색을 바꾼다
    void updateCcBtnStyle() {
        // Returns early because the method can run before buildViews has created the button.
        if (ccBtn == null) return;
        boolean en = TubeSubs.isEnabled(this);
        ccBtn.setText(en ? "📝 자막 ✓" : "📝 자막");
        // An enabled state uses a red fill and a brighter border, a disabled state a dark gray
        // fill.
        ccBtn.setBackground(pill(en ? 0xFFE53935 : 0xCC282828, 20, en ? 0x88FFFFFF : 0x44FFFFFF));
    }

    // 재생 위치에 맞는 자막을 영상 위에 띄운다
    void updateSubtitleOverlay() {
        if (subOverlayV == null) return;
        PlaybackService ps = PlaybackService.I;
        // 자막이 없는 곡에서는 자막 버튼을 숨긴다
        if (ccBtn != null) {
            // The subtitle button is shown only when the current item has subtitles. Visibility is
            // written only when it changes, because this runs on every tick.
            int vis = (ps != null && TubeSubs.has(ps.current)) ? View.VISIBLE : View.GONE;
            if (ccBtn.getVisibility() != vis) ccBtn.setVisibility(vis);
        }
        // The overlay is hidden while the streaming screen is open, when nothing is loaded, or
        // when subtitles are turned off.
        if (streamActive || ps == null || ps.current == null || ps.player == null || !TubeSubs.isEnabled(this)) {
            subOverlayV.setVisibility(View.GONE);
            return;
        }
        // Looks up the cue for the player's current position. An empty string means no line is
        // showing, and the overlay is hidden.
        String text = TubeSubs.cueAt(this, ps.current, ps.player.getCurrentPosition());
        if (text.isEmpty()) {
            subOverlayV.setVisibility(View.GONE);
        } else {
            // 글자 크기 동적 변경 적용
            subOverlayV.setTextSize(TypedValue.COMPLEX_UNIT_SP, TubeSubs.getSizeSp(this));
            // HUD가 떠 있으면 시크바에 가리지 않게 자막을 위로 올린다
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) subOverlayV.getLayoutParams();
            // The margin is 58 dp above the seek bar while the HUD shows, 18 dp otherwise. The
            // layout is requested only when the margin actually changes.
            int neededMargin = dp(hudOn ? 58 : 18);
            if (lp.bottomMargin != neededMargin) {
                lp.bottomMargin = neededMargin;
                subOverlayV.setLayoutParams(lp);
            }
            subOverlayV.setText(text);
            subOverlayV.setVisibility(View.VISIBLE);
        }
    }

    // 드로어 (분류 탭 + 검색창 + 목록)
    void buildDrawer(Context c) {
        drawer = new FrameLayout(c);
        drawer.setBackgroundColor(0xF0121212);
        // Consuming taps here keeps them from reaching videoBox, which would otherwise close the
        // drawer or toggle the HUD.
        drawer.setClickable(true); // 백그라운드 클릭 차단
        drawer.setVisibility(View.GONE);
        LinearLayout dCol = new LinearLayout(c);
        dCol.setOrientation(LinearLayout.VERTICAL); dCol.setPadding(dp(12), dp(10), dp(12), dp(10));

        LinearLayout tabBarRow = new LinearLayout(c); tabBarRow.setOrientation(LinearLayout.HORIZONTAL); tabBarRow.setGravity(Gravity.CENTER_VERTICAL);
        HorizontalScrollView tabScroll = new HorizontalScrollView(c);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = new LinearLayout(c); chipRow.setOrientation(LinearLayout.HORIZONTAL); chipRow.setGravity(Gravity.CENTER_VERTICAL);
        // Labels are indexed by tab number, so TABS[i] is the caption for selectTab(i).
        String[] TABS = { "🎬 최근 영상", "🔥 인기", "📡 스트리밍", "🎵 최근 음악", "🎶 인기 음악", "🔍 검색", "🏠 홈", "📺 구독", "📚 보관함", "▶ 지금 영상" };
        // Sets the order of the tab buttons. Home (6) and Subscriptions (7) come first and 5 comes
        // last; no button is created for 0.
        int[] TAB_IDX = { 6, 7, 8, 9, 1, 2, 3, 4, 5 }; // 홈(6)·구독(7)을 맨 앞에 (0번 탭은 버튼 없음)
        for (int i : TAB_IDX) {
            // A final copy of the loop variable so that each click listener captures its own tab
            // number.
            final int ti = i;
            TextView tb = new TextView(c); tb.setText(TABS[i]);
            tb.setTextColor(Color.WHITE);
            tb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); tb.setTypeface(Typeface.DEFAULT_BOLD);
            tb.setGravity(Gravity.CENTER); tb.setPadding(dp(11), dp(7), dp(11), dp(7));
            tb.setOnClickListener(v -> selectTab(ti));
            tabBtns[i] = tb;
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38));
            tp.rightMargin = dp(6);
            chipRow.addView(tb, tp);
        }
        tabScroll.addView(chipRow);
        tabBarRow.addView(tabScroll, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView closeDrawerBtn = makeActionBtn(c, "✕ 닫기");
        closeDrawerBtn.setOnClickListener(v -> showDrawer(false));
        LinearLayout.LayoutParams cdlp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38));
        cdlp.leftMargin = dp(6);
        tabBarRow.addView(closeDrawerBtn, cdlp);

        dCol.addView(tabBarRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 검색창
        searchRow = new LinearLayout(c);
        searchRow.setOrientation(LinearLayout.HORIZONTAL); searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(0, dp(8), 0, dp(6));

        searchIn = new CarInputEditText(c);
        searchIn.setHint("여기를 눌러 검색어 입력 (내장 키보드)…");
        searchIn.setHintTextColor(0xFF999999);
        searchIn.setTextColor(Color.WHITE);
        searchIn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        searchIn.setSingleLine(true);
        searchIn.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchIn.setPadding(dp(12), dp(6), dp(12), dp(6));
        searchIn.setBackground(pill(0xFF222222, 10, 0x55FFFFFF));

        // 포커스를 받지 않고, 누르면 내장 자판을 띄운다
        searchIn.setFocusable(false);
        searchIn.setFocusableInTouchMode(false);
        searchIn.setShowSoftInputOnFocus(false);
        searchIn.setCursorVisible(false);

        searchIn.setOnClickListener(v -> {
            // Any car input session is stopped before the built-in keyboard opens. The keyboard
            // targets streaming search (2) when the streaming tab is current, and the drawer
            // search (0) otherwise.
            stopCarInput();
            showInAppKeyboard(true, curTab == 2 ? 2 : 0, searchIn.getText().toString());
        });

        // 엔터 키로 검색
        searchIn.setOnKeyListener((v, keyCode, event) -> {
            // Also reached through CarInputEditText.onEditorAction, which sends a synthetic Enter.
            // On the streaming tab the query goes to the page; anywhere else it runs a video
            // search.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                String q = searchIn.getText().toString();
                if (curTab == 2) openStreamSearch(q); else doSearch(q);
                return true;
            }
            return false;
        });
        searchRow.addView(searchIn, new LinearLayout.LayoutParams(0, dp(40), 1));

        TextView kbdTrigBtn = makeActionBtn(c, "⌨ 자판");
        kbdTrigBtn.setBackground(pill(0xFF37474F, 10, 0x55FFFFFF));
        kbdTrigBtn.setOnClickListener(v -> showInAppKeyboard(true, curTab == 2 ? 2 : 0, searchIn.getText().toString()));
        LinearLayout.LayoutParams ktb = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        ktb.leftMargin = dp(6);
        searchRow.addView(kbdTrigBtn, ktb);

        TextView sBtn = makeActionBtn(c, "🔍 유튜브");
        sBtn.setBackground(pill(0xFFE53935, 10, 0));
        sBtn.setOnClickListener(v -> {
            String q = searchIn.getText().toString().trim();
            // With an empty query the button opens the keyboard for a drawer search instead of
            // searching.
            if (q.isEmpty()) { showInAppKeyboard(true, 0, ""); return; }
            doSearch(q);
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        sp.leftMargin = dp(6);
        searchRow.addView(sBtn, sp);

        // 검색어로 스트리밍에서 찾기
        TextView streamBtn = makeActionBtn(c, "📡 스트리밍");
        streamBtn.setBackground(pill(0xFF1565C0, 10, 0));
        streamBtn.setOnClickListener(v -> {
            String q = searchIn.getText().toString().trim();
            // An empty query on the search tab opens the keyboard aimed at a streaming search.
            // Elsewhere, an empty query just opens the streaming home page.
            if (q.isEmpty() && curTab == 5) { showInAppKeyboard(true, 2, ""); return; }
            openStreamSearch(q);
        });
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        stp.leftMargin = dp(6);
        searchRow.addView(streamBtn, stp);

        dCol.addView(searchRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        emptyV = new TextView(c);
        emptyV.setTextColor(0xFFAAAAAA); emptyV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        emptyV.setGravity(Gravity.CENTER); emptyV.setPadding(dp(16), dp(22), dp(16), dp(22));
        emptyV.setVisibility(View.GONE);
        dCol.addView(emptyV, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        listV = new ListView(c);
        listV.setDividerHeight(dp(1));
        adapter = new ItemAdapter();
        listV.setAdapter(adapter);
        listV.setOnItemClickListener((p, v, pos, id) -> {
            // The bounds check and the null check protect against a list that setList replaced
            // after the row was drawn.
            if (pos < 0 || pos >= listItems.length()) return;
            JSONObject o = listItems.optJSONObject(pos);
            if (o == null) return;
            String kind = o.optString("kind", "");
            // Rows are routed by type: streaming rows open the WebView, rows with a kind go to
            // openKind, and the rest are videos queued through playVideoAt.
            if (o.optBoolean("isStream")) { showDrawer(false); openStreamPlayer(o.optString("url")); return; }
            if (!kind.isEmpty()) { openKind(o); return; }
            playVideoAt(pos);
            showDrawer(false);
        });
        // Height 0 with weight 1 lets the list fill whatever space is left below the tabs and the
        // search row.
        dCol.addView(listV, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        
        drawer.addView(dCol, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(drawer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // 자막 설정 창
    void buildSubDialogPanel(Context c) {
        subDialogPanel = new FrameLayout(c);
        subDialogPanel.setBackgroundColor(0xEE141414); // 반투명 모달 오버레이 레이어
        subDialogPanel.setClickable(true);
        subDialogPanel.setVisibility(View.GONE);

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(12), dp(16), dp(12));

        // 헤더 구역
        LinearLayout header = new LinearLayout(c);
        header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(c); title.setText("📝 자막 변경 · 한국어 번역 · 싱크 조절");
        title.setTextColor(Color.WHITE); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17); title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView remakeBtn = makeActionBtn(c, "🔄 자막 다시 불러오기");
        remakeBtn.setBackground(pill(0xFF1565C0, 18, 0x55FFFFFF));
        // Turns subtitles on and reloads them, redraws the panel now, and redraws it once more
        // after 1.2 s so the second drawing can show any change that appeared after the first.
        remakeBtn.setOnClickListener(v -> {
            TubeSubs.setEnabled(this, true); TubeSubs.reload(); updateCcBtnStyle(); updateSubtitleOverlay();
            refreshSubDialogContent();
            // 1.2초 뒤 한 번 더 다시 그린다
            ui.postDelayed(this::refreshSubDialogContent, 1200);
        });
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38)); rlp.rightMargin = dp(8);
        header.addView(remakeBtn, rlp);

        TextView close = makeActionBtn(c, "✕ 닫기");
        close.setOnClickListener(v -> showSubDialog(false));
        header.addView(close, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38)));
        col.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 상세 스크롤 영역
        ScrollView sv = new ScrollView(c);
        subDialogContent = new LinearLayout(c); subDialogContent.setOrientation(LinearLayout.VERTICAL); subDialogContent.setPadding(0, dp(8), 0, dp(16));
        sv.addView(subDialogContent, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        col.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        subDialogPanel.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(subDialogPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // 자막 창 내용: 트랙 선택, 한국어 번역, 싱크 조절, 글자 크기
    void refreshSubDialogContent() {
        // The panel is rebuilt from scratch, and its chip handlers call this method again, so the
        // checkmarks always follow the stored preferences.
        if (subDialogContent == null) return;
        subDialogContent.removeAllViews();
        PlaybackService ps = PlaybackService.I;
        JSONObject cur = ps != null ? ps.current : null;
        boolean isEnabled = TubeSubs.isEnabled(this);

        // 현재 상태 요약
        addSectionTitleTo(subDialogContent, this, "현재 자막 상태: " + TubeSubs.getActiveLabel(this));

        // 1. 트랙 고르기 (0=끄기, 1=자동, 2부터 트랙)
        addSectionTitleTo(subDialogContent, this, "1. 자막 트랙 고르기 (기본 자막이 안 나오면 아래에서 다른 트랙을 눌러 변경하세요)");
        LinearLayout trackRow = makeChipRowIn(subDialogContent, this);
        String[] choices = TubeSubs.trackChoices(cur);
        // Maps the stored state to a chip index. Disabled gives 0, a negative track preference
        // gives 1 (auto), and preference p gives p + 2; for example, preference 0 checks chip 2.
        int sel = !isEnabled ? 0 : (TubeSubs.getTrackPref(this) < 0 ? 1 : TubeSubs.getTrackPref(this) + 2);
        for (int i = 0; i < choices.length; i++) {
            boolean on = (i == sel);
            String label = choices[i] + (on ? " ✓" : "");
            final int idx = i;
            addChip(this, trackRow, label, on, v -> {
                // The reverse mapping: chip 0 disables subtitles, chip 1 stores -1 (auto), and
                // chip 3 stores track preference 1.
                if (idx == 0) TubeSubs.setEnabled(this, false);
                else { TubeSubs.setTrackPref(this, idx - 2); TubeSubs.setEnabled(this, true); }
                updateCcBtnStyle(); updateSubtitleOverlay(); refreshSubDialogContent();
                ui.postDelayed(this::refreshSubDialogContent, 1000); // 1초 뒤 한 번 더 다시 그린다
            });
        }

        // 2. 한국어 번역
        boolean forceKo = TubeSubs.isForceKo(this);
        addSectionTitleTo(subDialogContent, this, "2. 외국어 자막 한국어 번역 (유튜브 번역이 막히면 휴대폰 내장 번역기가 자동 번역)");
        LinearLayout koRow = makeChipRowIn(subDialogContent, this);
        addChip(this, koRow, "🌐 외국어 트랙도 한국어로 번역: " + (forceKo ? "켜짐 ✓" : "꺼짐 (원어 그대로)"), forceKo, v -> {
            TubeSubs.setForceKo(this, !forceKo);
            TubeSubs.setEnabled(this, true);
            updateCcBtnStyle(); updateSubtitleOverlay(); refreshSubDialogContent();
            ui.postDelayed(this::refreshSubDialogContent, 1000);
        });

        // 3. 싱크 조절
        long currentDelay = TubeSubs.getDelayMs(this);
        // Shows the delay in seconds with a sign. For example, -1500 ms is shown as "-1.5초" and
        // 500 ms as "+0.5초".
        String delayText = String.format(Locale.US, "%+.1f초", currentDelay / 1000.0);
        addSectionTitleTo(subDialogContent, this, "3. 자막 싱크(시간) 조절 (현재: " + delayText + ")");
        LinearLayout sRow = makeChipRowIn(subDialogContent, this);
        // Each step is added to the stored delay, so taps add up: two taps on -0.5 s from 0 give
        // -1000 ms. The middle chip resets the delay to 0.
        addChip(this, sRow, "⏪ -1.0초 (빨리)", false, v -> { TubeSubs.setDelayMs(this, TubeSubs.getDelayMs(this) - 1000); updateSubtitleOverlay(); refreshSubDialogContent(); });
        addChip(this, sRow, "◀ -0.5초", false, v -> { TubeSubs.setDelayMs(this, TubeSubs.getDelayMs(this) - 500); updateSubtitleOverlay(); refreshSubDialogContent(); });
        addChip(this, sRow, "0.0초 (초기화)", currentDelay == 0, v -> { TubeSubs.setDelayMs(this, 0); updateSubtitleOverlay(); refreshSubDialogContent(); });
        addChip(this, sRow, "+0.5초 ▶", false, v -> { TubeSubs.setDelayMs(this, TubeSubs.getDelayMs(this) + 500); updateSubtitleOverlay(); refreshSubDialogContent(); });
        addChip(this, sRow, "+1.0초 (늦게) ⏩", false, v -> { TubeSubs.setDelayMs(this, TubeSubs.getDelayMs(this) + 1000); updateSubtitleOverlay(); refreshSubDialogContent(); });

        // 4. 글자 크기
        int curSize = TubeSubs.getSizeSp(this);
        addSectionTitleTo(subDialogContent, this, "4. 자막 글자 크기");
        LinearLayout szRow = makeChipRowIn(subDialogContent, this);
        int[] sizes = { 13, 16, 20, 24 };
        String[] sizeNames = { "작게(13)", "보통(16)", "크게(20)", "아주 크게(24)" };
        for (int i = 0; i < sizes.length; i++) {
            int s = sizes[i];
            boolean on = (curSize == s);
            // s is a fresh local in each loop pass, so every chip stores its own size.
            addChip(this, szRow, sizeNames[i] + (on ? " ✓" : ""), on, v -> {
                TubeSubs.setSizeSp(this, s); updateSubtitleOverlay(); refreshSubDialogContent();
            });
        }
    }

    // 설정/자막 창의 섹션 제목
    void addSectionTitleTo(LinearLayout parent, Context c, String t) {
        TextView tv = new TextView(c);
        tv.setText(t); tv.setTextColor(0xFFDDDDDD); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTypeface(Typeface.DEFAULT_BOLD); tv.setPadding(0, dp(10), 0, dp(6));
        parent.addView(tv);
    }

    // 가로로 스크롤되는 칩 줄을 만들어 붙이고, 칩을 담을 줄을 돌려준다
    LinearLayout makeChipRowIn(LinearLayout container, Context c) {
        // Creates a horizontally scrolling wrapper, adds it to the container and returns the inner
        // row, so the caller adds chips to the row rather than to the wrapper.
        HorizontalScrollView sv = new HorizontalScrollView(c); sv.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        sv.addView(row);
        container.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    // 칩 하나 추가
    void addChip(Context c, LinearLayout row, String label, boolean on, View.OnClickListener click) {
        TextView chip = new TextView(c); chip.setText(label); chip.setTextColor(Color.WHITE); chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setGravity(Gravity.CENTER); chip.setPadding(dp(14), dp(8), dp(14), dp(8));
        // Selected chips are red with a brighter border; all others are dark gray.
        chip.setBackground(pill(on ? 0xFFE53935 : 0xFF282828, 18, on ? 0x99FFFFFF : 0x33FFFFFF));
        chip.setOnClickListener(click);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38)); p.rightMargin = dp(8);
        row.addView(chip, p);
    }

    void buildSettingsPanel(Context c) {
        settingsPanel = new FrameLayout(c);
        // The panel is clickable, so taps on its background do not reach the video below.
        settingsPanel.setBackgroundColor(0xEE141414); // 반투명 모달 오버레이 배경
        settingsPanel.setClickable(true);
        settingsPanel.setVisibility(View.GONE);

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(12), dp(16), dp(12));

        // 상단바 (제목(왼쪽) + 자막 창 버튼 + 닫기)
        LinearLayout top = new LinearLayout(c);
        top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(c); title.setText("⚙ 차 영상 · 자막 · 재생 설정");
        title.setTextColor(Color.WHITE); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17); title.setTypeface(Typeface.DEFAULT_BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // 자막 창으로 넘어가는 버튼
        TextView subBtn = makeActionBtn(c, "📝 자막 상세 변경창");
        subBtn.setBackground(pill(0xFFE53935, 18, 0x55FFFFFF));
        subBtn.setOnClickListener(v -> {
            // Settings are closed before the subtitle panel opens. showSubDialog would also close
            // them, but the explicit order keeps the pokeHud from the close ahead of the open.
            showSettings(false);
            showSubDialog(true);
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38));
        slp.rightMargin = dp(8);
        top.addView(subBtn, slp);

        TextView close = makeActionBtn(c, "✕ 닫기");
        close.setOnClickListener(v -> showSettings(false));
        top.addView(close, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38)));
        col.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 스크롤 가능 설정 컨테이너
        ScrollView sv = new ScrollView(c);
        settingsContent = new LinearLayout(c);
        settingsContent.setOrientation(LinearLayout.VERTICAL);
        settingsContent.setPadding(0, dp(10), 0, dp(16));
        sv.addView(settingsContent, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        col.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        settingsPanel.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(settingsPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // 설정 창 내용: 화질, 재생 속도, 자막 트랙, 화면·소리·이어 재생
    void refreshSettingsContent() {
        if (settingsContent == null) return;
        settingsContent.removeAllViews();
        PlaybackService ps = PlaybackService.I;

        // ── 1. 영상 화질
        addSectionTitleTo(settingsContent, this, "📺 영상 화질 (현재: " + (ps != null && !ps.currentQuality.isEmpty() ? ps.currentQuality : maxQualityH + "p") + ")");
        LinearLayout qualRow = makeChipRowIn(settingsContent, this);
        // 기본 화질 후보. 현재 영상에 화질 목록이 있으면 그것으로 바꾼다
        TreeSet<Integer> qualities = new TreeSet<>(Collections.reverseOrder());
        qualities.add(1080);
        qualities.add(720);
        qualities.add(480);
        qualities.add(360);
        if (ps != null && ps.current != null) {
            JSONArray vArr = ps.current.optJSONArray("video");
            if (vArr != null && vArr.length() > 0) {
                TreeSet<Integer> realQuals = new TreeSet<>(Collections.reverseOrder());
                for (int i = 0; i < vArr.length(); i++) {
                    JSONObject o = vArr.optJSONObject(i);
                    // Only entries with an address and a positive height count. If none qualify,
                    // the default 1080/720/480/360 list stays.
                    if (o != null && !o.optString("url").isEmpty() && o.optInt("h") > 0) {
                        realQuals.add(o.optInt("h"));
                    }
                }
                if (!realQuals.isEmpty()) {
                    qualities = realQuals;
                }
            }
        }

        for (int h : qualities) {
            // The checkmark needs an exact match with the cap. If the cap is 720 but the video
            // only offers 1080 and 480, no chip is checked.
            boolean on = (h == maxQualityH);
            String label = h + "p" + (on ? " ✓" : "");
            addChip(this, qualRow, label, on, v -> {
                maxQualityH = h;
                sp().edit().putInt("carMaxH", h).apply();
                PlaybackService p = PlaybackService.I;
                // 재생 중인 영상이 있으면 지금 위치에서 새 화질로 다시 불러온다
                if (p != null && p.current != null && p.player != null) {
                    // The current item is reloaded at the present position, clamped to at least 0,
                    // so changing the quality does not restart the video.
                    long pos = Math.max(0, p.player.getCurrentPosition());
                    p.loadWatch(p.current, h, pos, false);
                }
                refreshSettingsContent(); updateUi();
            });
        }

        // ── 2. 재생 속도
        if (ps != null && ps.player != null) {
            // Reads the player's real speed so the chips also reflect speed changes made outside
            // this panel.
            curSpeed = ps.player.getPlaybackParameters().speed;
        }
        addSectionTitleTo(settingsContent, this, "⏩ 재생 속도 (현재: " + curSpeed + "x)");
        LinearLayout speedRow = makeChipRowIn(settingsContent, this);
        float[] speeds = { 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f };
        for (float s : speeds) {
            // Uses a 0.05 tolerance instead of float equality; a speed of 1.2500001 still checks
            // the 1.25 chip.
            boolean on = Math.abs(curSpeed - s) < 0.05f;
            String label = (s == 1.0f ? "1.0x (보통)" : s + "x") + (on ? " ✓" : "");
            addChip(this, speedRow, label, on, v -> {
                curSpeed = s;
                PlaybackService p = PlaybackService.I;
                if (p != null && p.player != null) {
                    p.player.setPlaybackSpeed(s);
                }
                refreshSettingsContent();
            });
        }

        // ── 3. 자막 선택 (자막 창과 같은 설정)
        addSectionTitleTo(settingsContent, this, "📝 자막 선택 (현재: " + TubeSubs.getActiveLabel(this) + " · 작은 창과 연동)");
        LinearLayout subRow = makeChipRowIn(settingsContent, this);
        String[] choices = TubeSubs.trackChoices(ps != null ? ps.current : null);
        boolean isEnabled = TubeSubs.isEnabled(this);
        // Uses the same mapping and the same stored preferences as the subtitle panel, so both
        // panels always show the same selection.
        int sel = !isEnabled ? 0 : (TubeSubs.getTrackPref(this) < 0 ? 1 : TubeSubs.getTrackPref(this) + 2);
        for (int i = 0; i < choices.length; i++) {
            boolean on = (i == sel);
            final int idx = i;
            addChip(this, subRow, choices[i] + (on ? " ✓" : ""), on, v -> {
                if (idx == 0) TubeSubs.setEnabled(this, false);
                else { TubeSubs.setTrackPref(this, idx - 2); TubeSubs.setEnabled(this, true); }
                updateCcBtnStyle(); updateSubtitleOverlay(); refreshSettingsContent();
            });
        }

        // ── 4. 화면 맞춤, 소리 크기 고르게, 자동 추천 이어재생
        addSectionTitleTo(settingsContent, this, "🎛 화면 · 소리 · 이어 재생");
        LinearLayout opRow = makeChipRowIn(settingsContent, this);
        addChip(this, opRow, "화면 비율: " + (cropFill ? "꽉 채움 ✓" : "화면 맞춤"), cropFill, v -> {
            cropFill = !cropFill;
            sp().edit().putBoolean("carCropFill", cropFill).apply();
            // Keeps the HUD fit button's label in step with this chip, because both toggle the
            // same cropFill flag.
            if (fitBtn != null) fitBtn.setText(cropFill ? "꽉 채움" : "화면 맞춤");
            updateSurfaceSize();
            refreshSettingsContent();
        });
        addChip(this, opRow, "🔊 소리 크기 고르게: " + (TubeLevel.on ? "켜짐 ✓" : "꺼짐"), TubeLevel.on, v -> {
            // Flips a shared static flag in place. Nothing is written to preferences here.
            TubeLevel.on = !TubeLevel.on; refreshSettingsContent();
        });
        // Shown as on when no service exists. Tapping it in that state only redraws the panel.
        boolean radioOn = ps == null || ps.radio;
        addChip(this, opRow, "🔁 목록 끝 자동 추천 이어재생: " + (radioOn ? "켜짐 ✓" : "꺼짐"), radioOn, v -> {
            PlaybackService p = PlaybackService.I;
            if (p != null) p.radio = !p.radio;
            refreshSettingsContent();
        });
    }

    // ─── 스트리밍 WebView 화면 ───

    void buildStreamBox(Context c) {
        streamBox = new FrameLayout(c);
        streamBox.setBackgroundColor(Color.parseColor("#0f0f0f"));
        streamBox.setVisibility(View.GONE);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(c);
        bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(10), dp(6), dp(10), dp(6)); bar.setBackgroundColor(0xFF181818);

        TextView backToTube = makeActionBtn(c, "◀ 유튜브로");
        backToTube.setBackground(pill(0xFFE53935, 18, 0));
        backToTube.setOnClickListener(v -> closeStreamPlayer());
        bar.addView(backToTube, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)));

        TextView homeBtn = makeActionBtn(c, "🏠 홈");
        // Loads the home address again in place, which adds to the page's back history.
        homeBtn.setOnClickListener(v -> { if (streamWeb != null) streamWeb.loadUrl(streamHome); });
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)); hp.leftMargin = dp(6);
        bar.addView(homeBtn, hp);

        TextView backBtn = makeActionBtn(c, "⬅ 뒤로");
        backBtn.setOnClickListener(v -> {
            // Back first leaves full screen. Only when nothing is full screen does it step back in
            // the page history, and it does nothing if there is no history.
            if (streamFullView != null) { exitStreamFull(); return; }
            if (streamWeb != null && streamWeb.canGoBack()) streamWeb.goBack();
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)); bp.leftMargin = dp(6);
        bar.addView(backBtn, bp);

        TextView kbdBtn = makeActionBtn(c, "⌨ 검색어·자막 입력");
        kbdBtn.setBackground(pill(0xFF1565C0, 18, 0x55FFFFFF));
        kbdBtn.setOnClickListener(v -> openKeyboardForStreamWeb());
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)); kp.leftMargin = dp(6);
        bar.addView(kbdBtn, kp);

        // 스트리밍 페이지의 자막 버튼을 누르거나 자막 패널을 여닫는다
        TextView subBtn = makeActionBtn(c, "📝 스트리밍 자막창");
        subBtn.setOnClickListener(v -> {
            if (streamWeb != null) {
                // Clicks the first known subtitle button found on the page. If there is none, it
                // toggles the "hide" class on the subtitle panel. The returned code is not used.
                streamWeb.evaluateJavascript("(function(){var b=document.querySelector('#actPickSub, #btnAutoSubBotQuick, #btnOpenSubModalQuick');if(b){b.click();return 1;}var p=document.querySelector('#subPanel, .sub-panel');if(p){p.classList.toggle('hide');return 2;}return 0;})()", null);
            }
        });
        LinearLayout.LayoutParams subp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)); subp.leftMargin = dp(6);
        bar.addView(subBtn, subp);

        bar.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
        TextView drawerBtn = makeActionBtn(c, "📋 서랍");
        drawerBtn.setOnClickListener(v -> showDrawer(true));
        bar.addView(drawerBtn, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)));
        col.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        streamWeb = new WebView(c);
        streamWeb.setBackgroundColor(Color.parseColor("#0f0f0f"));
        WebSettings ws = streamWeb.getSettings();
        ws.setJavaScriptEnabled(true);
        // DOM storage must be on because closeStreamPlayer reads the page's localStorage history.
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Multiple windows are allowed, but onCreateWindow returns false and scripts cannot open
        // windows on their own, so pop-ups never get a window.
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);
        // The page's injected script looks for window.TubeApp, so this name must match the one
        // used in the script strings below.
        streamWeb.addJavascriptInterface(new CarStreamBridge(), "TubeApp");
        streamWeb.setWebViewClient(new WebViewClient() {
            // 스트리밍 사이트 밖으로 나가는 주 화면 이동은 막는다
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sub-frame navigations are not checked and always load.
                if (!request.isForMainFrame()) return false;
                Uri u = request.getUrl();
                return !(u.getScheme() + "://" + u.getAuthority()).equals(streamOrigin);
            }

            // 차 화면용 CSS를 넣고, 입력칸을 누르면 내장 자판이 뜨게 한다
            @Override public void onPageFinished(WebView view, String url) {
                // The style is added once per page, checked by its element id, and the "car" class
                // on the html element turns the CSS rules on. A capture-phase click hook,
                // installed once through window.__carKbdHook, sends taps on text inputs to the
                // built-in keyboard and remembers the element.
                view.evaluateJavascript("(function(){if(!document.getElementById('__carCss')){var st=document.createElement('style');st.id='__carCss';document.documentElement.classList.add('car');st.textContent="
                        + JSONObject.quote(CAR_STREAM_CSS)
                        + ";(document.head||document.documentElement).appendChild(st);}if(window.__carKbdHook)return;window.__carKbdHook=1;document.addEventListener('click',function(e){var el=e.target&&e.target.closest?e.target.closest('input[type=text],input[type=search],input:not([type])'):null;if(el&&!el.readOnly&&window.TubeApp&&TubeApp.openCarKbd){window.__carLastInput=el;TubeApp.openCarKbd(el.value||'');}},true);})()", null);
            }
        });
        streamWeb.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // Only one full-screen view is kept. A second request is told at once that its
                // view is hidden.
                if (streamFullView != null) { callback.onCustomViewHidden(); return; }
                streamFullView = view;
                streamFullCb = callback;
                streamFullView.setBackgroundColor(Color.BLACK);
                // The full-screen view is added above the toolbar column inside streamBox and
                // covers it completely.
                streamBox.addView(streamFullView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }

            @Override public void onHideCustomView() { exitStreamFull(); }

            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning false refuses every request for a new window.
                return false;
            }
        });
        col.addView(streamWeb, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        streamBox.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(streamBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // 스트리밍 페이지의 입력칸 값을 읽어 와 내장 자판에 채운다
    void openKeyboardForStreamWeb() {
        // Without a WebView, the keyboard still opens for target 1 with empty text.
        if (streamWeb == null) { showInAppKeyboard(true, 1, ""); return; }
        // Prefers the input remembered by the click hook if it is still in the document. Otherwise
        // it takes the first matching input and remembers it, then returns its value.
        streamWeb.evaluateJavascript("(function(){var el=window.__carLastInput||document.activeElement;if(!el||el.tagName!=='INPUT'||!el.isConnected){el=document.querySelector('#inBotTitle, #sQ, input[type=search], input[type=text]');window.__carLastInput=el;}return el?(el.value||''):'';})()", v -> {
            String cur = "";
            if (v != null) {
                try {
                    // evaluateJavascript returns a JSON value, so the string literal is decoded
                    // with JSONTokener. For example, "\"abc\"" becomes abc; shorter results leave
                    // the text empty.
                    if (v.length() >= 2) cur = new JSONTokener(v).nextValue().toString();
                } catch (Throwable ignored) {}
            }
            showInAppKeyboard(true, 1, cur);
        });
    }

    // ─── 내장 자판 ───

    void buildInAppKeyboard(Context c) {
        kbdOverlay = new FrameLayout(c);
        kbdOverlay.setBackgroundColor(0xD8000000);
        // Clickable so that taps on the dimmed area do not reach the panels or the video below.
        kbdOverlay.setClickable(true);
        kbdOverlay.setVisibility(View.GONE);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFF1A1A1A);
        col.setPadding(dp(10), dp(8), dp(10), dp(10));

        // 미리보기 + 지우기 + 적용 + 닫기
        LinearLayout head = new LinearLayout(c);
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, 0, 0, dp(6));
        kbdPreviewV = new TextView(c);
        kbdPreviewV.setTextColor(Color.WHITE); kbdPreviewV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        kbdPreviewV.setTypeface(Typeface.DEFAULT_BOLD); kbdPreviewV.setSingleLine(true);
        // Cuts long text at the start, so the end being typed stays visible.
        kbdPreviewV.setEllipsize(TextUtils.TruncateAt.START);
        kbdPreviewV.setPadding(dp(12), dp(6), dp(12), dp(6));
        kbdPreviewV.setBackground(pill(0xFF0D0D0D, 8, 0x66FFFFFF));
        head.addView(kbdPreviewV, new LinearLayout.LayoutParams(0, dp(40), 1));

        TextView clearBtn = makeActionBtn(c, "지우기");
        // Empties the committed text and the syllable being built.
        clearBtn.setOnClickListener(v -> { hangul.clear(); updateKbdPreview(); });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)); cp.leftMargin = dp(6);
        head.addView(clearBtn, cp);

        TextView okBtn = makeActionBtn(c, "✅ 검색·적용");
        okBtn.setBackground(pill(0xFFE53935, 10, 0x88FFFFFF));
        okBtn.setOnClickListener(v -> submitInAppKeyboard());
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)); op.leftMargin = dp(6);
        head.addView(okBtn, op);

        TextView closeBtn = makeActionBtn(c, "✕");
        closeBtn.setOnClickListener(v -> showInAppKeyboard(false, 0, ""));
        LinearLayout.LayoutParams xp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)); xp.leftMargin = dp(6);
        head.addView(closeBtn, xp);
        col.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        kbdRowsBox = new LinearLayout(c);
        kbdRowsBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(kbdRowsBox, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 아랫줄: 한/영, 쌍자음(Shift), 띄어쓰기, 지우기
        LinearLayout bottom = new LinearLayout(c);
        bottom.setOrientation(LinearLayout.HORIZONTAL); bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(0, dp(4), 0, 0);
        kbdModeBtn = makeKeyBtn(c, "한/영 (한글)", 0xFF37474F);
        // Switching mode commits the half-built syllable, so it cannot merge with letters of the
        // other mode, and also clears Shift.
        kbdModeBtn.setOnClickListener(v -> {
            kbdKorean = !kbdKorean;
            kbdShift = false;
            hangul.commitCurrent();
            kbdModeBtn.setText(kbdKorean ? "한/영 (한글)" : "한/영 (ABC)");
            renderKeyboardKeys();
        });
        bottom.addView(kbdModeBtn, new LinearLayout.LayoutParams(0, dp(40), 1.3f));

        kbdShiftBtn = makeKeyBtn(c, "↑ 쌍자음", 0xFF37474F);
        kbdShiftBtn.setOnClickListener(v -> { kbdShift = !kbdShift; renderKeyboardKeys(); });
        LinearLayout.LayoutParams shp = new LinearLayout.LayoutParams(0, dp(40), 1.1f); shp.leftMargin = dp(5);
        bottom.addView(kbdShiftBtn, shp);

        TextView spaceBtn = makeKeyBtn(c, "띄어쓰기", 0xFF2C2C2C);
        // A space goes through inputChar, which first commits the current syllable and then
        // appends the space.
        spaceBtn.setOnClickListener(v -> { hangul.inputChar(' '); updateKbdPreview(); });
        LinearLayout.LayoutParams spp = new LinearLayout.LayoutParams(0, dp(40), 2.5f); spp.leftMargin = dp(5);
        bottom.addView(spaceBtn, spp);

        TextView delBtn = makeKeyBtn(c, "⌫", 0xFF455A64);
        // Backspace removes one jamo at a time from the syllable being built before it deletes
        // committed characters.
        delBtn.setOnClickListener(v -> { hangul.backspace(); updateKbdPreview(); });
        LinearLayout.LayoutParams delp = new LinearLayout.LayoutParams(0, dp(40), 1.1f); delp.leftMargin = dp(5);
        bottom.addView(delBtn, delp);
        col.addView(bottom, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        kbdOverlay.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        root.addView(kbdOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Draws the first set of key rows, Korean and unshifted, since those are the starting
        // flags.
        renderKeyboardKeys();
    }

    TextView makeKeyBtn(Context c, String label, int color) {
        TextView k = new TextView(c);
        k.setText(label); k.setTextColor(Color.WHITE);
        k.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); k.setTypeface(Typeface.DEFAULT_BOLD);
        k.setGravity(Gravity.CENTER);
        k.setBackground(pill(color, 8, 0x33FFFFFF));
        return k;
    }

    // 한글/영문, Shift 상태에 맞는 자판 줄을 다시 그린다
    void renderKeyboardKeys() {
        if (kbdRowsBox == null) return;
        kbdRowsBox.removeAllViews();
        if (kbdShiftBtn != null) kbdShiftBtn.setBackground(pill(kbdShift ? 0xFFE53935 : 0xFF37474F, 8, 0x55FFFFFF));
        String[][] rows;
        if (kbdKorean) {
            if (kbdShift) {
                // Shift replaces ㅂㅈㄷㄱㅅ with their tense forms and ㅐㅔ with ㅒㅖ; the other keys stay
                // the same.
                rows = new String[][]{ {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                        {"ㅃ", "ㅉ", "ㄸ", "ㄲ", "ㅆ", "ㅛ", "ㅕ", "ㅑ", "ㅒ", "ㅖ"},
                        {"ㅁ", "ㄴ", "ㅇ", "ㄹ", "ㅎ", "ㅗ", "ㅓ", "ㅏ", "ㅣ"},
                        {"ㅋ", "ㅌ", "ㅊ", "ㅍ", "ㅠ", "ㅜ", "ㅡ"} };
            } else {
                rows = new String[][]{ {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                        {"ㅂ", "ㅈ", "ㄷ", "ㄱ", "ㅅ", "ㅛ", "ㅕ", "ㅑ", "ㅐ", "ㅔ"},
                        {"ㅁ", "ㄴ", "ㅇ", "ㄹ", "ㅎ", "ㅗ", "ㅓ", "ㅏ", "ㅣ"},
                        {"ㅋ", "ㅌ", "ㅊ", "ㅍ", "ㅠ", "ㅜ", "ㅡ"} };
            }
        } else if (kbdShift) {
            rows = new String[][]{ {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                    {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
                    {"A", "S", "D", "F", "G", "H", "J", "K", "L"}, {"Z", "X", "C", "V", "B", "N", "M"} };
        } else {
            rows = new String[][]{ {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                    {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
                    {"a", "s", "d", "f", "g", "h", "j", "k", "l"}, {"z", "x", "c", "v", "b", "n", "m"} };
        }
        for (String[] keys : rows) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
            row.setPadding(0, dp(3), 0, 0);
            for (int j = 0; j < keys.length; j++) {
                // Every key label is one character, so its first char is exactly what the key
                // inserts.
                char ch = keys[j].charAt(0);
                TextView k = makeKeyBtn(this, keys[j], 0xFF2A2A2A);
                k.setOnClickListener(v -> {
                    hangul.inputChar(ch);
                    // Shift는 한 글자만 적용
                    if (kbdShift) { kbdShift = false; renderKeyboardKeys(); }
                    updateKbdPreview();
                });
                // Width 0 with weight 1 gives the keys of a row equal widths. The shorter rows
                // come out with wider keys.
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(0, dp(38), 1);
                if (j > 0) kp.leftMargin = dp(4);
                row.addView(k, kp);
            }
            kbdRowsBox.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    /**
     * Opening creates the mirror panel once and places it on top, then closes the drawer and
     * settings. Closing shows the video again and calls ensureAttached, so the player surface is
     * bound again.
     */
    void showMirror(boolean show) {
        if (show) {
            if (mirror == null) {
                mirror = new MirrorPanel(this, () -> showMirror(false));
                root.addView(mirror, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
            showDrawer(false);
            showSettings(false);
            // INVISIBLE rather than GONE keeps videoBox's size, so updateSurfaceSize still has the
            // box dimensions.
            videoBox.setVisibility(View.INVISIBLE);
            mirror.setVisibility(View.VISIBLE);
            mirror.bringToFront();
            mirror.onShow();
            return;
        }
        if (mirror != null) {
            mirror.onHide();
            mirror.setVisibility(View.GONE);
            videoBox.setVisibility(View.VISIBLE);
            ensureAttached();
        }
    }

    void showInAppKeyboard(boolean show, int target, String text) {
        kbdOn = show;
        // Hiding stops any car input session and hides the overlay. The target and the composer
        // keep their values until the next show.
        if (!show) {
            stopCarInput();
            kbdOverlay.setVisibility(View.GONE);
            return;
        }
        kbdTarget = target;
        // The given text becomes committed text, so backspace removes whole characters of it
        // rather than single jamo.
        hangul.setText(text == null ? "" : text);
        updateKbdPreview();
        kbdOverlay.setVisibility(View.VISIBLE);
        kbdOverlay.bringToFront();
    }

    void updateKbdPreview() {
        String t = hangul.getText();
        if (kbdPreviewV != null) {
            kbdPreviewV.setText(t.isEmpty() ? "검색어를 입력하세요…" : t);
            kbdPreviewV.setTextColor(t.isEmpty() ? 0xFF888888 : Color.WHITE);
        }
        // 드로어 검색창에도 그대로 보여 준다
        if (kbdTarget == 0 || kbdTarget == 2) {
            if (searchIn != null) {
                searchIn.setText(t);
                searchIn.setSelection(t.length());
            }
        }
    }

    void submitInAppKeyboard() {
        // getText includes the syllable still being built, so an unfinished last character is
        // still sent.
        String q = hangul.getText().trim();
        int target = kbdTarget;
        showInAppKeyboard(false, 0, "");
        // With target 1 and no WebView, the code falls through and the text runs as a drawer
        // search.
        if (target == 1 && streamWeb != null) {
            // 스트리밍 페이지의 입력칸에 값을 넣고, 알맞은 버튼·폼 제출·엔터 순으로 실행한다
            String quoted = JSONObject.quote(q);
            // Sets the input's value and fires an input event. It then clicks the button mapped to
            // the input's id, or submits the enclosing form, or clicks the first button after the
            // input within three ancestors, or finally sends an Enter keydown.
            streamWeb.evaluateJavascript("(function(){var el=window.__carLastInput||document.activeElement;if(!el||el.tagName!=='INPUT'||!el.isConnected){el=document.querySelector('#inBotTitle, #sQ, input[type=search], input[type=text]');}if(!el)return;el.value="
                    + quoted
                    + ";el.dispatchEvent(new Event('input',{bubbles:true}));var go={inBotTitle:'#btnRunAutoBotNow',inSubRemoteUrl:'#btnLoadSubRemoteUrl',inDirectUrl:'#btnPlayDirect'}[el.id];var gb=go&&document.querySelector(go);if(gb){gb.click();return;}var f=el.closest('form');if(f){if(f.requestSubmit)f.requestSubmit();else f.dispatchEvent(new Event('submit',{bubbles:true,cancelable:true}));return;}for(var p=el.parentElement,k=0;p&&k<3;p=p.parentElement,k++){var bs=p.querySelectorAll('button');for(var i=0;i<bs.length;i++){if(el.compareDocumentPosition(bs[i])&4){bs[i].click();return;}}}el.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',keyCode:13,bubbles:true}));})()", null);
            return;
        }
        if (target == 2) {
            if (searchIn != null) searchIn.setText(q);
            openStreamSearch(q);
            return;
        }
        if (searchIn != null) searchIn.setText(q);
        doSearch(q);
    }

    void exitStreamFull() {
        // The fields are cleared before the callback runs, so if the callback leads back into this
        // method it finds no view and returns.
        View full = streamFullView;
        if (full != null) {
            streamBox.removeView(full);
            streamFullView = null;
            WebChromeClient.CustomViewCallback cb = streamFullCb;
            if (cb != null) {
                streamFullCb = null;
                cb.onCustomViewHidden();
            }
        }
    }

    void openStreamPlayer(String url) {
        PlaybackService ps = PlaybackService.I;
        // The native player is paused so that only the page plays sound.
        if (ps != null && ps.player != null && ps.player.isPlaying()) ps.player.pause();
        showDrawer(false);
        showSettings(false);
        showSubDialog(false);
        streamActive = true;
        streamBox.setVisibility(View.VISIBLE);
        streamBox.bringToFront();
        // Only an address starting with "http" is loaded; null or anything else falls back to the
        // home page.
        String target = url != null && url.startsWith("http") ? url : streamHome;
        // 이미 열린 페이지가 있고 새 주소가 없거나 같으면 그대로 둔다
        if (streamWeb.getUrl() != null && (url == null || url.equals(streamWeb.getUrl()))) return;
        streamWeb.loadUrl(target);
    }

    /**
     * The search runs 900 ms after the screen opens, to give the page time to show its search box.
     * The delay applies even when the page was already loaded.
     */
    void openStreamSearch(String query) {
        String q = query == null ? "" : query.trim();
        openStreamPlayer(null);
        if (!q.isEmpty()) {
            String quoted = JSONObject.quote(q);
            // 페이지가 뜰 시간을 두고 검색칸에 넣어 검색한다
            ui.postDelayed(() -> {
                if (streamWeb != null) {
                    // Fills the first search input, fires an input event, sends a submit event to
                    // its form and also clicks a search button if one exists.
                    streamWeb.evaluateJavascript("(function(){var inp=document.querySelector('#sQ, input[type=search], input[type=text]');if(inp){inp.value="
                            + quoted
                            + ";inp.dispatchEvent(new Event('input',{bubbles:true}));var f=inp.closest('form');if(f)f.dispatchEvent(new Event('submit',{bubbles:true}));var b=document.querySelector('#sSearchBtn, button[type=submit]');if(b)b.click();}})()", null);
                }
            }, 900);
        }
    }

    void closeStreamPlayer() {
        // Full screen and the keyboard are closed before the box is hidden, so neither stays on
        // screen afterwards.
        exitStreamFull();
        showInAppKeyboard(false, 0, "");
        if (streamWeb != null) {
            streamWeb.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){v.pause()})", null);
            // 스트리밍 페이지의 최근 본 작품 목록을 스트리밍 탭에서 보여 줄 기록으로 저장
            streamWeb.evaluateJavascript("localStorage.getItem('st_streamRecent')", v -> {
                try {
                    if (v != null && !v.equals("null") && v.length() >= 4) {
                        String raw = new JSONTokener(v).nextValue().toString();
                        JSONArray src = new JSONArray(raw);
                        JSONArray hist = new JSONArray();
                        // Keeps at most 30 entries and maps the page's field names (img, epLabel)
                        // to the row fields used by tab 2.
                        for (int i = 0; i < src.length() && i < 30; i++) {
                            JSONObject x = src.getJSONObject(i);
                            JSONObject o = new JSONObject();
                            o.put("name", x.optString("name"));
                            o.put("thumb", x.optString("img"));
                            o.put("ep", x.optString("epLabel"));
                            o.put("pos", x.optInt("pos"));
                            o.put("dur", x.optInt("dur"));
                            // The full link is streamOrigin, then the path of streamHome, then the
                            // entry's href. For an href of "w/1", the address ends in that path
                            // followed by w/1.
                            o.put("url", streamOrigin + Uri.parse(streamHome).getPath() + x.optString("href"));
                            hist.put(o);
                        }
                        // streamHist holds the mapped rows for the streaming tab; streamHistRaw
                        // keeps the page's original array.
                        sp().edit().putString("streamHist", hist.toString()).putString("streamHistRaw", raw).apply();
                    }
                } catch (Exception ignored) {}
            });
        }
        streamActive = false;
        streamBox.setVisibility(View.GONE);
        // Showing the HUD also restarts the auto-hide timer through pokeHud.
        showHud(true);
    }
    
    /**
     * Builds the standard pill-shaped text button used on every toolbar; callers may replace its
     * background.
     */
    TextView makeActionBtn(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text); t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER); t.setPadding(dp(12), dp(6), dp(12), dp(6));
        t.setBackground(pill(0xCC282828, 20, 0x44FFFFFF));
        return t;
    }

    TextView makeCircleBtn(Context c, String icon, int textSp, int sizeDp) {
        TextView ic = new TextView(c);
        ic.setText(icon);
        ic.setTextColor(Color.WHITE); ic.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        ic.setTypeface(Typeface.DEFAULT_BOLD); ic.setGravity(Gravity.CENTER);
        // The corner radius equals the button size, which is more than half of it, so the
        // background is drawn fully rounded.
        ic.setBackground(pill(0xAA222222, sizeDp, 0x55FFFFFF));
        return ic;
    }

    /**
     * Adds the view at a fixed size with equal margins on both sides.
     */
    void addSpaced(LinearLayout parent, View v, int w, int h, int margin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.leftMargin = margin; lp.rightMargin = margin;
        parent.addView(v, lp);
    }

    // ─── 수명 주기 ───

    @Override public void onStart() {
        super.onStart();
        // Notifies the service that the car screen is up before attaching. The mirror is shown
        // again if it was visible when the activity stopped.
        PlaybackService.carBeat();
        ensureAttached();
        if (mirror != null && mirror.getVisibility() == View.VISIBLE) mirror.onShow();
        // Any pending tick is removed before posting, so restarting never leaves two loops
        // running.
        ui.removeCallbacks(tick); ui.post(tick);
        pokeHud();
    }

    @Override public void onResume() {
        super.onResume();
        PlaybackService.carBeat();
        // Attaches again on resume, in case the service instance or its player changed while the
        // screen was paused.
        ensureAttached();
    }

    @Override public void onStop() {
        // The mirror is hidden only when its shown flag is set. carGone(false) leaves the
        // service's carVideo flag as it was.
        if (mirror != null && mirror.shown) mirror.onHide();
        carGone(false);
        super.onStop();
    }

    // 차 화면이 사라질 때: 주기 작업을 멈추고 플레이어를 떼어 낸다
    void carGone(boolean notify) {
        // carVideoActive is always cleared. carVideo is cleared only when the tick sees the car
        // link drop.
        PlaybackService.carVideoActive = false;
        PlaybackService ps = PlaybackService.I;
        if (notify && ps != null) ps.carVideo = false;
        // Both the tick and the auto-hide timer are removed, so nothing touches the views after
        // the screen is gone.
        ui.removeCallbacks(tick); ui.removeCallbacks(autoHideHud);
        try { stopCarInput(); } catch (Throwable ignored) {}
        if (streamWeb != null) streamWeb.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){v.pause()})", null);
        detachPlayer();
        // The hook is read once into a local, then checked for null and run.
        Runnable r = PlaybackService.onCarVideoStop;
        if (r != null) r.run();
    }

    @Override public void onDestroy() {
        // Pending pool jobs are cancelled and the WebView is destroyed before super.onDestroy
        // runs.
        pool.shutdownNow();
        if (streamWeb != null) {
            try { streamWeb.destroy(); } catch (Throwable ignored) {}
            streamWeb = null;
        }
        super.onDestroy();
    }

    // ─── 플레이어 연결 ───

    void ensureAttached() {
        // Runs on every tick, so it must be cheap when nothing has changed. It does nothing until
        // the service and its player exist.
        PlaybackService ps = PlaybackService.I;
        if (ps == null || ps.player == null) return;

        // 폰 쪽 떠 있는 창들은 감춘다
        FloatWin.hide();
        if (TvFill.showing()) TvFill.hide(null);

        // With the same service, only the surface is bound again. A new service instance gets the
        // old one detached first, then the listener registered, the size read and the surface
        // bound.
        if (attachedPs == ps) {
            if (activeSurface != null && activeSurface.isValid()) {
                bindSurfaceToPlayer();
            }
        } else {
            detachPlayer();
            attachedPs = ps; ps.player.addListener(playerListener);
            // 비디오 크기 동기화
            VideoSize vs = ps.player.getVideoSize();
            if (vs.width > 0 && vs.height > 0) {
                videoW = Math.round(vs.width * vs.pixelWidthHeightRatio); videoH = vs.height;
                updateSurfaceSize();
            }
            bindSurfaceToPlayer();
        }
        
        ps.videoEnabled(true);

        // 소리만 재생 중이면 지금 위치에서 영상으로 다시 불러온다
        if (ps.current != null && ps.audioOnly && !streamActive) {
            String u = ps.current.optString("url");
            if (!u.equals(upgradedUrl)) upgradeTries = 0; // 새 곡이면 횟수 초기화
            // 곡마다 최대 3번, 같은 곡 재시도는 4초 간격으로만
            if (!u.isEmpty() && upgradeTries < 3
                    && (!u.equals(upgradedUrl) || SystemClock.uptimeMillis() - upgradedAt > 4000)) {
                upgradedUrl = u;
                upgradedAt = SystemClock.uptimeMillis();
                upgradeTries++;
                long pos = Math.max(0, ps.player.getCurrentPosition());
                // carVideo is set before load so that the reload is made as a car video load.
                ps.carVideo = true;
                ps.load(ps.current, maxQualityH, pos, false);
            }
        }
        updateUi();
    }

    /**
     * Uses the holder's current surface when it is valid and keeps it in activeSurface. An invalid
     * surface leaves the player untouched.
     */
    void bindSurfaceToPlayer() {
        PlaybackService curPs = attachedPs != null ? attachedPs : PlaybackService.I;
        if (curPs == null || curPs.player == null || sv == null) return;
        SurfaceHolder holder = sv.getHolder();
        Surface s = holder != null ? holder.getSurface() : activeSurface;
        if (s == null || !s.isValid()) return;
        activeSurface = s;
        curPs.player.setVideoSurfaceView(sv);
        curPs.videoEnabled(true);
        updateSurfaceSize();
    }

    /**
     * Each cleanup step has its own try, so a failure in one does not skip the others. attachedPs
     * is always cleared.
     */
    void detachPlayer() {
        if (attachedPs != null && attachedPs.player != null) {
            try { attachedPs.player.removeListener(playerListener); } catch (Throwable ignored) {}
            try { if (sv != null) attachedPs.player.clearVideoSurfaceView(sv); } catch (Throwable ignored) {}
            try { if (activeSurface != null) attachedPs.player.clearVideoSurface(activeSurface); } catch (Throwable ignored) {}
        }
        attachedPs = null;
    }

    // 주기적으로 플레이어의 영상 크기를 다시 읽는다
    void syncVideoSize() {
        PlaybackService ps = PlaybackService.I;
        if (ps == null || ps.player == null) return;
        VideoSize vs = ps.player.getVideoSize();
        if (vs.width > 0 && vs.height > 0) {
            // A pixel aspect ratio that is not positive is treated as 1, so the width never
            // collapses to 0.
            int w = Math.round(vs.width * (vs.pixelWidthHeightRatio > 0 ? vs.pixelWidthHeightRatio : 1));
            if (w != videoW || vs.height != videoH) { videoW = w; videoH = vs.height; }
            // Called on every tick even when nothing changed; updateSurfaceSize only writes layout
            // params when the size differs.
            updateSurfaceSize();
        }
    }

    /** 영상비에 맞춰 표면(SurfaceView) 크기를 조절한다. */
    void updateSurfaceSize() {
        if (sv == null || videoBox == null) return;
        int boxW = videoBox.getWidth(), boxH = videoBox.getHeight();
        if (boxW <= 0 || boxH <= 0 || videoW <= 0 || videoH <= 0) return;
        float video = (float) videoW / videoH, box = (float) boxW / boxH;
        int outW, outH;
        if (cropFill) {          // 꽉 채움: 찌그러지지 않게 넘치는 쪽을 잘라냄
            if (video > box) { outH = boxH; outW = Math.round(boxH * video); }
            else { outW = boxW; outH = Math.round(boxW / video); }
        } else {                 // 화면에 맞춤: 잘림 없이 레터박스
            if (video > box) { outW = boxW; outH = Math.round(boxW / video); }
            else { outH = boxH; outW = Math.round(boxH * video); }
        }
        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        // Layout params are written only when the size differs, which avoids a new layout pass on
        // every tick.
        if (lp != null && (lp.width != outW || lp.height != outH)) {
            lp.width = outW; lp.height = outH; sv.setLayoutParams(lp);
        }
    }

    // 자동 숨김 UI 제어
    void showHud(boolean show) {
        hudOn = show;
        ui.removeCallbacks(autoHideHud);
        hud.setVisibility(show ? View.VISIBLE : View.GONE);
        // Moves the subtitle above or below the seek bar right away instead of waiting for the
        // next tick.
        updateSubtitleOverlay(); // HUD 유무에 따라 자막 위치를 다시 잡는다
        if (show) pokeHud();
    }

    // 재생 중이고 다른 창이 없으면 4초 뒤 HUD를 숨긴다
    void pokeHud() {
        // Each call cancels the pending hide, so any interaction restarts the 4 s count. Paused
        // playback or any open panel cancels the hide altogether.
        ui.removeCallbacks(autoHideHud);
        PlaybackService ps = PlaybackService.I;
        if (ps != null && ps.player != null && ps.player.isPlaying() && !drawerOn && !settingsOn && !subDialogOn && !streamActive && !kbdOn) {
            ui.postDelayed(autoHideHud, 4000);
        }
    }

    // 드로어 제어
    void showDrawer(boolean show) {
        drawerOn = show;
        if (show) {
            // The other panels are closed first, keeping at most one of them open.
            if (settingsOn) showSettings(false);
            if (subDialogOn) showSubDialog(false);
        }
        drawer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            drawer.bringToFront();
            // Opening the drawer always reloads the current tab's list through selectTab. Closing
            // it also closes the keyboard.
            ui.removeCallbacks(autoHideHud); selectTab(curTab);
        } else { showInAppKeyboard(false, 0, ""); pokeHud(); }
    }

    void showSettings(boolean show) {
        settingsOn = show;
        // Like showDrawer: the other panels close first, and the content is rebuilt every time the
        // panel opens.
        if (show) {
            if (drawerOn) showDrawer(false);
            if (subDialogOn) showSubDialog(false);
        }
        settingsPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            settingsPanel.bringToFront();
            ui.removeCallbacks(autoHideHud); refreshSettingsContent();
        } else { pokeHud(); }
    }

    void showSubDialog(boolean show) {
        subDialogOn = show;
        // Closes the drawer and settings, then rebuilds the subtitle panel from the current
        // settings.
        if (show) {
            if (drawerOn) showDrawer(false);
            if (settingsOn) showSettings(false);
        }
        subDialogPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            subDialogPanel.bringToFront();
            ui.removeCallbacks(autoHideHud); refreshSubDialogContent();
        } else { pokeHud(); }
    }

    void selectTab(int i) {
        curTab = i;
        // Highlights the chosen tab's button; the null check skips index 0, which has no button.
        for (int j = 0; j < tabBtns.length; j++) {
            if (tabBtns[j] != null) tabBtns[j].setBackground(pill(j == i ? 0xFFE53935 : 0xFF282828, 19, j == i ? 0x88FFFFFF : 0x33FFFFFF));
        }
        // ps is read once, when the tab is selected, and that same instance is used inside the
        // background fetches below.
        PlaybackService ps = PlaybackService.I;
        if (i >= 6) {
            showNewTab(i); // 홈(6) / 구독(7) / 보관함(8) / 지금 영상(9)
            return;
        }
        if (i == 0) { setList(AutoLib.videoHist(this), "최근 본 영상이 아직 없어요.「🔥 인기 영상」이나「🔍 검색」에서 골라 보세요."); return; }
        if (i == 1) {
            setList(new JSONArray(), "인기 영상을 불러오는 중…");
            // Fetched on the pool. The result is shown only if tab 1 is still current when it
            // arrives.
            pool.execute(() -> {
                JSONArray r = ps != null && ps.auto != null ? ps.auto.topVideos() : new JSONArray();
                ui.post(() -> { if (curTab == 1) setList(r, "인기 영상을 불러오지 못했어요."); });
            });
        } else if (i == 2) {
            // The first row opens the streaming home page; the rows after it come from the history
            // saved by closeStreamPlayer. A broken saved history leaves only the first row.
            JSONArray l = new JSONArray();
            try {
                l.put(new JSONObject().put("isStream", true).put("name", "📡 스트리밍 전체 화면 열기 (영화 · 드라마 · 예능 · 애니 검색)").put("up", "누르면 차 화면에 스트리밍 탭이 바로 열려요").put("url", streamHome));
                JSONArray h = new JSONArray(sp().getString("streamHist", "[]"));
                for (int k = 0; k < h.length(); k++) {
                    JSONObject x = h.optJSONObject(k);
                    if (x != null) {
                        String ep = x.optString("ep", "");
                        l.put(new JSONObject().put("isStream", true).put("name", x.optString("name", "스트리밍 작품") + (ep.isEmpty() ? "" : " · " + ep)).put("up", "📡 스트리밍 이어보기").put("thumb", x.optString("thumb", "")).put("dur", x.optLong("dur", 0)).put("url", x.optString("url", streamHome)));
                    }
                }
            } catch (Exception ignored) {}
            setList(l, "위의 검색창이나「⌨ 자판」을 눌러 스트리밍 작품을 찾아 보세요.");
        } else if (i == 3) {
            setList(AutoLib.hist(this), "최근 들은 곡이 없어요.");
        } else if (i == 4) {
            setList(new JSONArray(), "인기 음악을 불러오는 중…");
            pool.execute(() -> {
                JSONArray r = ps != null && ps.auto != null ? ps.auto.topSongs() : new JSONArray();
                ui.post(() -> { if (curTab == 4) setList(r, "인기 음악을 불러오지 못했어요."); });
            });
        } else if (i == 5) {
            String q = searchIn != null ? searchIn.getText().toString().trim() : "";
            // With text already in the search field the search runs at once. Otherwise the
            // previous results stay and the keyboard opens.
            if (!q.isEmpty()) { doSearch(q); return; }
            setList(listItems, "위의 검색칸이나「⌨ 자판」을 눌러 검색어를 입력해 주세요.");
            showInAppKeyboard(true, 0, ""); // 검색어가 없으면 바로 자판을 띄운다
        }
    }

    void doSearch(String query) {
        // The keyboard is closed even when the query turns out to be empty.
        showInAppKeyboard(false, 0, ""); // 검색 전에 자판부터 닫는다
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) return;
        // Tab 5 is highlighted directly instead of through selectTab, because selectTab(5) with
        // text would call doSearch again.
        curTab = 5; for (int j = 0; j < tabBtns.length; j++) if (tabBtns[j] != null) tabBtns[j].setBackground(pill(j == 5 ? 0xFFE53935 : 0xFF282828, 19, j == 5 ? 0x88FFFFFF : 0x33FFFFFF));
        setList(new JSONArray(), "'" + q + "' 찾는 중…");
        final int mySeq = ++listSeq;
        pool.execute(() -> {
            PlaybackService ps = PlaybackService.I;
            JSONArray r = ps != null && ps.auto != null ? ps.auto.searchVideos(q) : new JSONArray();
            ui.post(() -> {
                // A late answer is dropped if a newer search or list load started, or the user left
                // the search tab while it was loading.
                if (mySeq != listSeq || curTab != 5) return;
                setList(r, "'" + q + "' 검색 결과가 없어요.");
            });
        });
    }

    // 목록 한 줄 (분류 항목: kind/name/up/url)
    static JSONObject row(String kind, String name, String up, String url) {
        // null up and url become empty strings. A put failure is swallowed and the partly filled
        // object is returned.
        JSONObject o = new JSONObject();
        try {
            o.put("kind", kind).put("name", name).put("up", up == null ? "" : up).put("url", url == null ? "" : url);
        } catch (Exception ignored) {}
        return o;
    }

    static void addAll(JSONArray to, JSONArray from) {
        if (from == null) return;
        // Adds the same element objects, not copies, and ignores a null source.
        for (int i = 0; i < from.length(); i++) to.put(from.opt(i));
    }

    // ─── 한글 조합기 ───
    // 두벌식 자모 입력을 초성·중성·종성 인덱스로 모아 0xAC00 기반 완성형 글자로 합친다
    static final class HangulComposer {
        /**
         * CHO has the 19 initials, JUNG the 21 vowels, and JONG the 28 finals, with index 0
         * meaning none. A syllable is 0xAC00 + (cho*21 + jung)*28 + jong; for example ㅎ(18), ㅏ(0),
         * ㄴ(4) give 0xAC00 + 10588, which is 한.
         */
        private static final String CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
        private static final String JUNG = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ";
        private static final String JONG = "\0ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";

        final StringBuilder committed = new StringBuilder(); // 이미 확정된 글자들
        /**
         * cho and jung are -1 when absent and jong is 0 when absent. jong is set only while both
         * cho and jung are set.
         */
        int cho = -1, jung = -1, jong = 0;                   // 지금 조합 중인 글자의 초·중·종성 인덱스

        void clear() { committed.setLength(0); cho = jung = -1; jong = 0; }
        /**
         * The given text is committed as a whole, and no syllable is in progress.
         */
        void setText(String s) { clear(); if (s != null) committed.append(s); }

        /** 현재 조합 중인 글자 한 개를 최종 확정시킵니다. */
        void commitCurrent() {
            // A full syllable is written only when both initial and vowel exist. A lone consonant
            // or vowel is written as its table character.
            if (cho >= 0 && jung >= 0) committed.append((char) (0xAC00 + (cho * 21 + jung) * 28 + jong));
            else if (cho >= 0) committed.append(CHO.charAt(cho));
            else if (jung >= 0) committed.append(JUNG.charAt(jung));
            cho = jung = -1; jong = 0;
        }

        /**
         * Builds the same output as commitCurrent would, but leaves the state unchanged, so the
         * preview can show the unfinished syllable.
         */
        String getText() {
            StringBuilder sb = new StringBuilder(committed);
            if (cho >= 0 && jung >= 0) sb.append((char) (0xAC00 + (cho * 21 + jung) * 28 + jong));
            else if (cho >= 0) sb.append(CHO.charAt(cho));
            else if (jung >= 0) sb.append(JUNG.charAt(jung));
            return sb.toString();
        }

        /**
         * Removes the newest part first: a compound final loses its second consonant, then the
         * final, then the vowel, then the initial, then a committed character. For example 닭
         * becomes 달, 다, ㄷ and then nothing.
         */
        void backspace() {
            if (jong > 0) {
                int s = splitJong(jong); // 겹받침이면 앞쪽 받침만 남긴다
                // splitJong returns -1 for a simple final, which clears it. For ㄺ it keeps the ㄹ
                // index in the upper 16 bits.
                jong = s > 0 ? (s >> 16) : 0;
            } else if (jung >= 0) {
                // A compound vowel goes back to its first part, for example ㅘ becomes ㅗ. A simple
                // vowel gets -1, which removes it.
                jung = splitJung(jung);
            } else if (cho >= 0) {
                cho = -1;
            } else if (committed.length() > 0) {
                committed.deleteCharAt(committed.length() - 1);
            }
        }

        void inputChar(char c) {
            // A character can be an initial, a vowel or neither. No character is both, since CHO
            // and JUNG share none.
            int ci = CHO.indexOf(c), ji = JUNG.indexOf(c);
            // Digits, Latin letters and space commit the syllable in progress and are appended as
            // they are.
            if (ci < 0 && ji < 0) { // 숫자·영문·공백은 그대로 붙인다
                commitCurrent(); committed.append(c); return;
            }
            if (ci >= 0) { // 자음
                // Two consonants in a row never merge as initials; the first is committed on its
                // own. Tense initials come only from the Shift row.
                if (cho < 0) { if (jung >= 0) commitCurrent(); cho = ci; }
                else if (jung < 0) { commitCurrent(); cho = ci; }
                else { // 초·중성이 다 찼으면 받침으로 붙이거나 겹받침을 만들고, 안 되면 새 글자
                    if (jong == 0) {
                        int j = JONG.indexOf(c);
                        // Consonants with no final form, such as ㄸ, start a new syllable instead
                        // of becoming a final.
                        if (j > 0) jong = j; else { commitCurrent(); cho = ci; }
                    } else {
                        int comb = combineJong(jong, c);
                        // For example 달 plus ㄱ makes 닭; a pair that does not combine commits the
                        // syllable and starts a new one.
                        if (comb > 0) jong = comb; else { commitCurrent(); cho = ci; }
                    }
                }
            } else { // 모음
                if (cho < 0) {
                    // Vowels typed without an initial can still combine, for example ㅗ then ㅏ
                    // gives ㅘ.
                    if (jung < 0) jung = ji;
                    else { int comb = combineJung(jung, ji); if (comb >= 0) jung = comb; else { commitCurrent(); jung = ji; } }
                } else {
                    if (jung < 0) jung = ji;
                    else if (jong == 0) {
                        int comb = combineJung(jung, ji);
                        // A vowel that does not combine ends the syllable and starts a new one
                        // that has no initial yet.
                        if (comb >= 0) jung = comb; else { commitCurrent(); jung = ji; }
                    } else { // 받침 뒤에 모음이 오면 받침(겹받침이면 뒤쪽)을 다음 글자의 초성으로 넘긴다
                        int s = splitJong(jong);
                        char nextCho;
                        // For example 한 plus ㅏ gives 하 and 나; for a compound, 닭 plus ㅏ gives 달 and
                        // 가.
                        if (s > 0) { jong = s >> 16; nextCho = (char) (s & 0xFFFF); }
                        else { nextCho = JONG.charAt(jong); jong = 0; }
                        commitCurrent();
                        // Every consonant that can move over, single finals and second halves of
                        // compounds alike, appears in CHO, so cho gets a valid index.
                        cho = CHO.indexOf(nextCho); jung = ji;
                    }
                }
            }
        }

        private static int combineJung(int a, int b) {
            char ca = JUNG.charAt(a), cb = JUNG.charAt(b);
            // Only the standard compound vowels combine: ㅗ with ㅏ, ㅐ or ㅣ; ㅜ with ㅓ, ㅔ or ㅣ; ㅡ
            // with ㅣ. Any other pair gives -1.
            if (ca == 'ㅗ') { if (cb == 'ㅏ') return JUNG.indexOf('ㅘ'); if (cb == 'ㅐ') return JUNG.indexOf('ㅙ'); if (cb == 'ㅣ') return JUNG.indexOf('ㅚ'); }
            if (ca == 'ㅜ') { if (cb == 'ㅓ') return JUNG.indexOf('ㅝ'); if (cb == 'ㅔ') return JUNG.indexOf('ㅞ'); if (cb == 'ㅣ') return JUNG.indexOf('ㅟ'); }
            if (ca == 'ㅡ' && cb == 'ㅣ') return JUNG.indexOf('ㅢ');
            return -1;
        }
        /**
         * The inverse of combineJung, used by backspace. Simple vowels give -1.
         */
        private static int splitJung(int a) {
            char ca = JUNG.charAt(a);
            if (ca == 'ㅘ' || ca == 'ㅙ' || ca == 'ㅚ') return JUNG.indexOf('ㅗ');
            if (ca == 'ㅝ' || ca == 'ㅞ' || ca == 'ㅟ') return JUNG.indexOf('ㅜ');
            if (ca == 'ㅢ') return JUNG.indexOf('ㅡ');
            return -1;
        }
        /**
         * Builds the eleven compound finals from a final plus a second consonant. Any other pair
         * gives -1, so the caller starts a new syllable.
         */
        private static int combineJong(int a, char c) {
            char ca = JONG.charAt(a);
            if (ca == 'ㄱ' && c == 'ㅅ') return JONG.indexOf('ㄳ');
            if (ca == 'ㄴ') { if (c == 'ㅈ') return JONG.indexOf('ㄵ'); if (c == 'ㅎ') return JONG.indexOf('ㄶ'); }
            if (ca == 'ㄹ') { if (c == 'ㄱ') return JONG.indexOf('ㄺ'); if (c == 'ㅁ') return JONG.indexOf('ㄻ'); if (c == 'ㅂ') return JONG.indexOf('ㄼ'); if (c == 'ㅅ') return JONG.indexOf('ㄽ'); if (c == 'ㅌ') return JONG.indexOf('ㄾ'); if (c == 'ㅍ') return JONG.indexOf('ㄿ'); if (c == 'ㅎ') return JONG.indexOf('ㅀ'); }
            if (ca == 'ㅂ' && c == 'ㅅ') return JONG.indexOf('ㅄ');
            return -1;
        }
        // 겹받침을 나눈다: 위 16비트는 남는 받침의 JONG 인덱스, 아래 16비트는 떨어져 나가는 자음 글자
        private static int splitJong(int a) {
            char ca = JONG.charAt(a);
            // Jamo characters fit in 16 bits and the index sits above them, so every result is
            // positive and can be told apart from -1.
            if (ca == 'ㄳ') return (JONG.indexOf('ㄱ') << 16) | 'ㅅ';
            if (ca == 'ㅄ') return (JONG.indexOf('ㅂ') << 16) | 'ㅅ';
            if (ca == 'ㄵ') return (JONG.indexOf('ㄴ') << 16) | 'ㅈ';
            if (ca == 'ㄶ') return (JONG.indexOf('ㄴ') << 16) | 'ㅎ';
            if (ca == 'ㄺ') return (JONG.indexOf('ㄹ') << 16) | 'ㄱ';
            if (ca == 'ㄻ') return (JONG.indexOf('ㄹ') << 16) | 'ㅁ';
            if (ca == 'ㄼ') return (JONG.indexOf('ㄹ') << 16) | 'ㅂ';
            if (ca == 'ㄽ') return (JONG.indexOf('ㄹ') << 16) | 'ㅅ';
            if (ca == 'ㄾ') return (JONG.indexOf('ㄹ') << 16) | 'ㅌ';
            if (ca == 'ㄿ') return (JONG.indexOf('ㄹ') << 16) | 'ㅍ';
            if (ca == 'ㅀ') return (JONG.indexOf('ㄹ') << 16) | 'ㅎ';
            return -1;
        }
    }

    // 차 입력기의 편집 동작(검색/완료 등)을 엔터 키로 바꿔 키 리스너에 넘기는 EditText
    final class CarInputEditText extends CarRestrictedEditText implements CarEditable {
        /**
         * Kept because View has no getter for its key listener, and onEditorAction needs to call
         * it directly.
         */
        View.OnKeyListener keyListener;

        CarInputEditText(Context context) { super(context, null); }

        @Override public void setCarEditableListener(CarEditableListener l) {
            // The listener passed to the base class is built from l's onUpdateSelection method.
            super.setCarEditableListener(l::onUpdateSelection);
        }
        @Override public void setOnKeyListener(View.OnKeyListener l) { super.setOnKeyListener(l); this.keyListener = l; }

        @Override public void onEditorAction(int actionCode) {
            // Next, Done, Search, Send and Go are all turned into one Enter key press for the key
            // listener, and the car input session is then closed.
            if (keyListener != null && (actionCode == EditorInfo.IME_ACTION_NEXT || actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_SEARCH || actionCode == EditorInfo.IME_ACTION_SEND || actionCode == EditorInfo.IME_ACTION_GO)) {
                long now = SystemClock.uptimeMillis();
                keyListener.onKey(this, KeyEvent.KEYCODE_ENTER, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_EDITOR_ACTION));
                stopCarInput();
            } else { super.onEditorAction(actionCode); }
        }
    }

    // 엔진에서 목록을 받아 영상·재생목록·채널 줄로 바꿔 보여 준다
    void loadEngineList(String name, String engine, String[] args, JSONArray prefix) {
        // The sequence number and tab are captured so that a late answer is shown only if no newer
        // load started and the user is still on the same tab.
        final int mySeq = ++listSeq; final int viewTab = curTab;
        setList(new JSONArray(), name + " 불러오는 중…");
        pool.execute(() -> {
            // Prefix rows such as the back row go first. If the call fails, the list holds only
            // those rows, so the "could not load" message shows only when there is no prefix.
            JSONArray out = new JSONArray(); addAll(out, prefix);
            try {
                JSONObject r = new JSONObject(EngineHost.call(this, engine, args));
                JSONArray it = r.optJSONArray("items");
                if (it != null) {
                    for (int i = 0; i < it.length(); i++) {
                        JSONObject x = it.optJSONObject(i); if (x == null) continue;
                        String t = x.optString("t");
                        // Regular videos that are not shorts are kept as they are; playlists and
                        // channels become kind rows, which the click handler routes to openKind.
                        if ("v".equals(t) && !x.optBoolean("short")) out.put(x);
                        else if ("p".equals(t)) out.put(row("playlist", "📃 " + x.optString("name"), "재생목록 · " + x.optString("up") + (x.optLong("count") > 0 ? " · " + x.optLong("count") + "개" : ""), x.optString("url")).put("thumb", x.optString("thumb")));
                        else if ("c".equals(t)) out.put(row("channel", "👤 " + x.optString("name"), "채널", x.optString("url")).put("thumb", x.optString("thumb")));
                    }
                }
            } catch (Exception ignored) {}
            ui.post(() -> { if (mySeq == listSeq && curTab == viewTab) setList(out, name + "을(를) 못 불러왔어요."); });
        });
    }
    JSONArray backRow(int tabTo) {
        // The back row stores the tab to return to, which openKind passes to selectTab.
        JSONArray r = new JSONArray(); try { r.put(row("back", "◀ 뒤로", "", "").put("tab", tabTo)); } catch (Exception ignored) {} return r;
    }

    void showNewTab(int i) {
        PlaybackService ps = PlaybackService.I;
        final int viewTab = i;
        // Incrementing here cancels any list load that is still running for an earlier tab.
        int mySeq = ++listSeq; 
        
        // ── 홈: 분류 줄 + 추천 (추천이 없으면 인기 영상을 불러와 붙인다) ──
        if (i == 6) {
            JSONArray out = new JSONArray();
            out.put(row("kiosk", "🔥 인기 급상승", "갈래", "Trending"));
            out.put(row("kiosk", "🎵 음악", "갈래", "trending_music"));
            out.put(row("kiosk", "🎮 게임", "갈래", "trending_gaming"));
            out.put(row("kiosk", "🎬 영화 · TV", "갈래", "trending_movies_and_shows"));
            JSONArray recs = CarLib.get(this, "recs");
            addAll(out, recs);
            // With no saved recommendations, the category rows show at once and popular videos are
            // added once they arrive, if the same tab and sequence are still current.
            if (recs.length() == 0) {
                setList(out, "");
                pool.execute(() -> {
                    JSONArray more = ps != null && ps.auto != null ? ps.auto.topVideos() : new JSONArray();
                    JSONArray all = new JSONArray(); addAll(all, out); addAll(all, more);
                    ui.post(() -> { if (mySeq == listSeq && curTab == viewTab) setList(all, ""); });
                });
            } else setList(out, "");
            return;
        }
        
        // ── 구독: 저장된 피드를 보여 주고, 없거나 6시간이 지났으면 새로 받는다 ──
        if (i == 7) {
            JSONArray subs = CarLib.get(this, "subs");
            JSONArray out = new JSONArray();
            if (subs.length() > 0) out.put(row("subList", "👥 구독 채널 " + subs.length() + "개 보기", "채널을 골라 영상 보기", ""));
            JSONArray feed = CarLib.get(this, "feed"); addAll(out, feed);
            // The feed counts as stale after 6 hours, that is 21 600 000 ms since it was last
            // stored.
            boolean stale = System.currentTimeMillis() - CarLib.at(this, "feed") > 6 * 3600_000L;
            // Without subscriptions the method stops here and never fetches a feed.
            if (subs.length() == 0) { setList(out, "구독한 채널이 없어요. 폰 튜브 앱 구독 탭에서 구독하면 여기에도 나와요."); return; }
            setList(out, "");
            // The cached feed is shown first and refreshed in the background when it is empty or
            // stale.
            if (feed.length() == 0 || stale) refreshFeed(subs);
            return;
        }

        // ── 보관함: 받아 둔 영상 + 시청 기록 ──
        if (i == 8) {
            JSONArray out = new JSONArray();
            try {
                JSONArray dl = DownloadService.list(this);
                int dn = 0;
                // Walks the download list from its end, so the last entries come first. Only
                // finished entries with a file address are shown.
                for (int k = dl.length() - 1; k >= 0; k--) {
                    JSONObject d = dl.optJSONObject(k);
                    if (d == null || !"done".equals(d.optString("state")) || d.optString("uri").isEmpty()) continue;
                    // The header is added once, just before the first finished download.
                    if (dn++ == 0) out.put(row("hdr", "⬇ 받아 둔 영상", "인터넷 없이도 볼 수 있어요", ""));
                    out.put(row("dl", d.optString("name"), d.optString("up") + ("audio".equals(d.optString("kind")) ? " · 소리만" : ""), "").put("id", d.optString("id")).put("thumb", d.optString("thumb")));
                }
            } catch (Exception ignored) {}
            JSONArray hist = CarLib.history(this);
            if (hist.length() > 0) out.put(row("hdr", "🕘 시청 기록", "보던 곳부터 이어서 틀어요", ""));
            addAll(out, hist);
            setList(out, "아직 본 영상이 없어요.");
            return;
        }

        // ── 지금 영상: 채널, 구간, 관련 영상 ──
        if (i == 9) {
            JSONObject cur = ps != null ? ps.current : null;
            if (cur == null) { setList(new JSONArray(), "지금 튼 영상이 없어요."); return; }
            JSONArray out = new JSONArray();
            if (!cur.optString("upUrl").isEmpty()) {
                try {
                    out.put(row("channel", "👤 " + cur.optString("up", "채널") + " 채널 들어가기", "이 채널의 영상", cur.optString("upUrl")).put("thumb", cur.optString("upAvatar")));
                } catch (Exception ignored) {}
            }
            
            JSONArray ch = cur.optJSONArray("chapters");
            if (ch != null && ch.length() > 0) {
                out.put(row("hdr", "⏱ 구간 (" + ch.length() + "개)", "누르면 그 자리로 건너뛰어요", ""));
                for (int k = 0; k < ch.length(); k++) {
                    JSONObject c = ch.optJSONObject(k); if (c == null) continue;
                    // Chapter times are in seconds: they are shown through fmtTime(t * 1000), and
                    // the row stores t for openKind to seek with.
                    try { out.put(row("chapter", fmtTime(c.optLong("t") * 1000) + "  " + c.optString("title"), "구간 " + (k + 1), "").put("t", c.optLong("t"))); } catch (Exception ignored) {}
                }
            }
            JSONArray rel = cur.optJSONArray("related");
            if (rel != null && rel.length() > 0) {
                out.put(row("hdr", "⏭ 다음에 볼 영상", "", ""));
                for (int k = 0; k < rel.length(); k++) {
                    JSONObject x = rel.optJSONObject(k); if (x == null) continue;
                    String t = x.optString("t");
                    // Related videos that are not shorts are added as they are, and related
                    // playlists become playlist rows; anything else is skipped.
                    if ("v".equals(t) && !x.optBoolean("short")) out.put(x);
                    else if ("p".equals(t)) try { out.put(row("playlist", "📃 " + x.optString("name"), "재생목록 · " + x.optString("up"), x.optString("url")).put("thumb", x.optString("thumb"))); } catch (Exception ignored) {}
                }
            }
            setList(out, "");
        }
    }

    // 구독 채널(최대 40개)마다 최신 영상 10개씩 받아 최신순 100개를 피드로 저장한다
    void refreshFeed(JSONArray subs) {
        // The current sequence is captured without incrementing it, so the answer is dropped only
        // if the user starts another load while the feed is fetched.
        final int mySeq = listSeq;
        pool.execute(() -> {
            List<JSONObject> all = Collections.synchronizedList(new ArrayList<JSONObject>());
            // At most 40 channels and 10 items per channel are fetched, one channel after another
            // on one pool thread. A failing channel is skipped.
            for (int i = 0; i < subs.length() && i < 40; i++) {
                JSONObject c = subs.optJSONObject(i); if (c == null) continue;
                try {
                    JSONObject r = new JSONObject(EngineHost.call(this, "feed", new String[]{ c.optString("url") }));
                    JSONArray it = r.optJSONArray("items");
                    if (it != null) {
                        for (int k = 0; k < it.length() && k < 10; k++) {
                            JSONObject x = it.optJSONObject(k);
                            if (x != null && "v".equals(x.optString("t")) && !x.optBoolean("short")) {
                                // An item with no uploader gets the channel's name.
                                if (x.optString("up").isEmpty()) x.put("up", c.optString("name"));
                                all.add(x);
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
            // Sorted newest first by ts. Items without ts count as 0 and end up last, and only the
            // first 100 are kept.
            all.sort((p1, p2) -> Long.compare(p2.optLong("ts"), p1.optLong("ts")));
            final JSONArray out = new JSONArray();
            for (JSONObject v : all) { if (out.length() >= 100) break; out.put(v); }
            if (out.length() > 0) CarLib.put(this, "feed", out.toString());
            // The tab is redrawn from the stored feed only if the fetch found something and the
            // user is still on the subscription tab.
            ui.post(() -> { if (mySeq == listSeq && curTab == 7 && out.length() > 0) showNewTab(7); });
        });
    }

    void openKind(JSONObject o) {
        String kind = o.optString("kind"); String url = o.optString("url");
        int fromTab = curTab;
        // A back row returns to the tab saved in it, or to the current tab if none was saved.
        if ("back".equals(kind)) { selectTab(o.optInt("tab", curTab)); return; }

        if ("kiosk".equals(kind)) { loadEngineList(o.optString("name"), "kiosk", new String[]{ url }, backRow(fromTab)); return; }
        // The emoji prefix added when the row was built is removed before the name is used in the
        // loading message.
        if ("playlist".equals(kind)) { loadEngineList(o.optString("name").replace("📃 ", ""), "playlist", new String[]{ url }, backRow(fromTab)); return; }
        if ("channel".equals(kind)) { loadEngineList(o.optString("name").replace("👤 ", ""), "channel", new String[]{ url }, backRow(fromTab)); return; }

        // 구독 채널 전체 목록 나열
        if ("subList".equals(kind)) {
            JSONArray subs = CarLib.get(this, "subs"); JSONArray out = backRow(fromTab);
            for (int i = 0; i < subs.length(); i++) { JSONObject c = subs.optJSONObject(i); if (c != null) try { out.put(row("channel", "👤 " + c.optString("name"), "구독 채널", c.optString("url")).put("thumb", c.optString("avatar"))); } catch (Exception ignored) {} }
            setList(out, "");
            return;
        }

        // 받아 둔 영상은 기기에 저장된 파일로 재생
        if ("dl".equals(kind)) {
            PlaybackService ps = PlaybackService.I; if (ps == null) return;
            JSONObject d = DownloadService.find(DownloadService.list(this), o.optString("id"));
            if (d == null || d.optString("uri").isEmpty()) return;
            try {
                if (streamActive) closeStreamPlayer();
                // The download record is copied through its JSON text, so adding localUri leaves
                // the stored record unchanged.
                JSONObject item = new JSONObject(d.toString()); item.put("localUri", d.optString("uri"));   
                ps.load(item, maxQualityH, 0); showDrawer(false); showHud(true);
            } catch (Exception ignored) {}
            return;
        }

        // 구간으로 건너뛰기
        if ("chapter".equals(kind)) {
            PlaybackService ps = PlaybackService.I;
            // Chapter rows hold seconds, so t is multiplied by 1000 for the seek.
            if (ps != null && ps.player != null) { ps.player.seekTo(o.optLong("t") * 1000L); showDrawer(false); showHud(true); }
        }
    }

    // 목록의 영상들만 모아 큐로 틀고, 보던 곳이 있으면 기억해 둔다
    void playVideoAt(int pos) {
        // Only plain video rows go into the queue, and the clicked position is mapped to an index
        // in it. For a list of back, header, A, B, clicking position 3 queues A and B and starts
        // at index 1.
        JSONArray v = new JSONArray(); int idx = 0;
        for (int i = 0; i < listItems.length(); i++) {
            JSONObject o = listItems.optJSONObject(i);
            if (o != null && !o.has("kind") && !o.optBoolean("isStream") && !o.optString("url").isEmpty()) {
                if (i == pos) idx = v.length();
                v.put(o);
            }
        }
        if (v.length() == 0) return;
        String tUrl = v.optJSONObject(idx).optString("url");
        // resumeUrl is set to the video id only when a saved position greater than 0 exists;
        // otherwise it is empty and no jump happens.
        resumeUrl = (resumeMs = CarLib.resumeAt(this, tUrl)) > 0 ? CarLib.vid(tUrl) : "";
        playFromList(v, idx);
    }

    void resumeTick() {
        PlaybackService ps = PlaybackService.I;
        if (ps == null || ps.player == null || ps.current == null || streamActive) return;
        String vid = CarLib.vid(ps.current.optString("url"));
        // 재생 준비가 끝나면 보던 곳으로 한 번 건너뛴다
        if (!resumeUrl.isEmpty() && resumeUrl.equals(vid) && ps.player.getPlaybackState() == Player.STATE_READY) {
            // Jumps only when playback is more than 3 s before the saved point. With 120 000
            // saved, position 0 jumps and position 119 000 does not. Either way resumeUrl is
            // cleared, so this runs once.
            if (ps.player.getCurrentPosition() < resumeMs - 3000) {
                ps.player.seekTo(resumeMs);
                if (subV != null) subV.setText("▶ 보던 곳(" + fmtTime(resumeMs) + ")부터 이어서 틀어요");
                showHud(true);
            }
            resumeUrl = "";
        }
        // 5초마다 보던 위치 저장 (로컬 파일·소리만·음악은 제외, 쇼츠는 저장)
        long now = System.currentTimeMillis();
        if (now - posSavedAt > 5000 && ps.player.isPlaying()) {
            // Local files, audio-only playback and music that is not a short return before
            // posSavedAt is updated, so the check runs again on the next tick.
            if (!ps.current.optString("localUri").isEmpty() || ps.audioOnly || (ps.music && !ps.shorts)) return;
            posSavedAt = now;
            CarLib.savePos(this, ps.current, ps.player.getCurrentPosition(), ps.player.getDuration());
        }
    }

    /**
     * 목록을 바꾸고, 비어 있으면 안내 문구를 보여 준다.
     */
    void setList(JSONArray items, String emptyMsg) {
        // A null array becomes an empty one. The list and the empty message are never visible at
        // the same time.
        listItems = items == null ? new JSONArray() : items;
        if (listItems.length() == 0) { emptyV.setText(emptyMsg); emptyV.setVisibility(View.VISIBLE); listV.setVisibility(View.GONE); }
        else { emptyV.setVisibility(View.GONE); listV.setVisibility(View.VISIBLE); }
        adapter.notifyDataSetChanged();
    }

    void playFromList(JSONArray list, int startIdx) {
        if (streamActive) closeStreamPlayer();
        PlaybackService ps = PlaybackService.I; if (ps == null) return;
        // Clearing upgradedUrl gives the new item a fresh count of video reload tries in
        // ensureAttached.
        upgradedUrl = ""; ps.playQueue(list, startIdx, true, false, true); showHud(true);
    }

    // ─── 재생 조작 ───

    void togglePlay() {
        PlaybackService ps = PlaybackService.I; if (ps == null || ps.player == null) return;
        // With no current item, the play button opens the drawer instead of toggling playback.
        if (ps.current == null) { showDrawer(true); return; }   
        // An ended video (the button shows play) starts again from its beginning.
        if (ps.player.getPlaybackState() == Player.STATE_ENDED) { ps.player.seekTo(0); ps.player.setPlayWhenReady(true); }
        else ps.player.setPlayWhenReady(!ps.player.getPlayWhenReady());
        updateUi();
    }

    void seekBy(long delta) {
        PlaybackService ps = PlaybackService.I; if (ps == null || ps.player == null) return;
        long d = ps.player.getDuration(); long safe = Math.max(0, ps.player.getCurrentPosition() + delta);
        // Keeps the target between 0 and 500 ms before the end. For 60 000 ms at 55 000, +10 000
        // goes to 59 500. With an unknown duration only the lower bound applies.
        long t = d > 0 ? Math.min(d - 500, safe) : safe; ps.player.seekTo(t);
        updateProgress();
        updateSubtitleOverlay();
    }

    void prevTrack() {
        PlaybackService ps = PlaybackService.I;
        if (ps == null || ps.player == null) return;
        // Music goes to the previous track; a video restarts from 0.
        if (ps.music) ps.prev(); else ps.player.seekTo(0);
    }

    // 음악이면 다음 곡, 영상이면 관련 영상 중 첫 영상부터 큐로 튼다
    void nextTrack() {
        PlaybackService ps = PlaybackService.I;
        if (ps == null || ps.player == null) return;
        if (ps.music) { ps.next(); return; }
        JSONObject cur = ps.current;
        if (cur == null) return;
        JSONArray rel = cur.optJSONArray("related");
        if (rel != null) {
            for (int i = 0; i < rel.length(); i++) {
                JSONObject r = rel.optJSONObject(i);
                if (r != null && "v".equals(r.optString("t")) && !r.optString("url").isEmpty()) {
                    // The whole related list is queued, starting at the first entry that is a
                    // video with an address.
                    ps.playQueue(rel, i, true, false, true); return;
                }
            }
        }
    }

    void updateUi() {
        PlaybackService ps = PlaybackService.I;
        if (ps == null || ps.player == null) return;
        updateCcBtnStyle();
        JSONObject cur = ps.current;
        if (cur != null) {
            titleV.setText(cur.optString("name", "튜브 영상"));
            String up = cur.optString("up", "");
            String qText = (ps.currentQuality != null && !ps.currentQuality.isEmpty()) ? " · " + ps.currentQuality : "";
            float speed = ps.player.getPlaybackParameters().speed;
            String speedText = (Math.abs(speed - 1.0f) > 0.05f) ? " · " + speed + "x" : "";
            subV.setText(up + qText + speedText);
            loadingV.setVisibility(View.GONE);
        } else {
            // 자동 재생을 기다리는 중이거나 큐가 있으면 '영상 없음' 안내를 띄우지 않는다
            if (!ps.autoPending && ps.queue.length() == 0) loadingV.setVisibility(View.VISIBLE);
            else loadingV.setVisibility(View.GONE);
        }
        int st = ps.player.getPlaybackState();
        // The spinner also shows while an automatic play is pending, before any buffering starts.
        spin.setVisibility((st == Player.STATE_BUFFERING || ps.autoPending) ? View.VISIBLE : View.GONE);
        // A player that has ended shows play even though playWhenReady is still true.
        playBtn.setText(ps.player.getPlayWhenReady() && st != Player.STATE_ENDED ? "⏸" : "▶");
        updateProgress();
    }

    void updateProgress() {
        PlaybackService ps = PlaybackService.I; if (ps == null || ps.player == null || draggingSeek) return;
        long pos = Math.max(0, ps.player.getCurrentPosition()); long dur = ps.player.getDuration();
        timeCurV.setText(fmtTime(pos));
        // Position is mapped into 0..1000: 30 000 of 120 000 ms gives 250, and the value is capped
        // at 1000 if the position passes the duration.
        if (dur > 0) { timeDurV.setText(fmtTime(dur)); seek.setProgress((int) Math.min(1000, pos * 1000 / dur)); }
        else { timeDurV.setText("0:00"); seek.setProgress(0); }
    }

    static String fmtTime(long ms) {
        // Hours appear only when needed: 3 725 000 ms gives 1:02:05, 65 000 gives 1:05, and a
        // negative value gives 0:00.
        long s = Math.max(0, ms / 1000); long h = s / 3600, m = (s % 3600) / 60, r = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, r) : String.format(Locale.US, "%d:%02d", m, r);
    }

    // 드로어 목록 어댑터: 썸네일 + 제목 + 부제
    final class ItemAdapter extends BaseAdapter {
        @Override public int getCount() { return listItems.length(); }

        @Override public JSONObject getItem(int pos) { return listItems.optJSONObject(pos); }

        @Override public View getView(int pos, View convertView, ViewGroup parent) {
            LinearLayout rowView; ImageView thumb; TextView title, sub;
            // A recycled row is found by child position: thumbnail at 0, then an info column
            // holding the title and the subtitle line.
            if (convertView instanceof LinearLayout) {
                rowView = (LinearLayout) convertView;
                thumb = (ImageView) rowView.getChildAt(0);
                LinearLayout info = (LinearLayout) rowView.getChildAt(1);
                title = (TextView) info.getChildAt(0);
                sub = (TextView) info.getChildAt(1);
            } else {
                rowView = new LinearLayout(CarVideoActivity.this);
                rowView.setOrientation(LinearLayout.HORIZONTAL); rowView.setGravity(Gravity.CENTER_VERTICAL);
                rowView.setPadding(dp(8), dp(8), dp(8), dp(8));
                thumb = new ImageView(CarVideoActivity.this);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.setBackgroundColor(0xFF2A2A2A);
                rowView.addView(thumb, new LinearLayout.LayoutParams(dp(112), dp(63)));
                LinearLayout info = new LinearLayout(CarVideoActivity.this);
                info.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                ip.leftMargin = dp(12);
                title = new TextView(CarVideoActivity.this);
                title.setTextColor(Color.WHITE); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                title.setTypeface(Typeface.DEFAULT_BOLD); title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                sub = new TextView(CarVideoActivity.this);
                sub.setTextColor(0xFFAAAAAA); sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END);
                info.addView(title); info.addView(sub);
                rowView.addView(info, ip);
            }
            JSONObject item = getItem(pos);
            if (item != null) {
                title.setText(item.optString("name", ""));
                long dur = item.optLong("dur", 0);
                String up = item.optString("up", "");
                long resume = item.optLong("resume", 0);
                // dur is multiplied by 1000 before formatting, so rows carry it in seconds; resume
                // is formatted as it is.
                sub.setText((dur > 0 ? up + " · " + fmtTime(dur * 1000) : up)
                        + (resume > 0 ? " · ▶ " + fmtTime(resume) + "까지 봄" : ""));
                // Header rows get a yellow title and no thumbnail.
                boolean hdr = "hdr".equals(item.optString("kind"));
                title.setTextColor(hdr ? 0xFFFFC107 : Color.WHITE);
                thumb.setVisibility(hdr ? View.GONE : View.VISIBLE);
                String url = item.optString("thumb", "");
                // The tag records which address this image view should show, so a late download
                // can tell whether the row was reused.
                thumb.setTag(url);
                Bitmap bm = url.isEmpty() ? null : thumbs.get(url);
                if (bm != null) {
                    thumb.setImageBitmap(bm);
                    return rowView;
                }
                // The old image is cleared first so a recycled row does not show the previous
                // row's picture while loading.
                thumb.setImageDrawable(null);
                if (!url.isEmpty()) {
                    ImageView target = thumb;
                    // 썸네일을 받아 캐시에 넣고, 그 사이 줄이 재사용되지 않았으면 표시한다
                    pool.execute(() -> {
                        try {
                            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                            conn.setConnectTimeout(6000);
                            conn.setReadTimeout(8000);
                            Bitmap b;
                            try (InputStream in = conn.getInputStream()) {
                                b = BitmapFactory.decodeStream(in);
                            }
                            if (b != null) {
                                thumbs.put(url, b);
                                ui.post(() -> { if (url.equals(target.getTag())) target.setImageBitmap(b); });
                            }
                        } catch (Throwable ignored) {}
                    });
                }
            }
            return rowView;
        }

        @Override public long getItemId(int pos) { return pos; }
    }

    // 스트리밍 페이지에서 부르는 "TubeApp" 자바스크립트 브리지
    final class CarStreamBridge {
        @JavascriptInterface public String engine(String name, String argsJson) {
            // Only the "search" engine is exposed to the page; every other name gets an error
            // JSON.
            if (!"search".equals(name)) return "{\"error\":\"search 만 돼요\"}";
            try {
                JSONArray arr = new JSONArray(argsJson);
                int n = arr.length();
                String[] args = new String[n];
                for (int i = 0; i < n; i++) args[i] = arr.optString(i);
                return EngineHost.call(CarVideoActivity.this, name, args);
            } catch (Exception e) {
                // The exception message is quoted so the error reply is still valid JSON.
                return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
        }

        // 유튜브 주소만 받아 스트리밍 화면을 닫고 플레이어로 튼다
        @JavascriptInterface public void watch(String url) {
            if (url != null && url.matches("https://(www\\.|m\\.)?youtube\\.com/.*|https://youtu\\.be/.*")) {
                ui.post(() -> {
                    closeStreamPlayer();
                    PlaybackService ps = PlaybackService.I;
                    if (ps != null) {
                        try {
                            ps.playQueue(new JSONArray().put(new JSONObject().put("url", url).put("name", "유튜브 영상")), 0, true, false, true);
                        } catch (Exception ignored) {}
                    }
                });
            }
        }

        @JavascriptInterface public void openCarKbd(String text) {
            // A null value from the page opens the keyboard with empty text for the page input
            // target.
            ui.post(() -> showInAppKeyboard(true, 1, text == null ? "" : text));
        }

        // 차 화면에서는 외부 열기와 PIP를 하지 않는다
        @JavascriptInterface public void openExternal(String url) {}

        /**
         * Left empty so the page's call has nothing to do on the car screen.
         */
        @JavascriptInterface public void pip() {}
    }
}
