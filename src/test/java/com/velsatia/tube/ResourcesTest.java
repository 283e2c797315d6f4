/*
 * Checks the app's generated resource ids against the resource table, then loads a few resources
 * that the mirroring and casting code uses, including the accessibility service's XML.
 */
package com.velsatia.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  @Test public void everyIdInRJavaNamesItsResource() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    Resources r = c.getResources();
    // Each nested class of R is a resource type and each of its static int fields an id. The field
    // name must equal the entry name, and the class name must equal the type name.
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field f : type.getDeclaredFields()) {
        int id = f.getInt(null);
        assertEquals(f.getName(), r.getResourceEntryName(id));
        assertEquals(type.getSimpleName(), r.getResourceTypeName(id));
      }
    }
    assertTrue(r.getString(R.string.mirror_touch_desc).length() > 0);
    assertNotNull(r.getDrawable(R.drawable.ic_cast, c.getTheme()));
    assertEquals(R.style.Tube, c.getApplicationInfo().theme);
    XmlResourceParser x = r.getXml(R.xml.mirror_touch);
    // Skips the document's opening events up to the first element.
    while (x.next() != XmlResourceParser.START_TAG) { }
    assertEquals("accessibility-service", x.getName());
  }
}
