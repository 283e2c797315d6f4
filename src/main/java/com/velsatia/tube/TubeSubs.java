package com.velsatia.tube;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 유튜브 자막 설정 + 불러오기 + VTT 파싱 + 위치별 조회. */
final class TubeSubs {
    /** 자막 한 줄 */
    static final class Cue { final long startMs, endMs; final String text; Cue(long s, long e, String t){startMs=s;endMs=e;text=t;} }

    /**
     * Subtitle downloads run one at a time on this thread, separately from translations, so a slow
     * translation never delays loading a new track.
     */
    private static final ExecutorService pool = Executors.newSingleThreadExecutor();
    private static final ExecutorService trPool = Executors.newSingleThreadExecutor();
    /**
     * Hours are optional and the millisecond separator may be '.' or ',', so both "01:02.500 -->
     * 01:04.000" and "00:01:02,500 --> 00:01:04,000" match.
     */
    private static final Pattern TIME_PAT = Pattern.compile("(?:(\\d+):)?(\\d{2}):(\\d{2})[.,](\\d{3})\\s*-->\\s*(?:(\\d+):)?(\\d{2}):(\\d{2})[.,](\\d{3})");

    // 현재 로드된 것 + 비동기 로딩 상태
    private static volatile String loadedForKey = "", loadingKey = "";
    private static volatile String wantKey = "";   // 가장 최근 요청 키 — 옛 로딩 결과로 덮어쓰기 방지
    private static volatile List<Cue> activeCues = new ArrayList<>();
    private static volatile String activeLabel = "끔";
    // 자막 번역: '동시 번역' 대신 자막 큐를 미리 번역해두고 재생 위치에 표시
    private static volatile boolean needsMlKitTranslate = false;
    /**
     * Access-ordered map evicts the least recently read entry above 400 items; wrapped because it
     * is filled on trPool and read from cueAt.
     */
    private static final Map<String, String> mlCache =
            Collections.synchronizedMap(new LinkedHashMap<String, String>(128, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 400; }
            });
    /**
     * Texts with a translation in flight, so repeated cueAt calls do not queue the same line
     * twice.
     */
    private static final Set<String> mlPending = ConcurrentHashMap.newKeySet();

    static SharedPreferences sp(Context c){ return c.getSharedPreferences("tube", Context.MODE_PRIVATE); }

    /* === 설정 === */
    static boolean isEnabled(Context c){ return sp(c).getBoolean("subOn", false); }
    /**
     * Turning subtitles on clears loadedForKey so the next cueAt starts a fresh load.
     */
    static void setEnabled(Context c, boolean v){ sp(c).edit().putBoolean("subOn", v).apply(); if(!v) activeLabel="끔"; else loadedForKey=""; }
    /** 트랙 선택: -1=자동(한국어 우선), 0 이상=subtitles 배열의 트랙 번호 */
    static int getTrackPref(Context c){ return sp(c).getInt("subTrack", -1); }
    static void setTrackPref(Context c, int v){ sp(c).edit().putInt("subTrack", v).apply(); loadedForKey=""; }
    /** 선택한 트랙이 한국어가 아니면 tlang=ko로 자동 번역 (기본 ON) */
    static boolean isForceKo(Context c){ return sp(c).getBoolean("subForceKo", true); }
    static void setForceKo(Context c, boolean v){ sp(c).edit().putBoolean("subForceKo", v).apply(); loadedForKey=""; }
    /** 자막 타이밍 보정(ms). 양수 = 자막을 '늦게' 띄움 (화면이 자막보다 늦을 때) */
    static long getDelayMs(Context c){ return sp(c).getLong("subDelayMs", 0); }
    /**
     * Offset is clamped to ±30000 ms; 45000 is stored as 30000.
     */
    static void setDelayMs(Context c, long v){ sp(c).edit().putLong("subDelayMs", Math.max(-30000, Math.min(30000, v))).apply(); }
    /** 자막 글자 크기(sp). 기본 16. */
    static int getSizeSp(Context c){ return sp(c).getInt("subSizeSp", 16); }
    static void setSizeSp(Context c, int v){ sp(c).edit().putInt("subSizeSp", v).apply(); }

    static boolean has(JSONObject video){
        JSONArray a = video==null?null:video.optJSONArray("subtitles");
        return a != null && a.length() > 0;
    }
    static String getActiveLabel(Context c){ return isEnabled(c) ? activeLabel : "끔"; }

    /** 새 영상 로드 시 자막 상태 리셋 */
    static void reload(){ loadedForKey=""; loadingKey=""; }

    /** 현재 재생 위치(ms)에 맞는 자막 텍스트를 돌려줌. 활성화 + 자막 있을 때만 */
    static String cueAt(Context c, JSONObject video, long posMs){
        if(!isEnabled(c) || video==null) return "";
        String vUrl = video.optString("url","");
        if(vUrl.isEmpty()) return "";
        int t = getTrackPref(c);
        boolean forceKo = isForceKo(c);
        // Changing the URL, track or forceKo gives a new key and forces a reload, e.g. "…#-1#1"
        // for automatic track with Korean forced.
        String loadKey = vUrl + "#" + t + "#" + (forceKo?1:0);
        if(!loadKey.equals(loadedForKey)) ensureLoaded(video, t, forceKo, loadKey);
        List<Cue> cues = activeCues;
        if(cues == null || cues.isEmpty()) return "";
        // The delay is subtracted, so at posMs 10000 with delay 500 the cue for 9500 is shown,
        // i.e. half a second late.
        long q = posMs - getDelayMs(c);
        StringBuilder sb = null;
        int firstIdx = -1;
        for(int i=0, n=cues.size(); i<n; i++){
            Cue cu = cues.get(i);
            // Both ends are inclusive, so two touching cues can show together at the boundary
            // instant.
            if(q >= cu.startMs && q <= cu.endMs){
                if(firstIdx < 0) firstIdx = i;
                String show = maybeTranslateMlKit(cu.text);   // ML Kit 번역이 끝나 있으면 한글, 아니면 원문
                if(sb == null) sb = new StringBuilder(show);
                else if(sb.indexOf(show) < 0) sb.append('\n').append(show);   // 같은 순간 겹치는 줄은 한 번만
            }
        }
        // 앞으로 3줄은 미리 번역해 둔다 (캐시에 있으면 나중에 그 줄이 나올 때 바로 한글로 뜸)
        if(needsMlKitTranslate && firstIdx >= 0){
            // Relies on cues being in time order; prefetches the next three after the first
            // visible one.
            for(int k=1; k<=3 && firstIdx+k<cues.size(); k++) queueMlKit(cues.get(firstIdx+k).text);
        }
        return sb==null ? "" : sb.toString();
    }

    /** ML Kit로 한글 변환(캐시 적용). 미번역 상태면 백그라운드로 번역을 걸어두고, 다음 갱신 때 한글로 바뀜 */
    private static String maybeTranslateMlKit(String en){
        // Any Hangul syllable anywhere in the text skips translation.
        if(!needsMlKitTranslate || en==null || en.isEmpty() || en.matches("(?s).*[\\uac00-\\ud7a3].*")) return en;   // 한글 들어있으면 이미 번역(또는 원래 한국어)
        String cached = mlCache.get(en);
        if(cached != null) return cached;
        queueMlKit(en);
        return en;   // 아직 번역 안 끝남 → 원문으로 두고, 끝나면 캐시 통해 한글로 갈아끼워짐
    }

    private static void queueMlKit(String en){
        if(en==null || en.isEmpty() || mlCache.containsKey(en)) return;
        if(!mlPending.add(en)) return;
        trPool.execute(()->{
            try{
                JSONObject tr = new JSONObject(Tr.translate(en));
                String ko = tr.optString("text","");
                // Only successful results are cached; a failed line is removed from mlPending
                // below and can be queued again on a later call.
                if(!ko.isEmpty() && !tr.has("error")) mlCache.put(en, ko);
            }catch(Throwable ignore){}
            mlPending.remove(en);
        });
    }

    /** 자막 트랙 선택 메뉴 목록. [0]=끔, [1]=한국어(자동 번역 우선), [2..]=subtitles 트랙 */
    static String[] trackChoices(JSONObject video){
        JSONArray a = video==null?null:video.optJSONArray("subtitles");
        int n = (a==null)?0:a.length();
        // Track i of "subtitles" appears at out[2+i], after the two fixed entries.
        String[] out = new String[2 + n];
        out[0] = "자막 끄기";
        out[1] = "한국어 (자동·번역 우선)";
        for(int i=0;i<n;i++){
            JSONObject o = a.optJSONObject(i);
            if(o==null){ out[2+i] = "자막 "+(i+1); continue; }
            String nm = o.optString("name", o.optString("lang","자막"));
            if(o.optBoolean("auto")) nm += " (자동생성)";
            out[2+i] = nm;
        }
        return out;
    }

    /* === 로딩 === */
    /** key = cueAt이 만든 "URL#트랙#forceKo". 번역이 필요하면 tlang=ko로
     *  번역된 자막을 받아오고, 그래도 없으면 원문 + ML Kit 폴백. */
    private static synchronized void ensureLoaded(JSONObject video, int trackPref, boolean forceKo, String key){
        // Skips when this key is already loaded or a load for it is still running.
        if(key.equals(loadedForKey) || key.equals(loadingKey)) return;
        loadingKey = key;
        wantKey = key;
        // Old cues are dropped at once so the previous video's text does not show while loading.
        activeCues = new ArrayList<>();
        needsMlKitTranslate = false;
        final JSONArray tracks = video.optJSONArray("subtitles");
        if(tracks==null || tracks.length()==0){
            activeLabel = "이 영상엔 유튜브 자막이 없어요";
            loadedForKey = key;
            if(key.equals(loadingKey)) loadingKey = "";
            return;
        }
        activeLabel = "자막 불러오는 중…";
        pool.execute(() -> {
            try{
                // 수동 선택이면 그 트랙(forceKo인데 한국어가 아니면 번역), 자동이면 한국어 → 영어 → 첫 트랙 순
                JSONObject pick = null;
                boolean doTr = false;
                // An out-of-range track number falls through to automatic selection.
                if(trackPref >= 0 && trackPref < tracks.length()){
                    pick = tracks.optJSONObject(trackPref);
                    String lang = pick==null ? "" : pick.optString("lang","").toLowerCase();
                    if(forceKo && !lang.startsWith("ko")) doTr = true;
                } else {   // 자동(한국어 우선)
                    JSONObject fallback = null; JSONObject koAuto = null;
                    for(int i=0;i<tracks.length();i++){
                        JSONObject o = tracks.optJSONObject(i); if(o==null) continue;
                        String lang = o.optString("lang","").toLowerCase();
                        // A non-auto Korean track wins immediately; the first auto Korean track is
                        // kept as a second choice.
                        if(lang.startsWith("ko")){ if(!o.optBoolean("auto")){ pick=o; break; } if(koAuto==null) koAuto=o; }
                        else if(fallback==null && lang.startsWith("en")) fallback=o;
                    }
                    if(pick==null) pick=koAuto;
                    // In automatic mode any non-Korean pick is marked for translation regardless
                    // of forceKo.
                    if(pick==null){ if(fallback!=null) pick=fallback; else pick=tracks.optJSONObject(0); doTr=true; }
                }
                // Shared state is only touched if no newer request has replaced this key.
                if(pick==null || pick.optString("url").isEmpty()){ if(key.equals(wantKey)){ activeLabel="자막 없음"; loadedForKey=key; } return; }
                String url = pick.optString("url");
                String label = pick.optString("name", pick.optString("lang","자막"));
                if(pick.optBoolean("auto")) label += "(자동)";
                List<Cue> cues = new ArrayList<>();
                boolean needMl = false;
                if(doTr){
                    // tlang=ko로 번역된 자막을 먼저 받고, 없으면 원문을 받아 ML Kit로 번역
                    String tlUrl = url.contains("tlang=") ? url : url + (url.contains("?") ? "&" : "?") + "tlang=ko";
                    try { cues = fetchAndParseVtt(tlUrl); } catch(Throwable ig){}
                    if(cues.isEmpty()){
                        try { cues = fetchAndParseVtt(url); } catch(Throwable ig){}
                        // The untranslated track loaded, so lines are translated with ML Kit
                        // instead.
                        if(!cues.isEmpty()) needMl = true;
                    }
                } else {
                    try { cues = fetchAndParseVtt(url); } catch(Throwable ig){}
                }
                // 첫 트랙이 비거나 실패하면 다른 트랙들을 차례로 시도
                if((cues==null || cues.isEmpty()) && tracks.length()>1){
                    for(int i=0;i<tracks.length();i++){
                        // Reference comparison skips the track already tried; others are tried in
                        // array order until one yields cues.
                        JSONObject o = tracks.optJSONObject(i); if(o==null || o==pick) continue;
                        if(o.optString("url").isEmpty()) continue;
                        try{ cues = fetchAndParseVtt(o.optString("url")); if(cues!=null && !cues.isEmpty()){ label = o.optString("name", o.optString("lang","자막")); String lang = o.optString("lang","").toLowerCase(); if((forceKo || doTr) && !lang.startsWith("ko")) needMl = true; break; } }catch(Throwable ignore){}
                    }
                }
                // Checked before publishing so a late result cannot overwrite a newer video's
                // subtitles.
                if(!key.equals(wantKey)) return;   // 그 사이 다른 영상으로 바뀜 → 이 결과 버림
                needsMlKitTranslate = needMl;
                activeCues = cues;
                if(cues.isEmpty()) activeLabel = "자막을 못 불러왔어요 (다른 트랙을 골라 보세요)";
                else if(needMl){
                    activeLabel = label + " → 내장 한국어 번역";
                    // 첫 줄들은 미리 번역 시작 (앞부분이 너무 늦게 뜨지 않게)
                    for(int i=0;i<Math.min(5, cues.size());i++) queueMlKit(cues.get(i).text);
                } else activeLabel = doTr ? label + " → 한국어 번역" : label;
                loadedForKey = key;
            }catch(Throwable t){ if(key.equals(wantKey)){ activeLabel = "자막 오류 (다시 시도해 주세요)"; loadedForKey = key; } }
            finally{ if(key.equals(loadingKey)) loadingKey = ""; }
        });
    }

    /** VTT/SRT URL을 내려받아 cue 리스트로 파싱 */
    private static List<Cue> fetchAndParseVtt(String url) throws Exception{
        // Connection and read failures propagate; callers swallow them and treat the track as
        // empty. The connection is let go either way.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8000); conn.setReadTimeout(10000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0");
        List<Cue> out = new ArrayList<>();
        try(BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))){
            String line; long s=-1, e=-1; StringBuilder ch = new StringBuilder();
            while((line=br.readLine())!=null){
                line = line.trim();
                Matcher m = TIME_PAT.matcher(line);
                if(m.find()){
                    // A new timing line closes the previous cue even without a blank line between
                    // them.
                    if(s>=0 && ch.length()>0) addCueClean(out, s, e, ch.toString());
                    s = parseMs(m.group(1), m.group(2), m.group(3), m.group(4));
                    e = parseMs(m.group(5), m.group(6), m.group(7), m.group(8));
                    ch.setLength(0);
                } else if(s>=0){
                    // A blank line ends the cue; lines before the first timing line, such as a
                    // header, are ignored because s is still -1.
                    if(line.isEmpty()){ if(ch.length()>0){ addCueClean(out, s, e, ch.toString()); ch.setLength(0); s=-1; } continue; }
                    if(ch.length()>0) ch.append('\n');
                    ch.append(line);
                }
            }
            if(s>=0 && ch.length()>0) addCueClean(out, s, e, ch.toString());
        } finally { conn.disconnect(); }
        return out;
    }

    private static void addCueClean(List<Cue> out, long s, long e, String raw){
        // Tags are stripped before entity decoding, so an encoded "&lt;" survives as a literal
        // '<'.
        String t = raw.replaceAll("<[^>]+>","").trim();   // <c> 같은 VTT 태그 제거
        if(t.contains("&")) t = Html.fromHtml(t, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        if(t.isEmpty()) return;
        // 슬라이딩 윈도우 중복 제거: 같은 텍스트가 이어지면 시간만 이어줌
        if(!out.isEmpty()){
            Cue last = out.get(out.size()-1);
            // Consecutive identical lines less than 500 ms apart are merged: text ending at 4000
            // followed by the same text at 4200–6000 becomes one cue up to 6000.
            if(last.text.equals(t) && Math.abs(last.endMs - s) < 500){
                out.set(out.size()-1, new Cue(last.startMs, Math.max(last.endMs, e), t));
                return;
            }
        }
        out.add(new Cue(s, e, t));
    }

    private static long parseMs(String h, String m, String s, String ms){
        long hh = (h==null||h.isEmpty())?0:Long.parseLong(h);
        // "01:02:03.456" gives (3600+120+3)*1000+456 = 3723456 ms.
        return ((hh*3600 + Long.parseLong(m)*60 + Long.parseLong(s)) * 1000) + Long.parseLong(ms);
    }
}
