/*
 * Checks the saved subscription channels for uploads newer than the last timestamp seen and folds
 * them into a single summary notification. schedule() registers a persisted 30-minute periodic
 * job, or cancels it when notifications are off or the channel list is empty. onStartJob runs
 * check() on a worker thread. check() fetches each channel's feed on a four-thread pool, records
 * the newest timestamp per channel url under "seen", and passes new items to summary(). summary()
 * merges them into the "pending" list and reposts notification NID, and clearPending() removes
 * both again.
 */
package com.velsatia.tube;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// 구독 새 영상 알림. 구독(즐겨찾기) 채널의 새 업로드를 30분 간격으로 확인 →
// 한 번에 "모아서" 요약 알림 1개(최근 몇 개 영상명 + n개). 재실행(앱/재부팅)해도 같은 알림을
// 갱신(id 고정)해서 쌓이지 않고, 누적된 알림만 치우면(clearPending·큐 비움) 사라진다.
public class SubsJob extends JobService {
    /**
     * JobScheduler id; schedule() looks up and cancels the job by this id.
     */
    static final int JOB = 77;
    static final int NID = 7700; // 요약 알림 하나 (재실행해도 같은 id로 갱신)
    static final String CH = "newvid2"; // 옛 'newvid'를 대체하는 신규 채널
    static final String OLD_CH = "newvid";
    /**
     * Kept so onStopJob can interrupt the running check.
     */
    private Thread worker;

    /**
     * Holds every key this class reads or writes: "list", "notify", "seen" and "pending".
     */
    static SharedPreferences p(Context ctx) {
        return ctx.getSharedPreferences("subs", Context.MODE_PRIVATE);
    }

    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // A list string longer than 2 characters is treated as non-empty, so the default "[]"
        // (length 2) cancels the job.
        boolean on = p(ctx).getBoolean("notify", true) && p(ctx).getString("list", "[]").length() > 2;
        if (!on) { js.cancel(JOB); return; }
        // Returning when the job is already pending keeps the existing periodic job instead of
        // replacing it on every call.
        if (js.getPendingJob(JOB) != null) return;
        js.schedule(new JobInfo.Builder(JOB, new ComponentName(ctx, SubsJob.class))
                .setPeriodic(TimeUnit.MINUTES.toMillis(30))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).build());
    }

    @Override public boolean onStartJob(JobParameters p) {
        // Any exception from check() is dropped, and jobFinished(p, false) runs afterwards in
        // every case, so a failed run asks for no retry and simply waits for the next period.
        worker = new Thread(() -> { try { check(this); } catch (Exception ignored) {} jobFinished(p, false); }, "subs-job");
        worker.start();
        // True tells the system the work continues on the worker until jobFinished is called.
        return true;
    }
    /**
     * Interrupting the worker makes awaitTermination in check() throw, so that run ends without
     * saving "seen".
     */
    @Override public boolean onStopJob(JobParameters p) {
        if (worker != null) worker.interrupt();
        return true; // 재시도(백오프) 유지 — 다음 스케줄이 다시 확인
    }

    static void check(Context ctx) throws Exception {
        SharedPreferences sp = p(ctx);
        JSONArray list = new JSONArray(sp.getString("list", "[]"));
        JSONObject seen = new JSONObject(sp.getString("seen", "{}"));
        // When collecting is off (kid lock or notify disabled), timestamps are still advanced, so
        // uploads from that time are never announced later.
        final boolean collect = !KidLock.locked(ctx) && sp.getBoolean("notify", true);
        // 옛 알림채널 `newvid` 는 삭제하고 `newvid2` 로 이주.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.deleteNotificationChannel(OLD_CH);
        nm.createNotificationChannel(new NotificationChannel(CH, "구독 채널 새 영상 (모아서)", NotificationManager.IMPORTANCE_DEFAULT));
        final JSONArray fresh = new JSONArray();
        // Feed requests run four at a time; the shared seen and fresh objects are guarded by
        // synchronizing on themselves.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (int i = 0; i < list.length(); i++) {
            JSONObject ch = list.optJSONObject(i); if (ch == null) continue;
            pool.execute(() -> {
                try {
                    String url = ch.optString("url");
                    JSONObject res = new JSONObject(EngineHost.call(ctx, "feed", url));
                    JSONArray items = res.optJSONArray("items");
                    if (items == null || items.length() == 0) return;
                    // A value of -1 means this channel was never checked, and the loop below then
                    // skips every item and only sets the baseline.
                    long last; synchronized (seen) { last = seen.optLong(url, -1); }
                    long newest = last;
                    int n = 0;
                    for (int k = 0; k < items.length(); k++) {
                        JSONObject it = items.getJSONObject(k);
                        // newest includes shorts and items past the cap of three, so those are
                        // marked seen as well and are not offered on the next run.
                        long ts = it.optLong("ts"); if (ts > newest) newest = ts;
                        if (last < 0 || ts <= last) continue; // 첫 기준점/이미 본 것은 제외
                        // Example: five new uploads, the second a short, give the first, third and
                        // fourth; the fifth is dropped but still counted in newest.
                        if (!collect || n >= 3 || it.optBoolean("short")) continue; // 채널당 최대 3개 모음
                        n++;
                        it.put("chan", ch.optString("name", it.optString("up")));
                        synchronized (fresh) { fresh.put(it); }
                    }
                    // If no item carried a positive ts, the baseline becomes the current time in
                    // epoch seconds, the same unit as the feed's ts.
                    synchronized (seen) { seen.put(url, newest > 0 ? newest : System.currentTimeMillis() / 1000); }
                } catch (Exception ignored) {}
            });
        }
        pool.shutdown();
        // Waits up to 8 minutes, then continues with whatever was collected by then.
        pool.awaitTermination(8, TimeUnit.MINUTES);
        // Serialized under the same lock the tasks use, so no task can change seen while it is
        // written.
        synchronized (seen) { sp.edit().putString("seen", seen.toString()).apply(); }
        // With nothing new, the existing notification and pending list are left untouched.
        if (fresh.length() > 0) summary(ctx, nm, fresh);
    }

    // 한 번의 새로고침에서 모은 새 영상들을 기존 대기 목록에 합쳐, 알림 "하나"로 요약.
    // 최근 항목 최대 6개만 펼쳐 보이고 나머지는 "외 n개"로 접음(INBOX). url 기준 dedupe.
    static void summary(Context ctx, NotificationManager nm, JSONArray fresh) throws Exception {
        SharedPreferences sp = p(ctx);
        // Earlier items not yet cleared stay in this list, so the summary keeps growing until
        // clearPending().
        JSONArray pending = new JSONArray(sp.getString("pending", "[]"));
        Set<String> have = new HashSet<>();
        for (int i = 0; i < pending.length(); i++) have.add(pending.getJSONObject(i).optString("url"));
        // Dedupe by url covers both the pending list and duplicates inside fresh; items without a
        // url share the key "" and only the first is kept.
        for (int i = 0; i < fresh.length(); i++) if (have.add(fresh.getJSONObject(i).optString("url"))) pending.put(fresh.getJSONObject(i));
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < pending.length(); i++) all.add(pending.getJSONObject(i));
        all.sort((a, b) -> Long.compare(b.optLong("ts"), a.optLong("ts"))); // 최신 우선
        while (all.size() > 40) all.remove(all.size() - 1); // 무한히 안 불어나게 상한(오래된 것부터 절단)
        // The stored list is already sorted newest-first and cut to 40 entries.
        sp.edit().putString("pending", new JSONArray(all).toString()).apply();
        int n = all.size();
        // all is never empty here, because fresh had at least one item and either added it or
        // matched one already pending.
        JSONObject top = all.get(0);
        // 대기가 1개면 그 영상 자체를 열어주고, 그 외엔 구독 탭.
        String route = n == 1 ? "#/watch?url=" + Uri.encode(top.optString("url")) : "#/?c=subs";
        // A fixed request code with FLAG_UPDATE_CURRENT means every repost replaces the route
        // extra of the one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, NID,
                new Intent(ctx, MainActivity.class).putExtra("open", route).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Insertion order keeps the channels of the newest items first.
        LinkedHashSet<String> chans = new LinkedHashSet<>();
        Notification.InboxStyle style = new Notification.InboxStyle();
        for (int i = 0; i < all.size(); i++) {
            JSONObject it = all.get(i); chans.add(it.optString("chan"));
            if (i < 6) style.addLine(it.optString("chan") + " · " + it.optString("name"));
        }
        // Example: 9 pending items show six lines, with the summary text folding the other 3.
        if (n > 6) style.setSummaryText("외 " + (n - 6) + "개");
        String title = n == 1 ? "새 영상 · " + top.optString("chan") : "구독 채널 새 영상 " + n + "개";
        // For several items the text lists the first four distinct channel names and adds a
        // trailing marker when there are more than four.
        String text = n == 1 ? top.optString("name")
                : String.join(", ", new ArrayList<>(chans).subList(0, Math.min(4, chans.size())))
                + (chans.size() > 4 ? " 외" : "");
        // The fixed id replaces the previous summary, and setOnlyAlertOnce keeps updates from
        // alerting again while it is still shown.
        nm.notify(NID, new Notification.Builder(ctx, CH)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title).setContentText(text)
                // 단일이면 한 영상 제목이 그대로 보이게 BigText, 복수면 채널별 InboxStyle
                .setStyle(n == 1 ? new Notification.BigTextStyle().bigText(top.optString("name")) : style)
                .setNumber(n).setOnlyAlertOnce(true)
                .setAutoCancel(true).setContentIntent(pi)
                .setCategory(Notification.CATEGORY_RECOMMENDATION).build());
    }

    // 누적 발송 목록을 치우고 요약 알림도 지운다.
    static void clearPending(Context ctx) {
        p(ctx).edit().remove("pending").apply();
        ctx.getSystemService(NotificationManager.class).cancel(NID);
    }

    /**
     * Posts one notification per video, with the id taken from the url hash, so a repost of the
     * same url replaces its notification and different urls coexist.
     */
    static void notify(Context ctx, NotificationManager nm, String chan, JSONObject it) {
        String route = "#/watch?url=" + Uri.encode(it.optString("url"));
        int id = it.optString("url").hashCode();
        PendingIntent pi = PendingIntent.getActivity(ctx, id,
                new Intent(ctx, MainActivity.class).putExtra("open", route).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(id, new Notification.Builder(ctx, CH)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("새 영상 · " + chan)
                .setContentText(it.optString("name"))
                .setStyle(new Notification.BigTextStyle().bigText(it.optString("name")))
                .setAutoCancel(true).setContentIntent(pi)
                .setCategory(Notification.CATEGORY_RECOMMENDATION).build());
    }
}
