/*
 * Writes each MBean as an MBEAN: line with its object name, followed by name=value lines, and
 * parses that text back into an MBeansMap.
 */
package mobi.torvarix.apm.utils.jmx.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class PlainMBeanSerializer implements MBeanSerializer {
  /*
    MBEAN: <ObjectName1>
    <attr1Name>=<attr1Value>
    ...
    MBEAN: <ObjectName2>
    ...
   */

  public void serialize(MBeanServer mbs, ObjectName on, Collection<String> attributesToGet, OutputStream out) throws IOException {
    BufferedWriter w = null;
    try {
      w = new BufferedWriter(new OutputStreamWriter(out));
      // Each name the query returns is written in turn. Closing in finally flushes the buffer and
      // also closes the caller's stream, and errors are rethrown as IOException carrying only the
      // message.
      for (ObjectName n : mbs.queryNames(on, new ObjectName(""))) {
        serializeMBean(mbs, n, attributesToGet, w);
      }
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    } finally {
      if (w != null) w.close();
    }
  }

  protected void serializeMBean(MBeanServer mbs, ObjectName on, Collection<String> attributesToGet, BufferedWriter w) throws IOException {
    try {
      MBeanInfo mbi = mbs.getMBeanInfo(on);
      w.write("MBEAN: " + on.toString() +'\n');
      for (MBeanAttributeInfo ai : mbi.getAttributes()) {
        // A null list means every readable attribute, otherwise only named ones. An attribute
        // whose read throws is silently left out, and a null value is written as an empty string.
        if ((attributesToGet == null || attributesToGet.contains(ai.getName())) && ai.isReadable()) {
          try {
            Object a = mbs.getAttribute(on, ai.getName());
            w.write(ai.getName() + '=');
            w.write((a == null ? "" : a.toString()) + '\n');
          } catch (Throwable e) {
          }
        }
      }
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  public MBeansMap deserialize(InputStream in) throws IOException {
    HashMap<String, Properties> result = new HashMap<String, Properties>(100);
    BufferedReader r = null;
    try {
      r = new BufferedReader(new InputStreamReader(in));
      Properties cp = null;
      String l, key = null;
      while ((l = r.readLine()) != null) {
        // A header line, or the first line of the stream, opens a new property set keyed by the
        // line minus its first seven characters.
        if (l.startsWith("MBEAN: ") || cp == null) {
          cp = new Properties();
          result.put(l.substring("MBEAN: ".length()), cp);
          continue;
        }
        // key remembers the last attribute so continuation lines append to it. Example: MBEAN:
        // d:type=X, then msg=a, then b give entry d:type=X with msg equal to a, a newline, then b.
        int ind = l.indexOf('=');
        if (ind < 0) // the rest of a value that spans lines
          cp.put(key, cp.getProperty(key) + '\n' + l);
        else
          cp.put(key = l.substring(0, ind), l.substring(ind+1));
      }
    } finally {
      if (r != null)
        try {
          r.close();
        } catch (IOException e) {}
    }
    return  new MBeansMap(result);
  }
}
