package com.velsatia.tube;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.chunk.MediaChunk;
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator;
import androidx.media3.exoplayer.trackselection.BaseTrackSelection;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.FixedTrackSelection;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 화질을 조각(청크) 단위로 바꾸기 위한 클래스다.
 *
 * 원하는 화질 높이를 전역 wantH에 저장하고 seq를 증가시킨다.
 * 각 플레이어의 Sel은 다음 판단 지점에서 seq 변화를 보고 wantH에 맞는 트랙을 고른다.
 * 분리된 영상/음성 스트림으로 최소 DASH 매니페스트도 만든다.
 */
final class QualityTrack {

    /** 원하는 화질 높이(픽셀). 0 이하면 제한 없음. */
    static volatile int wantH = 360;

    /**
     * Sel이 변화를 읽었는지 비교하기 위한 변화 번호다. 값이 바뀌었을 때만 트랙을 다시 고른다.
     */
    static volatile int seq;

    /**
     * 원하는 화질 높이를 저장하고 변화 번호를 올린다.
     * 다음 변경을 감지한 모든 Sel이 이 높이 이하 최고 화질 트랙을 고른다.
     *
     * @param h 원하는 화질 높이
     */
    static void want(int h) {
        // The height is written before seq, so a Sel that sees the new seq through the volatile
        // read also sees the new wantH when it calls pick().
        wantH = h; seq++;
    }

    /**
     * 포맷의 해상도를 화질 높이 값으로 정규화한다. 짧은 쪽(min(w,h))을 써서 세로 영상(720x1280)도 "720p"로 본다.
     * 너비나 높이가 없으면 높이(음수면 0)를 쓴다.
     *
     * @param f 포맷
     * @return 화질 높이
     */
    static int qh(Format f) {
        int hh = f.height, ww = f.width;
        // For 1280x720 and 720x1280 this gives 720. Width 0 with height 480 gives 480. Height -1
        // gives 0.
        return hh > 0 && ww > 0 ? Math.min(hh, ww) : Math.max(hh, 0);
    }

    /**
     * 같은 mime과 코덱 계열의 단독 영상 포맷들과 음성 포맷 하나로 최소 DASH 매니페스트를 만든다.
     * 영상 후보가 둘 미만이거나 필요한 정보가 없으면 null을 돌려준다.
     *
     * @param streams 스트림 목록(dur, video 배열)
     * @param video 기준 영상 포맷
     * @param audio 음성 포맷
     * @return 파싱한 매니페스트, 실패하면 null
     */
    static DashManifest build(JSONObject streams, JSONObject video, JSONObject audio) {
        try {
            long dur = streams.optLong("dur");
            if (dur <= 0L || video == null || audio == null || !video.has("init") || !audio.has("init")) return null;
            String mime = video.optString("mime");
            String fam = family(video.optString("codec"));
            StringBuilder reps = new StringBuilder();
            JSONArray v = streams.optJSONArray("video");
            HashSet<Integer> itags = new HashSet<>();
            int n = 0;
            for (int i = 0; v != null && i < v.length(); i++) {
                JSONObject f = v.optJSONObject(i);
                // Only video-only progressive formats with the reference mime and codec family are
                // kept. A repeated itag is skipped, so Representation ids stay unique.
                if (f == null || !f.optBoolean("only") || !f.has("url") || !f.has("init")
                        || !"PROGRESSIVE_HTTP".equals(f.optString("delivery"))
                        || !mime.equals(f.optString("mime")) || !fam.equals(family(f.optString("codec")))
                        || !itags.add(f.optInt("itag"))) continue;
                reps.append("<Representation id=\"v").append(f.optInt("itag")).append("\" codecs=\"")
                        .append(esc(f.optString("codec"))).append('"').append(" width=\"")
                        .append(f.optInt("w")).append("\" height=\"").append(f.optInt("h"))
                        .append('"').append(" bandwidth=\"").append(Math.max(1, f.optInt("bitrate")))
                        .append('"');
                if (f.optInt("fps") > 0) reps.append(" frameRate=\"").append(f.optInt("fps")).append('"');
                reps.append("><BaseURL>").append(esc(f.optString("url")))
                        .append("</BaseURL><SegmentBase indexRange=\"").append(f.optString("index"))
                        .append("\"><Initialization range=\"").append(f.optString("init"))
                        .append("\"/></SegmentBase></Representation>");
                n++;
            }
            // With fewer than two representations there is nothing to switch between, and null is
            // returned.
            if (n < 2) return null;
            String audioMime = audio.optString("mime");
            String xml = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" minBufferTime=\"PT1.5S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\" mediaPresentationDuration=\"PT"
                    + dur + "S\"><Period><AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"" + esc(mime)
                    + "\" subsegmentAlignment=\"true\">" + reps
                    + "</AdaptationSet><AdaptationSet id=\"1\" contentType=\"audio\" mimeType=\"" + esc(audioMime)
                    + "\"><Representation id=\"a" + audio.optInt("itag") + "\" codecs=\""
                    + esc(audio.optString("codec")) + "\" bandwidth=\""
                    + Math.max(1, audio.optInt("bitrate") * 1000)
                    + "\" audioSamplingRate=\"48000\"><AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/><BaseURL>"
                    + esc(audio.optString("url")) + "</BaseURL><SegmentBase indexRange=\""
                    + audio.optString("index") + "\"><Initialization range=\"" + audio.optString("init")
                    + "\"/></SegmentBase></Representation></AdaptationSet></Period></MPD>";
            // The base URI only resolves relative BaseURLs. Parse errors land in the catch and
            // give null.
            return new DashManifestParser()
                    .parse(Uri.parse("https://www.youtube.com/"), new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (Exception e) {
            Log.w("tube", "dash 묶음 실패", e);
            return null;
        }
    }

    /**
     * 문자열을 XML 속성/본문에 넣기 위해 특수 문자를 바꾼다.
     *
     * @param s 원본 문자열
     * @return 이스케이프한 문자열
     */
    static String esc(String s) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again. For example, "<" becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * 코덱 문자열에서 첫 '.' 앞까지, 즉 코덱 계열만 뽑는다. "avc1.640028"에서 "avc1", "vp09.00..."에서 "vp09".
     * 같은 계열끼리만 한 AdaptationSet에 묶는다(avc1과 vp09는 못 잇댐).
     *
     * @param c 코덱 문자열
     * @return 코덱 계열, null이면 빈 문자열
     */
    static String family(String c) {
        // A leading '.' or no '.' keeps the whole string, so ".x" stays ".x".
        int i = c == null ? -1 : c.indexOf('.');
        return c == null ? "" : (i > 0 ? c.substring(0, i) : c);
    }

    /**
     * 트랙마다 TrackSelection을 만드는 팩토리다. 후보가 여러 개인 영상 트랙 그룹에만 화질 변화 감지 선택기(Sel)를 쓰고,
     * 나머지는 첫 트랙 고정 선택을 쓴다.
     */
    static final class Factory implements ExoTrackSelection.Factory {
        @Override public ExoTrackSelection[] createTrackSelections(ExoTrackSelection.Definition[] defs,
                BandwidthMeter bandwidthMeter, MediaSource.MediaPeriodId id,
                Timeline timeline) {
            ExoTrackSelection[] out = new ExoTrackSelection[defs.length];
            for (int i = 0; i < defs.length; i++) {
                ExoTrackSelection.Definition d = defs[i];
                if (d == null || d.tracks.length == 0) continue;
                // Null or empty definitions leave their slot null. Audio and single-track video
                // groups are fixed on the first track.
                out[i] = (d.tracks.length > 1 && d.group.type == C.TRACK_TYPE_VIDEO)
                        ? new Sel(d.group, d.tracks, d.type)
                        : new FixedTrackSelection(d.group, d.tracks[0], d.type);
            }
            return out;
        }
    }

    /** 영상 트랙 선택기 */
    static final class Sel extends BaseTrackSelection {
        /** 현재 선택 */
        int sel;
        /** 마지막으로 본 seq */
        int seen = -1;
        /** 선택 사유 */
        int reason = C.SELECTION_REASON_INITIAL;

        Sel(TrackGroup g, int[] tracks, int type) {
            super(g, tracks, type);
            // Recording the current seq keeps the first updateSelectedTrack from picking again,
            // and the reason stays INITIAL.
            sel = pick();
            seen = seq;
        }

        /**
         * 현재 목표(wantH) 이하 중 가장 높은 화질의 인덱스를 고른다. 목표 이하가 없으면 가장 낮은 화질로(그래도 멈추진 않게).
         *
         * @return 트랙 인덱스
         */
        int pick() {
            // The target is read once, so a want() that runs during the loop cannot change it
            // partway through.
            int t = wantH;
            int best = -1, bq = -1, low = 0, lq = Integer.MAX_VALUE;
            for (int i = 0; i < length; i++) {
                Format f = getFormat(i);
                int q = qh(f);
                // The low fallback keeps the smallest height, and on equal height the lower frame
                // rate. For tracks 240, 480, 720p60 and 720p30, a want of 720 picks 720p30 and a
                // want of 144 picks 240.
                if (q < lq || (q == lq && f.frameRate < getFormat(low).frameRate)) { lq = q; low = i; }
                if ((t <= 0 || q <= t) && (q > bq || (q == bq && best >= 0 && f.frameRate < getFormat(best).frameRate))) {
                    bq = q; best = i;
                }
            }
            return best >= 0 ? best : low;
        }

        @Override public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
                List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {
            if (seen != seq) {
                seen = seq;
                int n = pick();
                if (n != sel) {
                    Log.i("TUBEQ", "화질 바꿈 " + qh(getFormat(sel)) + " → " + qh(getFormat(n)));
                    // The reason becomes MANUAL only when the index really changes. A want() that
                    // lands on the same track leaves it unchanged.
                    sel = n; reason = C.SELECTION_REASON_MANUAL;
                }
            }
        }

        @Override public int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
            // evaluateQueueSize can run before updateSelectedTrack after a want(), so the change
            // is applied here first. The null iterator array is never read.
            if (seen != seq) updateSelectedTrack(playbackPositionUs, 0, 0, queue, null);
            int selH = qh(getFormat(sel));
            // 재생 위치보다 5초 이상 앞선 조각 중 현재 선택 화질이 아닌 첫 조각부터 버린다. 5초 여유를 두면 막 재생하려던 조각을 덜 버린다.
            for (int i = 0; i < queue.size(); i++) {
                // Tracks are compared by normalised height, not by Format, so same-height variants
                // count as the current quality. For example, with playback at 10 s and a chunk
                // starting at 16 s, the 6 s lead passes the check. Everything from that index on
                // is dropped, including later matching chunks.
                if (queue.get(i).startTimeUs - playbackPositionUs >= 5_000_000L && qh(queue.get(i).trackFormat) != selH) {
                    Log.i("TUBEQ", "받아 둔 조각 " + (queue.size() - i) + "개 버리고 새 화질로");
                    return i;
                }
            }
            return queue.size();
        }

        @Override public int getSelectedIndex() { return sel; }
        @Override public int getSelectionReason() { return reason; }
        @Override public Object getSelectionData() { return null; }
    }
}
