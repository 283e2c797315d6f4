/*
 * Controls a TV through one of two backends that share the same shape: a snapshot State obtained
 * by poll, plus play, pause, seek, volume and stop commands. Lounge drives the YouTube lounge
 * remote API over HTTP. connect gets a lounge token and binds a session, then a daemon thread
 * long-polls that session and feeds each message batch to eat, which updates one shared State that
 * poll copies and extrapolates. Dlna sends UPnP AVTransport and RenderingControl SOAP requests and
 * asks the renderer for transport and position on every poll. In .ts mode it also reads TvRelay's
 * static start offset and total length, and reloads instead of seeking. The static helpers cover
 * URL encoding, stream draining, regex tag lookup and h:mm:ss conversion.
 */
package com.velsatia.tube;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** TV 제어 2종(Lounge / DLNA)을 같은 모양(폴링 상태 + 명령)으로. */
abstract class TvLink {
    /**
     * Default display name. Lounge keeps it when given a null name, while Dlna always assigns
     * whatever it is passed.
     */
    String name = "TV";

    /**
     * vol -1 means no volume is known yet, and alive starts true until a backend reports
     * otherwise.
     */
    static final class State {
        boolean playing, buffering, ended, alive = true;
        long pos, dur; int vol = -1; String videoId;
        /**
         * videoId is stripped to word characters and hyphens so it can sit inside quotes without
         * escaping, e.g. ab"c becomes "abc". Every other field is written as a bare JSON number or
         * boolean.
         */
        String toJson() { return "{\"playing\":"+playing+",\"buffering\":"+buffering+",\"ended\":"+ended+",\"alive\":"+alive+",\"pos\":"+pos+",\"dur\":"+dur+",\"vol\":"+vol+",\"videoId\":"+(videoId==null?"null":"\""+videoId.replaceAll("[^\\w-]","")+"\"")+"}"; }
    }

    abstract String kind();
    abstract void play() throws Exception;
    abstract void pause() throws Exception;
    abstract void seek(long ms) throws Exception;
    abstract void setVolume(int v) throws Exception;
    abstract void stop() throws Exception;
    /**
     * Returns a separate object each call, so callers may keep or read it without seeing later
     * changes.
     */
    abstract State poll() throws Exception;
    /**
     * No-op by default; only Lounge overrides it, to stop its listener loop.
     */
    void close() {}

    /**
     * Maps null to an empty string, and also falls back to an empty string if encoding throws.
     */
    static String enc(String s) { try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }
    /**
     * A null stream, which HttpURLConnection.getErrorStream returns when there is no error body,
     * reads as an empty string.
     */
    static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        // Closes the stream it was given, so callers must not reuse it afterwards.
        in.close(); return b.toString("UTF-8");
    }
    /**
     * t is spliced into the regex unquoted, so it must be a plain element name. Matching ignores
     * case, spans lines and takes the first element, e.g. tag("<u:RelTime>0:01:05</u:RelTime>",
     * "RelTime") gives "0:01:05". It returns null when no element is found.
     */
    static String tag(String xml, String t) { // 네임스페이스(예 <r:Track>) 허용
        Matcher m = Pattern.compile("(?is)<(?:\\w+:)?" + t + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + t + ">").matcher(xml == null ? "" : xml);
        return m.find() ? m.group(1).trim() : null;
    }
    /**
     * & is replaced first so the entities added afterwards are not escaped a second time.
     * Apostrophes are left as they are.
     */
    static String xmlEscape(String s) { // XML 이스케이프
        if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    /**
     * Hours are not padded or wrapped: 3725000 ms gives 3725 s, which is 1:02:05.
     */
    static String hms(long ms) { long s = ms / 1000; return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60); }
    static long hmsMs(String s) {
        try { String[] p = s.split(":");
            // Fractional seconds are truncated: "0:01:05.500" gives (0*60+1)*60+5 = 65 s, so
            // 65000. Null input, fewer than three parts or any non-numeric part all return 0.
            return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + (long) Double.parseDouble(p[2])) * 1000; }
        catch (Exception e) { return 0; }
    }
    // 쉼표로 나누고 빈 항목은 버림
    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        // Empty pieces anywhere are dropped, e.g. "a,,b," gives [a, b]. A null s throws.
        for (String p : s.split(",")) if (!p.isEmpty()) out.add(p);
        return out;
    }

    // =====================  Lounge : YouTube TV 리모컨 세션  =====================
    static final class Lounge extends TvLink {
        /**
         * Lounge state belongs to one instance: connect must run before any command, because send
         * and the listener build their URLs from the token, sid and gsess that connect and bind
         * set.
         */
        static final String BASE = "https://www.youtube.com/api/lounge";
        /**
         * Written by the listener thread in eat and by load, seek and setVolume. poll reads it and
         * returns a copy.
         */
        final State st = new State();
        /**
         * A random device id per instance, sent as id on every bind URL.
         */
        final String screenId, devId = UUID.randomUUID().toString();
        /**
         * aid is the highest incoming message id seen so far and is echoed as AID. rid starts at a
         * random value from 10000 to 89999 and rises by one per POST. ofs counts outgoing command
         * batches.
         */
        String token, sid, gsess; volatile long aid = -1; int rid = new Random().nextInt(80000) + 10000, ofs = 0;
        volatile boolean closed; Thread listen;

        /**
         * Keeps the inherited "TV" name when name is null.
         */
        Lounge(String screenId, String name) { this.screenId = screenId; if (name != null) this.name = name; }
        @Override String kind() { return "lounge"; }

        // 짧은 페어링 코드로 스크린ID 받기
        static String[] pair(String code) throws Exception {
            // Every non-digit is removed before sending, so "123 456-789" is sent as 123456789.
            // The result is {screenId, name}, with a fallback name when the reply has none.
            String r = post(BASE + "/pairing/get_screen", "pairing_code=" + enc(code.replaceAll("\\D", "")));
            String id = jstr(r, "screenId"); if (id == null) throw new Exception("코드가 맞지 않아요");
            String nm = jstr(r, "name"); return new String[]{ id, nm == null ? "TV 유튜브" : nm };
        }

        // 세션 bind + 듣기 스레드 시작
        void connect() throws Exception {
            // The order matters: bind needs the token in its URL, and the listener needs the sid
            // and gsess that bind sets.
            String r = post(BASE + "/pairing/get_lounge_token_batch", "screen_ids=" + enc(screenId));
            token = jstr(r, "loungeToken");
            if (token == null) throw new Exception("TV 유튜브에 연결을 못 했어요 (짝짓기를 다시 해 주세요)");
            bind();
            // Daemon thread, so it does not keep the JVM running on its own.
            listen = new Thread(this::listenLoop, "tv-lounge"); listen.setDaemon(true); listen.start();
        }
        /**
         * A fresh URL leaves out SID and gsessionid, which only exist after bind. Each call adds a
         * new random zx value.
         */
        String bindUrl(boolean fresh) {
            StringBuilder s = new StringBuilder(BASE + "/bc/bind?device=REMOTE_CONTROL&mdx-version=3&ui=1&v=2&name=" + enc("튜브") +
                "&app=youtube-desktop&loungeIdToken=" + enc(token) + "&id=" + devId + "&VER=8&CVER=1&zx=" + Long.toHexString(new Random().nextLong()));
            if (!fresh) s.append("&SID=").append(enc(sid)).append("&gsessionid=").append(enc(gsess));
            return s.toString();
        }
        synchronized void bind() throws Exception {
            // A new session starts its counters again, so the outgoing ofs and the last-seen AID
            // both restart here, and only the ids this bind answers count. Synchronized like send,
            // whose ofs and rid it changes.
            ofs = 0; aid = -1; sid = null; gsess = null;
            // The bind response is parsed by eat, whose "c" and "S" entries fill sid and gsess.
            eat(post(bindUrl(true) + "&RID=" + (rid++) + "&t=1&AID=-1&CI=0&theme=cl&capabilities=que%2Cdsdtr%2Catp", "count=0"));
            if (sid == null || gsess == null) throw new Exception("TV 유튜브가 연결을 안 받아요");
        }
        void eat(String b) {
            // Matches entries of the form [id,["type",payload]], with the payload taken lazily up
            // to the first "]]". For example, [3,["onVolumeChanged",{"volume":"40"}]] gives id 3,
            // type onVolumeChanged and payload {"volume":"40"}.
            Matcher m = Pattern.compile("\\[(\\d+),\\[\"(\\w+)\"(?:,(.*?))?\\]\\]", Pattern.DOTALL).matcher(b);
            while (m.find()) {
                // aid only ever rises, so replayed lower ids do not move it back.
                long id = Long.parseLong(m.group(1)); if (id > aid) aid = id;
                String t = m.group(2), d = m.group(3) == null ? "" : m.group(3);
                switch (t) {
                    // "S" carries the gsessionid as the first quoted string of its payload; "c"
                    // below carries the SID the same way.
                    case "S": { Matcher ma = Pattern.compile("\"([^\"]+)\"").matcher(d); if (ma.find()) gsess = ma.group(1); } break;
                    case "c": { Matcher ma = Pattern.compile("\"([^\"]+)\"").matcher(d); if (ma.find()) sid = ma.group(1); } break;
                    case "onStateChange": case "nowPlaying": case "onVideoQueueChange": {
                        String vid = jstr(d, "videoId"); if (vid != null) st.videoId = vid;
                        String ct = jstr(d, "currentTime"), du = jstr(d, "duration"), ss = jstr(d, "state");
                        // currentTime is in seconds and becomes ms. stAt marks when that position
                        // was true, so poll can extrapolate from it. Values that cannot be parsed
                        // are ignored.
                        if (ct != null) try { st.pos = (long)(Double.parseDouble(ct) * 1000); stAt = System.currentTimeMillis(); } catch (Exception ig) {}
                        // Only a positive duration is stored, so a 0 in a later message keeps the
                        // known length.
                        if (du != null) try { double dd = Double.parseDouble(du); if (dd > 0) st.dur = (long)(dd * 1000); } catch (Exception ig) {}
                        // "1" sets playing, "0" sets ended, and "3", "-1" and "1081" set
                        // buffering. Any other code clears all three flags.
                        if (ss != null) { st.playing = ss.equals("1"); st.buffering = ss.equals("3") || ss.equals("-1") || ss.equals("1081"); st.ended = ss.equals("0"); }
                    } break;
                    case "onVolumeChanged": { String vv = jstr(d, "volume"); if (vv != null) try { st.vol = Integer.parseInt(vv); } catch (Exception ig) {} } break;
                    // Nothing in this class sets alive back to true once a disconnect is seen.
                    case "remoteDisconnected": case "loungeScreenDisconnected": st.alive = false; break;
                }
            }
        }
        /**
         * Stays 0 until the first position update, and poll skips extrapolation while it is 0.
         */
        volatile long stAt; // 마지막 위치 갱신 시각(보간용)
        void listenLoop() {
            int fails = 0;
            while (!closed) {
                try {
                    // A long-poll GET carrying the current AID. The 300 s read timeout lets the
                    // server hold the stream open for a long time.
                    HttpURLConnection c = (HttpURLConnection) new URL(bindUrl(false) + "&RID=rpc&TYPE=xmlhttp&CI=0&AID=" + aid).openConnection();
                    c.setConnectTimeout(8000); c.setReadTimeout(300000);
                    int code = c.getResponseCode();
                    // These codes rebind at once and retry without counting as a failure.
                    if (code == 400 || code == 404 || code == 410) { bind(); continue; }
                    if (code >= 300) throw new Exception("listen " + code);
                    try (InputStream in = c.getInputStream()) { byte[] bu = new byte[16384]; int n; StringBuilder buf = new StringBuilder();
                        while (!closed && (n = in.read(bu)) > 0) {
                            buf.append(new String(bu, 0, n, "UTF-8"));
                            // Everything up to the last "]]" goes to eat, and the remaining tail
                            // is kept for the next chunk to finish. For example, buffer
                            // "…]]12\n[6,[\"S" sends the part through "]]" and keeps
                            // "12\n[6,[\"S".
                            String s = buf.toString(); int cut = s.lastIndexOf("]]");
                            if (cut > 0) { eat(s.substring(0, cut + 2)); buf.setLength(0); buf.append(s.substring(cut + 2)); }
                        }
                    }
                    // A stream that ends without an exception resets the backoff.
                    fails = 0;
                } catch (Exception e) {
                    if (closed) return;          // 명시적 종료 — 조용히
                    // The seventh failure in a row marks the TV dead and ends the thread. Before
                    // that, the wait grows as 1.5, 3, 4.5, 6, 7.5 and 9 s.
                    if (++fails > 6) { st.alive = false; return; }
                    try { Thread.sleep(fails * 1500L); } catch (InterruptedException i) { return; }
                    // A failed rebind is ignored here; the next loop pass tries the listen again
                    // and fails into this path.
                    try { bind(); } catch (Exception b) {}
                }
            }
        }
        /**
         * Builds one-request batches: send("seekTo", "newTime", "65") gives
         * count=1&ofs=N&req0__sc=seekTo&req0_newTime=65. An odd trailing key is dropped.
         */
        synchronized void send(String action, String... kv) throws Exception {
            StringBuilder body = new StringBuilder("count=1").append("&ofs=").append(ofs++).append("&req0__sc=").append(action);
            for (int i = 0; i + 1 < kv.length; i += 2) body.append("&req0_").append(kv[i]).append('=').append(enc(kv[i + 1]));
            // On any failure it rebinds (ofs goes back to 0) and retries once with ofs rewritten
            // to the new counter. A second failure is thrown to the caller. The lock is reentrant,
            // so calling the synchronized bind here is allowed.
            try { post(bindUrl(false) + "&RID=" + (rid++) + "&AID=" + aid, body.toString()); }
            catch (Exception e) { bind(); post(bindUrl(false) + "&RID=" + (rid++) + "&AID=" + aid, body.toString().replaceFirst("ofs=\\d+", "ofs=" + (ofs++))); }
        }

        void load(String vid, long posMs) throws Exception {
            // currentTime is sent in whole seconds, so 90500 ms becomes "90".
            send("setPlaylist", "videoId", vid, "currentTime", String.valueOf(posMs / 1000), "currentIndex", "0", "listId", "", "videoIds", vid);
            // Local state is updated at once so poll reflects the new video before the TV echoes
            // it.
            st.videoId = vid; st.pos = posMs; stAt = System.currentTimeMillis();
        }
        @Override State poll() {
            State s = new State();
            s.playing = st.playing; s.buffering = st.buffering; s.ended = st.ended; s.alive = st.alive; s.dur = st.dur; s.vol = st.vol; s.videoId = st.videoId;
            // 재생 중이면 마지막 갱신 시각부터 흐른 만큼 보간
            s.pos = st.pos + (st.playing && stAt > 0 ? System.currentTimeMillis() - stAt : 0);
            // The estimate is capped at the duration: pos 118000 plus 5000 elapsed with dur 120000
            // gives 120000.
            if (s.dur > 0 && s.pos > s.dur) s.pos = s.dur;
            return s;
        }
        @Override void play() throws Exception { send("play"); }
        @Override void pause() throws Exception { send("pause"); }
        /**
         * The TV is sent whole seconds clamped at 0, while the local position stores ms as given.
         */
        @Override void seek(long ms) throws Exception { send("seekTo", "newTime", String.valueOf(Math.max(0, ms / 1000))); st.pos = ms; stAt = System.currentTimeMillis(); }
        @Override void setVolume(int v) throws Exception { send("setVolume", "volume", String.valueOf(Math.max(0, Math.min(100, v)))); st.vol = v; }
        void next() throws Exception { send("next"); }
        @Override void stop() throws Exception { send("stopVideo"); }
        /**
         * Only sets the flag. The listener checks it between reads, so a blocked read ends only on
         * data, timeout or error.
         */
        @Override void close() { closed = true; }

        /**
         * POSTs a URL-encoded form with an Origin header. An error body is drained before the
         * status is thrown as "lounge <code>".
         */
        static String post(String url, String form) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(15000); c.setDoOutput(true); c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); c.setRequestProperty("Origin", "https://www.youtube.com");
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes("UTF-8")); }
            int code = c.getResponseCode();
            String r = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code >= 400) throw new Exception("lounge " + code);
            return r;
        }
        static String jstr(String j, String k) {
            // Finds the first "key": anywhere in the text, nested or not. A quoted value is
            // returned raw with escapes kept, and a bare number or boolean is returned as text:
            // {"volume":"40"} gives 40 and "duration":212.3 gives 212.3. It returns null when the
            // key is absent.
            Matcher m = Pattern.compile("\"" + k + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[\\d.]+|true|false))").matcher(j == null ? "" : j);
            if (m.find()) return m.group(1) != null ? m.group(1) : m.group(2);
            return null;
        }
    }

    // =====================  DLNA : AVTransport SOAP 제어  =====================
    static final class Dlna extends TvLink {
        /**
         * control is the AVTransport URL. rc is the RenderingControl URL and may be null, which
         * disables volume.
         */
        final String control, rc; // SOAP 액션 URL
        Dlna(String name, String control, String rc) { this.name = name; this.control = control; this.rc = rc; }
        @Override String kind() { return "dlna"; }
        /**
         * Loads without a subtitle.
         */
        void load(String url, String mime, String title, long startMs) throws Exception { load(url, null, mime, title, startMs); }
        // TV용 제목 — 한글·영문·숫자·기본기호와 일반 글자만 남기고 [웹플레이어|Direct|서버] 표시는 지움, 길이도 제한.
        static String tvTitle(String t) {
            if (t == null) return "튜브 영상";
            // For example, "Song [서버 2] live" becomes "Song live" once spaces are collapsed below.
            t = t.replaceAll("\\s*\\[[^\\]]*(웹플레이어|Direct|서버)[^\\]]*\\]\\s*", " ");
            StringBuilder b = new StringBuilder();
            t.codePoints().forEach(cp -> {
                // Keeps Hangul syllables, ASCII letters and digits, and the listed punctuation.
                // Also keeps other letters between 128 and 0x2FFF whose script is not Common. The
                // vertical bar and its full-width form become a hyphen, and everything else
                // becomes a space.
                if ((cp >= 0xAC00 && cp <= 0xD7A3) || (cp >= '0' && cp <= '9') || (cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z')
                    || " .,!?()-_:'/+&#%".indexOf(cp) >= 0) b.appendCodePoint(cp);
                else if (Character.isLetter(cp) && cp < 0x3000 && cp > 127
                    && Character.UnicodeScript.of(cp) != Character.UnicodeScript.COMMON) b.appendCodePoint(cp); // 다른 글자도 그대로
                else if (cp == '|' || cp == 0xFF5C) b.append('-');                     // 1|000 → 1-000
                else b.append(' ');                                                    // 그 밖의 기호 → 공백
            });
            t = b.toString().replaceAll("\\s+", " ").trim();
            // Capped at 40 chars, then trimmed to at most 90 UTF-8 bytes. 40 Hangul syllables are
            // 120 bytes, so they end at 30 chars (90 bytes).
            if (t.length() > 40) t = t.substring(0, 40).trim();
            try { while (t.getBytes("UTF-8").length > 90) t = t.substring(0, t.length() - 1).trim(); } catch (Exception ignore) {}
            return t.isEmpty() ? "튜브 영상" : t;
        }
        /**
         * Raw title, not yet cleaned, which loadRetry and shiftSub clean again when they reload.
         */
        volatile String lastTitle = "튜브 영상"; // 재로드 때 쓸 원래 제목
        /**
         * basePosMs is where the loaded segment starts in the full video, and totalDurMs is the
         * full length; both stay 0 outside .ts mode. hintDurMs is poll's last-resort duration.
         */
        volatile boolean isHlsTs; volatile long basePosMs, totalDurMs, hintDurMs; // HLS(.ts) 모드의 위치·길이 보정용
        volatile String lastMime = "video/mp4";
        void load(String url, String sub, String mime, String title, long startMs) throws Exception {
            // .ts mode is chosen when the mime contains mp2t or the URL ends in .ts.
            isHlsTs = (mime != null && mime.contains("mp2t")) || (url != null && url.endsWith(".ts"));
            lastTitle = (title == null ? "튜브 영상" : title); lastMime = mime == null ? "video/mp4" : mime;
            // HLS 모드면 릴레이의 실제 시작 위치와 전체 길이를 기억
            if (isHlsTs) { basePosMs = TvRelay.actualStartMs; totalDurMs = TvRelay.totalDurMs; } else { basePosMs = 0; totalDurMs = 0; }
            // First try with the cleaned title. On any failure it waits 1.5 s and tries once more
            // with the fixed title, and a second failure is thrown.
            try { loadOnce(url, sub, lastMime, tvTitle(title), startMs); }
            catch (Exception e) { Thread.sleep(1500); loadOnce(url, sub, lastMime, "튜브 영상", startMs); } // 그래도 안 되면 안전 제목
        }
        private void loadOnce(String url, String sub, String mime, String title, long startMs) throws Exception {
            // 새 영상 전에 먼저 정지
            try { soap("Stop", "<InstanceID>0</InstanceID>"); } catch (Exception ig) {}
            // mp4 and mp2t each get their own DLNA.ORG parameter string, and any other mime gets
            // "*".
            String proto = "http-get:*:" + mime + ":" + (mime.contains("mp4") ? "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000" : mime.contains("mp2t") ? "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000" : "*");
            // 외장 자막을 sec:CaptionInfoEx + sec:CaptionInfo + res 세 가지로 같이 제안
            String caps = "";
            // No caption elements are added when sub is null or empty.
            if (sub != null && !sub.isEmpty()) caps =
                "<sec:CaptionInfoEx sec:type=\"srt\">" + xmlEscape(sub) + "</sec:CaptionInfoEx>"
              + "<sec:CaptionInfo sec:type=\"srt\">" + xmlEscape(sub) + "</sec:CaptionInfo>"
              + "<res protocolInfo=\"http-get:*:text/srt:*\">" + xmlEscape(sub) + "</res>";
            // The sec namespace is declared here because the caption elements use it.
            String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:sec=\"http://www.sec.co.kr/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + xmlEscape(title) + "</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"" + xmlEscape(proto) + "\">" + xmlEscape(url) + "</res>" + caps + "</item></DIDL-Lite>";
            // The whole DIDL, already escaped inside, is escaped again as element text, so the
            // renderer unescapes it once to get the DIDL XML back.
            soap("SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + xmlEscape(url) + "</CurrentURI><CurrentURIMetaData>" + xmlEscape(didl) + "</CurrentURIMetaData>");
            // The URI must be set before Play, which is why SetAVTransportURI goes first and its
            // failure skips Play.
            try { soap("Play", "<InstanceID>0</InstanceID><Speed>1</Speed>"); }
            catch (Exception pe) {
                // Play가 실패해도 이미 재생(준비) 중이면 성공으로 봄
                Thread.sleep(1200); String state = null;
                try { state = tag(soap("GetTransportInfo", "<InstanceID>0</InstanceID>"), "CurrentTransportState"); } catch (Exception ig) {}
                // Any state other than PLAYING or TRANSITIONING, or a failed query that leaves it
                // null, rethrows the Play error.
                if (!"PLAYING".equals(state) && !"TRANSITIONING".equals(state)) throw pe;
            }
            // 시작 위치로 이동 — 최대 8번 재시도
            if (startMs > 5000) for (int i = 0; i < 8; i++) { Thread.sleep(1500); try { seek(startMs); break; } catch (Exception ig) {} }
        }

        @Override State poll() throws Exception {
            State s = new State();
            // Every poll makes two AVTransport round trips, and a third when rc is set.
            String ti = soap("GetTransportInfo", "<InstanceID>0</InstanceID>"), ts = tag(ti, "CurrentTransportState");
            if (ts == null) ts = "";
            s.playing = ts.equals("PLAYING"); s.buffering = ts.equals("TRANSITIONING");
            // Other states, such as PAUSED_PLAYBACK, leave all three flags false.
            s.ended = ts.equals("STOPPED") || ts.equals("NO_MEDIA_PRESENT");
            String pi = soap("GetPositionInfo", "<InstanceID>0</InstanceID>");
            // Missing or unparsable times become 0 through hmsMs.
            long rel = hmsMs(tag(pi, "RelTime")), dur = hmsMs(tag(pi, "TrackDuration"));
            // In .ts mode the reported time is relative to the loaded segment: base 600000 plus
            // RelTime 15000 gives pos 615000. The duration fallback order also differs between the
            // two branches.
            if (isHlsTs) {
                // HLS 모드: RelTime은 불러온 구간 안의 위치라 구간 시작 위치를 더함. 길이는 기억한 전체 길이 우선.
                s.pos = basePosMs + Math.max(0, rel); s.dur = totalDurMs > 0 ? totalDurMs : (dur > 0 ? dur : hintDurMs);
            } else { s.pos = rel; s.dur = dur > 0 ? dur : (totalDurMs > 0 ? totalDurMs : hintDurMs); }
            // Any failure here leaves vol at -1 rather than failing the poll.
            if (rc != null) try { s.vol = Integer.parseInt(tag(soapRc("GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>"), "CurrentVolume")); } catch (Exception e) {}
            return s;
        }
        @Override void play() throws Exception { soap("Play", "<InstanceID>0</InstanceID><Speed>1</Speed>"); }
        @Override void pause() throws Exception { soap("Pause", "<InstanceID>0</InstanceID>"); }
        // 시크: HLS 모드가 아니면 즉시 Seek. HLS 모드면 그 위치부터 다시 만든 주소로 재로드
        @Override void seek(long ms) throws Exception {
            // Negative targets are treated as 0.
            long target = Math.max(0, ms);
            if (isHlsTs) {
                stopAndWait();
                // rewrapAt gives {url, sub} or null. On null, after the stop, it falls through to
                // a plain Seek.
                String[] np = TvRelay.rewrapAt(target);
                if (np != null) { basePosMs = TvRelay.actualStartMs; if (TvRelay.totalDurMs > 0) totalDurMs = TvRelay.totalDurMs; loadRetry(np[0], np[1]); return; }
            }
            // A REL_TIME target in h:mm:ss, e.g. 65000 ms becomes 0:01:05.
            soap("Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" + hms(target) + "</Target>");
        }
        // Stop 명령을 보낸 뒤 STOPPED(또는 NO_MEDIA_PRESENT) 상태가 될 때까지 폴링
        void stopAndWait() {
            try { soap("Stop", "<InstanceID>0</InstanceID>"); } catch (Exception ig) {}
            // Waits about 3 s at most and returns either way. A null state counts as stopped, and
            // query errors just use up one try.
            for (int i = 0; i < 10; i++) {  // 300ms 간격 최대 10번
                try {
                    Thread.sleep(300);
                    String s = tag(soap("GetTransportInfo", "<InstanceID>0</InstanceID>"), "CurrentTransportState");
                    if (s == null || s.equals("STOPPED")) return;
                    if (s.equals("NO_MEDIA_PRESENT")) return;  // 이미 정지된 상태로 보고
                } catch (Exception ig) {}
            }
        }
        // SetAVTransportURI + Play 까지 최대 4번 재시도
        void loadRetry(String url, String sub) throws Exception {
            Exception last = null;
            for (int i = 0; i < 4; i++) {
                try {
                    // 처음 두 번은 정리한 제목, 그다음은 안전 제목
                    loadOnce(url, sub, lastMime, i < 2 ? tvTitle(lastTitle) : "튜브 영상", 0);
                    return;
                } catch (Exception e) { last = e; Thread.sleep(1000); }
            }
            // Each failure, the last one included, waits 1 s, so four failures take about 4 s
            // before the last error is thrown.
            throw last;
        }
        // 자막 시차를 바꾸고 현재 위치에서 다시 불러옴
        void shiftSub(long deltaMs, long posMs) throws Exception {
            // The offset in TvRelay is changed before rewrapAt, so the regenerated subtitle uses
            // it. It stays changed even when rewrapAt returns null and nothing reloads.
            TvRelay.extraSubOffsetMs += deltaMs;
            String[] np = TvRelay.rewrapAt(Math.max(0, posMs));
            if (np != null) {
                if (isHlsTs) {
                    basePosMs = TvRelay.actualStartMs; if (TvRelay.totalDurMs > 0) totalDurMs = TvRelay.totalDurMs;
                    loadRetry(np[0], np[1]);
                } else {
                    // Outside .ts mode the same media reloads and loadOnce seeks back to posMs.
                    loadOnce(np[0], np[1], lastMime, tvTitle(lastTitle), Math.max(0, posMs));
                }
            }
        }
        @Override void setVolume(int v) throws Exception {
            if (rc == null) throw new Exception("이 TV는 소리 조절을 안 받아요");
            // The volume is clamped to 0..100, so 150 is sent as 100.
            soapRc("SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + Math.max(0, Math.min(100, v)) + "</DesiredVolume>");
        }
        @Override void stop() throws Exception { soap("Stop", "<InstanceID>0</InstanceID>"); }

        String soap(String action, String body) throws Exception { return call(control, "urn:schemas-upnp-org:service:AVTransport:1", action, body); }
        String soapRc(String action, String body) throws Exception { return call(rc, "urn:schemas-upnp-org:service:RenderingControl:1", action, body); }
        static String call(String url, String service, String action, String body) throws Exception {
            // body is inserted unescaped, so callers must pass valid XML fragments.
            String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + service + "\">" + body + "</u:" + action + "></s:Body></s:Envelope>";
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(4000); c.setReadTimeout(8000); c.setDoOutput(true); c.setRequestMethod("POST");
            // SOAPACTION takes the quoted form service#action.
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\""); c.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
            try (OutputStream o = c.getOutputStream()) { o.write(env.getBytes("UTF-8")); }
            long t0 = System.currentTimeMillis();
            // A request with no response is logged, except for the two status queries poll makes,
            // and then rethrown.
            int code; try { code = c.getResponseCode(); } // 응답 못 받음
            catch (Exception e) { if (!"GetPositionInfo".equals(action) && !"GetTransportInfo".equals(action)) TvLog.add("SOAP " + action + " 답 없음 " + (System.currentTimeMillis() - t0) + "ms " + e); throw e; }
            String r = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
            // GetPositionInfo is never logged, and GetTransportInfo is logged only when it fails.
            // Every other action is logged with its status and elapsed time.
            if (!"GetPositionInfo".equals(action) && !("GetTransportInfo".equals(action) && code < 400)) TvLog.add("SOAP " + action + " " + code + " " + (System.currentTimeMillis() - t0) + "ms" + (code >= 400 ? " " + tag(r, "errorDescription") : ""));
            if (code >= 400) {
                String desc = tag(r, "errorDescription");
                // The message is the action and status, followed by the renderer's
                // errorDescription when one is present.
                throw new Exception(action + " " + code + (desc != null ? " " + desc : ""));
            }
            return r;
        }
    }
}
