// Stand-in for the maker's XML writer, which no registry serves: only what XmlMBeanSerializer calls.
package com.torvarix.utils.xml.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes UTF-8 XML; text and attribute values are escaped, a null attribute value is written empty.
 */
public class XmlWriter {

  private final Writer out;

  public XmlWriter(OutputStream out) {
    this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
  }

  public void writeXmlHeader() throws IOException {
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  }

  public void writeOpenedTag(String name) throws IOException {
    writeOpenedTag(name, new String[0]);
  }

  /**
   * @param attrs attribute names and values in turn
   */
  public void writeOpenedTag(String name, String[] attrs) throws IOException {
    out.write('<' + name);
    for (int i = 0; i + 1 < attrs.length; i += 2)
      out.write(' ' + attrs[i] + "=\"" + escape(attrs[i + 1]) + '"');
    out.write('>');
  }

  public void writeClosedTag(String name) throws IOException {
    out.write("</" + name + '>');
  }

  public void write(String text) throws IOException {
    out.write(escape(text));
  }

  public void close() throws IOException {
    out.close();
  }

  private static String escape(String s) {
    if (s == null)
      return "";
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
