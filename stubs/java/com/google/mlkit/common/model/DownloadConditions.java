// Stand-in for ML Kit's DownloadConditions (ML Kit is not served by any registry here).
package com.google.mlkit.common.model;

/** Conditions for a model download; the stand-in's models need no download. */
public class DownloadConditions {
  private DownloadConditions() {}

  public static class Builder {
    public DownloadConditions build() { return new DownloadConditions(); }
  }
}
