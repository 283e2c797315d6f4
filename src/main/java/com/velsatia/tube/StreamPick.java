package com.velsatia.tube;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 스트림 선택 결과다. video가 단독 포맷(only)일 때만 audio가 함께 붙는다(분리 URL 2개 DASH 경로).
 */
final class StreamPick {
    /** 선택한 영상 포맷 */
    JSONObject video;
    /**
     * 선택한 음성 포맷
     */
    JSONObject audio;

    /**
     * 단독 영상 포맷 중 주어진 화질 이하에서 최고를 고른다. 모두 초과하면 그중 가장 낮은 것을 고른다.
     * 단독 포맷이 없거나 맞는 음성이 없으면 가장 높은 통합 포맷으로 폴백한다.
     *
     * @param streams 스트림 목록
     * @param maxH 최대 화질
     * @param wantMp4 mp4 포맷만 쓸지 여부
     * @return 선택한 스트림 정보
     */
    static StreamPick pick(JSONObject streams, int maxH, boolean wantMp4) {
        StreamPick o = new StreamPick();
        JSONArray v = streams.optJSONArray("video");
        JSONArray a = streams.optJSONArray("audio");
        JSONObject best = null; int bs = Integer.MIN_VALUE;
        JSONObject fb = null;   // 가장 높은 통합(영상+음성) 포맷 폴백
        if (v != null) for (int i = 0; i < v.length(); i++) {
            JSONObject f = v.optJSONObject(i);
            if (f == null || !f.has("url") || !"PROGRESSIVE_HTTP".equals(f.optString("delivery"))) continue;
            boolean isMp4 = f.optString("mime").contains("mp4");
            if (!f.optBoolean("only")) {
                if (fb == null || f.optInt("h") > fb.optInt("h")) fb = f;   // 단독 포맷을 못 고를 때만 쓴다
                continue;
            }
            if (wantMp4 && !isMp4) continue;
            int q = f.optInt("h");
            if (q > 0 && f.optInt("w") > 0) q = Math.min(f.optInt("h"), f.optInt("w")); // 세로 영상 짧은 변 기준
            // The text is cut at the first non-digit, so "720p60" gives 720. An empty or
            // non-numeric value gives 0.
            if (q <= 0) { try { q = Integer.parseInt(f.optString("res").replaceAll("[^0-9].*$", "")); } catch (Exception e) { q = 0; } }
            // A format within the cap scores q*10 and one above it scores -q, so any within-cap
            // format beats all above it. Above the cap, the smallest one wins. With maxH 720: 720
            // mp4 60fps scores 7202, 720 webm 30fps scores 7200, and 1080 mp4 scores -1077.
            int s = q <= maxH ? q * 10 : -q;
            if (isMp4) s += 3;
            if (f.optInt("fps") > 30) s -= 1;
            if (s > bs) { bs = s; best = f; }
        }
        if (best == null) best = fb;
        o.video = best;
        if (best != null && best.optBoolean("only")) {
            // Audio is limited to mp4 when mp4 was requested or the chosen video is mp4.
            boolean preferMp4 = wantMp4 || o.video.optString("mime").contains("mp4");
            o.audio = pickAudio(a, preferMp4);
        }
        if (o.video != null && o.video.optBoolean("only") && o.audio == null)
            o.video = fb;   // DASH 소스를 만들 음성이 없으면 통합본으로 내려온다
        return o;
    }

    /**
     * 음성 선정: trackType ORIGINAL(또는 미표기)에 가산점을 줘 다국 음성 영상에서 원본 트랙을 우선한다.
     *
     * @param a 음성 포맷 목록
     * @param mp4Only mp4 음성 포맷만 쓸지 여부
     * @return 선택한 음성 포맷
     */
    static JSONObject pickAudio(JSONArray a, boolean mp4Only) {
        if (a == null) return null;
        JSONObject best = null; int bs = Integer.MIN_VALUE;
        for (int i = 0; i < a.length(); i++) {
            JSONObject f = a.optJSONObject(i);
            if (f == null || !f.has("url") || !"PROGRESSIVE_HTTP".equals(f.optString("delivery"))) continue;
            boolean isMp4 = f.optString("mime").contains("mp4");
            if (mp4Only && !isMp4) continue;
            String tt = f.optString("trackType", "");
            // Original or unmarked tracks win over any dub. For example, 128 original scores 10128
            // against 160 dubbed. A literal "null" counts as unmarked.
            int s = f.optInt("bitrate") + (tt.isEmpty() || "null".equals(tt) || "ORIGINAL".equals(tt) ? 10_000 : 0);
            if (s > bs) { bs = s; best = f; }
        }
        return best;
    }
}
