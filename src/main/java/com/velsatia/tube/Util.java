package com.velsatia.tube;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers shared by the engine loader, downloads and lyrics. */
final class Util {
  private Util() {}

  /** Reads the stream to its end and closes it. */
  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(in, out);
    return out.toByteArray();
  }

  /** Copies the stream to its end, then closes both. */
  static void copy(InputStream in, OutputStream out) throws IOException {
    try (InputStream i = in; OutputStream o = out) {
      byte[] buf = new byte[64 * 1024];
      for (int n; (n = i.read(buf)) > 0; ) o.write(buf, 0, n);
    }
  }
}
