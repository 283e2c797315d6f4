// Stand-in for ML Kit's LanguageIdentification (ML Kit is not served by any registry here).
package com.google.mlkit.nl.languageid;

/** Entry point of the language identifier. */
public final class LanguageIdentification {
  public static final String UNDETERMINED_LANGUAGE_TAG = "und";

  private LanguageIdentification() {}

  public static LanguageIdentifier getClient() { return new LanguageIdentifier(); }
}
