// Stand-in for the maker's config library, which no registry serves: only what HttpAdapter calls.
package com.torvarix.utils.config.xml;

/**
 * A {@code <param name="..." value="..."/>} of a section.
 */
public class XmlConfigParam {

  private final String name;

  private final String value;

  XmlConfigParam(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getString() {
    return value;
  }
}
