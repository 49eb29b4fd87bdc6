/*
 * Writes an XML dump of every MBean matching a name or pattern, taken from a given MBean server,
 * to an output stream. serialize opens a writer and a root element, then passes each matching bean
 * to serializeMBean. serializeMBean writes the bean and its chosen attributes. Each readable
 * attribute value goes to writeValueXml, which recurses through arrays, collections and maps and
 * prints any other value as text. Failures come back as IOException with only the original message
 * kept.
 */
package mobi.torvarix.apm.utils.jmx.http;

import com.torvarix.utils.xml.writer.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Xml serializer for mbeans.
 */
public class XmlMBeanSerializer implements MBeanSerializer {

  public void serialize(MBeanServer mBeanServer,
                        ObjectName jmxName,
                        Collection<String> filteredAttributes,
                        OutputStream outputStream) throws IOException {
    XmlWriter writer = null;
    try {
      // The writer is closed in the finally block, whether the dump completes or fails.
      writer = new XmlWriter(outputStream);
      writer.writeXmlHeader();
      writer.writeOpenedTag("dump");
      // A pattern name such as a domain with a wildcard yields every matching bean, each written
      // in the order the server returns it.
      for (ObjectName bean : mBeanServer.queryNames(jmxName, new ObjectName(""))) {
        serializeMBean(mBeanServer, bean, filteredAttributes, writer);
      }
      writer.writeClosedTag("dump");

    } catch (Exception e) {
      // Any failure, such as a bean removed between the query and getMBeanInfo, ends the whole
      // dump; the message is kept but not the cause.
      throw new IOException(e.getMessage());
    }
    finally {
      if(writer != null) {
        writer.close();
      }
    }
  }

  public MBeansMap deserialize(InputStream inputStream) throws IOException {
    throw new IllegalArgumentException("Not implemented.");
  }

  protected void serializeMBean(MBeanServer mBeanServer,
                                ObjectName bean,
                                Collection<String> filteredAttributes,
                                XmlWriter writer) throws IOException {
    try {
      MBeanInfo mbeanInfo = mBeanServer.getMBeanInfo(bean);

      writer.writeOpenedTag("mbean", new String[]{"name", bean.toString(), "desc", mbeanInfo.getDescription()});

      for (MBeanAttributeInfo attr : mbeanInfo.getAttributes()) {
        // A null filter writes every attribute, while an empty collection writes no attributes.
        if(filteredAttributes == null || filteredAttributes.contains(attr.getName())) {
          writer.writeOpenedTag("attr", new String[]{
              "name", attr.getName(),
              "desc", attr.getDescription(),
              "readable", String.valueOf(attr.isReadable()),
              "writable", String.valueOf(attr.isWritable()),
              "is", String.valueOf(attr.isIs())});
          // Write-only attributes get an attr element with no content; a read that throws leaves
          // the element empty too.
          if(attr.isReadable()) {
            try{
              writeValueXml(mBeanServer.getAttribute(bean, attr.getName()), writer);
            }catch (Throwable e) {
              // the attribute value is left out if it cannot be read
            }
          }
          writer.writeClosedTag("attr");
        }
      }
      writer.writeClosedTag("mbean");
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  private void writeArrayValueXml(Object[] array, XmlWriter writer) throws IOException{
    writer.writeOpenedTag("collection");
    for(Object obj : array) {
      writer.writeOpenedTag("item");
      writeValueXml(obj, writer);
      writer.writeClosedTag("item");
    }
    writer.writeClosedTag("collection");
  }

  private void writeCollectionValueXml(Collection collection, XmlWriter writer) throws IOException{
    writer.writeOpenedTag("collection");
    for(Object obj : collection) {
      writer.writeOpenedTag("item");
      writeValueXml(obj, writer);
      writer.writeClosedTag("item");
    }
    writer.writeClosedTag("collection");
  }

  private void writeMapValueXml(Map<?, ?> map, XmlWriter writer) throws IOException{
    writer.writeOpenedTag("map");
    for(Map.Entry<?, ?> entry : map.entrySet()) {
      writer.writeOpenedTag("entry");

      writer.writeOpenedTag("key");
      writeValueXml(entry.getKey(), writer);
      writer.writeClosedTag("key");

      writer.writeOpenedTag("value");
      writeValueXml(entry.getValue(), writer);
      writer.writeClosedTag("value");

      writer.writeClosedTag("entry");
    }
    writer.writeClosedTag("map");
  }

  /**
   * Protected so subclasses can change how leaf values are printed; each value ends with a
   * newline, so the Integer 5 becomes "5" then a line break.
   */
  protected void writeValueDefault(Object value, XmlWriter writer) throws IOException{
    writer.write(value.toString());
    writer.write("\n");
  }

  /**
   * Null writes nothing, so a null map value gives an empty value element. Only arrays of objects
   * reach the array branch; an int[] is not an Object[] and is printed by writeValueDefault.
   */
  private void writeValueXml(Object value, XmlWriter writer) throws IOException{
    if (value == null) {
      return;
    }
    try{
      if(value instanceof Object[]) {
        writeArrayValueXml((Object[])value, writer);
      }else if(value instanceof Collection) {
        writeCollectionValueXml((Collection)value, writer);
      }else if(value instanceof Map) {
        writeMapValueXml((Map)value, writer);
      }else {
        writeValueDefault(value, writer);
      }
    }catch (Throwable e) {
      // In nested values, each recursion level wraps the failure again and keeps only the message.
      throw new IOException(e.getMessage());
    }
  }
}
