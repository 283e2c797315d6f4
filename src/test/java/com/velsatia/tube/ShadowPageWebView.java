package com.velsatia.tube;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView runs no script: this one answers the scripts a page would, by a piece of each. */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
  static final Map<String, String> answers = new HashMap<>();

  @Override @Implementation protected void evaluateJavascript(String script, ValueCallback<String> cb) {
    super.evaluateJavascript(script, cb);
    if (cb != null) for (Map.Entry<String, String> a : answers.entrySet())
      if (script.contains(a.getKey())) { cb.onReceiveValue(a.getValue()); return; }
  }
}
