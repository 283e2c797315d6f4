/*
 * Runs a small HTTP server on the phone that a TV fetches media from, and forwards each request to
 * the current upstream source. wrap starts the server thread on first use. It stores the target
 * URL, referer, extension, subtitle URL and start offset in static volatile fields, issues a fresh
 * random token, and returns media and subtitle URLs built from the local address and port.
 * rewrapAt reuses those fields at a new position. Each accepted connection runs on its own thread
 * and gets one of three responses: a byte-range proxy of the upstream, an HLS playlist flattened
 * into one continuous MPEG-TS body, or a time-shifted SRT file. Parsed playlists are cached, and
 * actualStartMs/totalDurMs report where the served stream really begins and how long it is.
 */
package com.velsatia.tube;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TV용 HTTP relay: TV → 폰:PORT/v/<token>/video.<ext> → 원본 GET-proxy.
 * 매 재진입마다 토큰이 바뀌어 같은 URL을 TV가 캐시로 재생 못 함.
 * 자막·길이 정정용 actualStartMs/totalDurMs를 노출.
 */
final class TvRelay {

    /** 자막에 추가로 적용할 오프셋(ms) */
    static volatile long extraSubOffsetMs = 0;

    /**
     * Created lazily by wrap on port 0. When wrap finds it closed, it makes a new socket and a new
     * accept thread.
     */
    private static ServerSocket srv;
    private static volatile String target;    // 현재 구간 원본 URL
    private static volatile String referer;   // 원본 스트림이 요구하는 Referer
    private static volatile String lastExt = "mp4";
    private static volatile String subTarget = null;
    /**
     * serve answers 404 to any path not starting with /v/<token>/, so URLs handed out before the
     * latest wrap or rewrapAt stop working at once.
     */
    private static volatile String token = "";     // 재진입마다 새 토큰(디바이스 캐시 회피)
    /**
     * Empty until wrap has finished once. rewrapAt returns null while it is empty, and the
     * CaptionInfo.sec header is left out.
     */
    private static volatile String myIp = "";
    private static volatile int myPort = 0;
    /**
     * Seconds into the media where the TV stream should begin; serve passes the value read at
     * request time to serveHlsAsTs.
     */
    private static volatile int startSec = 0;
    static volatile long actualStartMs = 0;  // 실제 재생 시작 오프셋 (시크 보정)
    /**
     * Sum of all segment durations. Only prepareHlsTiming sets it, and only when the playlist
     * parses.
     */
    static volatile long totalDurMs = 0;

    private static final SecureRandom RNG = new SecureRandom();

    private TvRelay() {}

    /**
     * Short form with no subtitle, no referer and start 0; returns only the media URL.
     */
    static synchronized String wrap(String u, String peerIp, int peerPort, String ext) throws IOException {
        return wrap(u, null, null, peerIp, peerPort, ext, 0)[0];
    }

    static synchronized String[] wrap(String u, String sub, String ref,
                                       String peerIp, int peerPort, String ext) throws IOException {
        return wrap(u, sub, ref, peerIp, peerPort, ext, 0);
    }

    static synchronized String[] wrap(String u, String sub, String ref,
            String peerIp, int peerPort, String ext, int startAtSec) throws IOException {
        // The server is made once and reused. Port 0 lets the OS pick a free port, and the daemon
        // thread does not keep the JVM alive.
        if (srv == null || srv.isClosed()) {
            srv = new ServerSocket(0); // OS가 빈 포트 자동 배정
            Thread t = new Thread(TvRelay::loop, "tv-relay");
            t.setDaemon(true);
            t.start();
        }
        // stream_api.php 프록시 URL → 원본 m3u8 + Referer 자동 추출
        if (u != null && u.contains("stream_api.php") && u.contains("url=")) {
            String origM3u8 = queryParam(u, "url");
            String origRef  = queryParam(u, "ref");
            if (origM3u8 != null && origM3u8.startsWith("http")) {
                u  = origM3u8;
                if ((ref == null || ref.isEmpty()) && origRef != null && !origRef.isEmpty()) ref = origRef;
            }
        }
        // 비디오 스트림 도메인 기반 Referer 자동감지
        if ((ref == null || ref.isEmpty()) && u != null &&
            u.contains("nxstreamhub.workers.dev")) {
            // For this one stream host, when the caller gave no referer, a fixed referer is
            // supplied.
            ref = "https://web.nxsha.app/";
        }
        target = u;
        referer = ref;
        lastExt = (ext == null) ? "mp4" : ext;
        startSec = Math.max(0, startAtSec);
        subTarget = (sub == null || sub.isEmpty()) ? null : sub;
        // Each wrap makes a new token, so a cached URL from an earlier wrap gets 404 instead of
        // stale content.
        token = Long.toHexString(RNG.nextLong() & Long.MAX_VALUE);

        // ★ 핵심: HLS + 시작오프셋 → actualStartMs/totalDurMs 즉시 계산
        if ("ts".equals(lastExt) && u != null) {
            prepareHlsTiming(u, ref, startSec);
        } else {
            actualStartMs = startSec * 1000L;
        }

        // 소켓으로 로컬 주소 감지
        String myIp = "";
        // Connecting to the TV makes the OS choose the outgoing interface, whose local address is
        // then known to route to the TV. An unreachable TV throws after 3 s, after the fields
        // above are already updated.
        try (Socket s = new Socket()) {
            s.connect(new java.net.InetSocketAddress(peerIp, peerPort), 3000);
            myIp = s.getLocalAddress().getHostAddress();
        }
        // A same-subnet interface address, when one exists, takes priority over the routed one.
        String sameNet = sameNetAddr(peerIp);
        TvLog.add("다리 주소: 길=" + myIp + " 같은 망=" + sameNet);
        if (sameNet != null) myIp = sameNet;
        TvRelay.myIp = myIp;
        TvRelay.myPort = srv.getLocalPort();
        String base = "http://" + myIp + ":" + myPort + "/v/" + token;
        String mediaUrl = base + "/video." + lastExt;
        String subUrl = (subTarget != null) ? base + "/video.srt" : null;
        return new String[]{mediaUrl, subUrl};
    }

    /** 지정 위치에서 재감싸기 — 재생 중에도 호출 가능 */
    static synchronized String[] rewrapAt(long posMs) {
        // Returns null when no successful wrap has run yet or the server socket is closed.
        if (srv == null || srv.isClosed() || target == null || myIp.isEmpty()) return null;
        // posMs is cut to whole seconds, e.g. 95500 becomes 95. The non-ts branch keeps the exact
        // 95500.
        startSec = Math.max(0, (int)(posMs / 1000));
        token = Long.toHexString(RNG.nextLong() & Long.MAX_VALUE);
        if ("ts".equals(lastExt)) {
            prepareHlsTiming(target, referer, startSec);
        } else {
            actualStartMs = Math.max(0, posMs);
        }
        String base = "http://" + myIp + ":" + myPort + "/v/" + token;
        String mediaUrl = base + "/video." + lastExt;
        String subUrl = (subTarget != null) ? base + "/video.srt" : null;
        return new String[]{mediaUrl, subUrl};
    }

    /** HLS M3U8 분석 → 실제 오프셋 + 전체 길이 계산 */
    private static void prepareHlsTiming(String m3u8Url, String ref, int targetSec) {
        try {
            // Uses the shared single-entry cache, so a later .ts request for the same playlist
            // does not download it again.
            List<HlsSeg> segs = getOrLoadSegments(m3u8Url, ref);
            // An empty list (the playlist could not be read) is a failure too, as in the catch.
            if (segs.isEmpty()) { actualStartMs = targetSec * 1000L; return; }
            double acc = 0;
            boolean found = false;
            double actualOffset = 0;
            // Finds the first segment whose end passes targetSec. The loop keeps running after
            // that so acc ends as the total. With durations 6, 6, 6 and target 10: segment 0 ends
            // at 6, which does not pass 10; segment 1 ends at 12, which does, so the offset is
            // 6000 ms and the total is 18000 ms. A target past the end lands on the last segment.
            for (int i = 0; i < segs.size(); i++) {
                double d = segs.get(i).dur;
                if (!found && (targetSec <= 0 || acc + d > targetSec ||
                               i == segs.size()-1)) {
                    found = true;
                    actualOffset = acc;
                }
                acc += d;
            }
            actualStartMs = Math.round(actualOffset * 1000);
            totalDurMs = Math.round(acc * 1000);
        } catch (Exception e) {
            // Falls back to the requested second and leaves totalDurMs unchanged.
            actualStartMs = targetSec * 1000L;
        }
    }

    // ★ M3U8 캐시 — prepareHlsTiming과 serveHlsAsTs가 재사용
    private static volatile String cachedPlaylistUrl = "";
    /**
     * Single-entry cache keyed by playlist URL. Empty results are never stored, so a failed load
     * is retried on the next call.
     */
    private static volatile List<HlsSeg> cachedSegs = null;

    /**
     * Static synchronized, so it shares the class lock with wrap and rewrapAt; a slow playlist
     * download holds that lock.
     */
    private static synchronized List<HlsSeg> getOrLoadSegments(String m3u8Url, String ref)
            throws Exception {
        if (m3u8Url != null && m3u8Url.equals(cachedPlaylistUrl)
            && cachedSegs != null && !cachedSegs.isEmpty()) {
            return cachedSegs;
        }
        List<HlsSeg> segs = loadHlsSegments(m3u8Url, ref, 0);
        if (!segs.isEmpty()) {
            cachedPlaylistUrl = m3u8Url;
            cachedSegs = segs;
        }
        return segs;
    }

    private static String queryParam(String url, String key) {
        try {
            int qStart = url.indexOf('?');
            if (qStart < 0) return null;
            String qs = url.substring(qStart + 1);
            for (String pair : qs.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key)) {
                    return java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Accepts until accept throws, for example once the socket is closed. Each client gets its own
     * thread, so a long stream does not block others.
     */
    private static void loop() {
        try {
            while (true) {
                Socket s = srv.accept();
                new Thread(() -> serve(s), "tv-relay-c").start();
            }
        } catch (Exception ignored) {
        }
    }

    private static void serve(Socket s) {
        try (Socket sock = s) {
            // Read timeout for the request and for any later reads on this socket.
            sock.setSoTimeout(30000);
            InputStream in = sock.getInputStream();
            // A request line such as "GET /v/abc/video.mp4 HTTP/1.1" splits into method, path and
            // version below.
            String req = line(in);
            if (req == null) return;
            Map<String, String> h = new HashMap<>();
            // Reads headers until a blank line or end of stream. Names are lowercased so the
            // "range" lookup matches any casing, lines without a colon are skipped, and a repeated
            // name keeps its last value.
            for (String l; (l = line(in)) != null && !l.isEmpty(); ) {
                int c = l.indexOf(':');
                if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.US), l.substring(c + 1).trim());
            }
            String[] parts = req.split(" ");
            java.io.OutputStream out = new java.io.BufferedOutputStream(sock.getOutputStream(), 65536);
            // 요청 시점의 target/자막/Referer 스냅샷 사용
            String snap = target;
            String subSnap = subTarget;
            String refSnap = referer;
            // Compares against the token as it is now, so a rewrap between two TV requests makes
            // the second one fail.
            if (parts.length < 2 || snap == null || !parts[1].startsWith("/v/" + token + "/")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                out.flush();
                return;
            }
            boolean head = "HEAD".equals(parts[0]);
            // The logged path drops the /v/<token> prefix.
            TvLog.add("다리: TV 가 " + parts[0] + " " + parts[1].replaceAll("^/v/[^/]+","") + " range=" + h.get("range"));
            // Dispatches by path suffix: .srt gets the subtitle, .ts gets the flattened HLS
            // stream, and anything else is proxied byte for byte.
            if (parts[1].endsWith(".srt")) {
                serveSubtitleSrt(out, subSnap, head, "ts".equals(lastExt));
                return;
            }
            if (parts[1].endsWith(".ts")) {
                serveHlsAsTs(out, snap, subSnap, refSnap, head, startSec);
                return;
            }

            // Mirrors the TV's method and forwards its Range header, so byte seeking is done by
            // the upstream server.
            HttpURLConnection c = (HttpURLConnection) new URL(snap).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(30000);
            c.setRequestMethod(head ? "HEAD" : "GET");
            if (h.containsKey("range")) c.setRequestProperty("Range", h.get("range"));
            c.setRequestProperty("User-Agent", UA);
            if (refSnap != null && !refSnap.isEmpty()) {
                refHeaders(c, refSnap);
            }
            long tReq = System.currentTimeMillis();
            int code = c.getResponseCode();
            TvLog.add("다리: 원본 답 " + code + " " + (System.currentTimeMillis() - tReq) + "ms 길이=" + c.getHeaderField("Content-Length") + " " + c.getHeaderField("Content-Range"));
            // 206 and 200 keep their reason phrases, and any other code gets "Error", e.g. 404
            // becomes "HTTP/1.1 404 Error".
            StringBuilder hd = new StringBuilder("HTTP/1.1 " + code + (code == 206 ? " Partial Content" : (code == 200 ? " OK" : " Error")) + "\r\n");
            // Only these three upstream headers are copied; any that are absent are skipped.
            for (String k : new String[]{"Content-Type", "Content-Length", "Content-Range"}) {
                String v = c.getHeaderField(k);
                if (v != null) hd.append(k).append(": ").append(v).append("\r\n");
            }
            // DLNA 자막 헤더 — 릴레이의 .srt 경로 등록
            if (subSnap != null && !myIp.isEmpty()) {
                String srtUrl = "http://" + myIp + ":" + myPort + "/v/" + token + "/video.srt";
                hd.append("CaptionInfo.sec: ").append(srtUrl).append("\r\n");
            }
            // Connection: close means the body ends when the socket closes. Unlike the TS stream
            // below, this response advertises byte-range seeking (OP=01).
            hd.append("Accept-Ranges: bytes\r\n"
                         + "transferMode.dlna.org: Streaming\r\n"
                         + "contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n"
                         + "Connection: close\r\n\r\n");
            out.write(hd.toString().getBytes("UTF-8"));
            if (!head) {
                // For an error status the body comes from the error stream. That stream can be
                // null, and then only headers are sent.
                InputStream from = (code >= 400) ? c.getErrorStream() : c.getInputStream();
                if (from != null) {
                    byte[] b = new byte[65536];
                    try { for (int n; (n = from.read(b)) > 0; ) out.write(b, 0, n); }
                    finally { from.close(); c.disconnect(); }
                }
            }
            out.flush();
            c.disconnect();
        } catch (Exception e) {
            // Broken-pipe and reset errors, which arise when the TV drops the connection, are not
            // logged.
            String m = String.valueOf(e);
            if (!m.contains("Broken pipe") && !m.contains("reset"))
                TvLog.add("다리 오류 " + m);
        }
    }

    /** DLNA SRT 응답 — 필요하면 시각 보정 후 전송 */
    private static void serveSubtitleSrt(java.io.OutputStream out, String srtUrl, boolean head, boolean tsMode) throws Exception {
        if (srtUrl == null || srtUrl.isEmpty()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            out.flush(); return;
        }
        // Fetched without a referer and with a 12 s read timeout. A status of 400 or above, or any
        // exception, gives null and so a 404.
        byte[] raw = fetchBytes(srtUrl, null, 12000);
        if (raw == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            out.flush(); return;
        }
        // ★ HLS/TS 모드 → 실제 재생 구간을 SRT 0부터 새로 번호매김 (비디오 PTS 0기준)
        long srtShiftMs = (tsMode ? actualStartMs : 0L) + extraSubOffsetMs;
        // With a zero shift the bytes pass through unchanged and are not renumbered.
        if (srtShiftMs != 0) {
            String srt = new String(raw, "UTF-8");
            raw = shiftSrtTimestamps(srt, srtShiftMs).getBytes("UTF-8");
        }
        StringBuilder hd = new StringBuilder();
        hd.append("HTTP/1.1 200 OK\r\n")
          .append("Content-Type: text/srt; charset=utf-8\r\n")
          .append("Access-Control-Allow-Origin: *\r\n")
          .append("Content-Length: ").append(raw.length).append("\r\n")
          .append("Accept-Ranges: bytes\r\n")
          .append("transferMode.dlna.org: Streaming\r\n")
          .append("Connection: close\r\n\r\n");
        out.write(hd.toString().getBytes("UTF-8"));
        if (!head) out.write(raw);
        out.flush();
    }

    /** SRT 옵셋 보정 — 시각을 shiftMs만큼 0기준으로 이동 */
    static String shiftSrtTimestamps(String srt, long shiftMs) {
        if (srt == null || srt.isEmpty() || shiftMs == 0) return srt;
        // 파일 전체를 빈줄로 블록 분리
        String[] blocks = srt.replace("\r\n", "\n").split("\n\n+");
        StringBuilder sb = new StringBuilder();
        int idx = 1;
        Pattern tp = Pattern.compile(
            "(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{3})");
        for (String blk : blocks) {
            String[] ls = blk.trim().split("\n");
            // Blocks with fewer than two lines cannot hold both a time line and text, so they are
            // dropped.
            if (ls.length < 2) continue;
            // 시각 행 찾기
            int tsLine = -1;
            Matcher mt = null;
            // The time line is searched for in the first three lines, which tolerates a missing or
            // extra index line.
            for (int i = 0; i < Math.min(3, ls.length); i++) {
                mt = tp.matcher(ls[i]);
                if (mt.find()) { tsLine = i; break; }
            }
            if (tsLine < 0 || mt == null) continue;
            // Both ends shift by the same amount. A cue at 00:01:05,000 --> 00:01:07,500 with a
            // 60000 ms shift becomes 5000 to 7500 ms, and a negative shift moves cues later.
            long st = parseSrtTime(mt.group(1), mt.group(2), mt.group(3), mt.group(4)) - shiftMs;
            long en = parseSrtTime(mt.group(5), mt.group(6), mt.group(7), mt.group(8)) - shiftMs;
            // Cues ending at or before 80 ms after the shift are dropped, and a cue cut by the
            // shift starts at 0.
            if (en <= 80) continue; // 완전 과거 → 스킵
            if (st < 0) st = 0;
            if (en <= st) en = st + 200;
            // Output is renumbered from 1 with CRLF line endings. Lines before the time line, such
            // as the old index, are not copied.
            sb.append(idx++).append("\r\n");
            sb.append(formatSrtTime(st)).append(" --> ")
              .append(formatSrtTime(en)).append("\r\n");
            for (int i = tsLine + 1; i < ls.length; i++) {
                sb.append(ls[i]).append("\r\n");
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }

    private static long parseSrtTime(String h, String m, String s, String ms) {
        // For example 1, 02, 03, 004 gives 3723004 ms.
        return (Long.parseLong(h)*3600+Long.parseLong(m)*60+Long.parseLong(s))*1000L
               + Long.parseLong(ms);
    }
    private static String formatSrtTime(long ms) {
        // Negative values are clamped to 0, and the hour field widens past two digits when needed.
        ms = Math.max(0, ms);
        long h = ms/3600000; long m = (ms%3600000)/60000;
        long s = (ms%60000)/1000; long mm = ms%1000;
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", h,m,s,mm);
    }

    private static void serveHlsAsTs(java.io.OutputStream out, String m3u8Url,
                                      String subUrl, String ref, boolean head, int startOffsetSec) throws Exception {
        // Content-Length 없이 연결 종료까지 스트리밍
        StringBuilder hd = new StringBuilder();
        // There is no Content-Length; the body runs until the last segment is written and the
        // connection closes.
        hd.append("HTTP/1.1 200 OK\r\n")
          .append("Content-Type: video/mp2t\r\n");
        if (subUrl != null && !myIp.isEmpty()) {
            String srtUrl = "http://" + myIp + ":" + myPort + "/v/" + token + "/video.srt";
            hd.append("CaptionInfo.sec: ").append(srtUrl).append("\r\n");
        }
        hd.append("transferMode.dlna.org: Streaming\r\n"
                + "contentFeatures.dlna.org: DLNA.ORG_OP=00;DLNA.ORG_CI=0;"
                + "DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n"
                + "Connection: close\r\n\r\n");
        out.write(hd.toString().getBytes("UTF-8"));
        // Headers are sent before any segment download so the TV gets its response quickly, and a
        // HEAD request ends here.
        out.flush();
        if (head) return;
        // M3U8 → 모든 구간 URL 수집 (캐시 사용)
        List<HlsSeg> segs = getOrLoadSegments(m3u8Url, ref);
        if (segs.isEmpty()) return;
        int startIdx = 0;
        double bodyOffsetSec = 0;
        if (startOffsetSec > 0) {
            // Picks the first segment whose end passes startOffsetSec. The last segment is never
            // tested: with no break it is the one, starting where the sum has come to.
            startIdx = segs.size() - 1;
            // With durations 6, 6, 6 and a start of 10, index 1 is chosen at offset 6. With a
            // start of 40, the loop ends at offset 12 and index 2 stays chosen.
            for (int i = 0; i < segs.size() - 1; i++) {
                double d = segs.get(i).dur;
                if (bodyOffsetSec + d > startOffsetSec) { startIdx = i; break; }
                bodyOffsetSec += d;
            }
        }
        // Records the boundary actually served, which the subtitle shift then uses.
        actualStartMs = Math.round(bodyOffsetSec * 1000);
        for (int i = startIdx; i < segs.size(); i++) {
            HlsSeg seg = segs.get(i);
            // A segment that fails to download or comes back empty is skipped, and the stream
            // continues with the next one.
            byte[] raw = fetchBytes(seg.url, ref, 15000);
            if (raw == null || raw.length == 0) continue;
            // Key and IV come from loadHlsSegments. Segments without a usable key are sent as
            // received.
            if (seg.key != null && seg.iv != null) {
                try {
                    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                        "AES/CBC/PKCS5Padding");
                    cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                        new javax.crypto.spec.SecretKeySpec(seg.key, "AES"),
                        new javax.crypto.spec.IvParameterSpec(seg.iv));
                    raw = cipher.doFinal(raw);
                } catch (Exception e) {
                    // 복호화 실패 → 원본 그대로 전송
                }
            }
            // TS 패킷 동기화 — sync byte(0x47) 연속 3패킷으로 정렬 확인
            int tsOffset = findTsSyncOffset(raw);
            if (tsOffset >= 0 && tsOffset < raw.length) {
                out.write(raw, tsOffset, raw.length - tsOffset);
                out.flush();
            }
        }
    }

    /** TS 데이터에서 sync byte(0x47) 위치를 찾기 — 연속 3패킷(564바이트) 확인 */
    private static int findTsSyncOffset(byte[] data) {
        // Buffers shorter than one 188-byte packet are sent whole.
        if (data == null || data.length < 188) return 0;
        // 정렬된 TS면 파일 시작이 0x47, 188, 376에도 0x47
        if (data[0] == 0x47
            && (data.length < 377 || (data[188] == 0x47 && data[376] == 0x47))) {
            return 0;
        }
        // 비정렬 오프셋 검색 — 0x47이 188 간격으로 3개 연속되는 위치 찾기
        int limit = Math.min(data.length - 376, 4096);
        for (int i = 0; i < limit; i++) {
            if (data[i] == 0x47 && data[i+188] == 0x47 && data[i+376] == 0x47) {
                return i;
            }
        }
        return 0;
    }

    private static final class HlsSeg {
        /**
         * key and iv stay null for clear segments, and key is set only when the fetched key is
         * exactly 16 bytes.
         */
        String url; double dur; byte[] key; byte[] iv;
    }

    private static List<HlsSeg> loadHlsSegments(
            String url, String ref, int depth) throws Exception {
        List<HlsSeg> out = new ArrayList<>();
        // Limits master-to-variant nesting; past depth 3 the result is an empty list.
        if (depth > 3) return out;
        // ★ 리다이렉트 후 최종 URL 기준으로 상대 경로 해석
        String[] rr = fetchTextWithEffUrl(url, ref);
        String m3u8 = rr[0];
        String baseUrl = rr[1];
        if (m3u8 == null || !m3u8.contains("#EXTM3U")) return out;
        String[] lines = m3u8.split("\\r?\\n");
        // A master playlist chooses one variant and recurses into it. If no variant URI is found,
        // parsing falls through to the media-playlist loop.
        if (m3u8.contains("#EXT-X-STREAM-INF")) {
            int bestScore = -1;
            String bestUrl = null;
            for (int i = 0; i < lines.length; i++) {
                String l = lines[i].trim();
                if (!l.startsWith("#EXT-X-STREAM-INF")) continue;
                int score = 0;
                // Variant score: a tag line with 1080 (not inside a longer number) scores 1000, 720
                // scores 900, otherwise BANDWIDTH/10000 (5000000 scores 500). Without BANDWIDTH the
                // score is 100. Ties keep the earlier variant because the comparison is strict.
                if (l.contains("1920x1080") || l.matches(".*(?<!\\d)1080(?!\\d).*")) score = 1000;
                else if (l.contains("1280x720") || l.matches(".*(?<!\\d)720(?!\\d).*")) score = 900;
                else { Matcher bm = Pattern.compile("BANDWIDTH=(\\d+)").matcher(l);
                       if (bm.find()) try { score = Integer.parseInt(bm.group(1)) / 10000; } catch (Exception e) { score = 100; } else score = 100; }
                // A variant's URI is the next non-empty, non-comment line, and i jumps there so
                // scanning resumes after it.
                for (int j = i+1; j < lines.length; j++) {
                    String ul = lines[j].trim();
                    if (!ul.isEmpty() && !ul.startsWith("#")) {
                        if (score > bestScore) { bestScore = score; bestUrl = resolveUrl(baseUrl, ul); }
                        i = j; break;
                    }
                }
            }
            if (bestUrl != null)
                return loadHlsSegments(bestUrl, ref, depth + 1);
        }
        // ★ EXT-X-MEDIA-SEQUENCE 시작 시퀀스 번호 (IV 계산용)
        Matcher seqM = Pattern.compile(
            "#EXT-X-MEDIA-SEQUENCE:(\\d+)").matcher(m3u8);
        // The sequence number of the first segment, used to build IVs when the key tag has none.
        int mediaSeq = 0;
        if (seqM.find()) try { mediaSeq = Integer.parseInt(seqM.group(1)); } catch (Exception e) {}
        int seq = mediaSeq;
        // A URI line takes its duration from the latest #EXTINF, or 5 s before any #EXTINF.
        double d = 5.0;
        byte[] curKey = null; String lastKeyUrl = null;
        byte[] keyIv = null;
        for (String l : lines) {
            l = l.trim();
            if (l.isEmpty()) continue;
            if (l.startsWith("#EXT-X-KEY:")) {
                // METHOD=NONE clears the key, so following segments are sent as-is.
                if (l.contains("METHOD=NONE")) { curKey = null; keyIv = null; continue; }
                if (l.contains("METHOD=AES-128")) {
                    Matcher km = Pattern.compile("URI=\"([^\"]+)\"").matcher(l);
                    if (km.find()) { String ku = resolveUrl(baseUrl, km.group(1));
                        // The key is downloaded only when its URI differs from the previous one. A
                        // failed fetch leaves curKey null, so those segments carry no key.
                        if (!ku.equals(lastKeyUrl)) { curKey = fetchBytes(ku, ref, 8000); lastKeyUrl = ku; } }
                    Matcher im = Pattern.compile("IV=0[xX]([0-9a-fA-F]{32})").matcher(l);
                    // An explicit IV must be 0x followed by exactly 32 hex digits; otherwise the
                    // per-segment sequence IV is used.
                    keyIv = im.find() ? hexToBytes(im.group(1)) : null;
                }
            } else if (l.startsWith("#EXTINF:")) {
                // Strips "#EXTINF:" (8 chars) and reads up to the comma, e.g.
                // "#EXTINF:6.006,title" gives 6.006. On a parse error the value is 5.
                d = 5.0; try { d = Double.parseDouble(l.substring(8).split(",")[0].trim()); } catch (Exception e) {}
            } else if (!l.startsWith("#")) {
                HlsSeg seg = new HlsSeg();
                seg.url = resolveUrl(baseUrl, l); seg.dur = d;
                if (curKey != null && curKey.length == 16) { seg.key = curKey;
                    // ★ IV: #EXT-X-KEY IV=0x... 또는 미디어 시퀀스 번호(HLS 스펙)
                    if (keyIv != null) seg.iv = keyIv;
                    else {
                        // Big-endian sequence number in the last four bytes, e.g. seq 258 sets
                        // byte 14 to 1 and byte 15 to 2.
                        byte[] iv16 = new byte[16];
                        iv16[12] = (byte)(seq >>> 24); iv16[13] = (byte)(seq >>> 16);
                        iv16[14] = (byte)(seq >>> 8); iv16[15] = (byte)seq;
                        seg.iv = iv16;
                    }
                }
                // seq advances for every segment, encrypted or not, so IVs stay aligned with
                // playlist order.
                seq++; out.add(seg);
            }
        }
        return out;
    }

    private static String resolveUrl(String base, String ref) {
        try {
            if (!ref.startsWith("http://") && !ref.startsWith("https://")) {
                URL baseUrl = new URL(base);
                String resolved = new URL(baseUrl, ref).toString();
                // HLS 상대 경로가 stream_api.php로 해석될 경우 원본 m3u8 추출
                if (resolved.contains("stream_api.php") && resolved.contains("url=")) {
                    String orig = queryParam(resolved, "url");
                    if (orig != null && orig.startsWith("http")) return orig;
                }
                return resolved;
            }
            if (ref.contains("stream_api.php") && ref.contains("url=")) {
                String orig = queryParam(ref, "url");
                if (orig != null && orig.startsWith("http")) return orig;
            }
        } catch (Exception e) {}
        return ref;
    }

    /**
     * Returns {text, final URL}. Unlike fetchBytes, exceptions propagate to the caller, and the
     * body is decoded as UTF-8.
     */
    private static String[] fetchTextWithEffUrl(String urlStr, String ref) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(8000); c.setReadTimeout(12000);
        c.setRequestProperty("User-Agent", UA);
        if (ref != null && !ref.isEmpty()) refHeaders(c, ref);
        int code = c.getResponseCode();
        if (code >= 400) { c.disconnect(); return new String[]{null, urlStr}; }
        // ★ 리다이렉트 후 최종 URL
        String effUrl = c.getURL().toString();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[16384]; for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
        }
        c.disconnect();
        return new String[]{bo.toString("UTF-8"), effUrl};
    }

    /**
     * Holds the whole body in memory. timeout sets only the read timeout, with connect fixed at 8
     * s, and any exception or a status of 400 or above gives null.
     */
    private static byte[] fetchBytes(String urlStr, String ref, int timeout) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(8000); c.setReadTimeout(timeout);
            c.setRequestProperty("User-Agent", UA);
            if (ref != null && !ref.isEmpty()) refHeaders(c, ref);
            int code = c.getResponseCode();
            if (code >= 400) { c.disconnect(); return null; }
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[65536]; for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
            }
            c.disconnect(); return bo.toByteArray();
        } catch (Exception e) { return null; }
    }

    private static byte[] hexToBytes(String s) {
        // Two hex characters make one byte, e.g. "0A1F" gives {10, 31}.
        int len = s.length(); byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            data[i/2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        return data;
    }

    private static String line(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        int c;
        // Reads one byte at a time so nothing past the header block is consumed, and CR bytes are
        // dropped.
        for (; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.write(c);
        // null only at end of stream with nothing read; an unterminated last line is still
        // returned.
        if (c < 0 && b.size() == 0) return null;
        return b.toString("UTF-8");
    }

    /** 폰이 접근 가능한 같은 망의 IPv4 주소.
     *  같은 서브넷이 없으면 앞 세 바이트가 같은 첫 주소, 그것도 없으면 null. */
    static String sameNetAddr(String peerIp) {
        try {
            java.net.InetAddress peer = java.net.InetAddress.getByName(peerIp);
            byte[] peerB = peer.getAddress();
            String fallback = null;

            for (java.net.NetworkInterface ni : java.util.Collections.list(
                    java.net.NetworkInterface.getNetworkInterfaces())) {
                // Skips interfaces that are down or loopback, and later any non-IPv4 address.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (java.net.InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    java.net.InetAddress a = ia.getAddress();
                    if (!(a instanceof java.net.Inet4Address)) continue;
                    byte[] b = a.getAddress();

                    // CIDR 검사
                    int prefix = ia.getNetworkPrefixLength();
                    // A missing or invalid prefix length is treated as /24.
                    if (prefix <= 0 || prefix > 32) prefix = 24;
                    boolean same = true;
                    // Compares the leading prefix bits, high bit first within each byte; with
                    // prefix 24 the first three bytes must match.
                    for (int i = 0; i < 32 && i < prefix; i++) {
                        int bit = 1 << (7 - (i % 8));
                        if ((b[i/8] & bit) != (peerB[i/8] & bit)) { same = false; break; }
                    }
                    if (same) return a.getHostAddress();
                    // The first address sharing three bytes with the peer is kept in case no
                    // subnet matches.
                    if (fallback == null && b[0] == peerB[0] && b[1] == peerB[1] && b[2] == peerB[2]) {
                        fallback = a.getHostAddress();
                    }
                }
            }
            return fallback;
        } catch (Exception e) {
            // Any lookup or interface error gives null, and wrap then keeps the routed address.
            return null;
        }
    }

    /**
     * Sent on every upstream request: the proxy, playlist, segment, key and subtitle fetches.
     */
    static final String UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36";

    /** upstream HTTP 요청에 Referer + Origin 세팅 */
    static void refHeaders(HttpURLConnection c, String ref) {
        if (ref == null || ref.isEmpty()) return;
        c.setRequestProperty("Referer", ref);
        try {
            URL u = new URL(ref);
            c.setRequestProperty("Origin", u.getProtocol() + "://" + u.getHost());
        } catch (Exception ignored) {}
    }
}
