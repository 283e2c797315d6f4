/*
 * Runs a car-host app that puts playback controls on a navigation template and draws the player's
 * video onto the surface the host provides. Each session starts PlaybackService and opens
 * VideoPlayerScreen. From there the user can push BrowseScreen or VideoSearchScreen; these hand a
 * JSON list and an index to PlaybackService.playQueue and then pop back to the root. Every screen
 * reaches the player through the static PlaybackService.I, which may be null. List screens fetch
 * data on their own single background thread and post the results to the main thread before
 * calling invalidate(). While it is started, VideoPlayerScreen keeps a one-second tick that
 * reattaches the surface; leaving the screen, or losing CarLink, tears video down.
 */
package com.velsatia.tube;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.car.app.AppManager;
import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.SectionedItemList;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.validation.HostValidator;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.media3.common.Player;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 자동차 화면에서 영상 재생을 제어하는 Car App 서비스.
 * 내비게이션 템플릿 위에 재생 컨트롤과 목록·검색 화면을 제공합니다.
 */
public class CarNavVideoService extends CarAppService {

    @Override
    public HostValidator createHostValidator() {
        // Debuggable builds accept any host. Release builds accept only the hosts listed in the
        // allowlist array resource.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public Session onCreateSession(SessionInfo sessionInfo) {
        return new Session() {
            @Override
            public Screen onCreateScreen(Intent intent) {
                // 재생 서비스를 먼저 띄웁니다.
                try {
                    // A failure to start the service is swallowed so the player screen still
                    // appears. Until the service exists, PlaybackService.I is null and every
                    // handler below returns early.
                    getCarContext().startService(new Intent(getCarContext(), PlaybackService.class));
                } catch (Throwable ignored) {}
                return new VideoPlayerScreen(getCarContext());
            }
        };
    }

    /** 자동차(Android Auto)에서 영상을 검색하는 화면. */
    static final class VideoSearchScreen extends Screen {
        /**
         * One thread per screen, so searches run one after another in submission order. It is shut
         * down when the screen's lifecycle is destroyed.
         */
        final ExecutorService pool = Executors.newSingleThreadExecutor();
        final Handler ui = new Handler(Looper.getMainLooper());
        JSONArray results = new JSONArray();
        boolean searching = false;
        /**
         * The last submitted trimmed query. It is used to drop repeats, so submitting " cats "
         * right after "cats" does nothing.
         */
        String lastQ = "";

        VideoSearchScreen(CarContext ctx) {
            super(ctx);
            // The search thread ends with the screen.
            getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override public void onDestroy(LifecycleOwner owner) { pool.shutdown(); }
            });
        }

        void runSearch(String text) {
            String q = text == null ? "" : text.trim();
            // Empty or whitespace-only input is ignored. Otherwise the loading state is drawn at
            // once, before the background search returns.
            if (q.isEmpty() || q.equals(lastQ)) return;
            lastQ = q; searching = true; invalidate();
            pool.execute(() -> {
                PlaybackService s = PlaybackService.I;
                // With no service or no auto helper, the result is an empty array, so the screen
                // ends on the no-results message rather than staying in loading.
                final JSONArray r = s != null && s.auto != null ? s.auto.searchVideos(q) : new JSONArray();
                // Fields are written only on the main thread, the same thread on which
                // onGetTemplate reads them.
                ui.post(() -> { results = r; searching = false; invalidate(); });
            });
        }

        @Override
        public Template onGetTemplate() {
            SearchTemplate.Builder b = new SearchTemplate.Builder(new SearchTemplate.SearchCallback() {
                @Override public void onSearchSubmitted(String searchText) { runSearch(searchText); }
                // Typing never searches; only onSearchSubmitted triggers runSearch.
                @Override public void onSearchTextChanged(String searchText) { /* 제출 시에만 검색 */ }
            })
                    .setHeaderAction(Action.BACK)
                    .setSearchHint("유튜브 영상·노래 검색…")
                    .setShowKeyboardByDefault(true);
            // While a search is pending, the template shows a spinner and no list.
            if (searching) {
                b.setLoading(true);
            } else {
                ItemList.Builder list = new ItemList.Builder();
                // At most 20 result rows are shown, even if the search returns more.
                for (int i = 0; i < results.length() && i < 20; i++) {
                    JSONObject o = results.optJSONObject(i);
                    if (o == null) continue;
                    // A final copy of i, so each row's click lambda captures its own index.
                    final int idx = i;
                    list.addItem(new Row.Builder()
                            .setTitle(o.optString("name", "영상"))
                            .addText(o.optString("up", ""))
                            .setOnClickListener(() -> {
                                PlaybackService s = PlaybackService.I;
                                // Starts the queue at the tapped position. popToRoot then returns
                                // to VideoPlayerScreen, the session's first screen.
                                if (s != null) s.playQueue(results, idx, true, false, true);
                                getScreenManager().popToRoot();
                            })
                            .build());
                }
                // The message appears only after a completed query found nothing. Before the first
                // search, the list is simply empty.
                if (!lastQ.isEmpty() && results.length() == 0) {
                    list.setNoItemsMessage("'" + lastQ + "' 검색 결과가 없어요.");
                }
                b.setItemList(list.build());
            }
            return b.build();
        }
    }

    /** 자동차(Android Auto)에서 틀 유튜브 영상을 고르는 화면(최근 본 영상, 인기 영상). */
    static final class BrowseScreen extends Screen {
        /**
         * A background thread used only to load the popular list when no cached copy exists. It is
         * shut down on destroy.
         */
        final ExecutorService pool = Executors.newSingleThreadExecutor();
        final Handler ui = new Handler(Looper.getMainLooper());
        JSONArray topVids = new JSONArray();
        boolean loadingTop = false;

        BrowseScreen(CarContext ctx) {
            super(ctx);
            // The list thread ends with the screen.
            getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override public void onDestroy(LifecycleOwner owner) { pool.shutdown(); }
            });
            PlaybackService s = PlaybackService.I;
            // Reuses the auto helper's non-empty vtop array directly. Otherwise it shows loading
            // and calls topVideos() off the main thread.
            if (s != null && s.auto != null && s.auto.vtop.length() > 0) {
                topVids = s.auto.vtop;
            } else {
                loadingTop = true;
                pool.execute(() -> {
                    PlaybackService s2 = PlaybackService.I;
                    final JSONArray t = s2 != null && s2.auto != null ? s2.auto.topVideos() : new JSONArray();
                    // Posted back to the main thread so topVids and loadingTop change on the same
                    // thread that builds the template.
                    ui.post(() -> { topVids = t; loadingTop = false; invalidate(); });
                });
            }
        }

        @Override
        public Template onGetTemplate() {
            ListTemplate.Builder b = new ListTemplate.Builder()
                    .setTitle("튜브 영상 고르기")
                    .setHeaderAction(Action.BACK)
                    .setActionStrip(new ActionStrip.Builder()
                            .addAction(new Action.Builder()
                                    .setTitle("\uD83D\uDD0D 영상 검색")
                                    .setOnClickListener(() -> getScreenManager().push(new VideoSearchScreen(getCarContext())))
                                    .build())
                            .build());
            // 1) 최근 본 영상 · 들은 곡
            JSONArray hist = AutoLib.videoHist(getCarContext());
            // History is read fresh on every redraw and capped at 15 rows. The popular section
            // below is capped at 20.
            if (hist.length() > 0) {
                ItemList.Builder hb = new ItemList.Builder();
                for (int i = 0; i < hist.length() && i < 15; i++) {
                    JSONObject o = hist.optJSONObject(i);
                    if (o == null) continue;
                    final int idx = i;
                    hb.addItem(new Row.Builder()
                            .setTitle(o.optString("name", "영상"))
                            .addText(o.optString("up", ""))
                            .setOnClickListener(() -> playAndPop(hist, idx))
                            .build());
                }
                // Each non-empty list becomes its own titled section, so history and popular
                // videos can both appear.
                b.addSectionedList(SectionedItemList.create(hb.build(), "\uD83C\uDFAC 최근 본 영상 · 들은 곡"));
            }
            // 2) 인기 영상
            if (topVids.length() > 0) {
                ItemList.Builder vb = new ItemList.Builder();
                for (int i = 0; i < topVids.length() && i < 20; i++) {
                    JSONObject o = topVids.optJSONObject(i);
                    if (o == null) continue;
                    final int idx = i;
                    vb.addItem(new Row.Builder()
                            .setTitle(o.optString("name", "영상"))
                            .addText(o.optString("up", ""))
                            .setOnClickListener(() -> playAndPop(topVids, idx))
                            .build());
                }
                b.addSectionedList(SectionedItemList.create(vb.build(), "\uD83D\uDD25 인기 영상"));
            } else if (hist.length() == 0) {
                if (loadingTop) {
                    b.setLoading(true);
                } else {
                    b.setSingleList(new ItemList.Builder()
                            .setNoItemsMessage("목록이 비어 있어요. 오른쪽 위 「\uD83D\uDD0D 영상 검색」을 눌러 찾아 보세요.")
                            .build());
                }
            }
            return b.build();
        }

        /**
         * Shared by both sections: it plays the given list from idx, then returns to the player
         * screen. With no service it still pops back.
         */
        void playAndPop(JSONArray list, int idx) {
            PlaybackService s = PlaybackService.I;
            if (s != null) s.playQueue(list, idx, true, false, true);
            getScreenManager().popToRoot();
        }
    }

    /**
     * 자동차 화면의 Surface에 영상을 그리고 재생 컨트롤을 보여 주는 화면.
     */
    static final class VideoPlayerScreen extends Screen implements SurfaceCallback {
        /**
         * Main-thread handler that runs the once-per-second tick.
         */
        final Handler ui = new Handler(Looper.getMainLooper());
        String upgradedUrl = "";
        Surface activeSurface;              // 호스트가 제공하는 Surface
        PlaybackService attachedPs;         // 리스너가 붙어 있는 재생 서비스
        /**
         * The play state last drawn. The listener compares against it so a redraw happens only on
         * a real change.
         */
        boolean lastPlaying = false;

        final Player.Listener playerListener = new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Example: if the drawn state is paused and the player reports isPlaying=true,
                // lastPlaying becomes true and the template rebuilds. A second true event then
                // does nothing.
                if (isPlaying != lastPlaying) { lastPlaying = isPlaying; invalidate(); }
            }
            // Every state change redraws, because STATE_ENDED changes the play/pause label in
            // onGetTemplate.
            @Override public void onPlaybackStateChanged(int state) { invalidate(); }
        };

        /**
         * Reschedules itself 1000 ms later only while CarLink stays connected. The early return is
         * the only thing that ends the loop apart from onStop.
         */
        final Runnable tick = new Runnable() {
            @Override public void run() {
                // 자동차 화면에 있는 동안 연결 신호를 보냅니다.
                CarLink.beat(getCarContext());
                // CarLink 가 끊겼으면(자동차 화면 이탈) Auto 영상을 완전히 끕니다.
                if (!CarLink.connected) {
                    PlaybackService.carVideoActive = false;
                    detachSurface();
                    if (PlaybackService.onCarVideoStop != null) PlaybackService.onCarVideoStop.run();
                    return; // 이 틱 중단(다음 틱 없음)
                }
                ensureAttached();
                ui.postDelayed(this, 1000L);
            }
        };

        VideoPlayerScreen(CarContext ctx) {
            super(ctx);
            // Registers this screen for surface events. If that fails the error is ignored:
            // playback controls still work, but no surface arrives to draw video on.
            try { ctx.getCarService(AppManager.class).setSurfaceCallback(this); } catch (Throwable ignored) {}
            getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override public void onStart(LifecycleOwner owner) {
                    // 자동차에서 컨트롤을 보고 있을 때는 영상을 재생합니다.
                    PlaybackService.carBeat();
                    ensureAttached();
                    // Removing first keeps a repeated onStart from starting a second tick chain
                    // that would double the beat rate.
                    ui.removeCallbacks(tick);
                    ui.post(tick);
                }
                @Override public void onStop(LifecycleOwner owner) {
                    // 컨트롤 화면을 벗어나면 Auto 영상을 완전히 끕니다.
                    PlaybackService.carVideoActive = false;
                    ui.removeCallbacks(tick);
                    detachSurface();
                    if (PlaybackService.onCarVideoStop != null) PlaybackService.onCarVideoStop.run();
                }
            });
        }

        @Override public void onSurfaceAvailable(SurfaceContainer container) {
            Surface s = container.getSurface();
            // A null or invalid surface is ignored and any earlier activeSurface is kept.
            if (s == null || !s.isValid()) return;
            activeSurface = s;
            PlaybackService.carBeat();
            ensureAttached();
        }

        @Override public void onSurfaceDestroyed(SurfaceContainer container) {
            detachSurface();
        }

        /**
         * Taps on the map area act like the play button: they toggle playWhenReady, or open
         * BrowseScreen when nothing is loaded.
         */
        @Override public void onClick(float x, float y) {
            PlaybackService s = PlaybackService.I;
            if (s == null || s.player == null) return;
            if (s.current == null) { getScreenManager().push(new BrowseScreen(getCarContext())); return; }
            s.player.setPlayWhenReady(!s.player.getPlayWhenReady());
            invalidate();
        }

        /** 플레이어에 Surface를 부착하고, 오디오 전용 재생이면 720p 영상으로 다시 불러옵니다. */
        void ensureAttached() {
            PlaybackService s = PlaybackService.I;
            if (s == null || s.player == null) return;
            // 자동차 화면에 있는 동안 떠 있는 창은 모두 내린다.
            FloatWin.hide();
            if (TvFill.showing()) TvFill.hide(null);   // TV 창도 접어 화면 점유 해제
            // 1) 플레이어 리스너 등록(서비스가 바뀌었으면 이전 서비스에서 떼어 냄)
            if (attachedPs != s) {
                try { if (attachedPs != null && attachedPs.player != null) attachedPs.player.removeListener(playerListener); } catch (Throwable ignored) {}
                attachedPs = s;
                s.player.addListener(playerListener);
            }
            // 2) 현재 Surface를 같은 플레이어에 부착 → 이 화면에 그려짐
            if (activeSurface != null && activeSurface.isValid()) {
                s.player.setVideoSurface(activeSurface);
                s.videoEnabled(true);
            }
            // 3) 오디오 전용으로 재생 중이면 현재 위치에서 영상으로 다시 불러옵니다.
            if (s.current != null && s.audioOnly) {
                String url = s.current.optString("url");
                // upgradedUrl records the last URL reloaded, so the same item is reloaded at most
                // once, although ensureAttached runs every second. The Next action clears it to
                // allow another reload.
                if (!url.isEmpty() && !url.equals(upgradedUrl)) {
                    upgradedUrl = url;
                    // A negative current position is clamped to 0 so the reload starts at the
                    // beginning rather than at a bad offset.
                    long pos = Math.max(0, s.player.getCurrentPosition());
                    s.carVideo = true;
                    // Reloads the current item at the saved position with 720, the quality named
                    // in this method's doc comment.
                    s.load(s.current, 720, pos, false);
                    invalidate();
                }
            }
        }

        /**
         * 플레이어에서 리스너와 Surface를 떼어 냅니다. 재생 자체는 멈추지 않습니다.
         */
        void detachSurface() {
            // Prefers attachedPs because that is the player the listener was added to, which can
            // differ from the current PlaybackService.I.
            PlaybackService s = attachedPs != null ? attachedPs : PlaybackService.I;
            if (s != null && s.player != null) {
                try { s.player.removeListener(playerListener); } catch (Throwable ignored) {}
                if (activeSurface != null) {
                    try { s.player.clearVideoSurface(activeSurface); } catch (Throwable ignored) {}
                }
            }
            // Clearing attachedPs makes the next ensureAttached register the listener again.
            activeSurface = null; attachedPs = null;
        }

        /**
         * 재생 컨트롤 + 목록/검색 액션과 ±10초 이동 지도 액션을 가진 내비게이션 템플릿.
         */
        @Override
        public Template onGetTemplate() {
            PlaybackService s = PlaybackService.I;
            // An ended item counts as not playing even with playWhenReady set, so the button then
            // offers Play.
            boolean playing = s != null && s.player != null && s.player.getPlayWhenReady()
                    && s.player.getPlaybackState() != Player.STATE_ENDED;
            // Keeps the listener's baseline equal to the label being drawn.
            lastPlaying = playing;

            ActionStrip strip = new ActionStrip.Builder()
                    .addAction(new Action.Builder()
                            .setTitle(playing ? "\u23F8 멈춤" : "\u25B6 재생")
                            .setOnClickListener(() -> {
                                PlaybackService ps = PlaybackService.I;
                                if (ps == null || ps.player == null) return;
                                // With nothing loaded, the Play button opens the browse list
                                // instead of toggling.
                                if (ps.current == null) { getScreenManager().push(new BrowseScreen(getCarContext())); return; }
                                ps.player.setPlayWhenReady(!ps.player.getPlayWhenReady());
                                invalidate();
                            })
                            .build())
                    .addAction(new Action.Builder()
                            .setTitle("\u23EE 이전")
                            .setOnClickListener(() -> {
                                PlaybackService ps = PlaybackService.I;
                                if (ps == null || ps.player == null) return;
                                // In music mode, Previous goes to the previous queue item; for
                                // video it restarts the current item at 0.
                                if (ps.music) ps.prev(); else ps.player.seekTo(0);
                            })
                            .build())
                    .addAction(new Action.Builder()
                            .setTitle("\u23ED 다음")
                            .setOnClickListener(() -> {
                                PlaybackService ps = PlaybackService.I;
                                if (ps == null || ps.player == null) return;
                                // Music mode advances the queue. Video mode instead searches the
                                // current item's related array.
                                if (ps.music) { ps.next(); return; }
                                // 영상: 관련 영상(t가 "v"인 추천) 중 첫 번째로 건너뜀
                                if (ps.current != null) {
                                    JSONArray rel = ps.current.optJSONArray("related");
                                    if (rel != null) for (int i = 0; i < rel.length(); i++) {
                                        JSONObject o = rel.optJSONObject(i);
                                        // Takes the first related entry whose t is "v" and whose
                                        // url is non-empty. If none matches, Next does nothing.
                                        if (o != null && "v".equals(o.optString("t")) && !o.optString("url").isEmpty()) {
                                            upgradedUrl = ""; // 영상 승격 다시 적용
                                            ps.playQueue(rel, i, true, false, true);
                                            break;
                                        }
                                    }
                                }
                            })
                            .build())
                    .addAction(new Action.Builder()
                            .setTitle("\uD83D\uDCCB 목록·검색")
                            .setOnClickListener(() -> getScreenManager().push(new BrowseScreen(getCarContext())))
                            .build())
                    .build();

            // 맵 액션 스트립: ±10초 시크 + 검색 (지도 스트립은 제목 없이 아이콘만 받는다 — 자리표시 아이콘:
            // 노란 왼쪽 삼각형 = -10초, 남색 오른쪽 삼각형 = +10초, 회청색 원 = 찾기)
            CarIcon back = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_seek_back)).build();
            CarIcon fwd = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_seek_fwd)).build();
            CarIcon find = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_search)).build();
            // The map strip holds only icon actions: seek back 10 s, seek forward 10 s, and open
            // search.
            ActionStrip mapStrip = new ActionStrip.Builder()
                    .addAction(new Action.Builder().setIcon(back).setOnClickListener(() -> seekBy(-10_000)).build())
                    .addAction(new Action.Builder().setIcon(fwd).setOnClickListener(() -> seekBy(10_000)).build())
                    .addAction(new Action.Builder().setIcon(find)
                            .setOnClickListener(() -> getScreenManager().push(new VideoSearchScreen(getCarContext()))).build())
                    .build();

            // The secondary background color fills the map area whenever no video frames are drawn
            // over it.
            return new NavigationTemplate.Builder()
                    .setActionStrip(strip)
                    .setMapActionStrip(mapStrip)
                    .setBackgroundColor(CarColor.SECONDARY)
                    .build();
        }

        void seekBy(long deltaMs) {
            PlaybackService s = PlaybackService.I;
            if (s == null || s.player == null) return;
            // Example: with dur 60000 and position 55000, +10000 gives 65000, which is clamped to
            // 59500. From position 3000, -10000 clamps to 0. An unknown duration is not positive,
            // so only the 0 floor applies.
            long dur = s.player.getDuration(), want = Math.max(0, s.player.getCurrentPosition() + deltaMs);
            if (dur > 0) want = Math.min(dur - 500, want);
            s.player.seekTo(want);
        }
    }
}
