// Stand-in for ML Kit's Translation (ML Kit is not served by any registry here).
package com.google.mlkit.nl.translate;

/** Entry point of the translator. */
public final class Translation {
  private Translation() {}

  public static Translator getClient(TranslatorOptions options) { return new Translator(options); }
}
