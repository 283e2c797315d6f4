// Stands in for a device's audio output under Robolectric: Robolectric's AudioTrack reports all
// written audio as played at once; a device plays it at the sample rate, in real time. This
// shadow reports the frames played since play (no more than were written), so the player's
// position follows real time as on a device.
package com.velsatia.tube.stubs;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {
  @RealObject AudioTrack track;
  private long played, lastAt = -1;

  @Override @Implementation protected int getPlaybackHeadPosition() {
    long now = System.nanoTime() / 1000;
    boolean playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    if (playing && lastAt >= 0) played += (now - lastAt) * track.getSampleRate() / 1_000_000;
    lastAt = playing ? now : -1;
    played = Math.min(played, super.getPlaybackHeadPosition());
    return (int) played;
  }

  /** The frame playing now and when, as a device's audio output tells it. */
  @Implementation protected boolean getTimestamp(AudioTimestamp ts) {
    ts.framePosition = getPlaybackHeadPosition();
    ts.nanoTime = System.nanoTime();
    return true;
  }
}
