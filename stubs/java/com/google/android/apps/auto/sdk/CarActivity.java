// Stand-in for the unofficial Android Auto SDK's CarActivity, which no registry serves. The car
// host attaches a Context to it and drives its lifecycle; it shows the view set as content.
package com.google.android.apps.auto.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;

/** An activity shown on the car's screen. */
public class CarActivity extends ContextWrapper {
  private final CarUiController ui = new CarUiController();
  private final CarInput input = new CarInput();
  private View content;
  private int ignoredConfigChanges;

  public CarActivity() { super(null); }

  /** Called by the host before onCreate. */
  public void attach(Context base) { attachBaseContext(base); }

  public void setIgnoreConfigChanges(int mask) { ignoredConfigChanges = mask; }
  public int getIgnoredConfigChanges() { return ignoredConfigChanges; }

  public void onCreate(Bundle savedInstanceState) {}
  public void onStart() {}
  public void onResume() {}
  public void onPause() {}
  public void onStop() {}
  public void onDestroy() {}

  public void setContentView(View view) { content = view; }
  public View getContentView() { return content; }

  public CarUiController getCarUiController() { return ui; }

  /** The car's input method. */
  public CarInput a() { return input; }
}
