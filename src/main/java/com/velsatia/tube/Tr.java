package com.velsatia.tube;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// 온디바이스 번역 — Google ML Kit(Language ID + Translate).
// 언어팩은 필요 시 온디바이스 다운로드. Translator 인스턴스는 원문 언어별로 메모리에 보관.
// 전부 차단형(Tasks.await) — 백그라운드 스레드에서 호출해야 한다.
final class Tr {
    /**
     * Translators are shared across calls, keyed by the ML Kit source language code, and only
     * touched under this map's lock.
     */
    private static final Map<String, Translator> translatorCache = new HashMap<>();
    /** One language identifier serves every call, instead of a new client each time. */
    private static final LanguageIdentifier langId = LanguageIdentification.getClient();

    // 감지 + (필요 시) 언어팩 다운로드 + 번역. { "text": 한국어, "from": bcp47 } 또는 {"error": 사람말}.
    // 예외도 throw 하지 않고 에러 JSON 으로 돌려준다.
    static String translate(String text) {
        try {
            // A timeout here throws TimeoutException, which lands in the catch below as an error
            // message.
            String tag = Tasks.await(langId.identifyLanguage(text),
                    20, TimeUnit.SECONDS);
            if (LanguageIdentification.UNDETERMINED_LANGUAGE_TAG.equals(tag))
                return err("어느 나라 말인지 모르겠어요");
            if ("ko".equals(tag)) // 이미 한국어 — 번역 불필요
                return new JSONObject().put("text", text).put("from", "ko").toString();
            // null means ML Kit has no translation model for the detected language.
            String src = TranslateLanguage.fromLanguageTag(tag);
            if (src == null) return err("번역할 수 없는 말이에요 (" + tag + ")");
            Translator t;
            synchronized (translatorCache) {
                t = translatorCache.get(src);
                if (t == null) {
                    t = Translation.getClient(new TranslatorOptions.Builder()
                            .setSourceLanguage(src).setTargetLanguage(TranslateLanguage.KOREAN).build());
                    translatorCache.put(src, t);
                }
            }
            // 미다운로드 언어팩이면 온디바이스 다운로드(Wi-Fi 조건 없음)
            Tasks.await(t.downloadModelIfNeeded(new DownloadConditions.Builder().build()),
                    180, TimeUnit.SECONDS);
            String out = Tasks.await(t.translate(text), 60, TimeUnit.SECONDS);
            return new JSONObject().put("text", out).put("from", tag).toString();
        } catch (Exception e) {
            // Tasks.await wraps task failures in ExecutionException, so the cause carries the
            // useful message.
            Throwable c = e.getCause() != null ? e.getCause() : e;
            return err("번역 실패: " + c.getMessage());
        }
    }

    private static String err(String msg) {
        try { return new JSONObject().put("error", msg).toString(); }
        catch (Exception e) { return "{\"error\":\"번역 실패\"}"; }
    }
}
