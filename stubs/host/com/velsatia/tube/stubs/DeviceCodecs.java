// Gives Robolectric the decoders a device has (H.264 video, AAC audio), which a JVM lacks, as
// Robolectric's own codec shadows, under the codec names that the player creates them by. The
// video decoder renders nothing but reports the configured size as its output format, as a
// device's does; the audio decoder turns each AAC frame into the 1024 stereo 16-bit samples of
// silence it stands for, so the audio clock runs at the media's pace.
package com.velsatia.tube.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class DeviceCodecs {
  static final int PCM_PER_FRAME = 1024 * 2 * 2;

  private DeviceCodecs() {}

  public static void install() {
    ShadowMediaCodecList.reset();
    ShadowMediaCodec.clearCodecs();
    MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
    add("stand-in.avc.decoder", video, levels(CodecProfileLevel.AVCLevel51, CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain,
        CodecProfileLevel.AVCProfileHigh), new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
    ShadowMediaCodec.addDecoder("stand-in.avc.decoder",
        new ShadowMediaCodec.CodecConfig(512 * 1024, 1, (in, out) -> { in.position(in.limit()); out.put((byte) 0); }));
    MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
    add("stand-in.aac.decoder", audio, levels(0, CodecProfileLevel.AACObjectLC), new int[0]);
    ShadowMediaCodec.addDecoder("stand-in.aac.decoder",
        new ShadowMediaCodec.CodecConfig(64 * 1024, PCM_PER_FRAME, (in, out) -> { in.position(in.limit()); out.put(new byte[PCM_PER_FRAME]); }));
  }

  static CodecProfileLevel[] levels(int level, int... profiles) {
    CodecProfileLevel[] r = new CodecProfileLevel[profiles.length];
    for (int i = 0; i < r.length; i++) {
      r[i] = new CodecProfileLevel();
      r[i].profile = profiles[i];
      r[i].level = level;
    }
    return r;
  }

  static void add(String name, MediaFormat f, CodecProfileLevel[] levels, int[] colors) {
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f)
            .setIsEncoder(false).setProfileLevels(levels).setColorFormats(colors).build()).build());
  }
}
