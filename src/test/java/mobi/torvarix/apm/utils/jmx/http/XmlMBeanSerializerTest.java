/*
 * Pins the exact XML written for one bean whose single read-only attribute nests a list and a map
 * inside an array. Arrays and lists both come out as collection elements of items, maps as entries
 * of key and value, and each non-null scalar's text ends in a newline.
 */
package mobi.torvarix.apm.utils.jmx.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import mobi.torvarix.apm.utils.jmx.mbeans.AbstractDynamicMBean;

import org.junit.Test;

public class XmlMBeanSerializerTest {

  @Test
  public void nestsArraysCollectionsAndMapsAndEscapes() throws Exception {
    MBeanServer mbs = MBeanServerFactory.newMBeanServer();
    // The quoted key holds a quote and a less-than sign, which must be escaped in the name
    // attribute.
    ObjectName name = new ObjectName("t:k=\"x<y\"");
    // The null description is written as desc="".
    mbs.registerMBean(new AbstractDynamicMBean(Object.class, null) {
      {
        attributes.add(new MBeanAttributeInfo("nested", "java.lang.Object", null, true, false, false));
      }

      public Object getAttribute(String attribute) {
        // The null list element is written as an empty item.
        return new Object[] {Arrays.asList("a&b", null), Collections.singletonMap("k", 0)};
      }

      public void setAttribute(Attribute attribute) {
      }

      public Object invoke(String actionName, Object[] params, String[] signature) {
        return null;
      }
    }, name);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XmlMBeanSerializer().serialize(mbs, name, null, out);
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dump>"
        + "<mbean name=\"t:k=&quot;x&lt;y&quot;\" desc=\"\">"
        + "<attr name=\"nested\" desc=\"\" readable=\"true\" writable=\"false\" is=\"false\">"
        + "<collection><item><collection><item>a&amp;b\n</item><item></item></collection></item>"
        + "<item><map><entry><key>k\n</key><value>0\n</value></entry></map></item></collection>"
        + "</attr></mbean></dump>", out.toString("UTF-8"));
  }
}
