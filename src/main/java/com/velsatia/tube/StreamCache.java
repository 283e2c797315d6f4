package com.velsatia.tube;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 주소 분석 결과를 잠시 저장하는 저장소이다.
 *
 * 한 번 추출한 결과를 1시간 동안 저장했다가 다시 사용한다. 최근 사용 순 40개까지 보관한다.
 */
final class StreamCache {
    /** 추출 결과 유효 시간 (1시간) */
    static final long TTL = 3_600_000;

    /**
     * 최근 사용 순(access order) 40개 LRU.
     */
    private static final Map<String, Object[]> MAP =
            new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
                // Access order makes get() count as use, so peek also refreshes an entry. Adding a
                // 41st key evicts the least recently used one.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) { return size() > 40; }
            };

    /** 같은 대상에 중복 추출 작업이 들어가지 않도록 하는 진행 중 표시다. */
    private static final Map<String, CompletableFuture<String>> FLYING = new HashMap<>();

    private StreamCache() {}

    /** 캐시 키: YouTube 주소면 v= 파라미터(없으면 youtu.be/Shorts 경로의 마지막 조각)의 videoId를 쓴다. */
    static String key(String url) {
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost() == null ? "" : u.getHost();
            if (host.contains("youtu")) {
                String id = u.getQueryParameter("v");
                // The v= parameter wins. Otherwise youtu.be/abc and /shorts/abc both key as
                // "yt:abc".
                if (id == null && (host.equals("youtu.be") || u.getPath().startsWith("/shorts/")))
                    id = u.getLastPathSegment();
                if (id != null && !id.isEmpty()) return "yt:" + id;
            }
        } catch (Exception ignored) {}
        return url;
    }

    /** 캐시에서 유효한 결과를 찾는다(없으면 null). */
    static String peek(String url) {
        synchronized (MAP) {
            Object[] c = MAP.get(key(url));
            // Expired entries are not removed here, only ignored. Age is counted from when the
            // entry was stored.
            return c != null && System.currentTimeMillis() - (long) c[1] < TTL ? (String) c[0] : null;
        }
    }

    /** 캐시 결과를 지운다. */
    static void drop(String url) { synchronized (MAP) { MAP.remove(key(url)); } }

    /**
     * 캐시 히트 아니면 추출 — 추출은 **이 스레드에서 동기**로 돈다(호출자가 백그라운드 스레드일 때 사용).
     * 같은 키 동시 요청은 한 번만 추출하고 나머지는 그 결과를 기다린다.
     */
    static String get(Context ctx, String url) {
        String k = key(url);
        CompletableFuture<String> f;
        boolean owner;
        synchronized (MAP) {
            Object[] c = MAP.get(k);
            // The cache check and the FLYING registration share one lock, so only one thread
            // becomes owner per key.
            if (c != null && System.currentTimeMillis() - (long) c[1] < TTL) return (String) c[0];
            f = FLYING.get(k);
            if (f == null) { f = new CompletableFuture<>(); FLYING.put(k, f); owner = true; }
            else owner = false;
        }
        if (!owner) {   // 이미 다른 스레드가 추출 중 — 결과를 기다린다
            try { return f.get(40, TimeUnit.SECONDS); }
            catch (Exception e) { return EngineHost.call(ctx, "stream", new String[]{url}); }   // 타임아웃/실패 → 직접 추출로 내려온다
        }
        String r = null;
        try {
            r = EngineHost.call(ctx, "stream", new String[]{url});
            // Error JSON is returned to the caller but never cached.
            if (r != null && !r.startsWith("{\"error\"")) {
                synchronized (MAP) { MAP.put(k, new Object[]{r, System.currentTimeMillis()}); }
            }
            return r;
        } finally {
            // The key leaves FLYING before completing, so later callers hit the cache or start
            // afresh. It completes even when the call throws, with null.
            synchronized (MAP) { FLYING.remove(k); }
            f.complete(r);   // 기다리던 쪽에 결과(실패면 null)를 넘긴다
        }
    }

    /** 백그라운드로 미리 추출만 한다(결과는 캐시에 쌓임). */
    private static final ExecutorService PRE =
            Executors.newFixedThreadPool(2);

    static void prefetch(Context ctx, String url) {
        if (url == null || url.isEmpty()) return;
        String k = key(url);
        synchronized (MAP) {
            Object[] c = MAP.get(k);
            if (c != null && System.currentTimeMillis() - (long) c[1] < TTL) return;   // 이미 유효
            // If two prefetches pass this check together, get() still runs only one extraction.
            if (FLYING.containsKey(k)) return;                                         // 다른 스레드가 추출 중
        }
        // The application context keeps a queued task from holding an Activity.
        Context app = ctx.getApplicationContext();
        PRE.execute(() -> get(app, url));
    }
}
