// Stand-in for ML Kit's LanguageIdentifier (ML Kit is not served by any registry here).
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Identifies a text's language by the script most of its letters are written in. */
public class LanguageIdentifier {
  LanguageIdentifier() {}

  public Task<String> identifyLanguage(String text) {
    int hangul = 0, kana = 0, han = 0, cyrillic = 0, latin = 0;
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      i += Character.charCount(cp);
      if (!Character.isLetter(cp)) continue;
      Character.UnicodeScript s = Character.UnicodeScript.of(cp);
      if (s == Character.UnicodeScript.HANGUL) hangul++;
      else if (s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA) kana++;
      else if (s == Character.UnicodeScript.HAN) han++;
      else if (s == Character.UnicodeScript.CYRILLIC) cyrillic++;
      else if (s == Character.UnicodeScript.LATIN) latin++;
    }
    String tag = LanguageIdentification.UNDETERMINED_LANGUAGE_TAG;
    int best = 0;
    if (hangul > best) { best = hangul; tag = "ko"; }
    if (kana > 0 && kana + han > best) { best = kana + han; tag = "ja"; }
    if (kana == 0 && han > best) { best = han; tag = "zh"; }
    if (cyrillic > best) { best = cyrillic; tag = "ru"; }
    if (latin > best) { tag = "en"; }
    return Tasks.forResult(tag);
  }
}
