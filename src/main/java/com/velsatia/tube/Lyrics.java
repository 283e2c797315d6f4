/*
 * Fetches time-synced lyrics for a track from a lyrics search service and caches each result as a
 * JSON file in the app cache directory. get checks the cache, then copies the "lyricsBase" setting
 * into the shared static base before calling find, so find uses whatever base get last stored.
 * find cleans the title and artist, builds several query strings and tries them over two passes of
 * widening duration tolerance. The first hit with lyrics goes through result, which turns LRC tags
 * into a time-sorted array of [ms, text] pairs, and lineAt finds the line for a playback position.
 */
package com.velsatia.tube;

import android.content.Context;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// 가사 — lrclib 검색으로 동기 가사를 가져온다.
// 제목에서 "(Official Video)"류 노이즈를 떼서 검색 적중률을 올린다.
final class Lyrics {
    /**
     * Sent as the User-Agent header on every request made by http.
     */
    private static final String UA = "Tube/1.10 (personal music player)";

    // 괄호 안의 공식·MV·가사 등 노이즈 태그 패턴
    private static final Pattern BR = Pattern.compile(
            "[\\[【「(（][^\\]】」)）]*(mv|m/v|official|lyric|가사|audio|video|live|4k|hd|visualizer|뮤직비디오|music|teaser|ver\\.?|version|clip|performance|feat|ft\\.|prod)[^\\]】」)）]*[\\]】」)）]", Pattern.CASE_INSENSITIVE);

    /** The lyrics service's address: the setting "lyricsBase" (prefs "tube"), read by get. */
    static volatile String base = "https://lrclib.net";

    private Lyrics() {}

    // 가사 파일캐시 — 곡별 결과를 캐시 디렉터리에 저장. st=none(가사 없음)은 3일 지나면 다시 검색.
    static JSONObject get(Context c, String cacheKey, String title, String artist, long duration) {
        java.io.File dir = new java.io.File(c.getCacheDir(), "lyrics");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The file name is the hex of cacheKey.hashCode(), for example a hash of 255 gives
        // ff.json.
        java.io.File f = new java.io.File(dir, Integer.toHexString(cacheKey.hashCode()) + ".json");
        try {
            if (f.isFile()) {
                // An unreadable or malformed cache file lands in the catch below and falls through
                // to a fresh search.
                JSONObject j = new JSONObject(new String(Util.readAll(new java.io.FileInputStream(f)),
                        java.nio.charset.StandardCharsets.UTF_8));
                // A cached st=none result older than 3 days (259,200,000 ms) is ignored and
                // searched again; any other cached result is returned regardless of age.
                if (!"none".equals(j.optString("st"))
                        || System.currentTimeMillis() - f.lastModified() < 3L * 24 * 3600 * 1000) return j;
            }
        } catch (Exception ignored) {}
        // A search that finds nothing is cached too, as st=none, so repeated misses wait out the 3
        // days. One that the network or the service failed (st=err) is not cached.
        base = c.getSharedPreferences("tube", Context.MODE_PRIVATE).getString("lyricsBase", "https://lrclib.net");
        JSONObject j = find(title, artist, duration);
        if (!"err".equals(j.optString("st"))) try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) {
            o.write(j.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        return j;
    }

    // 대괄호 정리 + feat 꼬리 제거 + 노이즈 태그 제거 — 제목파싱·검색쿼리 공용
    static String cleanTitle(String title) {
        // Only bracketed groups containing a noise word are removed here, so "Song (Official
        // Video)" becomes "Song" while "Song (Remix)" keeps its round brackets.
        String s = BR.matcher(title).replaceAll(" ");
        // Square and lenticular brackets go regardless of content; round brackets are left for
        // noParen.
        s = s.replaceAll("[\\[【][^\\]】]*[\\]】]", " "); // 남은 대괄호 통째
        // Everything from a space-delimited feat. or ft. to the end is cut.
        s = s.replaceAll("(?i)\\s(feat\\.?|ft\\.)\\s.*$", "");
        s = s.replaceAll("(?i)\\b(official\\s*(music\\s*)?video|m/?v|lyrics?)\\b", " ");
        s = s.replaceAll("\\s+", " ").replaceAll("^[\\s\\-|:]+|[\\s\\-|:]+$", "");
        return s.trim();
    }

    // 채널의 "- Topic"·VEVO·공식/채널 표기 제거 — 아티스트명 정리
    static String cleanArtist(String artist) {
        // "Artist - Topic" becomes "Artist".
        String s = artist.replaceAll("(?i)\\s*-\\s*topic$", "");
        // These words are removed anywhere, case-insensitively, even inside a longer word.
        s = s.replaceAll("(?i)(vevo|official|공식|채널|channel)", " ");
        return s.replaceAll("\\s+", " ").trim();
    }

    static String noParen(String s) {
        // If removing every round-bracket group leaves nothing, the input is kept, so "(Intro)"
        // stays "(Intro)".
        String t = s.replaceAll("\\s*[(（][^)）]*[)）]", "").trim();
        return t.isEmpty() ? s : t;
    }

    // 제목·아티스트를 정리해 lrclib에서 검색한다 (duration은 초 단위).
    static JSONObject find(String title, String artist, long duration) {
        // 제목·아티스트 도출
        String t = cleanTitle(title);
        String a = cleanArtist(artist);
        // Matches titles of the form Artist 'Song', with straight or curly quotes.
        java.util.regex.Matcher q = Pattern.compile("^(.+?)\\s*['‘’\"“”](.+?)['‘’\"“”]").matcher(t);
        // Topic channel names already give the artist, so the title is not split for them.
        if (!artist.matches("(?i).*-\\s*topic$")) {
            int idx = t.indexOf(" - ");
            if (idx < 0) idx = t.indexOf(" – ");
            // Adding 3 skips the three-character separator, so "A - B" yields artist "A" and title
            // "B".
            if (idx > 0) { a = t.substring(0, idx).trim(); t = t.substring(idx + 3).trim(); }
            else if (q.find()) { a = q.group(1).trim(); t = q.group(2).trim(); }
        }
        String tt = t.replaceAll("^[\"'‘“]|[\"'’”]$", "").trim();
        String aClean = noParen(a);
        java.util.List<String> urls = new java.util.ArrayList<>();
        urls.add("track_name=" + enc(tt) + "&artist_name=" + enc(aClean));
        urls.add("q=" + enc(aClean + " " + tt));
        {   // 괄호를 뗀 제목 변형
            String nt = noParen(tt);
            if (!nt.equals(tt)) urls.add("q=" + enc(aClean + " " + nt));
        }
        urls.add("q=" + enc(tt));
        // If any request failed and nothing was found, the result is err rather than none, so get
        // does not cache it and the next call retries.
        boolean down = false; // a request failed (no network, or the service erred)
        // pass0: 길이 ±6초, pass1: ±25초 허용 (결과에 off=true)
        for (int pass = 0; pass < 2; pass++) {
            // The title-only query is skipped when duration is unknown, since without a length
            // check it could match an unrelated song.
            for (String url : urls) {
                // 길이를 모르면 제목만으로 하는 검색은 건너뜀
                if (duration <= 0 && url.equals("q=" + enc(tt))) continue;
                try {
                JSONArray arr = new JSONArray(http(base + "/api/search?" + url));
                JSONObject best = null;
                int bs = -1;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    if (o.optBoolean("instrumental")) continue;
                    double d = o.optDouble("duration", 0);
                    // Entries with no duration pass both passes. For a 200-second track, pass 0
                    // accepts 194 to 206 seconds and pass 1 accepts 175 to 203.
                    if (duration > 0 && d > 0) {
                        double tol = (pass == 0) ? 6 : 25;
                        if (Math.abs(d - duration) > tol) continue;
                        if (pass == 1 && duration < d - 3) continue; // pass1: 3초 넘게 긴 판은 제외
                    }
                    // Synced lyrics score 10 and plain lyrics 1, so a synced entry always beats a
                    // plain-only one. A score of 0 never returns, and ties keep the earlier entry.
                    int sc = (o.optString("syncedLyrics","").isEmpty() ? 0 : 10)
                            + (o.optString("plainLyrics","").isEmpty() ? 0 : 1);
                    if (sc > bs) { bs = sc; best = o; }
                }
                if (best != null && bs > 0) return result(best).put("off", pass == 1);
                } catch (java.io.IOException e) { down = true; } catch (Exception ignored) {}
            }
        }
        try { return new JSONObject().put("st", down ? "err" : "none"); } catch (Exception e) { return new JSONObject(); }
    }

    static JSONObject result(JSONObject o) throws Exception {
        JSONArray lines = new JSONArray();
        java.util.List<long[]> cs = new java.util.ArrayList<>();
        java.util.List<String> txt = new java.util.ArrayList<>();
        for (String raw : o.optString("syncedLyrics", "").split("\n")) {
            java.util.regex.Matcher m = LRC.matcher(raw);
            java.util.List<Long> times = new java.util.ArrayList<>();
            int end = 0;
            // Only tags that sit back to back from the start of the line are read.
            // "[00:12.50][01:30.00]Hi" yields both times with the body "Hi", and untagged lines
            // yield no entries.
            while (m.find() && m.start() == end) {
                String ms = m.group(3) == null ? "0" : m.group(3);
                times.add(Long.parseLong(m.group(1)) * 60000L + Long.parseLong(m.group(2)) * 1000L
                        + Math.round(Integer.parseInt(ms) * Math.pow(10, 3 - ms.length())));
                end = m.end();
            }
            String body = raw.substring(end).trim();
            for (long ms : times) { cs.add(new long[]{ms, txt.size()}); txt.add(body); }
        }
        // Sorting is needed because a line with several tags adds later times before earlier ones.
        java.util.Collections.sort(cs, (a, b) -> Long.compare(a[0], b[0]));
        for (long[] c : cs) {
            JSONArray line = new JSONArray();
            lines.put(line.put(c[0]).put(txt.get((int) c[1])));
        }
        return new JSONObject().put("st", "ok").put("lines", lines)
                .put("plain", o.optString("plainLyrics", ""))
                .put("title", o.optString("trackName")).put("artist", o.optString("artistName"));
    }

    /**
     * Binary search for the last line whose time is at most ms. It expects lines sorted as result
     * produces them. With times 0, 5000 and 9000, ms 6000 gives 1, and a position before the first
     * line or an empty array gives -1.
     */
    static int lineAt(JSONArray lines, long ms) {
        int lo = 0, hi = lines.length() - 1, ans = -1;
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            if (lines.optJSONArray(m).optLong(0) <= ms) { ans = m; lo = m + 1; } else hi = m - 1;
        }
        return ans;
    }

    private static final Pattern LRC = Pattern.compile("\\[(\\d{1,2}):(\\d{2})(?:[.:](\\d{1,3}))?\\]");

    /**
     * If encoding fails, the raw string is used.
     */
    private static String enc(String s) { try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }

    private static String http(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", UA);
        // A non-200 status is raised as IOException, which find counts as the service being down.
        if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
        return new String(Util.readAll(c.getInputStream()), java.nio.charset.StandardCharsets.UTF_8);
    }
}
