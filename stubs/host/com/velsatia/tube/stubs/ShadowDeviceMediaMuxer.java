// Stands in for a device's MediaMuxer (MPEG-4 output) under Robolectric, whose own shadow only
// writes the raw sample bytes: it keeps the tracks and samples it is given and on stop writes a
// plain (non-fragmented) MP4 to the file descriptor: ftyp, mdat, then moov with one chunk per
// track. H.264 (avc1 + avcC from csd-0/csd-1, the SPS and PPS) takes samples with start codes
// and stores them with 4-byte lengths; AAC (mp4a + esds from csd-0, the AudioSpecificConfig)
// stores them as they are. Decode times are the sorted presentation times (signed ctts).
package com.velsatia.tube.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps every added track and written sample in memory and writes the whole MP4 to the descriptor
 * only when stop() runs. The index that addTrack returns is the track's position in the list, and
 * writeSampleData uses it to pick the track. Each box is built in memory by box(), which writes
 * its size first.
 */
@Implements(MediaMuxer.class)
public class ShadowDeviceMediaMuxer {
  private FileDescriptor fd;
  private final List<Track> tracks = new ArrayList<>();

  static final class Track {
    final MediaFormat format; final boolean video; final int scale;
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    final List<long[]> samples = new ArrayList<>(); // {ptsUs, size, keyFrame}
    Track(MediaFormat f) {
      format = f;
      video = f.getString(MediaFormat.KEY_MIME).startsWith("video/");
      scale = video ? 90000 : f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }
  }

  interface Body { void write(DataOutputStream o) throws IOException; }

  /**
   * The output format argument is ignored and MPEG-4 is always written, unlike MediaMuxer, which
   * also writes formats such as WebM or 3GPP when asked.
   */
  @Implementation protected void __constructor__(FileDescriptor fd, int format) { this.fd = fd; }

  @Implementation protected int addTrack(MediaFormat f) {
    String mime = f.getString(MediaFormat.KEY_MIME);
    // Only AVC video and AAC audio are accepted here. MediaMuxer also takes other codecs in MPEG-4
    // output, such as HEVC, where this stub throws IllegalStateException.
    if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) && !MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime))
      throw new IllegalStateException("unsupported format " + mime);
    tracks.add(new Track(f));
    return tracks.size() - 1;
  }

  /**
   * No started state is kept, so addTrack after start() and writeSampleData or stop() without
   * start() all go through. MediaMuxer throws IllegalStateException for each of these.
   */
  @Implementation protected void start() {}

  @Implementation protected void writeSampleData(int index, ByteBuffer buf, MediaCodec.BufferInfo info) {
    Track t = tracks.get(index);
    byte[] b = new byte[info.size];
    ByteBuffer d = buf.duplicate();
    d.clear();
    d.position(info.offset);
    d.get(b);
    if (t.video) b = lengthPrefixed(b);
    t.data.write(b, 0, b.length);
    t.samples.add(new long[]{info.presentationTimeUs, b.length, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 1 : 0});
  }

  @Implementation protected void stop() throws IOException {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(fd));
    byte[] ftyp = box("ftyp", o -> { o.writeBytes("isom"); o.writeInt(512); o.writeBytes("isomiso2avc1mp41"); });
    out.write(ftyp);
    long size = 8;
    for (Track t : tracks) size += t.data.size();
    out.writeInt((int) size);
    out.writeBytes("mdat");
    long[] offset = new long[tracks.size()];
    long at = ftyp.length + 8;
    for (int i = 0; i < tracks.size(); i++) { offset[i] = at; at += tracks.get(i).data.size(); tracks.get(i).data.writeTo(out); }
    long movieMs = 0;
    List<byte[]> traks = new ArrayList<>();
    for (int i = 0; i < tracks.size(); i++) {
      Track t = tracks.get(i);
      int n = t.samples.size();
      long[] pts = new long[n];
      for (int k = 0; k < n; k++) pts[k] = t.samples.get(k)[0];
      long[] dts = pts.clone();
      Arrays.sort(dts);
      long[] dtsT = new long[n + 1], ctsOff = new long[n];
      for (int k = 0; k < n; k++) {
        dtsT[k] = units(dts[k] - dts[0], t.scale);
        ctsOff[k] = units(pts[k] - dts[0], t.scale) - dtsT[k];
      }
      dtsT[n] = dtsT[n - 1] + (n > 1 ? dtsT[n - 1] - dtsT[n - 2] : 1);
      long dur = dtsT[n];
      movieMs = Math.max(movieMs, dur * 1000 / t.scale);
      traks.add(trak(t, i + 1, offset[i], dtsT, ctsOff, dur));
    }
    final long mvDur = movieMs;
    out.write(box("moov", o -> {
      o.write(box("mvhd", m -> {
        m.writeInt(0); m.writeInt(0); m.writeInt(0); m.writeInt(1000); m.writeInt((int) mvDur);
        m.writeInt(0x10000); m.writeShort(0x100); m.write(new byte[10]); matrix(m);
        m.write(new byte[24]); m.writeInt(tracks.size() + 1);
      }));
      for (byte[] b : traks) o.write(b);
    }));
    out.flush();
  }

  /**
   * Only the buffered tracks are dropped, and later calls are not refused, so addTrack still works
   * after release. MediaMuxer throws IllegalStateException once it is released.
   */
  @Implementation protected void release() { tracks.clear(); }

  byte[] trak(Track t, int id, long offset, long[] dtsT, long[] ctsOff, long dur) throws IOException {
    int n = t.samples.size();
    MediaFormat f = t.format;
    int w = t.video ? f.getInteger(MediaFormat.KEY_WIDTH) : 0, h = t.video ? f.getInteger(MediaFormat.KEY_HEIGHT) : 0;
    return box("trak", o -> {
      o.write(box("tkhd", k -> {
        k.writeInt(7); k.writeInt(0); k.writeInt(0); k.writeInt(id); k.writeInt(0); k.writeInt((int) (dur * 1000 / t.scale));
        k.write(new byte[8]); k.writeInt(0); k.writeShort(t.video ? 0 : 0x100); k.writeShort(0); matrix(k);
        k.writeInt(w << 16); k.writeInt(h << 16);
      }));
      o.write(box("mdia", m -> {
        m.write(box("mdhd", d -> { d.writeInt(0); d.writeInt(0); d.writeInt(0); d.writeInt(t.scale); d.writeInt((int) dur); d.writeShort(0x55c4); d.writeShort(0); }));
        m.write(box("hdlr", d -> { d.writeInt(0); d.writeInt(0); d.writeBytes(t.video ? "vide" : "soun"); d.write(new byte[13]); }));
        m.write(box("minf", i -> {
          i.write(t.video ? box("vmhd", d -> { d.writeInt(1); d.write(new byte[8]); }) : box("smhd", d -> d.writeLong(0)));
          i.write(box("dinf", d -> d.write(box("dref", r -> { r.writeInt(0); r.writeInt(1); r.write(box("url ", u -> u.writeInt(1))); }))));
          i.write(box("stbl", s -> {
            s.write(box("stsd", d -> { d.writeInt(0); d.writeInt(1); d.write(t.video ? avc1(f, w, h) : mp4a(f)); }));
            long[] deltas = new long[n];
            for (int k = 0; k < n; k++) deltas[k] = dtsT[k + 1] - dtsT[k];
            s.write(box("stts", d -> runs(d, 0, deltas)));
            if (Arrays.stream(ctsOff).anyMatch(c -> c != 0)) s.write(box("ctts", d -> runs(d, 1 << 24, ctsOff)));
            if (t.samples.stream().anyMatch(x -> x[2] == 0)) s.write(box("stss", d -> {
              d.writeInt(0); d.writeInt((int) t.samples.stream().filter(x -> x[2] == 1).count());
              for (int k = 0; k < n; k++) if (t.samples.get(k)[2] == 1) d.writeInt(k + 1);
            }));
            s.write(box("stsz", d -> { d.writeInt(0); d.writeInt(0); d.writeInt(n); for (long[] x : t.samples) d.writeInt((int) x[1]); }));
            s.write(box("stsc", d -> { d.writeInt(0); d.writeInt(1); d.writeInt(1); d.writeInt(n); d.writeInt(1); }));
            s.write(box("stco", d -> { d.writeInt(0); d.writeInt(1); d.writeInt((int) offset); }));
          }));
        }));
      }));
    });
  }

  static byte[] avc1(MediaFormat f, int w, int h) throws IOException {
    byte[] sps = strip(csd(f, "csd-0")), pps = strip(csd(f, "csd-1"));
    return box("avc1", o -> {
      o.write(new byte[6]); o.writeShort(1); o.write(new byte[16]); o.writeShort(w); o.writeShort(h);
      o.writeInt(0x480000); o.writeInt(0x480000); o.writeInt(0); o.writeShort(1); o.write(new byte[32]);
      o.writeShort(0x18); o.writeShort(-1);
      o.write(box("avcC", c -> {
        c.write(new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1});
        c.writeShort(sps.length); c.write(sps); c.writeByte(1); c.writeShort(pps.length); c.write(pps);
      }));
    });
  }

  static byte[] mp4a(MediaFormat f) throws IOException {
    byte[] asc = csd(f, "csd-0");
    return box("mp4a", o -> {
      o.write(new byte[6]); o.writeShort(1); o.write(new byte[8]);
      o.writeShort(f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)); o.writeShort(16); o.writeInt(0);
      o.writeInt(f.getInteger(MediaFormat.KEY_SAMPLE_RATE) << 16);
      o.write(box("esds", e -> {
        e.writeInt(0);
        e.write(new byte[]{3, (byte) (23 + asc.length), 0, 0, 0});             // ES descriptor
        e.write(new byte[]{4, (byte) (15 + asc.length), 0x40, 0x15, 0, 0, 0}); // decoder config: AAC, audio
        e.writeInt(0); e.writeInt(0);                                         // max, average bit rate
        e.write(new byte[]{5, (byte) asc.length}); e.write(asc);
        e.write(new byte[]{6, 1, 2});                                          // SL config
      }));
    });
  }

  static byte[] csd(MediaFormat f, String key) {
    ByteBuffer b = f.getByteBuffer(key).duplicate();
    byte[] r = new byte[b.remaining()];
    b.get(r);
    return r;
  }

  /** A NAL unit without its start code. */
  static byte[] strip(byte[] nal) {
    int i = 0;
    while (i < nal.length && nal[i] == 0) i++;
    return i > 1 && i < nal.length && nal[i] == 1 ? Arrays.copyOfRange(nal, i + 1, nal.length) : nal;
  }

  /** NAL units with start codes (Annex B) rewritten with 4-byte lengths, as MP4 stores them. */
  static byte[] lengthPrefixed(byte[] b) {
    if (b.length < 4 || b[0] != 0 || b[1] != 0 || (b[2] != 1 && (b[2] != 0 || b[3] != 1))) return b;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    int start = -1;
    for (int i = 0; i + 2 < b.length; i++) {
      if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
        if (start >= 0) nal(o, b, start, i);
        start = i + 3;
        i += 2;
      }
    }
    nal(o, b, start, b.length);
    return o.toByteArray();
  }

  static void nal(ByteArrayOutputStream o, byte[] b, int from, int to) {
    while (to > from && b[to - 1] == 0) to--;
    int n = to - from;
    o.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
    o.write(b, from, n);
  }

  /** stts/ctts entries: runs of equal values as (count, value). */
  static void runs(DataOutputStream d, int versionFlags, long[] v) throws IOException {
    List<long[]> r = new ArrayList<>();
    for (long x : v) if (!r.isEmpty() && r.get(r.size() - 1)[1] == x) r.get(r.size() - 1)[0]++; else r.add(new long[]{1, x});
    d.writeInt(versionFlags);
    d.writeInt(r.size());
    for (long[] e : r) { d.writeInt((int) e[0]); d.writeInt((int) e[1]); }
  }

  static long units(long us, int scale) { return (us * scale + 500_000) / 1_000_000; }

  static void matrix(DataOutputStream o) throws IOException {
    for (int v : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) o.writeInt(v);
  }

  static byte[] box(String type, Body body) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    o.writeInt(0);
    o.writeBytes(type);
    body.write(o);
    byte[] r = b.toByteArray();
    ByteBuffer.wrap(r).putInt(r.length);
    return r;
  }
}
