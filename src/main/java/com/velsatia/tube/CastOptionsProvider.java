/*
 * Gives the Cast framework its options: sessions go to the default media receiver, and no session
 * providers are added beyond the framework's own.
 */
package com.velsatia.tube;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/** Cast options that CastContext reads through the manifest: the default media receiver. */
public class CastOptionsProvider implements OptionsProvider {
  @Override public CastOptions getCastOptions(Context c) {
    // The stock media receiver plays media sent to it, so no receiver app of this program's own is
    // registered.
    return new CastOptions.Builder()
        .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID).build();
  }

  @Override public List<SessionProvider> getAdditionalSessionProviders(Context c) { return null; }
}
