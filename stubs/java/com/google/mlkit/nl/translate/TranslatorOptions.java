// Stand-in for ML Kit's TranslatorOptions (ML Kit is not served by any registry here).
package com.google.mlkit.nl.translate;

/** Source and target language of a translator. */
public class TranslatorOptions {
  final String source, target;

  TranslatorOptions(String source, String target) { this.source = source; this.target = target; }

  public static class Builder {
    private String source, target;

    public Builder setSourceLanguage(String s) { source = s; return this; }
    public Builder setTargetLanguage(String t) { target = t; return this; }
    public TranslatorOptions build() { return new TranslatorOptions(source, target); }
  }
}
