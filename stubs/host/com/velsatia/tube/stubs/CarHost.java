// Plays the car's template host for runs and tests under Robolectric. androidx.car.app:app-testing
// opens the app's session; this adds what that host leaves out: it moves the screens' lifecycle
// with the session's, and answers the car-connection query (content://androidx.car.app.connection)
// as Android Auto, connected by projection, does.
package com.velsatia.tube.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.car.app.CarAppService;
import androidx.car.app.SessionInfo;
import androidx.car.app.connection.CarConnection;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.lifecycle.Lifecycle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class CarHost extends ContentProvider {
  /** Connects the car, opens a session of the service and shows its first screen. */
  public static TestCarContext open(CarAppService service) {
    Robolectric.buildContentProvider(CarHost.class).create("androidx.car.app.connection");
    TestCarContext car = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
    new SessionController(service.onCreateSession(SessionInfo.DEFAULT_SESSION_INFO), car, new Intent())
        .moveToState(Lifecycle.State.RESUMED);
    car.getLifecycleOwner().getRegistry().setCurrentState(Lifecycle.State.RESUMED);
    return car;
  }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor c = new MatrixCursor(new String[]{CarConnection.CAR_CONNECTION_STATE});
    c.addRow(new Object[]{CarConnection.CONNECTION_TYPE_PROJECTION});
    return c;
  }

  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
