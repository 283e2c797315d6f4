// Stands in for a device's MediaExtractor under Robolectric (whose own shadow only replays
// tracks registered beforehand): it reads an MP4/M4A file, plain or fragmented, with media3's
// MP4 extractors and hands out its tracks as MediaFormats (mime, size or sample rate and
// channels, csd-0/csd-1) and its samples as a device does (H.264 with start codes, raw AAC).
package com.velsatia.tube.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowDeviceMediaExtractor {
  private final List<Track> tracks = new ArrayList<>();
  private final List<Sample> samples = new ArrayList<>();
  private final Set<Integer> selected = new HashSet<>();
  private int at;

  static final class Sample {
    final int track; final long timeUs; final int flags; final byte[] data;
    Sample(int track, long timeUs, int flags, byte[] data) { this.track = track; this.timeUs = timeUs; this.flags = flags; this.data = data; }
  }

  /** One track's output of the extractor: its format and its samples in file order. */
  final class Track implements TrackOutput {
    final int index; Format format;
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    Track(int index) { this.index = index; }

    @Override public void format(Format f) { format = f; }

    @Override public int sampleData(DataReader in, int length, boolean allowEnd, int part) throws IOException {
      byte[] b = new byte[length];
      int n = in.read(b, 0, length);
      if (n == C.RESULT_END_OF_INPUT) { if (allowEnd) return n; throw new EOFException(); }
      pending.write(b, 0, n);
      return n;
    }

    @Override public void sampleData(ParsableByteArray d, int length, int part) {
      pending.write(d.getData(), d.getPosition(), length);
      d.skipBytes(length);
    }

    /**
     * The crypto data is dropped, so encrypted samples come out as stored with no crypto info,
     * whereas Android's MediaExtractor reports it through getSampleCryptoInfo.
     */
    @Override public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData crypto) {
      byte[] all = pending.toByteArray();
      int end = all.length - offset;
      samples.add(new Sample(index, timeUs, flags, Arrays.copyOfRange(all, end - size, end)));
      pending.reset();
      pending.write(all, end, offset);
    }
  }

  @Implementation protected void setDataSource(String path) throws IOException {
    byte[] d = Files.readAllBytes(Paths.get(path));
    Extractor ex = new Mp4Extractor();
    if (!ex.sniff(input(d, 0))) ex = new FragmentedMp4Extractor();
    // Only MP4 files open here, and any other file throws IOException; Android's MediaExtractor
    // also reads other containers such as WebM, MPEG-TS and MP3.
    if (!ex.sniff(input(d, 0))) throw new IOException("not an MP4 file: " + path);
    ex.init(new ExtractorOutput() {
      @Override public TrackOutput track(int id, int type) { Track t = new Track(tracks.size()); tracks.add(t); return t; }
      @Override public void endTracks() {}
      @Override public void seekMap(SeekMap m) {}
    });
    PositionHolder seek = new PositionHolder();
    ExtractorInput in = input(d, 0);
    for (int r; (r = ex.read(in, seek)) != Extractor.RESULT_END_OF_INPUT; )
      if (r == Extractor.RESULT_SEEK) in = input(d, seek.position);
    ex.release();
  }

  /** The file's bytes from pos on, as the extractor reads them. */
  static ExtractorInput input(byte[] d, long pos) {
    int[] p = {(int) pos};
    return new DefaultExtractorInput((b, off, len) -> {
      int n = Math.min(len, d.length - p[0]);
      if (n <= 0) return C.RESULT_END_OF_INPUT;
      System.arraycopy(d, p[0], b, off, n);
      p[0] += n;
      return n;
    }, pos, d.length);
  }

  @Implementation protected int getTrackCount() { return tracks.size(); }

  @Implementation protected MediaFormat getTrackFormat(int index) {
    return MediaFormatUtil.createMediaFormatFromFormat(tracks.get(index).format);
  }

  @Implementation protected void selectTrack(int index) { selected.add(index); }

  /** The next sample of a selected track, or null at the end. */
  private Sample now() {
    while (at < samples.size() && !selected.contains(samples.get(at).track)) at++;
    return at < samples.size() ? samples.get(at) : null;
  }

  @Implementation protected long getSampleTime() { Sample s = now(); return s == null ? -1 : s.timeUs; }

  @Implementation protected int getSampleFlags() {
    Sample s = now();
    // Only the sync flag is ever reported; Android's MediaExtractor can also set other flags, such
    // as SAMPLE_FLAG_ENCRYPTED.
    return s == null ? -1 : (s.flags & C.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
  }

  @Implementation protected int readSampleData(ByteBuffer buf, int offset) {
    Sample s = now();
    if (s == null) return -1;
    ByteBuffer b = buf.duplicate();
    b.clear();
    b.position(offset);
    b.put(s.data);
    return s.data.length;
  }

  @Implementation protected boolean advance() {
    if (now() == null) return false;
    at++;
    return now() != null;
  }

  @Implementation protected void release() { samples.clear(); tracks.clear(); }
}
