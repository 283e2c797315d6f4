package com.velsatia.tube;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Runs the extraction engine inside the app, loaded from a jar with DexClassLoader:
 * a newer downloaded jar in filesDir/engine if present, else the copy bundled in the assets.
 *
 * Engine jar contract: must contain com.velsatia.tube.engine.Engine with a static
 *   String call(String cmd, String[] args)
 */
final class EngineHost {
  private EngineHost() {}

  private static Method call;          // cached entry point of the loaded engine
  private static int version;          // version code of the loaded engine

  static File dir(Context c) { return new File(c.getFilesDir(), "engine"); }

  /** versionCode shipped inside the APK assets. */
  static int bundledVersion(Context c) {
    try { return Integer.parseInt(new String(Util.readAll(c.getAssets().open("engine.ver")), "UTF-8").trim()); }
    catch (Exception e) { return 0; }
  }
  static int downloadedVersion(Context c) {
    int v = 0; File[] fs = dir(c).listFiles();
    if (fs != null) for (File f : fs) {
      String n = f.getName();
      if (n.startsWith("engine-") && n.endsWith(".jar")) try {
        v = Math.max(v, Integer.parseInt(n.substring(7, n.length() - 4)));
      } catch (Exception ignored) {}
    }
    return v;
  }
  static synchronized int version() { return version; }

  /** Load the best engine: a newer downloaded jar if present, else the bundled one. */
  static synchronized void load(Context c) throws Exception {
    if (call != null) return;
    int dl = downloadedVersion(c), bundled = bundledVersion(c);
    if (dl > bundled) {
      try { use(c, new File(dir(c), "engine-" + dl + ".jar"), dl); return; }
      catch (Throwable t) { // unusable download → drop it, fall back to bundled
        new File(dir(c), "engine-" + dl + ".jar").delete();
      }
    }
    File bd = new File(c.getCodeCacheDir(), "engine-bundled-" + bundled + ".jar");
    if (!bd.isFile()) {
      File tmp = new File(c.getCodeCacheDir(), "engine.tmp");
      Util.copy(c.getAssets().open("engine.jar"), new FileOutputStream(tmp));
      tmp.renameTo(bd);
    }
    use(c, bd, bundled);
  }

  private static void use(Context c, File jar, int v) throws Exception {
    jar.setReadOnly();
    File od = new File(c.getCodeCacheDir(), "dex-" + v); od.mkdirs();
    DexClassLoader cl = new DexClassLoader(jar.getAbsolutePath(), od.getAbsolutePath(),
        null, EngineHost.class.getClassLoader());
    Class<?> eng = cl.loadClass("com.velsatia.tube.engine.Engine");
    Method m = eng.getMethod("call", String.class, String[].class);
    String probe = (String) m.invoke(null, "version", new String[0]); // smoke test: a working engine answers
    if (probe == null || !probe.contains("engine")) throw new IllegalStateException("엔진 시험 실패");
    call = m; version = v;
  }

  /** Switch to a newly downloaded version right away. Rolls back on failure. */
  static synchronized boolean swap(Context c, int v) {
    Method oldCall = call; int oldVersion = version;
    try {
      call = null;
      use(c, new File(dir(c), "engine-" + v + ".jar"), v);
      cleanup(c, v);
      return true;
    } catch (Throwable t) {
      call = oldCall; version = oldVersion;
      new File(dir(c), "engine-" + v + ".jar").delete();
      return false;
    }
  }

  /** Delete every file in the engine dir except engine-<keep>.jar. */
  static void cleanup(Context c, int keep) {
    File[] fs = dir(c).listFiles();
    if (fs != null) for (File f : fs) if (!f.getName().equals("engine-" + keep + ".jar")) f.delete();
  }

  /** Runs an engine command; failures come back as {"error": ...} JSON. Never throws. */
  static String call(Context c, String cmd, String... args) {
    try {
      load(c);
      Method m;
      synchronized (EngineHost.class) { m = call; }
      return (String) m.invoke(null, cmd, args);
    } catch (Throwable t) {
      return "{\"error\":" + JSONObject.quote("엔진을 못 불렀어요: " + t) + "}";
    }
  }
}
