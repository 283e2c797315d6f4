/*
 * Sends the video playing on the phone to a TV by one of three paths: a DLNA renderer found by
 * SSDP, a Google Cast route listed by MediaRouter, or the TV's YouTube app through a stored lounge
 * pairing or a DIAL launch. pick() opens a picker that merges Cast routes and SSDP replies as they
 * arrive, and choose() passes the chosen row to a Cast route select, sendDlna() or sendYoutube().
 * sendDlna probes candidate addresses, may refresh a YouTube stream through the engine, wraps
 * https or HLS through TvRelay, and then hands the working link to TvService. Static state is
 * shared across calls: castHooked, pendingCast (media waiting for the next Cast session start) and
 * the main-thread Handler ui, which worker threads use for all UI work. While TvService is active,
 * pick() shows a remote-control menu instead of the picker.
 */
package com.velsatia.tube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvCast {
    private TvCast() {}

    /**
     * True while a TvService session (DLNA or lounge) is active, or while a Cast session is
     * connected.
     */
    static boolean connected(Context context) {
        return TvService.active() || castConnected(context);
    }

    /**
     * Returns null instead of throwing whenever getSharedInstance fails, and catching Throwable
     * also covers errors. Every caller must therefore check for null.
     */
    static CastContext castCtx(Context context) {
        try { return CastContext.getSharedInstance(context.getApplicationContext()); }
        catch (Throwable t) { return null; }
    }

    /**
     * Counts as connected only when a Cast context exists, it has a current Cast session, and that
     * session reports itself connected.
     */
    static boolean castConnected(Context context) {
        CastContext cast = castCtx(context);
        CastSession session = cast == null ? null
                : cast.getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected();
    }

    static void pick(Activity activity, Supplier<Media> mediaSupplier) {
        pick(activity, mediaSupplier, null);
    }

    /**
     * The branches run in a fixed order. An active TvService session gets the remote menu. A
     * connected Cast session gets the route controller dialog. Only when neither applies does
     * discovery start and the picker open.
     */
    static void pick(Activity activity, Supplier<Media> mediaSupplier, java.util.function.Consumer<Long> onCaptured) {
        if (TvService.active()) { connectedMenu(activity, mediaSupplier, onCaptured); return; }
        if (castConnected(activity)) {
            // The route controller dialog needs an AppCompat theme, so the Activity is wrapped.
            // The dialog controls or disconnects the current Cast session.
            Context dialogCtx = new ContextThemeWrapper(activity,
                    androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
            new MediaRouteControllerDialog(dialogCtx).show();
            return;
        }
        // The session listener must already be registered when a Cast row is picked, so that
        // onSessionStarted can load the queued media.
        hookCast(activity);

        // found holds the device rows in display order. labels mirrors found and then adds the
        // status and action rows, so any list position below found.size() maps straight to a
        // device.
        List<Dev> found = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
                activity, android.R.layout.simple_list_item_1, labels);
        // Media is read once here only to decide whether the YouTube rows appear. The click
        // handlers call the supplier again to get the media current at click time.
        Media initMedia = mediaSupplier.get();
        boolean hadYt = initMedia != null && initMedia.ytId != null;
        // This label is fixed when the dialog opens. The click handler matches the lounge row by
        // this exact string, so redraw must add the same object text.
        String castRowLabel = "🎬 " + (lounge(activity) != null ? lounge(activity)[1] : "") + " · 유튜브 앱 (리모컨)";
        // A one-element array, so the lambdas below can change the status row text after discovery
        // ends.
        final String[] searching = {"🔎 같은 와이파이의 TV(DLNA) 찾는 중…"};
        // Rebuilds labels from scratch in this order: devices, then the status row, then the
        // YouTube rows. It notifies the adapter, so it must run on the UI thread.
        Runnable redraw = () -> {
            labels.clear();
            for (Dev d : found) labels.add(d.label());
            labels.add(searching[0]);
            // With a YouTube video: its TV app once paired (and pairing again), else the pairing.
            if (hadYt) {
                boolean paired = lounge(activity) != null;
                if (paired) labels.add(castRowLabel);
                labels.add(paired ? "🔗 TV 유튜브 짝 다시 짓기" : "🔗 TV 유튜브 앱 리모컨 짝짓기 (TV 코드, 한 번만)");
                labels.add("🪞 스마트 뷰 — 폰 화면 통째로 TV에 띄우기");
            }
            adapter.notifyDataSetChanged();
        };
        redraw.run();

        AlertDialog dlg = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("📺 TV로 보내기 (DLNA)")
                .setAdapter(adapter, null)
                .setNegativeButton("닫기", null)
                .create();
        // This listener on the dialog's list replaces the null one given to setAdapter. The dialog
        // closes only where the handler dismisses it, so tapping the status row leaves the picker
        // open.
        ListView lv = dlg.getListView();
        lv.setOnItemClickListener((p, v, pos, id) -> {
            // Device rows are identified by position. Every other row is identified by its exact
            // label text, so a label changed in redraw must be changed here too.
            if (pos < found.size()) {
                dlg.dismiss();
                choose(activity, found.get(pos), mediaSupplier);
            } else if (labels.get(pos).equals("🪞 스마트 뷰 — 폰 화면 통째로 TV에 띄우기")) {
                dlg.dismiss();
                mirror(activity);
            } else if (labels.get(pos).equals("🔗 TV 유튜브 앱 리모컨 짝짓기 (TV 코드, 한 번만)")
                    || labels.get(pos).equals("🔗 TV 유튜브 짝 다시 짓기")) {
                dlg.dismiss();
                pairDialog(activity, null);
            } else if (castRowLabel.equals(labels.get(pos))) {
                dlg.dismiss();
                Media media = mediaSupplier.get();
                if (media != null && media.ytId != null) sendYoutube(activity, null, media);
                else Toast.makeText(activity, "보낼 유튜브 영상이 없어요 — 영상을 먼저 틀어 주세요", Toast.LENGTH_LONG).show();
            }
        });

        // Cast routes come from MediaRouter through the Cast context's merged selector. When Cast
        // is unavailable the selector is null and only SSDP devices appear.
        MediaRouter mr = MediaRouter.getInstance(activity);
        CastContext castCtx = castCtx(activity);
        MediaRouteSelector cast = castCtx == null ? null : castCtx.getMergedSelector();
        // A named local class, so the same instance can be registered now and removed again on
        // dismiss.
        class CastCb extends MediaRouter.Callback {
            @Override public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo info) { refreshCast(); }
            @Override public void onRouteChanged(MediaRouter r, MediaRouter.RouteInfo info) { refreshCast(); }
            /**
             * Removes every Cast row, then re-adds each enabled, non-default route that matches
             * the selector. Repeated route callbacks therefore never duplicate a row, and SSDP
             * rows (route == null) are left alone.
             */
            void refreshCast() {
                if (cast == null) return;
                found.removeIf(dv -> dv.route != null);
                for (MediaRouter.RouteInfo r : mr.getRoutes())
                    if (!r.isDefault() && r.isEnabled() && r.matchesSelector(cast)) {
                        Dev dv = new Dev();
                        dv.name = r.getName();
                        dv.route = r;
                        found.add(dv);
                    }
                redraw.run();
            }
        }
        CastCb castCb = new CastCb();
        if (cast != null) {
            // Scans actively while the picker is open. The first refresh shows the routes
            // MediaRouter already knows.
            mr.addCallback(cast, castCb, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            castCb.refreshCast();
        }

        // Cleared on dismiss, so late discovery results stop changing the lists. The discovery
        // thread itself still runs until its five-second search ends.
        final boolean[] open = {true};
        // discover blocks, so it runs on its own thread. Each found device and the final callback
        // are posted to the UI thread, which is the only place found and labels change.
        new Thread(() -> discover(activity, dev -> ui.post(() -> {
            if (!open[0]) return;
            // A device whose IP is already listed is merged into that row. Fields already set are
            // kept and only gaps are filled. A name that starts with "[" is replaced. For example,
            // a DIAL description arriving after an AVTransport one for the same IP adds appUrl to
            // the existing row.
            for (Dev existing : found)
                if (existing.route == null && existing.ip.equals(dev.ip)) {
                    if (existing.control == null) existing.control = dev.control;
                    if (existing.rc == null) existing.rc = dev.rc;
                    if (existing.appUrl == null) existing.appUrl = dev.appUrl;
                    if (existing.name == null || existing.name.startsWith("[")) existing.name = dev.name;
                    redraw.run();
                    return;
                }
            // Only devices with an AVTransport control URL become new rows, and they go to the
            // top. A DIAL-only device shows up only by merging into a row already listed.
            if (dev.control != null) { found.add(0, dev); redraw.run(); }
        }), () -> ui.post(() -> {
            // found also counts Cast rows, so the "not found" text appears only when neither SSDP
            // nor Cast produced anything. The text is updated even after dismiss, but a redraw
            // happens only while the picker is open.
            searching[0] = found.isEmpty()
                    ? "TV를 못 찾았어요 — 폰과 TV가 같은 와이파이인지, TV가 켜져 있는지 봐 주세요"
                    : "🔎 다 찾았어요";
            if (!open[0]) return;
            redraw.run();
        }))).start();
        // Stops further list updates and unregisters the MediaRouter callback, which also ends the
        // active scan.
        dlg.setOnDismissListener(d -> {
            open[0] = false;
            if (cast != null) mr.removeCallback(castCb);
        });
        dlg.show();
    }

    /**
     * A Cast row needs a direct media.url, because Cast loads by URL and a YouTube id alone cannot
     * be sent. A DLNA row needs a control URL plus either a URL or a ytId, since sendDlna can
     * refresh the URL from the ytId.
     */
    static void choose(Activity activity, Dev dev, Supplier<Media> mediaSupplier) {
        Media media = mediaSupplier.get();
        if (media == null) {
            Toast.makeText(activity, "보낼 영상이 없어요 — 영상을 먼저 틀어 주세요", Toast.LENGTH_LONG).show();
            return;
        }
        if (dev.route != null) {
            if (media.url == null) {
                Toast.makeText(activity, "이 영상은 구글 캐스트로 못 보내요", Toast.LENGTH_LONG).show();
                return;
            }
            // Must be set before selectRoute, so that the hookCast listener finds it when the
            // session starts. It is cleared if the session fails to start.
            pendingCast = media;
            MediaRouter.getInstance(activity).selectRoute(dev.route);
            Toast.makeText(activity, dev.name + " 연결 중…", Toast.LENGTH_SHORT).show();
            return;
        }
        if (dev.control != null && (media.url != null || media.ytId != null)) {
            sendDlna(activity, dev, media);
            return;
        }
        Toast.makeText(activity, "이 TV로는 이 영상을 못 보내요", Toast.LENGTH_LONG).show();
    }

    private static void chooseAction(Activity activity, Dev dev, Media media,
                                     android.content.DialogInterface dialog, int which) {
        if (which == 0) sendDlna(activity, dev, media);
        else sendYoutube(activity, dev, media);
    }

    /**
     * Set once a listener has been registered, which makes hookCast a no-op on later calls for the
     * rest of the process.
     */
    static boolean castHooked;
    /**
     * Handed from choose() to the session listener and consumed at most once.
     */
    static Media pendingCast;

    /**
     * Bound to the main looper. Worker threads post their Toasts and TvService calls through it.
     */
    static final Handler ui = new Handler(Looper.getMainLooper());

    static void hookCast(Context context) {
        if (castHooked) return;
        CastContext cast = castCtx(context);
        if (cast == null) return;
        castHooked = true;
        // Loads the media queued by choose() once the Cast session comes up
        cast.getSessionManager().addSessionManagerListener(new SessionManagerListener<CastSession>() {
            // pendingCast is taken and cleared before loading, so one pick loads at most once. A
            // later session start with nothing queued loads nothing.
            @Override public void onSessionStarted(CastSession session, String sessionId) {
                Media m = pendingCast;
                pendingCast = null;
                if (m != null) castLoad(session, m);
            }
            @Override public void onSessionStartFailed(CastSession session, int error) { pendingCast = null; }
            @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {}
            @Override public void onSessionEnded(CastSession session, int error) {}
            @Override public void onSessionEnding(CastSession session) {}
            @Override public void onSessionResumeFailed(CastSession session, int error) {}
            @Override public void onSessionResuming(CastSession session, String sessionId) {}
            @Override public void onSessionStarting(CastSession session) {}
            @Override public void onSessionSuspended(CastSession session, int reason) {}
        }, CastSession.class);
    }

    /**
     * Builds a buffered movie MediaInfo with the title and mime type, then asks for autoplay
     * starting at posMs. After that it pauses the phone player on the UI thread. It returns
     * silently when there is no remote client or no URL.
     */
    static void castLoad(CastSession session, Media media) {
        RemoteMediaClient client = session.getRemoteMediaClient();
        if (client == null || media.url == null) return;
        com.google.android.gms.cast.MediaMetadata meta = new com.google.android.gms.cast.MediaMetadata(
                com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);
        meta.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, media.title);
        com.google.android.gms.cast.MediaInfo info = new com.google.android.gms.cast.MediaInfo.Builder(media.url)
                .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(media.mime)
                .setMetadata(meta)
                .build();
        client.load(new com.google.android.gms.cast.MediaLoadRequestData.Builder()
                .setMediaInfo(info)
                .setAutoplay(true)
                .setCurrentTime(media.posMs)
                .build());
        if (media.pauseLocal != null) ui.post(media.pauseLocal);
    }

    static String relayUrl(Media media, String control) {
        return relayUrls(media, control)[0];
    }

    /**
     * Returns {videoUrl, subtitleUrl} and expects media.url to be non-null. For https or HLS it
     * asks TvRelay to wrap the addresses for the TV's host and port. In that case HLS is relayed
     * as "ts" starting at the rounded position in seconds, so media is then rewritten to
     * video/mp2t at position 0. For example, posMs 90400 gives startSec 90, and any posMs of 1000
     * or less gives 0. If wrapping throws, the original addresses are returned.
     */
    static String[] relayUrls(Media media, String control) {
        boolean hls = media.mime != null
                && (media.mime.contains("mpegURL"));
        // The TV can't take https or HLS, so route it through the phone's relay
        if (media.url.startsWith("https") || hls) {
            try {
                URL u = new URL(control);
                // URL.getPort() gives -1 when the control URL names no port, so 80 is used.
                int port = u.getPort() > 0 ? u.getPort() : 80;
                int startSec = hls && media.posMs > 1000 ? (int) Math.round(media.posMs / 1000.0) : 0;
                // Each new send resets the relay's extra subtitle offset.
                TvRelay.extraSubOffsetMs = 0L;
                String[] wrapped = TvRelay.wrap(media.url, media.subUrl, media.referer,
                        u.getHost(), port, hls ? "ts" : "mp4", startSec);
                if (hls) {
                    media.mime = "video/mp2t";
                    media.posMs = 0;
                }
                return wrapped;
            } catch (Exception e) {
                TvLog.add("⚠ 폰 다리 못 띄움 → 주소 그대로 TV 에 (TV 는 https 를 못 받음) " + e);
            }
        }
        return new String[]{media.url, media.subUrl};
    }

    /**
     * Does all network work on a worker thread in this order: pick a working address, retry once
     * through the engine for YouTube media, relay, load, and poll. Only on success does it switch
     * to the UI thread to start TvService and pause the phone.
     */
    static void sendDlna(Activity activity, Dev dev, Media media) {
        Toast.makeText(activity, dev.name + "(으)로 보내는 중…", Toast.LENGTH_SHORT).show();
        TvLog.add("── 보내기 시작: " + dev.name + " control=" + dev.control
                + " 제목=" + media.title + " pos=" + media.posMs + " mime=" + media.mime
                + " 주소 " + (media.url != null ? 1 : 0) + "+" + media.alts.size() + " yt=" + media.ytId);
        new Thread(() -> {
            TvLink.Dlna tv = new TvLink.Dlna(dev.name, dev.control, dev.rc);
            // The duration hint comes from the stream's durMs and is 0 when that is absent.
            if (media.stream != null) tv.hintDurMs = media.stream.optLong("durMs", 0);
            // May replace media.url and media.mime with the first candidate that answers, and
            // returns null when one did.
            String deadReason = chooseUrl(media);
            // A YouTube video gets one retry. The cached stream for the watch URL is dropped so
            // the engine fetches fresh addresses. These replace url, alts, mime and stream before
            // probing again. Any failure inside this block leaves the first deadReason in place.
            if (deadReason != null && media.ytId != null) {
                try {
                    String watchUrl = "https://www.youtube.com/watch?v=" + media.ytId;
                    StreamCache.drop(watchUrl);
                    JSONObject refreshed = new JSONObject(EngineHost.call(activity, "stream", new String[]{watchUrl}));
                    TvLog.add("주소 막힘(" + deadReason + ") → 엔진으로 새로 받음 "
                            + (refreshed.has("error") ? refreshed.optString("error") : "됨"));
                    Media fresh = refreshed.has("error") ? null
                            : fromStream(refreshed, media.posMs, media.pauseLocal);
                    if (fresh != null && fresh.url != null) {
                        media.url = fresh.url; media.alts = fresh.alts; media.mime = fresh.mime;
                        media.stream = fresh.stream;
                        deadReason = chooseUrl(media);
                    }
                } catch (Exception ignored) {}
            }
            if (deadReason != null) {
                TvLog.add("✗ 보낼 주소 없음: " + deadReason);
                String reason = deadReason;
                ui.post(() -> Toast.makeText(activity, media.ytId != null
                        ? "이 영상은 TV로 바로 보내기가 막혀 있어요 (" + reason + ") — 조금 뒤 다시 해 주세요"
                        : "이 영상 주소는 TV로 보낼 수 없어요 (" + reason + ") — 다른 서버를 골라 다시 해 주세요",
                        Toast.LENGTH_LONG).show());
                return;
            }
            String err = null;
            try {
                // relayUrls may change media.mime and media.posMs, so the load below uses the
                // relayed values.
                String[] relay = relayUrls(media, dev.control);
                TvLog.add("TV 에 줌: " + TvLog.shorten(relay[0]) + " mime=" + media.mime);
                tv.load(relay[0], relay[1], media.mime, media.title, media.posMs);
            } catch (Exception e) {
                err = e.getMessage();
                if (err == null) err = e.toString();
                TvLog.add("load 오류 " + e);
            }
            // A load error may still have started playback, so poll the TV briefly
            for (int i = 0; i < 4 && err != null; i++) try {
                Thread.sleep(1000);
                TvLink.State st = tv.poll();
                if (st.playing || st.buffering) err = null;
            } catch (Exception ignored) {}
            String err2 = err;
            TvLog.add(err2 == null ? "✓ TV 재생 시작으로 봄" : "✗ 끝: " + err2);
            ui.post(() -> {
                if (err2 != null) {
                    // Matches the error text against "Resource not found" or 716 to say the
                    // address could not be opened, and against 714 or "Illegal MIME" to say the
                    // format is unsupported. Anything else gets a generic message.
                    String reason = err2.contains("Resource not found") || err2.contains("716")
                            ? "TV가 영상 주소를 열지 못했어요"
                            : err2.contains("714") || err2.contains("Illegal MIME")
                            ? "TV가 이 영상 형식을 못 틀어요"
                            : "TV가 영상을 못 받았어요";
                    // relayUrls may already have turned an HLS mime into video/mp2t, so the HLS
                    // hint appears only when the mime still names HLS.
                    Toast.makeText(activity, reason + " (" + err2 + ")"
                            + (media.mime.contains("mpegURL") ? " — 이 서버는 HLS 라 TV가 못 받을 수 있어요, 다른 서버를 골라 보세요" : ""),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached only on success. TvService takes over the link before the phone player
                // is paused.
                TvService.begin(activity, tv, media.stream);
                if (media.pauseLocal != null) media.pauseLocal.run();
                Toast.makeText(activity, "📺 " + dev.name + "에서 재생해요 — 앱을 나가도 계속 나와요",
                        Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private static void showBlockedToast(Activity activity) {
        Toast.makeText(activity, "이 영상은 바로 보내기가 막혀 있어 TV 유튜브 앱으로 틀어요",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Candidates are media.url first, then each distinct non-null alt. For each one the mime is
     * guessed from the address and then probed. The first success keeps that address and mime and
     * returns null. Each failure restores the mime. The result is the last failure reason, or a
     * "no address" reason when there were no candidates. For example, if a.m3u8 returns 403 and
     * alt b.mp4 answers, a.m3u8 is tried as HLS, the mime is restored, and b.mp4 is chosen with
     * the original mime.
     */
    static String chooseUrl(Media media) {
        String deadReason = null;
        List<String> cands = new ArrayList<>();
        if (media.url != null) cands.add(media.url);
        for (String a : media.alts) if (a != null && !cands.contains(a)) cands.add(a);

        for (String c : cands) {
            String origMime = media.mime;
            // A .m3u8 address is marked HLS. Otherwise a previous HLS mime becomes mp4, and any
            // other mime is kept.
            media.mime = c.toLowerCase(Locale.US).contains(".m3u8") ? "application/x-mpegURL"
                    : (origMime.contains("mpegURL") ? "video/mp4" : origMime);

            String err = probe(media, c);
            if (err != null) deadReason = err;
            if (err == null) { media.url = c; return null; }
            media.mime = origMime;
        }

        return deadReason == null ? "보낼 주소가 없음" : deadReason;
    }

    /**
     * Asks for only the first 2 KB and reads at most 16 bytes. A status of 400 or more fails with
     * that code. HLS magic or an mpegurl content type passes and marks the media HLS. An HTML
     * content type or a leading "<" fails as a web page. Anything else passes. Any exception fails
     * with an "couldn't open" reason.
     */
    static String probe(Media media, String candidate) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(candidate).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Range", "bytes=0-2047");
            c.setRequestProperty("User-Agent", TvRelay.UA);
            String ref = media.referer;
            // One host gets a fixed referer when the media has none. Referer headers are skipped
            // for addresses that already carry a proxy action.
            if ((ref == null || ref.isEmpty()) && candidate.contains("nxstreamhub.workers.dev"))
                ref = "https://web.nxsha.app/";
            if (ref != null && !ref.isEmpty() && !candidate.contains("action=proxy"))
                TvRelay.refHeaders(c, ref);
            int code = c.getResponseCode();
            TvLog.add("열어 보기 " + code + " " + c.getContentType() + " " + TvLog.shorten(candidate));
            if (code >= 400) {
                c.disconnect();
                return "주소가 막힘 " + code;
            }
            // String.valueOf turns a missing content type into the text "null" rather than
            // throwing.
            String contentType = String.valueOf(c.getContentType()).toLowerCase(Locale.US);
            byte[] head = new byte[16];
            int read = 0;
            try (InputStream in = c.getInputStream()) {
                // read may return fewer bytes than asked, so it loops until 16 bytes are read or
                // the stream ends.
                while (read < head.length) {
                    int n = in.read(head, read, head.length - read);
                    if (n <= 0) break;
                    read += n;
                }
            }
            c.disconnect();
            // ISO-8859-1 maps each byte to exactly one char, so the prefix checks work on the raw
            // bytes.
            String magic = new String(head, 0, read, "ISO-8859-1");
            if (magic.startsWith("#EXTM3U") || contentType.contains("mpegurl")) {
                media.mime = "application/x-mpegURL";
                return null;
            }
            if (contentType.contains("text/html") || magic.trim().startsWith("<"))
                return "영상이 아니라 웹 페이지";
            return null;
        } catch (Exception e) {
            TvLog.add("열어 보기 실패 " + e + " " + TvLog.shorten(candidate));
            return "주소를 못 엶";
        }
    }

    /**
     * A mutable description passed along the send path. chooseUrl, probe, relayUrls and sendDlna's
     * refresh all overwrite url, mime, alts, posMs and stream in place. posMs is the start
     * position in milliseconds, and pauseLocal runs on the UI thread once the TV has the video.
     */
    static final class Media {
        String ytId;
        String url;
        String mime = "video/mp4";
        String title = "튜브";
        List<String> alts = new ArrayList<>();
        JSONObject stream;
        long posMs;
        Runnable pauseLocal;
        String referer;
        String subUrl;
    }

    /**
     * One picker row. When route is set it is a Cast route. Otherwise it is an SSDP device:
     * control is the AVTransport URL, rc the RenderingControl URL, appUrl the DIAL
     * Application-URL, and ip the key used for merging.
     */
    static final class Dev {
        String name, control, rc, appUrl, ip;
        MediaRouter.RouteInfo route;
        /**
         * Marks the row as Cast, plain DLNA, or YouTube-app only (when there is no control URL).
         */
        String label() {
            return (route != null ? "📡 " : "📺 ") + name
                    + (route != null ? "  · 구글 캐스트"
                    : control != null ? "" : "  · 유튜브 앱만");
        }
    }


    /**
     * A private preferences file that holds the lounge pairing.
     */
    static SharedPreferences tvPrefs(Context context) {
        return context.getSharedPreferences("tvcast", Context.MODE_PRIVATE);
    }

    /**
     * Returns {id, name}, or null when the TV was never paired. A stored id without a name gets a
     * default name.
     */
    static String[] lounge(Context context) {
        SharedPreferences p = tvPrefs(context);
        String id = p.getString("lounge_id", null);
        return id == null ? null : new String[]{id, p.getString("lounge_name", "TV 유튜브")};
    }

    /**
     * When paired, it launches the TV app over DIAL if the app isn't running, then connects the
     * lounge and loads the video at posMs, after which TvService takes over. If the lounge fails
     * and the device has a DIAL URL, or if there is no pairing, it DIAL-launches the video
     * instead. The time is added only past five seconds and is given in whole seconds, so posMs
     * 125000 gives "v=ID&t=125".
     */
    static void sendYoutube(Activity activity, Dev dev, Media media) {
        new Thread(() -> {
            String[] knownLounge = lounge(activity);
            if (knownLounge != null) try {
                if (dev != null && dev.appUrl != null && !dialRunning(dev)) {
                    dialLaunch(dev, null);
                    // Gives the freshly launched app time to start before the lounge connect.
                    Thread.sleep(7000);
                }
                TvLink.Lounge tv = new TvLink.Lounge(knownLounge[0],
                        dev != null ? dev.name : knownLounge[1]);
                tv.connect();
                tv.load(media.ytId, media.posMs);
                ui.post(() -> {
                    TvService.begin(activity, tv, media.stream);
                    if (media.pauseLocal != null) media.pauseLocal.run();
                    Toast.makeText(activity, "📺 TV 유튜브 앱에서 틀었어요 — 폰이 리모컨이에요",
                            Toast.LENGTH_SHORT).show();
                });
                return;
            } catch (Exception e) {
                String loungeErr = e.getMessage();
                // Without a DIAL endpoint there is no fallback
                if (dev == null || dev.appUrl == null) {
                    ui.post(() -> Toast.makeText(activity, "TV 유튜브에 못 보냈어요 (" + loungeErr
                            + ") — TV 유튜브 앱을 켜 두고 다시 해 주세요", Toast.LENGTH_LONG).show());
                    return;
                }
            }
            String directError = null;
            try { dialLaunch(dev, "v=" + media.ytId
                    + (media.posMs > 5000 ? "&t=" + media.posMs / 1000 : "")); }
            catch (Exception e) { directError = e.getMessage(); }
            String dErr = directError;
            ui.post(() -> {
                if (dErr != null) {
                    Toast.makeText(activity, "TV 유튜브 앱을 못 열었어요 (" + dErr + ")", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, "📺 TV 유튜브 앱에서 열었어요"
                        + (knownLounge == null ? " — 폰을 리모컨으로 쓰려면 📺 TV로 › 「유튜브 앱 리모컨 짝짓기」" : ""),
                        Toast.LENGTH_LONG).show();
                if (media.pauseLocal != null) media.pauseLocal.run();
            });
        }).start();
    }

    /**
     * GETs appUrl/YouTube and returns true only when the <state> element reads "running". Any
     * failure counts as not running.
     */
    static boolean dialRunning(Dev dev) {
        try {
            String url = (dev.appUrl.endsWith("/") ? dev.appUrl : dev.appUrl + "/") + "YouTube";
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(4000);
            return "running".equals(tag(read(c.getInputStream()), "state"));
        } catch (Exception e) { return false; }
    }

    /**
     * POSTs the body (empty when null) to appUrl/YouTube. Any status of 300 or more throws with
     * that code, and the response body is never read.
     */
    static void dialLaunch(Dev dev, String body) throws Exception {
        String url = (dev.appUrl.endsWith("/") ? dev.appUrl : dev.appUrl + "/") + "YouTube";
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(8000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write((body == null ? "" : body).getBytes("UTF-8"));
        }
        int code = c.getResponseCode();
        if (code >= 300) {
            throw new Exception("TV 응답 " + code);
        }
    }

    /**
     * Pairing runs off the UI thread through TvLink.Lounge.pair. The returned id and name are
     * stored and afterPair then runs on the UI thread. A failure shows the exception message.
     */
    static void pairDialog(Activity activity, Runnable afterPair) {
        EditText input = new EditText(activity);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint("12자리 숫자");
        // density converts the 20 dp and 8 dp paddings to pixels.
        float dp = activity.getResources().getDisplayMetrics().density;
        android.widget.LinearLayout box = new android.widget.LinearLayout(activity);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(Math.round(20 * dp), Math.round(8 * dp), Math.round(20 * dp), 0);
        TextView desc = new TextView(activity);
        desc.setTextColor(0xFFCCCCCC);
        desc.setTextSize(14);
        desc.setText("TV에서 유튜브 앱 › 설정(⚙) › 「TV 코드로 연결」에 나오는 숫자를 넣어 주세요. 한 번만 하면 돼요.");
        box.addView(desc);
        box.addView(input);
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("📺 TV 유튜브 앱 리모컨 짝짓기")
                .setView(box)
                .setNegativeButton("닫기", null)
                .setPositiveButton("짝짓기", (d, w) -> {
                    String code = input.getText().toString();
                    new Thread(() -> {
                        try {
                            String[] paired = TvLink.Lounge.pair(code);
                            tvPrefs(activity).edit()
                                    .putString("lounge_id", paired[0])
                                    .putString("lounge_name", paired[1]).apply();
                            ui.post(() -> {
                                Toast.makeText(activity, "✅ 짝지었어요: " + paired[1], Toast.LENGTH_SHORT).show();
                                if (afterPair != null) afterPair.run();
                            });
                        } catch (Exception e) {
                            ui.post(() -> Toast.makeText(activity, "짝짓기 실패: " + e.getMessage(), Toast.LENGTH_LONG).show());
                        }
                    }).start();
                })
                .show();
    }

    /**
     * State is snapshotted when the menu opens. The position text and the one-minute seeks use
     * that snapshot, so they can lag the TV. The item order must match the switch cases below.
     */
    static void connectedMenu(Activity activity, Supplier<Media> mediaSupplier,
                              java.util.function.Consumer<Long> onCaptured) {
        TvLink link = TvService.link;
        if (link == null) return;
        TvLink.State st = TvService.last;
        // Zero when no state has arrived yet, and then posTxt stays empty.
        long pos = st == null ? 0 : st.pos;
        long dur = st == null ? 0 : st.dur;
        String posTxt = pos > 0
                ? " (" + TvService.mmss(pos) + (dur > 0 ? " / " + TvService.mmss(dur) : "") + ")"
                : "";
        String[] items = {
                "⏯ 재생 / 일시정지" + posTxt,
                "⏪ 10초 뒤로",
                "⏩ 10초 앞으로",
                "⏪ 1분 뒤로",
                "⏩ 1분 앞으로",
                "🎯 원하는 시간(분:초) 입력해 바로 이동…",
                "💬 TV 자막 1초 빠르게 (자막이 늦게 나올 때)",
                "💬 TV 자막 1초 느리게 (자막이 먼저 나올 때)",
                "📺 지금 선택한 화질·언어·자막으로 TV에 다시 보내기",
                "📱 폰에서 이어 보기 (TV는 멈춤)",
                "⏹ TV 연결 끊기",
        };
        long posNow = pos, durNow = dur;
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("📺 " + link.name + " 리모컨" + posTxt)
                .setItems(items, (d, i) -> {
                    switch (i) {
                        case 0: TvService.cmd(activity, "toggle", 0); break;
                        case 1: TvService.cmd(activity, "back", 0); break;
                        case 2: TvService.cmd(activity, "fwd", 0); break;
                        // A backward seek is clamped at 0. A forward seek is not clamped to the
                        // duration.
                        case 3: TvService.cmd(activity, "seek", Math.max(0, posNow - 60_000)); break;
                        case 4: TvService.cmd(activity, "seek", posNow + 60_000); break;
                        case 5: seekDialog(activity, posNow, durNow); break;
                        case 6: TvService.cmd(activity, "subshift", 1000);
                            Toast.makeText(activity, "TV 자막을 1초 앞당겨 다시 맞춥니다…", Toast.LENGTH_SHORT).show(); break;
                        case 7: TvService.cmd(activity, "subshift", -1000);
                            Toast.makeText(activity, "TV 자막을 1초 늦춰 다시 맞춥니다…", Toast.LENGTH_SHORT).show(); break;
                        // A DLNA link is rebuilt as a Dev (without ip or appUrl) and sent again
                        // through sendDlna. Any other link is sent again through TvService.send,
                        // but only when the media has stream JSON.
                        case 8:
                            Media media = mediaSupplier.get();
                            if (media != null) {
                                if (link instanceof TvLink.Dlna) {
                                    Dev dev = new Dev();
                                    dev.name = link.name;
                                    dev.control = ((TvLink.Dlna) link).control;
                                    dev.rc = ((TvLink.Dlna) link).rc;
                                    sendDlna(activity, dev, media);
                                } else if (media.stream != null) {
                                    TvService.send(activity, media.stream, media.posMs);
                                }
                            }
                            break;
                        // The position is read from the snapshot before the session ends, so the
                        // phone can resume from there through onCaptured.
                        case 9: {
                            long at = st == null ? 0 : st.pos;
                            TvService.end(activity, true);
                            if (onCaptured != null) onCaptured.accept(at);
                            break;
                        }
                        case 10: TvService.end(activity, true); break;
                    }
                })
                .setNegativeButton("닫기", null)
                .show();
    }

    /**
     * The field is prefilled with the current position. A two-part "m:s" gets "0:" in front, so
     * hmsMs always receives hours first. For example, "15:30" is passed as "0:15:30". Negative
     * results are clamped to 0 before seeking.
     */
    static void seekDialog(Activity activity, long posMs, long durMs) {
        EditText input = new EditText(activity);
        input.setHint("예: 15:30 또는 1:05:00");
        input.setText(TvService.mmss(posMs));
        input.setSelection(input.getText().length());
        float dp = activity.getResources().getDisplayMetrics().density;
        android.widget.LinearLayout box = new android.widget.LinearLayout(activity);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(Math.round(20 * dp), Math.round(8 * dp), Math.round(20 * dp), 0);
        TextView desc = new TextView(activity);
        desc.setTextColor(0xFFCCCCCC);
        desc.setTextSize(14);
        desc.setText("이동할 시간(분:초 또는 시:분:초)을 입력하세요."
                + (durMs > 0 ? " (전체 길이: " + TvService.mmss(durMs) + ")" : ""));
        box.addView(desc);
        box.addView(input);
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("🎯 TV 재생 위치 이동")
                .setView(box)
                .setNegativeButton("취소", null)
                .setPositiveButton("이동", (d, w) -> {
                    String raw = input.getText().toString().trim();
                    if (raw.isEmpty()) return;
                    long ms;
                    if (raw.contains(":")) {
                        String[] parts = raw.split(":");
                        if (parts.length == 2) raw = "0:" + raw;
                        ms = TvLink.hmsMs(raw);
                    } else {
                        // A bare number is taken as minutes ("1.5" is 1:30); other text does nothing
                        try { ms = (long) (Double.parseDouble(raw) * 60_000); } catch (NumberFormatException e) { return; }
                    }
                    TvService.cmd(activity, "seek", Math.max(0, ms));
                    Toast.makeText(activity, "📺 " + TvService.mmss(ms) + " 위치부터 자막과 함께 다시 재생합니다…", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * Tries four intents in order: a screen-mirroring activity named by explicit class, that
     * package's launch intent (null and skipped when it isn't installed), system cast settings,
     * and Wi-Fi display settings. The first that starts without throwing wins. Otherwise a toast
     * gives manual steps.
     */
    static void mirror(Activity activity) {
        Intent[] tries = {
                new Intent().setClassName("com.samsung.android.smartmirroring",
                        "com.samsung.android.smartmirroring.CaptureActivity"),
                activity.getPackageManager().getLaunchIntentForPackage("com.samsung.android.smartmirroring"),
                new Intent("android.settings.CAST_SETTINGS"),
                new Intent("android.settings.WIFI_DISPLAY_SETTINGS"),
        };
        for (Intent i : tries) {
            if (i == null) continue;
            try {
                activity.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception ignored) {}
        }
        Toast.makeText(activity, "스마트 뷰를 못 열었어요 — 화면 위에서 아래로 내려 '스마트 뷰'를 눌러 주세요",
                Toast.LENGTH_LONG).show();
    }


    // SSDP search for DLNA renderers and DIAL devices on the local network
    static void discover(Context context, java.util.function.Consumer<Dev> onFound, Runnable onDone) {
        // Wi-Fi may drop multicast replies unless a multicast lock is held. The lock is not
        // reference-counted, so the single release in finally frees it.
        WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock lock = wm == null ? null
                : wm.createMulticastLock("tube-tv");
        // Records each LOCATION URL, so each description is fetched only once even when devices
        // answer every M-SEARCH.
        Map<String, Boolean> seen = new LinkedHashMap<>();
        try {
            if (lock != null) { lock.setReferenceCounted(false); lock.acquire(); }
            MulticastSocket sock = new MulticastSocket();
            sock.setSoTimeout(600);
            // The SSDP target is a setting (prefs "tube"), so runs and tests can search this machine.
            SharedPreferences prefs = context.getSharedPreferences("tube", Context.MODE_PRIVATE);
            String host = prefs.getString("ssdpHost", "239.255.255.250");
            int port = prefs.getInt("ssdpPort", 1900);
            InetAddress group = InetAddress.getByName(host);
            String[] sts = {"urn:schemas-upnp-org:service:AVTransport:1",
                    "urn:dial-multiscreen-org:service:dial:1"};
            // The search lasts five seconds. Both M-SEARCH targets are sent on each of the first
            // three passes, and each receive waits at most 600 ms, so the sends go out at most
            // about 600 ms apart.
            long end = System.currentTimeMillis() + 5000;
            int sent = 0;
            byte[] buf = new byte[4096];
            while (System.currentTimeMillis() < end) {
                if (sent < 3) {
                    for (String st : sts) {
                        // MX 2 asks devices to spread their replies over up to two seconds.
                        byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\n"
                                + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + st + "\r\n\r\n").getBytes("UTF-8");
                        sock.send(new DatagramPacket(msg, msg.length, group, port));
                    }
                    sent++;
                }
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    String resp = new String(p.getData(), 0, p.getLength(), "UTF-8");
                    // The flags make the LOCATION header match case-insensitively at the start of
                    // any line.
                    Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(resp);
                    if (m.find()) {
                        String loc = m.group(1);
                        if (seen.put(loc, true) == null) {
                            // Each new location is described on its own thread, so onFound is
                            // called from those threads and the caller must post it to the UI
                            // itself.
                            new Thread(() -> { Dev d = describe(loc); if (d != null) onFound.accept(d); }).start();
                        }
                    }
                } catch (SocketTimeoutException ignored) {}
            }
            sock.close();
        } catch (Exception ignored) {
        } finally {
            if (lock != null) try { lock.release(); } catch (Exception ignored) {}
        }
        // Gives describe threads still running a moment before onDone. A thread that finishes
        // later still calls onFound.
        try { Thread.sleep(800); } catch (InterruptedException ignored) {}
        onDone.run();
    }

    /**
     * Fetches the device description. The Application-URL response header gives the DIAL base. The
     * name comes from friendlyName, or the IP when that is missing, with &amp; unescaped. Control
     * URLs are resolved against URLBase, or the location when URLBase is absent, and the first
     * AVTransport and RenderingControl services win. It returns null when neither control nor
     * appUrl was found, or on any error.
     */
    static Dev describe(String loc) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(loc).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(4000);
            String hdrApp = c.getHeaderField("Application-URL");
            String xml = read(c.getInputStream());
            Dev d = new Dev();
            d.ip = android.net.Uri.parse(loc).getHost();
            d.name = tag(xml, "friendlyName");
            if (d.name == null || d.name.isEmpty()) d.name = d.ip;
            d.name = d.name.replace("&amp;", "&");
            d.appUrl = hdrApp;
            String base = tag(xml, "URLBase");
            URL baseUrl = new URL(base != null && !base.isEmpty() ? base : loc);
            Matcher svcs = Pattern.compile("(?is)<service>(.*?)</service>").matcher(xml);
            while (svcs.find()) {
                String s = svcs.group(1);
                if (s.contains("AVTransport") && d.control == null)
                    d.control = new URL(baseUrl, tag(s, "controlURL").trim()).toString();
                else if (s.contains("RenderingControl") && d.rc == null)
                    d.rc = new URL(baseUrl, tag(s, "controlURL").trim()).toString();
            }
            return d.control != null || d.appUrl != null ? d : null;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Wraps the action and the inner XML in a SOAP envelope for AVTransport and POSTs it to
     * d.control. inner is inserted as-is, so callers must escape values, for example with
     * xmlEscape. On a status of 400 or more the error stream is read, and the exception carries
     * the action, the code and any errorDescription.
     */
    static String soap(Dev d, String action, String inner) throws Exception {
        String urn = "urn:schemas-upnp-org:service:AVTransport:1";
        String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + urn + "\">" + inner
                + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection c = (HttpURLConnection) new URL(d.control).openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(8000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"" + urn + "#" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(env.getBytes("UTF-8"));
        }
        int code = c.getResponseCode();
        String resp = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
        if (code >= 400) {
            String ec = tag(resp, "errorDescription");
            throw new Exception(action + " " + code + (ec != null ? " " + ec : ""));
        }
        return resp;
    }

    /**
     * A null stream yields "". Otherwise it reads until end of stream, closes the stream, and
     * decodes the bytes as UTF-8.
     */
    static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    /**
     * Finds the first element with that name, allowing a namespace prefix and attributes, and
     * returns its trimmed text, or null when absent. For example, tag("<u:state> running
     * </u:state>", "state") gives "running".
     */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("(?is)<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">")
                .matcher(xml == null ? "" : xml);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * A null input gives "". & is replaced first, so the entities added afterwards are not escaped
     * twice.
     */
    static String xmlEscape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Hours are not wrapped at 24. For example, 3725000 ms gives "1:02:05".
     */
    static String hms(long ms) {
        return String.format(Locale.US, "%d:%02d:%02d",
                ms / 3600000, ms / 60000 % 60, ms / 1000 % 60);
    }

    /**
     * Expects exactly h:m:s, where the seconds may have a fraction that gets dropped. For example,
     * "0:01:30.5" gives 90000. Missing parts or bad numbers give 0.
     */
    static long parseHms(String s) {
        try {
            String[] p = s.split(":");
            return (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60
                    + (long) Double.parseDouble(p[2])) * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Builds Media from the engine's stream JSON, taking ytId from the "v" query of its url. The
     * tallest progressive mp4 not marked "only" becomes url and the other such mp4s become alts in
     * order. For example, heights 360 and 720 give url 720 and alt 360. Without a video array, a
     * live stream uses its hls address with an HLS mime. The result can still have a null url.
     */
    static Media fromStream(JSONObject s, long posMs, Runnable pauseLocal) {
        if (s == null) return null;
        Media m = new Media();
        m.title = s.optString("name", "튜브");
        m.posMs = posMs;
        m.pauseLocal = pauseLocal;
        m.stream = s;
        try {
            m.ytId = android.net.Uri.parse(s.optString("url")).getQueryParameter("v");
        } catch (Exception ignored) {}
        JSONArray vids = s.optJSONArray("video");
        if (vids != null && vids.length() > 0) {
            // Highest progressive mp4 first, the other progressive mp4s as alternatives
            JSONObject fast = null;
            for (int i = 0; i < vids.length(); i++) {
                JSONObject v = vids.optJSONObject(i);
                if (v == null || v.optBoolean("only")) continue;
                if ("PROGRESSIVE_HTTP".equals(v.optString("delivery")) && v.optString("mime").contains("mp4")
                        && (fast == null || v.optInt("h") > fast.optInt("h"))) fast = v;
            }
            if (fast != null) m.url = fast.optString("url");
            for (int i = 0; i < vids.length(); i++) {
                JSONObject v = vids.optJSONObject(i);
                // The == test skips the very object chosen as fast, so the main address is never
                // repeated among the alts.
                if (v == null || v == fast || v.optBoolean("only")) continue;
                if (!"PROGRESSIVE_HTTP".equals(v.optString("delivery")) || !v.optString("mime").contains("mp4")) continue;
                m.alts.add(v.optString("url"));
            }
        } else if (s.optBoolean("live") && !s.optString("hls").isEmpty()) {
            m.url = s.optString("hls");
            m.mime = "application/x-mpegURL";
        }
        return m;
    }
}
