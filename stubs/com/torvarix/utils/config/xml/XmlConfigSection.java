// Stand-in for the maker's config library, which no registry serves: only what HttpAdapter calls.
package com.torvarix.utils.config.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A {@code <section name="...">} holding params and nested sections.
 */
public class XmlConfigSection {

  private final Element element;

  XmlConfigSection(Element element) {
    this.element = element;
  }

  public XmlConfigSection getSection(String name) {
    return new XmlConfigSection(child("section", name));
  }

  public String getString(String name) {
    return child("param", name).getAttribute("value");
  }

  public int getInt(String name) {
    return Integer.parseInt(getString(name));
  }

  public Collection<XmlConfigParam> params() {
    List<XmlConfigParam> result = new ArrayList<XmlConfigParam>();
    for (Element e : children("param"))
      result.add(new XmlConfigParam(e.getAttribute("name"), e.getAttribute("value")));
    return result;
  }

  private List<Element> children(String tag) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNodeName().equals(tag))
        result.add((Element) n);
    return result;
  }

  private Element child(String tag, String name) {
    for (Element e : children(tag))
      if (e.getAttribute("name").equals(name))
        return e;
    throw new NoSuchElementException("No " + tag + " '" + name + "' in <" + element.getNodeName() + " name=\"" + element.getAttribute("name") + "\">");
  }
}
