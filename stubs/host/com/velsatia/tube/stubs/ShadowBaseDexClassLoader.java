// Stands in for the device's dex runtime, which a JVM lacks: DexClassLoader constructs under
// Robolectric but finds no class. This shadow loads the .class files that the same jar carries
// beside classes.dex, with the same parent, so the app's own loading code runs unchanged.
package com.velsatia.tube.stubs;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
  @RealObject BaseDexClassLoader real;
  private URLClassLoader jars;

  private synchronized URLClassLoader jars() throws Exception {
    if (jars != null) return jars;
    Field pl = BaseDexClassLoader.class.getDeclaredField("pathList");
    pl.setAccessible(true);
    Object pathList = pl.get(real);
    Field de = pathList.getClass().getDeclaredField("dexElements");
    de.setAccessible(true);
    List<URL> urls = new ArrayList<>();
    for (Object e : (Object[]) de.get(pathList)) {
      Method dp = e.getClass().getDeclaredMethod("getDexPath");
      dp.setAccessible(true);
      String path = (String) dp.invoke(e);
      if (path != null) urls.add(new File(path).toURI().toURL());
    }
    return jars = new URLClassLoader(urls.toArray(new URL[0]), real.getParent());
  }

  @Implementation protected Class<?> findClass(String name) throws ClassNotFoundException {
    try { return jars().loadClass(name); }
    catch (ClassNotFoundException e) { throw e; }
    catch (Exception e) { throw new ClassNotFoundException(name, e); }
  }

  @Implementation protected URL findResource(String name) {
    try { return jars().findResource(name); } catch (Exception e) { return null; }
  }
}
