/*
 * Runs a background media service that owns one ExoPlayer and hands it to media controllers
 * through a library session. The player is wrapped so that controllers see the current lyric line
 * in the metadata, get next and previous routed to a JSON queue in music mode, and have play gated
 * by kid-mode limits and by whether the UI is hidden. Single videos go through loadWatch, which
 * builds a DASH source when it can and otherwise calls load. Queues go through playQueue and
 * playIndex, which resolve streams on a background thread and apply the result on the main thread
 * only if no newer load has started.
 */
package com.velsatia.tube;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.FlagSet;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 백그라운드 재생 서비스 — 미디어 라이브러리 세션과 음악 큐를 관리한다. */
public class PlaybackService extends MediaLibraryService {
    /**
     * Static handle to the running service. It is set at the end of onCreate and cleared first in
     * onDestroy, so static code such as carOn must null-check it.
     */
    static PlaybackService I;

    /**
     * Single-thread executor for stream resolution, queue extension and kid sync. Jobs run one at
     * a time in submission order, so a prefetch queued by playIndex runs before any resolve
     * submitted after it.
     */
    final ExecutorService bg = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler. Results from the background threads are posted here before they touch
     * the player, the queue or the mode flags.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /** 화면이 숨겨진 채 영상을 틀려 할 때 앱 화면을 다시 연다. */
    void openUi() {
        // Any failure while building or sending the intent falls back to a toast asking the user
        // to open the app.
        try {
            Intent ui = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("resumePlay", true);
            // On API 34 and later the activity is launched through a PendingIntent sent with
            // options that allow a background activity start. Older versions call startActivity
            // directly.
            if (Build.VERSION.SDK_INT >= 34) {
                // 백그라운드 시작을 허용한 PendingIntent로 보낸다.
                ActivityOptions ao = ActivityOptions.makeBasic();
                ao.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                // Request code 7 keeps this PendingIntent separate from the session activity
                // intent, which uses code 0 in onCreate. FLAG_UPDATE_CURRENT refreshes the
                // resumePlay extra on each send.
                PendingIntent.getActivity(this, 7, ui,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    .send(this, 0, null, null, null, null, ao.toBundle());
            } else {
                startActivity(ui);
            }
        } catch (Exception e) {
            // The toast has its own try because it is the last fallback, and nothing may escape
            // openUi.
            try { Toast.makeText(this, "튜브 앱을 열어서 재생해 주세요",
                Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
        }
    }

    /** 차 화면에서 영상을 보는 중인지 — carBeat()로 갱신된다. */
    static volatile boolean carVideoActive;
    /** 마지막 carBeat() 시각 */
    static volatile long carBeatAt;
    /**
     * Expires car video lazily rather than on a timer. If the last carBeat is more than 8000 ms
     * old, it clears the static flag and the instance carVideo flag, when a service exists, and
     * runs onCarVideoStop. Example: a beat at 100000 ms and a check at 108001 ms gives 8001 >
     * 8000, so it expires. Because the flag is now false, later checks do not run the callback
     * again. The callback runs on whatever thread called carOn.
     */
    static boolean carOn() {
        if (carVideoActive && android.os.SystemClock.elapsedRealtime() - carBeatAt > 8000) {
            carVideoActive = false; // 8초 넘게 신호가 없으면 끊긴 것으로 본다
            PlaybackService service = I;
            if (service != null) service.carVideo = false;
            Runnable r = onCarVideoStop; if (r != null) r.run();
        }
        return carVideoActive;
    }
    /**
     * Callers must repeat this within 8 seconds, or the next carOn check treats car video as
     * stopped.
     */
    static void carBeat() { carVideoActive = true; carBeatAt = android.os.SystemClock.elapsedRealtime(); }
    /** 차 화면 영상이 끊겼을 때 알릴 콜백 */
    static volatile Runnable onCarVideoStop;
    /** 큐가 바뀌었을 때 알릴 콜백 */
    static volatile Runnable onQueue;
    /** 화질이 바뀌었을 때 알릴 콜백 */
    static volatile Runnable onQuality;

    ExoPlayer player;
    /**
     * Kept so that onCreate can lift its size and bitrate limits after the player is built. It is
     * created with the QualityTrack factory.
     */
    DefaultTrackSelector sel;
    /** 세션에 넘기는 플레이어 — 가사 줄 메타데이터와 음악 모드의 다음/이전 명령을 덧씌운다. */
    Player forSession;

    /**
     * Built in onCreate over forSession. onGetSession returns this same session to every
     * controller.
     */
    MediaLibrarySession session;

    /** 현재 가사 데이터와 세션에 보일 가사 줄 */
    volatile JSONObject lyr;
    /**
     * Null means the session metadata passes through unchanged. Only lyrTick writes it, and
     * forSession reads it on each metadata request.
     */
    volatile String lyrLine;

    /**
     * Library callback given to the session builder. It is released in onDestroy.
     */
    AutoLib auto;
    /** true인 동안 세션의 prepare()를 무시한다. */
    volatile boolean autoPending;

    /**
     * Cache for autoCar: the time of the last controller scan and its result.
     */
    long autoAt; boolean autoV;
    /** 연결된 컨트롤러 중 차(안드로이드 오토 등)가 있는지 — 2초 동안은 지난 결과를 쓴다. */
    boolean autoCar() {
        long now = android.os.SystemClock.elapsedRealtime();
        // Within 2000 ms of the last scan the cached answer is returned. Example: a scan at 10000
        // ms answers every call up to 11999 ms, and the call at 12000 ms scans again. autoAt is
        // set before the scan, so a failed scan still caches its result for the window.
        if (now - autoAt < 2000) return autoV;
        autoAt = now;
        boolean v = false;
        // A controller counts as a car when its package name contains any of the three substrings.
        // An exception while listing leaves the answer false.
        try {
            for (MediaSession.ControllerInfo ci : session.getConnectedControllers()) {
                String pk = ci.getPackageName();
                if (pk.contains("gearhead") || pk.contains("android.car") || pk.contains("projection")) v = true;
            }
        } catch (Exception ignored) {}
        autoV = v; return v;
    }

    /** 지금 재생 중인 영상 정보 */
    JSONObject current;
    /** 현재 화질 표시 문자열 */
    String currentQuality = "";

    /**
     * Queue items are JSON objects with at least a url. qi is the playing index, and -1 means no
     * queue is active.
     */
    JSONArray queue = new JSONArray();
    int qi = -1;
    /** 연속재생 — 큐 끝에서 믹스 목록으로 늘려 이어간다 */
    boolean radio = true, music;
    boolean audioOnly;  // 소리만 재생
    boolean shorts;     // 숏츠 모드 — 한 개 반복
    boolean carVideo;   // 차 화면 영상 모드
    /** 마지막 playIndex 시도 번호 — 로드 완료 시 같은 번호일 때만 적용 */
    int loadSeq;
    /**
     * Ensures only one extend fetch runs at a time. It is set and cleared on the main thread.
     */
    private boolean extending;

    /** 받아온 스트림 정보 캐시 (최근 12개) */
    final Map<String, JSONObject> cache = new LinkedHashMap<String, JSONObject>() {
        // Entries are kept in insertion order, so the put that would make the size 13 evicts the
        // oldest insert, leaving 12. resolve reads and writes the map under synchronized(cache).
        @Override protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
            return size() > 12;
        }
    };

    /** 지금 DASH로 틀고 있는 영상 */
    JSONObject dashFor;
    /** DASH로 못 튼 영상 — 같은 영상은 DASH로 다시 틀지 않는다 */
    String dashOff = "";
    /** 마지막 loadWatch가 요청한 최대 높이 — 폴백 시 재사용 */
    int dashMax;
    /** DASH로 붙인 트랙의 mime/코덱 계열 */
    String dashFam = "";
    /** loadWatch 호출 번호 — 예약된 화질 올리기가 지난 요청이면 건너뛴다 */
    int upSeq;

    /**
     * Listeners that controllers register through forSession, kept so lyrNotify can push metadata
     * changes directly. A copy-on-write list lets listeners be added or removed while a
     * notification loop iterates.
     */
    final java.util.List<Player.Listener> lyrListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * A separate thread for lyric fetches, so they do not wait behind stream resolution on bg.
     */
    final ExecutorService lyrBg = Executors.newSingleThreadExecutor();
    volatile String lyrFor = "";          // 가사를 가져온 영상 url
    /**
     * -2 is also the index the tick uses when no line is shown. An idle first tick with a null
     * line therefore sends no notification.
     */
    int lyrIdx = -2;                      // 현재 줄 인덱스 — 같은 줄이면 알림을 다시 보내지 않는다
    /** 300ms마다 차 연결 중이면 현재 가사 줄을 세션 메타데이터로 보낸다. */
    final Runnable lyrTick = new Runnable() { public void run() {
        // Reschedules itself before doing any work, so an exception later in the tick never ends
        // the 300 ms loop. Only onDestroy removes it.
        main.postDelayed(this, 300);
        int i = -2; String line = null;
        try {
            JSONArray lines = lyr == null ? null : lyr.optJSONArray("lines");
            // A line is shown only if a car controller is connected, music mode is on outside
            // shorts, the lyrics belong to the current url, they have lines, and they are not
            // marked off. Otherwise line stays null, which restores the normal artist.
            if (autoCar() && music && !shorts && current != null
                    && lyrFor.equals(current.optString("url")) && lines != null && lines.length() > 0
                    && !lyr.optBoolean("off")) {
                // Looks 200 ms ahead of the playback position, so a line appears slightly early.
                // Example: at 12800 ms the lookup uses 13000 ms. An index below zero, such as
                // before the first line, shows the bare note.
                long ms = player.getCurrentPosition() + 200;
                i = Lyrics.lineAt(lines, ms);
                if (i < 0) line = "♪";
                else {
                    // Each line is an array whose element 1 is its text.
                    line = "♪ " + lines.getJSONArray(i).optString(1);
                }
                // An empty lyric text trims down to the bare note, which is then widened to three
                // notes.
                if (line.trim().equals("♪")) line = "♪ ♪ ♪";
            }
        } catch (Exception ignored) {}
        // Returns early when neither the index nor the text changed, so controllers get a metadata
        // event only on a real change.
        if (i == lyrIdx && java.util.Objects.equals(line, lyrLine)) return;
        lyrIdx = i; lyrLine = line;
        lyrNotify();
    }};

    /** 아이 모드 — 재생 중 15초마다 사용 시간을 쌓고, 한도가 끝나면 멈춘다. */
    static final int KID_TICK_MS = 15000;
    /**
     * Each run, when the device is locked and the player is playing, music and audio-only add
     * usage and pause with the block reason once one appears. Video pauses as soon as videoOk
     * fails. A kid sync is then queued on bg whenever KidLink.kid is true, whether or not the
     * device is locked.
     */
    final Runnable kidTick = new Runnable() { public void run() {
        try {
            if (KidLock.locked(PlaybackService.this) && player != null && player.isPlaying()) {
                if (music || audioOnly) {
                    // Credits KID_TICK_MS / 1000 = 15 seconds per tick. isPlaying is checked only
                    // at tick time, so the whole interval is counted even if playback started
                    // during it.
                    KidLock.tick(PlaybackService.this, KID_TICK_MS / 1000);
                    String why = KidLock.blockReason(PlaybackService.this);
                    if (why != null) {
                        player.pause();
                        toast(why);
                    }
                } else if (!KidLock.videoOk(PlaybackService.this)) {
                    player.pause();
                    toast("영상 시간이 끝났어요 🎬");
                }
            }
            if (KidLink.kid(PlaybackService.this))
                bg.execute(() -> KidLink.sync(PlaybackService.this, false));
        } catch (Exception ignored) {}
        // The repost sits after the try block, so an exception from the kid checks does not stop
        // the loop.
        main.postDelayed(this, KID_TICK_MS);
    }};

    @Override public void onCreate() {
        super.onCreate();
        // The player handles audio focus for media playback, pauses when audio becomes noisy,
        // holds a network wake lock, seeks in 10 s steps, and uses the custom load control and
        // track selector.
        player = new ExoPlayer.Builder(this, TubeLevel.factory(this))
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000)
            .setLoadControl(new TubeLoad())
            .setTrackSelector(sel = new DefaultTrackSelector(this, new QualityTrack.Factory()))
            .build();
        // 화면 크기·비트레이트 상한을 풀고 화질은 QualityTrack이 고른다.
        DefaultTrackSelector.Parameters.Builder ts = sel.buildUponParameters()
            .clearViewportSizeConstraints()
            .setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE)
            .setMaxVideoBitrate(Integer.MAX_VALUE);
        sel.setParameters(ts);
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Every transition into playing calls StreamScreen.yieldTo.
                if (isPlaying) StreamScreen.yieldTo();
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                // Applies only to the DASH item now playing. The label is the shorter side of the
                // frame, so 1920x1080 and a portrait 1080x1920 both give "1080p". The quality
                // callback fires only when the label actually changes.
                if (dashFor != null && dashFor == current && size.width > 0) {
                    String was = currentQuality;
                    currentQuality = Math.min(size.width, size.height) + "p";
                    if (!currentQuality.equals(was)) {
                        Log.i("TUBEQ", "\ud654\uba74 \ud654\uc9c8 " + currentQuality + " pos="
                            + player.getCurrentPosition());
                        fireQuality(was);
                    }
                }
            }
            @Override public void onPlaybackStateChanged(int state) {
                // Music outside shorts advances the queue at the end. Shorts repeat one item, so
                // they do not reach this path.
                if (state == Player.STATE_ENDED && music && !shorts) PlaybackService.this.next();
            }
            @Override public void onPlayerError(PlaybackException e) {
                // Drops the cached stream for the failed url, so the next resolve fetches fresh
                // data.
                if (current != null) StreamCache.drop(current.optString("url"));
                // In music mode the queue moves on after 1500 ms. A video is not advanced here.
                if (music) main.postDelayed(PlaybackService.this::next, 1500);
                // DASH가 실패하면 같은 위치에서 예전 방식으로 다시 튼다
                if (!music && dashFor != null && dashFor == current) {
                    JSONObject it = current;
                    long pos = player.getCurrentPosition();
                    int max = dashMax;
                    Log.w("TUBEQ", "\ud654\uc9c8 \ubb36\uc74c \uc2e4\ud328 \u2192 \uc608\uc804 \ubc29\uc2dd", e);
                    // Position and requested height are captured before state changes. dashOff
                    // makes the posted loadWatch skip DASH for this url, so the fallback cannot
                    // land back in DASH.
                    dashOff = it.optString("url");
                    dashFor = null;
                    main.post(() -> loadWatch(it, max, pos, false));
                }
            }
        });
        // The kid loop starts one tick after creation.
        main.postDelayed(kidTick, KID_TICK_MS);

        forSession = new ForwardingPlayer(player) {
            @Override public MediaMetadata getMediaMetadata() {
                MediaMetadata md = super.getMediaMetadata();
                String line = lyrLine;
                // With no lyric line, the player's own metadata is returned unchanged.
                if (line == null) return md;
                // 가사 줄을 아티스트/부제 자리에 보이고, 원래 아티스트는 앨범 제목으로 옮긴다
                return md.buildUpon()
                    .setArtist(line).setSubtitle(line)
                    .setAlbumTitle(md.artist)
                    .build();
            }
            // 가사 줄이 바뀔 때 직접 알리기 위해 리스너를 모아 둔다
            @Override public void addListener(Player.Listener l) { super.addListener(l); lyrListeners.add(l); }
            @Override public void removeListener(Player.Listener l) { super.removeListener(l); lyrListeners.remove(l); }
            // 음악 모드에서는 다음/이전 명령을 열고 큐로 처리한다
            @Override public Player.Commands getAvailableCommands() {
                Player.Commands.Builder b = super.getAvailableCommands().buildUpon();
                if (music) b.addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                    Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM);
                return b.build();
            }
            // Reports the same four commands as available in music mode, matching
            // getAvailableCommands.
            @Override public boolean isCommandAvailable(int c) {
                if (music && (c == Player.COMMAND_SEEK_TO_NEXT || c == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                    || c == Player.COMMAND_SEEK_TO_PREVIOUS || c == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM))
                    return true;
                return super.isCommandAvailable(c);
            }
            /** UI가 숨겨진 채 영상을 틀려는 상황인가 */
            boolean hiddenVideo() { return MainActivity.uiHidden && !carOn() && !music && !audioOnly; }
            // Kid limits are checked first, and a block shows a toast and ignores the call. Then a
            // video requested while the UI is hidden and no car display is active opens the UI
            // instead of playing.
            @Override public void play() { if (kidBlocked()) return; if (hiddenVideo()) openUi(); else super.play(); }
            // Only a request to play is gated. setPlayWhenReady(false) always reaches the player,
            // so pausing is never blocked.
            @Override public void setPlayWhenReady(boolean playWhenReady) {
                if (playWhenReady && kidBlocked()) return;
                if (playWhenReady && hiddenVideo()) openUi(); else super.setPlayWhenReady(playWhenReady);
            }
            // In music mode next and previous always report as available, because the queue is
            // held by this service rather than the player's timeline.
            @Override public boolean hasNextMediaItem() { return music || super.hasNextMediaItem(); }
            @Override public boolean hasPreviousMediaItem() { return music || super.hasPreviousMediaItem(); }
            @Override public void seekToNext() { if (music) PlaybackService.this.next(); else super.seekToNext(); }
            @Override public void seekToNextMediaItem() { if (music) PlaybackService.this.next(); else super.seekToNextMediaItem(); }
            @Override public void seekToPrevious() { if (music) PlaybackService.this.prev(); else super.seekToPrevious(); }
            @Override public void seekToPreviousMediaItem() { if (music) PlaybackService.this.prev(); else super.seekToPreviousMediaItem(); }
            // AutoLib.isAuto 항목으로 들어온 설정 요청은 무시한다
            @Override public void setMediaItems(java.util.List<MediaItem> items) {
                if (!AutoLib.isAuto(items)) super.setMediaItems(items); }
            @Override public void setMediaItems(java.util.List<MediaItem> items, boolean resetPosition) {
                if (!AutoLib.isAuto(items)) super.setMediaItems(items, resetPosition); }
            @Override public void setMediaItems(java.util.List<MediaItem> items, int startIndex, long startPositionMs) {
                if (!AutoLib.isAuto(items)) super.setMediaItems(items, startIndex, startPositionMs); }
            @Override public void setMediaItem(MediaItem item) {
                if (!AutoLib.isAuto(java.util.Collections.singletonList(item))) super.setMediaItem(item); }
            @Override public void setMediaItem(MediaItem item, boolean resetPosition) {
                if (!AutoLib.isAuto(java.util.Collections.singletonList(item))) super.setMediaItem(item, resetPosition); }
            @Override public void setMediaItem(MediaItem item, long startPositionMs) {
                if (!AutoLib.isAuto(java.util.Collections.singletonList(item))) super.setMediaItem(item, startPositionMs); }
            @Override public void addMediaItems(java.util.List<MediaItem> items) {
                if (!AutoLib.isAuto(items)) super.addMediaItems(items); }
            @Override public void addMediaItems(int index, java.util.List<MediaItem> items) {
                if (!AutoLib.isAuto(items)) super.addMediaItems(index, items); }
            // autoPending 동안은 prepare()를 삼킨다
            @Override public void prepare() { if (autoPending) return; super.prepare(); }

        };
        // Tapping the session, for example its notification, opens the main activity and reuses it
        // when it is already on top.
        PendingIntent openIntent = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        auto = new AutoLib(this);
        // The lyric loop starts 500 ms after creation.
        main.postDelayed(lyrTick, 500);

        session = new MediaLibrarySession.Builder(this, forSession, auto).setSessionActivity(openIntent).build();
        I = this;
    }
    @Override public MediaLibrarySession onGetSession(MediaSession.ControllerInfo info) { return session; }

    /**
     * Always takes the quick-start path of loadWatch.
     */
    String load(JSONObject it, int maxH, long startMs) {
        return loadWatch(it, maxH, startMs, true);
    }

    /** 영상 하나를 튼다. 가능하면 DASH로 묶어 틀고, quickStart면 낮은 화질로 시작했다가 올린다. */
    String loadWatch(JSONObject it, int maxH, long startMs, boolean quickStart) {
        // Each call bumps upSeq. Scheduled upgrades capture seq and stop once any newer loadWatch
        // call has started.
        final int seq = ++upSeq;
        // DASH is tried only for items that are neither local nor live and whose url is not in
        // dashOff. dashOff holds a single url, so a DASH failure on another video makes DASH
        // eligible again for the earlier one.
        if (it.optString("localUri", "").isEmpty() && !it.optBoolean("live") && !it.optString("url").equals(dashOff)) {
            dashMax = maxH;
            // A height of zero or less is picked as 1080.
            StreamPick pick = StreamPick.pick(it, maxH > 0 ? maxH : 1080, false);
            String fam = pick.video == null ? ""
                : pick.video.optString("mime") + "/" + QualityTrack.family(pick.video.optString("codec"));
            // 같은 영상이 같은 트랙 계열로 이미 돌고 있으면 화질 목표만 바꾼다
            if (it == dashFor && current == it && fam.equals(dashFam) && !audioOnly
                    && player.getPlaybackState() != Player.STATE_IDLE) {
                TubeLoad.quick = false;
                QualityTrack.want(maxH);
                return null;
            }
            // A manifest is built only when the picked video is marked only. Otherwise control
            // falls through to the non-DASH path below.
            DashManifest manifest = pick.video != null && pick.video.optBoolean("only")
                ? QualityTrack.build(it, pick.video, pick.audio) : null;
            if (manifest != null) {
                // Quick start needs a target above 480 and begins with a target of 360. Example:
                // maxH 1080 sets want 360 and the label "360p". maxH 480 starts directly at 480.
                boolean quick = quickStart && maxH > 480;
                QualityTrack.want(quick ? 360 : maxH);
                TubeLoad.quick = quick;
                // Start offset in microseconds, with negative values clamped to 0. Example:
                // startMs 2500 gives 2500000.
                TubeLoad.startUs = Math.max(0L, startMs) * 1000L;
                MediaMetadata md = new MediaMetadata.Builder().setTitle(it.optString("name"))
                    .setArtist(it.optString("up"))
                    .setArtworkUri(it.optString("thumb").isEmpty() ? null : Uri.parse(it.optString("thumb")))
                    .build();
                // The media id carries the item url. The actual media comes from the manifest
                // passed to createMediaSource.
                MediaItem mi = new MediaItem.Builder().setUri("https://www.youtube.com/")
                    .setMediaId(it.optString("url")).setMediaMetadata(md).build();
                DashMediaSource src = new DashMediaSource.Factory(new ChunkedDataSource.Factory())
                    .createMediaSource(manifest, mi);
                // Playing a single video leaves music mode, turns off repeat, and clears the queue
                // before notifying listeners, the same reset as loadWatch0.
                music = false;
                shorts = false;
                carVideo = false;
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
                queue = new JSONArray();
                qi = -1;
                fireQueue();
                current = it;
                dashFor = it;
                dashFam = fam;
                audioOnly = false;
                currentQuality = (quick ? 360 : pick.video.optInt("h")) + "p";
                Log.i("TUBEQ", "\ud654\uc9c8 \ubb36\uc74c\uc73c\ub85c \ud2c2 " + fam + " want=" + maxH + " quick=" + quick);
                player.setMediaSource(src, Math.max(0L, startMs));
                player.prepare();
                player.setPlayWhenReady(true);
                if (quick) {
                    // 4초 넘게 재생되면 원래 화질 목표로 올린다 (최대 60번 확인)
                    main.postDelayed(new Runnable() {
                        int tries;
                        @Override public void run() {
                            // The first check runs 2000 ms after start and then every 1000 ms, up
                            // to 60 checks. It upgrades once playback is playing and at least 4000
                            // ms past startMs. Example: startMs 30000 upgrades at the first check
                            // that sees 34000 or more. Any newer call, a different item, or
                            // audio-only stops it.
                            if (seq != upSeq || current != it || audioOnly) return;
                            if (player.isPlaying() && player.getCurrentPosition() - startMs >= 4000) {
                                TubeLoad.quick = false;
                                QualityTrack.want(maxH);
                                return;
                            }
                            if (++tries < 60) main.postDelayed(this, 1000);
                        }
                    }, 2000);
                }
                return null;
            }
        }
        // Non-DASH path: clears the DASH marker and the quick flag, then sets the start offset.
        dashFor = null;
        TubeLoad.quick = false;
        TubeLoad.startUs = Math.max(0L, startMs) * 1000L;
        // A two-step start is used only when the 720-and-up pick is more than 100 px taller than
        // the 360 pick. Example: 720 > 360 + 100 qualifies, but 432 does not.
        if (quickStart && maxH > 480 && it.optString("localUri", "").isEmpty() && !it.optBoolean("live")) {
            StreamPick low = StreamPick.pick(it, 360, false);
            StreamPick high = StreamPick.pick(it, maxH, false);
            if (low.video != null && high.video != null && high.video.optInt("h") > low.video.optInt("h") + 100) {
                // If the 360 load fails, the full height is tried at once, and its result is
                // returned.
                if (loadWatch0(it, 360, startMs) != null) return loadWatch0(it, maxH, startMs);
                // 360으로 먼저 틀고, 4초 넘게 재생되면 그 위치에서 높은 화질로 다시 튼다
                main.postDelayed(new Runnable() {
                    int tries;
                    @Override public void run() {
                        if (seq != upSeq || current != it || audioOnly) return;
                        // Reloads at full height from the current position. On success, the
                        // quality callback fires.
                        if (player.isPlaying() && player.getCurrentPosition() - startMs >= 4000) {
                            long pos = player.getCurrentPosition();
                            String was = currentQuality;
                            if (loadWatch0(it, maxH, pos) == null) fireQuality(was);
                        } else if (++tries < 60) {
                            main.postDelayed(this, 1000);
                        }
                    }
                }, 2000);
                return null;
            }
        }
        return loadWatch0(it, maxH, startMs);
    }

    /** 곡의 가사를 백그라운드로 가져온다 — 같은 곡이면 다시 가져오지 않는다. */
    void startLyrics(JSONObject it) {
        String url = it.optString("url");
        // An empty url or the url already targeted returns at once, so repeated plays of one song
        // fetch once.
        if (url.isEmpty() || url.equals(lyrFor)) return;
        lyrFor = url;
        // Sets a loading state right away, so lyricsJson reports loading until the fetch finishes.
        try { lyr = new JSONObject().put("st", "loading"); } catch (Exception ignored) {}
        String name = it.optString("name");
        String up = it.optString("up");
        long dur = it.optLong("dur", 0L);
        lyrBg.execute(() -> {
            JSONObject got = Lyrics.get(this, url, name, up, dur);
            // Applies the result only if no newer startLyrics call has changed the target url.
            if (url.equals(lyrFor)) lyr = got;
        });
    }

    String lyricsJson() {
        JSONObject l = lyr;
        try {
            // Copies the lyric object through its text form before adding url, so the stored
            // object is left unmodified. Any failure gives "{}".
            return (l == null ? new JSONObject().put("st", "none") : new JSONObject(l.toString()))
                .put("url", lyrFor).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** 모아 둔 세션 리스너에 메타데이터 변경을 알린다. */
    void lyrNotify() {
        // Calls both onMediaMetadataChanged and onEvents with a single METADATA_CHANGED flag, as a
        // player change would. An exception in one listener does not stop the rest.
        MediaMetadata md = forSession.getMediaMetadata();
        Player.Events events = new Player.Events(
            new FlagSet.Builder().add(Player.EVENT_MEDIA_METADATA_CHANGED).build());
        for (Player.Listener l : lyrListeners) {
            try {
                l.onMediaMetadataChanged(md);
                l.onEvents(forSession, events);
            } catch (Exception ignored) {}
        }
    }

    void fireQuality(String was) {
        // Reads the callback into a local once, so a concurrent clear cannot null it between the
        // check and the call.
        Runnable r = onQuality;
        if (r != null) r.run();
    }

    /**
     * Resets to single-video state, then loads without audio-only.
     */
    private String loadWatch0(JSONObject it, int maxH, long startMs) {
        music = false;
        shorts = false;
        carVideo = false;
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        queue = new JSONArray();
        qi = -1;
        fireQueue();
        return load(it, maxH, startMs, false);
    }

    /** 저장된 파일/생방송/소리만/영상 중 맞는 소스로 튼다. 못 틀면 이유 문자열을 돌려준다. */
    String load(JSONObject current, int maxH, long startMs, boolean audioOnly) {
        // Sources are chosen in this order: local file, live HLS, audio only, then a picked video
        // with an HLS fallback. Each failure returns a reason before the player or any field is
        // touched.
        MediaMetadata md = new MediaMetadata.Builder().setTitle(current.optString("name"))
            .setArtist(current.optString("up"))
            .setArtworkUri(current.optString("thumb").isEmpty() ? null : Uri.parse(current.optString("thumb")))
            .build();
        String local = current.optString("localUri", "");
        BaseMediaSource src;
        String label;
        if (!local.isEmpty()) {
            MediaItem mi = new MediaItem.Builder().setUri(local).setMediaId(current.optString("url"))
                .setMediaMetadata(md).build();
            // A local uri goes through DefaultDataSource, which reads file and content uris as
            // well as network ones.
            src = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(this)).createMediaSource(mi);
            label = "\uc800\uc7a5\ub41c \ud30c\uc77c";
        } else if (current.optBoolean("live") && !current.optString("hls").isEmpty()) {
            MediaItem mi = new MediaItem.Builder().setUri(current.optString("hls"))
                .setMediaId(current.optString("url")).setMediaMetadata(md).build();
            src = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0"))
                .createMediaSource(mi);
            label = "\uc0dd\ubc29\uc1a1";
        } else if (audioOnly) {
            JSONObject a = StreamPick.pickAudio(current.optJSONArray("audio"), false);
            if (a == null) return "\uc18c\ub9ac \uc8fc\uc18c\uac00 \uc5c6\uc5b4\uc694";
            MediaItem mi = new MediaItem.Builder().setUri(a.optString("url"))
                .setMediaId(current.optString("url")).setMediaMetadata(md).build();
            src = new ProgressiveMediaSource.Factory(new ChunkedDataSource.Factory()).createMediaSource(mi);
            label = "\uc18c\ub9ac\ub9cc";
        } else {
            StreamPick pick = StreamPick.pick(current, maxH, false);
            if (pick.video == null) {
                // With no playable video pick, the hls url is used if one exists. Otherwise a
                // reason is returned.
                if (current.optString("hls").isEmpty()) {
                    return "\ud2c0 \uc218 \uc788\ub294 \uc601\uc0c1 \uc8fc\uc18c\uac00 \uc5c6\uc5b4\uc694";
                }
                MediaItem mi = new MediaItem.Builder().setUri(current.optString("hls"))
                    .setMediaId(current.optString("url")).setMediaMetadata(md).build();
                src = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory()
                    .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0"))
                    .createMediaSource(mi);
                label = "\uc790\ub3d9";
            } else {
                ProgressiveMediaSource.Factory f = new ProgressiveMediaSource.Factory(new ChunkedDataSource.Factory());
                src = f.createMediaSource(new MediaItem.Builder().setUri(pick.video.optString("url"))
                    .setMediaId(current.optString("url")).setMediaMetadata(md).build());
                if (pick.audio != null) {
                    // 영상과 소리가 따로 오면 합쳐서 튼다
                    ProgressiveMediaSource a = f.createMediaSource(MediaItem.fromUri(pick.audio.optString("url")));
                    // Video and audio streams are merged, with both flags set to adjust period
                    // offsets and clip durations so the two tracks line up.
                    src = new MergingMediaSource(true, true, src, a);
                }
                label = pick.video.optString("res", "");
            }
        }
        // State changes only after a source was built successfully.
        this.current = current;
        if (audioOnly || isMusic(current)) startLyrics(current);
        // Clears autoPending, so forSession stops swallowing prepare.
        autoPending = false;
        currentQuality = label;
        this.audioOnly = audioOnly;
        // For a DASH item, loadWatch already set the load fields, so they are only reset here for
        // other sources.
        if (dashFor != current) {
            TubeLoad.quick = false;
            TubeLoad.startUs = Math.max(0L, startMs) * 1000L;
        }
        player.setMediaSource(src, Math.max(0L, startMs));
        player.prepare();
        player.setPlayWhenReady(true);
        return null;
    }

    /** 음악 카테고리이거나 " - Topic" 채널이면 음악으로 본다. */
    static boolean isMusic(JSONObject it) {
        // Example: up "Name - Topic" counts as music, and category "MUSIC" matches
        // case-insensitively.
        return "Music".equalsIgnoreCase(it.optString("category")) || "음악".equals(it.optString("category"))
            || it.optString("up").endsWith(" - Topic");
    }

    void playQueue(JSONArray queue, int start, boolean radio, boolean shorts) {
        // The car video mode defaults to whether car video is active right now.
        playQueue(queue, start, radio, shorts, carOn());
    }

    /** 큐와 모드를 정하고 start 번째부터 재생한다. */
    void playQueue(JSONArray queue, int start, boolean radio, boolean shorts, boolean carVideo) {
        music = true;
        this.shorts = shorts;
        this.carVideo = carVideo;
        player.setRepeatMode(shorts ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        this.radio = radio;
        this.queue = queue;
        // start is clamped into range. Example: with length 5, start 9 becomes 4. An empty queue
        // gives 0, and playIndex then ends the list.
        playIndex(Math.max(0, Math.min(start, queue.length() - 1)), 1);
    }

    /**
     * Ignored outside music mode.
     */
    void next() { if (music) playIndex(qi + 1, 1); }
    void prev() {
        if (!music) return;
        // 5초 넘게 들었거나 첫 곡이면 처음으로, 아니면 이전 곡으로
        if (player.getCurrentPosition() > 5000 || qi <= 0) player.seekTo(0);
        else playIndex(qi - 1, -1);
    }
    void jump(int index) {
        if (music) playIndex(index, 1);
    }

    /** index 번째 곡을 받아 튼다. 못 틀면 step 방향으로 다음 곡을 시도한다. */
    private void playIndex(int index, final int step) {
        // A negative index is ignored without a message, for example when stepping back past the
        // first item.
        if (index < 0) return;
        // Past the end, shorts stop with a toast. A radio queue is extended, and the same index is
        // retried if it grew. Otherwise the list ends.
        if (index >= queue.length()) {
            if (shorts) { toast("마지막 쇼츠예요"); return; }
            if (radio && queue.length() > 0) {
                extend(() -> { if (index < queue.length()) playIndex(index, step); else stopMusicEnd(); });
                return;
            }
            stopMusicEnd(); return;
        }
        qi = index;
        // Bumping loadSeq makes every earlier pending result ignore itself.
        final int seq = ++loadSeq;
        final JSONObject item = queue.optJSONObject(index);
        fireQueue();
        // Stops the previous item before the resolve, so it does not keep playing meanwhile.
        player.stop();
        bg.execute(() -> {
            final JSONObject r = resolve(item.optString("url"));
            main.post(() -> {
                if (seq != loadSeq) return;               // 그새 다른 곡을 골랐다
                // A failed item is skipped in the step direction. A run of failures walks on until
                // the queue ends or is extended.
                if (r == null || r.has("error")) {
                    toast("못 틀었어요 — 다음 곡으로");
                    playIndex(index + step, step); return;
                }
                // Video is wanted for shorts, car video mode, or an active car display. Otherwise
                // non-music items are skipped.
                boolean wantVideo = shorts || carVideo || carOn();
                if (!wantVideo && !isMusic(r)) {
                    toast("음악이 아니라 건너뛰었어요: " + r.optString("name"));
                    playIndex(index + step, step); return;
                }
                // 아이 모드 — 제목+업로더에 걸리는 말이 있으면 건너뛴다
                String bad = KidLock.badWord(this, r.optString("name") + " " + r.optString("up"));
                if (bad != null) {
                    KidLock.log(this, r, bad);
                    toast("아이 모드: 건너뛴 곡이 있어요");
                    playIndex(index + step, step); return;
                }
                if (kidBlocked()) return;   // 큐를 자동으로 넘기지 않는다
                // Height 1080 for shorts and 720 for video. Music without video loads audio-only,
                // so its height of 0 is not used for picking.
                String err = load(r, shorts ? 1080 : (wantVideo ? 720 : 0), 0, !wantVideo);
                if (err != null) { toast(err); playIndex(index + step, step); return; }
                KidLock.log(this, r, null);
                if (!shorts) { if (isMusic(r)) AutoLib.addHist(this, r); if (wantVideo) AutoLib.addVideoHist(this, r); } // 쇼츠는 기록에 안 남긴다
                // Extends when within the last three items. Example: length 10 and qi 7 gives 7 >=
                // 7, so it extends.
                if (radio && !shorts && qi >= queue.length() - 3) extend(null);       // 끝이 가까우면 미리 늘린다
                if (qi + 1 < queue.length()) {
                    String n = queue.optJSONObject(qi + 1).optString("url");
                    // The prefetch fills the cache, so the next playIndex usually resolves without
                    // a network fetch.
                    bg.execute(() -> resolve(n));      // 다음 곡을 미리 받아 둔다
                }
                fireQueue();
            });
        });
    }

    /** 스트림 정보를 가져온다 — 3시간 안에 받은 건 캐시에서 쓴다. */
    private JSONObject resolve(String url) {
        synchronized (cache) {
            JSONObject cached = cache.get(url);
            // Entries stay valid for 3 × 3600000 = 10800000 ms. An entry without _at reads as 0
            // and counts as expired.
            if (cached != null && System.currentTimeMillis() - cached.optLong("_at") < 3 * 3600_000L) return cached;
        }
        try {
            JSONObject j = new JSONObject(StreamCache.get(this, url));
            // Error results are returned but not cached, so a later call asks again.
            if (j.has("error")) return j;
            j.put("_at", System.currentTimeMillis());
            synchronized (cache) { cache.put(url, j); }
            return j;
        } catch (Exception e) { return null; }
    }

    /** 마지막 곡의 믹스 목록(RDAMVM)에서 새 곡을 최대 25개 큐에 붙인다. */
    private void extend(final Runnable then) {
        // A second extend is not started while one is running. Its follow-up is retried after 1.5
        // s, if the queue is still the same, and checks the index again itself.
        final JSONArray q = queue;
        if (extending) { if (then != null) main.postDelayed(() -> { if (queue == q) then.run(); }, 1500); return; }
        extending = true;
        // The mix request is seeded with the v parameter of the last queued url.
        String lastUrl = queue.optJSONObject(queue.length() - 1).optString("url");
        final String vid = Uri.parse(lastUrl).getQueryParameter("v");
        bg.execute(() -> {
            JSONArray add = new JSONArray();
            try {
                JSONObject j = new JSONObject(EngineHost.call(this, "playlist", new String[]{
                    "https://www.youtube.com/watch?v=" + vid + "&list=RDAMVM" + vid}));
                JSONArray items = j.optJSONArray("items");
                HashSet<String> had = new HashSet<>();
                // New items must be of type v, not live, and not already in the queue by url, and
                // at most 25 are taken.
                for (int i = 0; i < queue.length(); i++) had.add(queue.optJSONObject(i).optString("url"));
                if (items != null) for (int i = 0; i < items.length() && add.length() < 25; i++) {
                    JSONObject m = items.getJSONObject(i);
                    if ("v".equals(m.optString("t")) && !had.contains(m.optString("url"))
                        && !m.optBoolean("live")) add.put(m);
                }
            } catch (Exception ignored) {}
            // Items are appended on the main thread. A failed fetch appends nothing, and then
            // still runs. A queue started or stopped meanwhile gets neither.
            main.post(() -> {
                extending = false;
                if (queue != q) return;
                for (int i = 0; i < add.length(); i++) queue.put(add.optJSONObject(i));
                fireQueue(); if (then != null) then.run();
            });
        });
    }

    /**
     * Pauses rather than stops, so the last item stays loaded.
     */
    private void stopMusicEnd() { player.pause(); toast("목록이 끝났어요"); }

    void fireQueue() { Runnable r = onQueue; if (r != null) r.run(); }

    /** 아이 모드 — 영상은 남은 영상 시간을, 그 밖에는 차단 사유를 확인한다. */
    boolean kidBlocked() {
        // A locked video with time left returns false without checking blockReason. Every other
        // case fails on any block reason.
        if (KidLock.locked(this) && !music && !audioOnly) {
            if (KidLock.videoOk(this)) return false;
            toast("아이 모드: 영상 시간이 없어요"); return true;
        }
        String why = KidLock.blockReason(this);
        if (why == null) return false;
        toast(why); return true;
    }
    /**
     * Posts to the main thread, so it can be called from the background executors.
     */
    void toast(final String s) { main.post(() -> Toast.makeText(this, s, Toast.LENGTH_SHORT).show()); }

    /**
     * Passing false disables the video track type, and passing true enables it again.
     */
    void videoEnabled(boolean v) {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !v).build());
    }

    /**
     * loadSeq++ makes any pending playIndex result discard itself, and autoPending is cleared so
     * prepare works again.
     */
    void stopAll() { autoPending = false; player.stop(); player.clearMediaItems(); current = null; music = false;
        shorts = false; carVideo = false; player.setRepeatMode(Player.REPEAT_MODE_OFF);
        queue = new JSONArray(); qi = -1; loadSeq++; fireQueue(); }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // 재생 중이 아니면 서비스를 끝낸다
        if (!player.getPlayWhenReady() || player.getMediaItemCount() == 0 || player.getPlaybackState() == Player.STATE_ENDED) {
            stopAll();
            stopSelf();
        }
    }

    @Override public void onDestroy() {
        I = null;
        main.removeCallbacks(kidTick);
        main.removeCallbacks(lyrTick);
        bg.shutdownNow();
        lyrBg.shutdownNow();
        auto.release();
        session.release(); player.release(); super.onDestroy();
    }
}
