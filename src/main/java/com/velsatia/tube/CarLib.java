package com.velsatia.tube;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Локальное хранилище списков (история, лента, рекомендации, подписки, альбомы)
// и позиций просмотра роликов.
final class CarLib {

    private CarLib() { }

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("carlib", Context.MODE_PRIVATE);
    }

    /**
     * Сохранить JSON-массив под ключом (hist|feed|recs|subs|albums) и время записи.
     * Пустой [] сохраняется тоже, а невалидный JSON — нет, чтобы битый пакет не затёр хороший.
     */
    static void put(Context c, String key, String json) {
        // Keys outside this list are dropped silently. The write time goes under key + "At", so a
        // list key must not itself end in "At".
        if (key == null || !key.matches("hist|feed|recs|subs|albums")) return;
        // The string is parsed only to check it. The original text is what gets stored.
        try { new JSONArray(json); } catch (Exception ex) { return; }
        sp(c).edit().putString(key, json).putLong(key + "At", System.currentTimeMillis()).apply();
    }

    static JSONArray get(Context c, String key) {
        // A missing or unparsable stored value comes back as an empty array, never null.
        try { return new JSONArray(sp(c).getString(key, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static long at(Context c, String key) {
        // 0 means this list has never been saved.
        return sp(c).getLong(key + "At", 0);
    }

    // Ключ ролика: 11 символов ID после ?v=, youtu.be/ или shorts/. Если ID не найден —
    // сама строка (для null — пустая строка).
    private static final java.util.regex.Pattern VID = java.util.regex.Pattern.compile(
        "(?:[?&]v=|youtu\\.be/|shorts/)([\\w-]{11})");

    static String vid(String url) {
        java.util.regex.Matcher m = VID.matcher(url == null ? "" : url);
        // Non-YouTube links key by the whole URL, so two spellings of one such link count as
        // different entries.
        return m.find() ? m.group(1) : (url == null ? "" : url);
    }

    // === Позиции просмотра ===
    // ключ (ID ролика) → {url,pos,dur,ts} + название/канал/обложка/ссылка на канал.
    // Хранится не больше 200 записей, лишняя — самая старая — выкидывается.

    static JSONObject pos(Context c) {
        try { return new JSONObject(sp(c).getString("pos", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static void savePos(Context c, JSONObject cur, long ms, long dur) {
        if (cur == null) return;
        String url = cur.optString("url", "");
        if (url.isEmpty() || dur <= 0) return;            // без url или длины не сохраняем
        try {
            JSONObject p = pos(c);
            // Any URL form of the same video overwrites one entry and resets its ts.
            p.put(vid(url), new JSONObject().put("url", url).put("pos", ms).put("dur", dur)
                .put("ts", System.currentTimeMillis()).put("name", cur.optString("name"))
                .put("up", cur.optString("up")).put("thumb", cur.optString("thumb"))
                .put("upUrl", cur.optString("upUrl")));
            // Each save adds at most one key, so removing one keeps the cap at 200. For example,
            // 201 entries go back to 200.
            if (p.length() > 200) {                       // не пухнем: выкинуть самую старую
                String old = null; long ts = Long.MAX_VALUE;
                java.util.Iterator<String> it = p.keys();
                // An entry without ts reads as 0 and is evicted first.
                while (it.hasNext()) { String k = it.next(); long t = p.optJSONObject(k).optLong("ts"); if (t < ts) { ts = t; old = k; } }
                if (old != null) p.remove(old);
            }
            sp(c).edit().putString("pos", p.toString()).apply();
        } catch (Exception ignored) { }
    }

    // Отдать все позиции одним куском и очистить их.
    static String takePos(Context c) {
        String s = sp(c).getString("pos", "{}");
        sp(c).edit().putString("pos", "{}").apply();
        return s;
    }

    // Куда вернуть просмотр: 0 — с начала.
    static long resumeAt(Context c, String vurl) {
        String key = vid(vurl);
        // Сохранённая позиция и время её записи (savedTs); запись истории берётся, только если она новее.
        JSONObject ph = pos(c).optJSONObject(key);
        long ms = 0, savedTs = -1;
        if (ph != null) {
            ms = ph.optLong("pos"); savedTs = ph.optLong("ts");
            long dur = ph.optLong("dur");
            // Within the last 15 s counts as finished. For example, dur 600000 and pos 590000 is
            // past 585000, so playback restarts at 0.
            if (dur > 0 && ms > dur - 15000) ms = 0;
        }
        JSONArray hist = get(c, "hist");
        for (int i = 0; i < hist.length(); i++) {
            JSONObject h = hist.optJSONObject(i);
            if (h == null) continue;
            if (!key.equals(vid(h.optString("url")))) continue;
            // Only the first matching "hist" entry is checked, because of the break below.
            if (h.optLong("ts") > savedTs) {              // запись истории новее позиции — берём её
                ms = h.optLong("pos");
                long dur = h.optLong("dur");
                if (dur > 0 && ms > dur - 15000) ms = 0;  // дошёл до самого конца (±15с) — с начала
            }
            break;
        }
        // Positions of 10 s or less restart from the beginning. For example, 9000 gives 0 and
        // 12000 gives 12000.
        return ms > 10000 ? ms : 0;
    }

    // === История ===
    // Позиции, записи "hist" и история видео из AutoLib, по убыванию времени, без дублей
    // одного ролика; не больше 100 записей.
    static JSONArray history(Context c) {
        JSONArray out = new JSONArray();
        java.util.List<JSONObject> all = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        JSONObject positions = pos(c);
        java.util.Iterator<String> it = positions.keys();
        while (it.hasNext()) {
            JSONObject p = positions.optJSONObject(it.next());
            // Positions keep the player's length in ms, whatever it is: durS hands it on in seconds.
            try { if (p != null) p.put("durS", p.optLong("dur") / 1000); } catch (Exception ignore) { }
            all.add(p);
        }
        JSONArray hist = get(c, "hist");
        for (int i = 0; i < hist.length(); i++) all.add(hist.optJSONObject(i));
        JSONArray videoHist = AutoLib.videoHist(c);
        for (int i = 0; i < videoHist.length(); i++) all.add(videoHist.optJSONObject(i));
        // Newest first, so the dedup below keeps the newest entry per video. Null entries sort as
        // ts 0.
        all.sort((a, b) -> Long.compare(b == null ? 0 : b.optLong("ts"), a == null ? 0 : a.optLong("ts")));
        for (JSONObject h : all) {
            if (h == null) continue;
            String key = vid(h.optString("url"));
            if (key.isEmpty() || !seen.add(key)) continue;
            try {
                // Positions carry durS. Other values above 100000 are taken as ms, so 240000
                // becomes 240 s, while 3600 stays as 3600.
                long durS = h.has("durS") ? h.optLong("durS")
                    : (h.optLong("dur") > 100000 ? h.optLong("dur") / 1000 : h.optLong("dur"));  // в сек
                JSONObject o = new JSONObject()
                    .put("url", h.optString("url")).put("name", h.optString("name"))
                    .put("up", h.optString("up")).put("thumb", h.optString("thumb"))
                    .put("dur", durS).put("upUrl", h.optString("upUrl"));
                // This re-reads the stored positions and "hist" once for each output entry.
                long r = resumeAt(c, h.optString("url"));
                if (r > 0) o.put("resume", r);
                out.put(o);
            } catch (Exception ignore) { }
            if (out.length() >= 100) break;
        }
        return out;
    }

}
