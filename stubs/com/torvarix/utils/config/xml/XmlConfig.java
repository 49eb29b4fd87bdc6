// Stand-in for the maker's config library, which no registry serves: only what HttpAdapter calls.
package com.torvarix.utils.config.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * An XML config file: a root element holding sections, as in
 * {@code <config><section name="s"><param name="p" value="v"/></section></config>}.
 */
public class XmlConfig {

  private XmlConfigSection root;

  public void load(File file) throws IOException, ParserConfigurationException, SAXException {
    root = new XmlConfigSection(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
  }

  public XmlConfigSection getSection(String name) {
    return root.getSection(name);
  }
}
