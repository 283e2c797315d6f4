// Stand-in for ML Kit's TranslateLanguage (ML Kit is not served by any registry here).
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;

/** Language codes the translator takes. */
public final class TranslateLanguage {
  public static final String KOREAN = "ko";
  private static final List<String> ALL = Arrays.asList("en", "ja", "ko", "ru", "zh");

  private TranslateLanguage() {}

  /** The code for a BCP-47 tag, or null when no model exists for it. */
  public static String fromLanguageTag(String tag) {
    String lang = tag.split("-")[0].toLowerCase();
    return ALL.contains(lang) ? lang : null;
  }
}
