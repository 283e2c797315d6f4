package com.velsatia.tube;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 부모 PIN 잠금 + 청소년 차단/사용시간/야간.
final class KidLock {
    // 기본 PIN 해시 (헥스). 해시 = "tube-kid:<pin>" 의 SHA-256.
    private static final String DEFAULT_HASH =
            "d3c8cfca8c81bfb2635d27733e72b128935997052459c8f7453534899d49b84a";

    // 기본 차단어 — 사용자가 지우지 못하고, 소문자 부분 일치로 매칭.
    static final String[] BASE_WORDS = {
            "19금", "19+", "[19]", "(19)", "청불", "청소년 불가", "청소년관람불가",
            "야한", "섹시", "섹스", "성인", "씨발", "시발", "ㅅㅂ", "병신",
            "개새", "좆", "존나", "fuck", "f*ck", "shit", "bitch", "nsfw",
            "explicit", "sexy", "porn", "18+", "horror", "공포", "고어"
    };

    private KidLock() {}

    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("kid", Context.MODE_PRIVATE);
    }

    static boolean locked(Context c) {
        return p(c).getBoolean("locked", false);
    }

    static void lock(Context c) {
        p(c).edit().putBoolean("locked", true).apply();
    }

    static boolean unlock(Context c, String pin) {
        if (!check(c, pin)) return false;
        p(c).edit().putBoolean("locked", false).apply();
        return true;
    }

    static boolean check(Context c, String pin) {
        String h = hash(pin);
        // With no stored "hash" the default digest is used, so the default PIN keeps working until
        // change() stores a new one.
        return h.equals(p(c).getString("hash", DEFAULT_HASH));
    }

    static boolean change(Context c, String oldPin, String newPin) {
        if (KidLink.kid(c)) return false;  // 연동된 자녀는 PIN 변경 불가
        // Requires the correct old PIN and a new PIN of at least 4 characters.
        if (!check(c, oldPin) || newPin == null || newPin.length() < 4) return false;
        p(c).edit().putString("hash", hash(newPin)).apply();
        return true;
    }

    // 공백을 뗀 PIN에 "tube-kid:" 접두어를 붙인 SHA-256 (소문자 헥스). 실패 시 빈 문자열.
    static String hash(String pin) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("tube-kid:" + (pin == null ? "" : pin.trim())).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // 하루 사용(초) — 날짜가 바뀌면 0.
    static String today() {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence +1. The string only has to differ from day to day.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }
    static int usedSec(Context c) {
        SharedPreferences p = p(c);
        return today().equals(p.getString("day", "")) ? p.getInt("used", 0) : 0;
    }
    // 보너스도 오늘만 유효 — 날짜 바뀌면 0
    static int bonusMin(Context c) {
        SharedPreferences p = p(c);
        return today().equals(p.getString("bday", "")) ? p.getInt("bonus", 0) : 0;
    }
    // 부모가 오늘 하루 야간 제한을 끄면 true (날짜 지나면 자동 해제)
    static boolean sleepOff(Context c) {
        return today().equals(p(c).getString("sleepOffDay", ""));
    }
    static void tick(Context c, int sec) {
        SharedPreferences p = p(c);
        String t = today();
        // Usage from an earlier day is dropped before adding, so the first tick on a new date
        // starts the count at sec.
        int used = t.equals(p.getString("day", "")) ? p.getInt("used", 0) : 0;
        p.edit().putString("day", t).putInt("used", used + sec).apply();
    }

    // 현재 시각이 야간 시간대인가 (sleepFrom/To 분단위)
    static boolean inSleep(Context c) {
        int f = sleepFrom(c), t = sleepTo(c);
        // Equal start and end mean there is no night window, and a negative value also turns it
        // off.
        if (f < 0 || t < 0 || f == t) return false;
        if (sleepOff(c)) return false;   // 부모가 오늘 하루 야간 제한 끔
        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // When f < t the window lies within one day. Otherwise it wraps past midnight: with the
        // defaults 1320 and 420, 23:30 (1410) and 06:59 (419) are inside, and 07:00 (420) is not.
        return (f < t) ? (now >= f && now < t) : (now >= f || now < t);
    }

    // 부모가 허용한 유예 만료시각(ms).
    static long musicUntil(Context c) { return p(c).getLong("musicUntil", 0); }
    static long videoUntil(Context c) { return p(c).getLong("videoUntil", 0); }
    static long rewardUntil(Context c) { return p(c).getLong("rewardUntil", 0); }
    static boolean musicGranted(Context c) { return KidLink.now(c) < musicUntil(c); }
    static boolean rewarded(Context c) { return KidLink.now(c) < rewardUntil(c); }

    // 영상 재생 허용 여부 — 잠금 중 + 영상 허용 유예가 유효할 때만.
    static boolean videoOk(Context c) {
        // Requires the lock to be on, so when unlocked this is false even if videoUntil is still
        // in the future.
        return locked(c) && (KidLink.now(c) < videoUntil(c));
    }

    // 음악 차단 사유 (null=허용) — 부모 PIN 잠금일 때만 적용
    static String blockReason(Context c) {
        if (!locked(c)) return null;
        // The order matters. A music grant overrides both night and time limits, and night is
        // checked first so its message wins.
        if (musicGranted(c)) return null;   // 부모가 허용한 유예 시간 동안 통과
        if (inSleep(c)) return "잘 시간이에요 🌙 내일 또 들어요";
        int limit = limitMin(c);
        // The limit and bonus are in minutes and usage is in seconds: a limit of 60 plus a bonus
        // of 15 blocks once usedSec reaches 4500. An active reward skips only this time check, not
        // the night check above.
        if (limit > 0 && !rewarded(c) && usedSec(c) >= (limit + bonusMin(c)) * 60) {
            return KidLink.kid(c) ? "오늘 음악 시간을 다 썼어요 ⏰ 더 들으려면 부모님께 말해요"
                                  : "오늘 들을 시간을 다 썼어요 ⏰ 내일 또 들어요";
        }
        return null;   // 시간 남음/면제 → 차단 없음
    }

    // 음악 시간 제한(분,0=무제한) / 야간 시작·종료(분,0..1439).
    static int limitMin(Context c) { return p(c).getInt("limitMin", 60); }
    static int sleepFrom(Context c) { return p(c).getInt("sleepFrom", 22 * 60); }
    static int sleepTo(Context c) { return p(c).getInt("sleepTo", 7 * 60); }

    static String words(Context c) { return p(c).getString("words", ""); }

    // 정규화된 차단어 전체 = 기본 + 사용자 추가 단어(words, 줄바꿈/쉼표 구분)
    static List<String> wordList(Context c) {
        List<String> out = new ArrayList<>();
        // Words are lowercased like titles so matching ignores case. User words are split on
        // newline or comma, and blanks are skipped.
        for (String w : BASE_WORDS) out.add(w.toLowerCase());
        for (String s : words(c).split("[\\n,]")) {
            String t = s.trim().toLowerCase();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    // 잠금 중 제목에 차단어(기본+사용자) 포함이면 그 단어를 돌려줌, 아니면 null. 미잠금=null.
    static String badWord(Context c, String title) {
        if (!locked(c) || title == null) return null;
        String low = title.toLowerCase();
        for (String w : wordList(c)) {
            // Substring match. The first hit is returned, with base words checked before user
            // words.
            if (low.contains(w)) return w;
        }
        return null;
    }

    // 자녀 감사로그. skip=null이면 재생, 값이면 건너뛴 이유.
    static void log(Context c, JSONObject item, String skip) {
        log(c, item, skip, "music");
    }
    // 연동 큐에 올리고, 이 폰 로그에도 최근 500개까지 남긴다.
    static void log(Context c, JSONObject it, String skip, String kind) {
        // Logs only while locked. Any failure to build or parse the log discards this entry.
        if (!locked(c) || it == null) return;
        try {
            String name = it.optString("name");
            KidLink.queue(c, new JSONObject().put("t", KidLink.now(c)).put("name", name)
                    .put("up", it.optString("up")).put("url", it.optString("url"))
                    .put("kind", kind).put("skip", skip));
            JSONArray a = new JSONArray(p(c).getString("log", "[]"));
            a.put(new JSONObject().put("t", System.currentTimeMillis()).put("kind", kind)
                    .put("name", name).put("up", it.optString("up")).put("url", it.optString("url"))
                    .put("skip", skip));
            JSONArray keep = new JSONArray();
            // Keeps only the newest 500 entries and drops the oldest from the front.
            int from = Math.max(0, a.length() - 500);
            for (int i = from; i < a.length(); i++) keep.put(a.get(i));
            p(c).edit().putString("log", keep.toString()).apply();
        } catch (Exception ignored) {}
    }

    // ── 설정 읽기/쓰기 ──
    static JSONObject cfg(Context c) {
        try {
            return new JSONObject()
                    .put("locked", locked(c))
                    .put("limitMin", limitMin(c))
                    .put("sleepFrom", sleepFrom(c))
                    .put("sleepTo", sleepTo(c))
                    .put("words", words(c))
                    .put("base", new JSONArray(java.util.Arrays.asList(BASE_WORDS)))
                    .put("usedSec", usedSec(c))      // 오늘 음악 사용(초)
                    .put("bonusMin", bonusMin(c))    // 오늘 보너스(분)
                    .put("sleepOff", sleepOff(c))    // 오늘 야간 제한 끔 여부
                    .put("block", blockReason(c) == null ? "" : blockReason(c))
                    .put("all", new JSONArray(wordList(c)))
                    .put("role", KidLink.role(c))
                    .put("nick", p(c).getString("nick", ""))
                    .put("now", KidLink.now(c))
                    .put("musicUntil", musicUntil(c))
                    .put("videoUntil", videoUntil(c))
                    .put("rewardUntil", rewardUntil(c))
                    .put("videoOk", videoOk(c));
        } catch (Exception e) { return new JSONObject(); }
    }
    // 관리 권한: 연동 자녀는 불가, 잠금 중이면 PIN 필요
    static boolean admin(Context c, String pin) {
        // A linked child is always refused. When unlocked, any PIN is accepted.
        return !KidLink.kid(c) && (!locked(c) || check(c, pin));
    }
    static boolean setCfg(Context c, String pin, JSONObject it) {
        if (!admin(c, pin)) return false;
        SharedPreferences.Editor e = p(c).edit();
        // The limit is clamped to 0..1440 minutes, where 0 means unlimited.
        if (it.has("limitMin")) e.putInt("limitMin", Math.max(0, Math.min(1440, it.optInt("limitMin"))));
        if (it.has("sleepFrom")) e.putInt("sleepFrom", it.optInt("sleepFrom"));
        if (it.has("sleepTo")) e.putInt("sleepTo", it.optInt("sleepTo"));
        if (it.has("words")) e.putString("words", it.optString("words"));
        e.apply();
        return true;
    }
    // min<=0이면 오늘 사용 0으로(리셋), >0이면 오늘 보너스 추가(X분).
    static boolean bonus(Context c, String pin, int min) {
        if (!admin(c, pin)) return false;
        SharedPreferences p = p(c);
        String t = today();
        if (min <= 0) p.edit().putString("day", t).putInt("used", 0).apply();
        else p.edit().putString("bday", t).putInt("bonus", bonusMin(c) + min).apply();
        return true;
    }
    // 오늘 하루 야간 제한만 끄기 — 사용 시간 제한은 그대로. 날짜가 바뀌면 다시 켜짐.
    static boolean sleepOffToday(Context c, String pin) {
        if (!admin(c, pin)) return false;
        p(c).edit().putString("sleepOffDay", today()).apply();
        return true;
    }
    static String readLog(Context c, String pin) {
        // The PIN is needed only while locked, and unlike admin() a linked child is not refused
        // here.
        if (locked(c) && !check(c, pin)) return null;
        return p(c).getString("log", "[]");
    }
    static boolean clearLog(Context c, String pin) {
        if (!admin(c, pin)) return false;
        p(c).edit().putString("log", "[]").apply();
        return true;
    }

}
