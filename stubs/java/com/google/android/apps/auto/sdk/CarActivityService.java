// Stand-in for the unofficial Android Auto SDK's CarActivityService, which no registry serves.
package com.google.android.apps.auto.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Names the CarActivity that the car host shows. */
public abstract class CarActivityService extends Service {
  public abstract Class<? extends CarActivity> getCarActivity();

  @Override public IBinder onBind(Intent intent) { return null; }
}
