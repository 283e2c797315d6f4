// Stand-in for ML Kit's Translator (ML Kit is not served by any registry here). No served
// package translates, so this plain stand-in marks the text with its language pair instead.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

/** A translator for one language pair. */
public class Translator {
  private final TranslatorOptions options;

  Translator(TranslatorOptions options) { this.options = options; }

  public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) { return Tasks.forResult(null); }

  public Task<String> translate(String text) {
    return Tasks.forResult("[" + options.source + "→" + options.target + "] " + text);
  }
}
