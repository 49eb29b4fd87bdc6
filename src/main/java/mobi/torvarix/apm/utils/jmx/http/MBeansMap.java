/*
 * Holds deserialized output as object name to attribute properties; getObjectNames returns the
 * live key set, and getProperties gives null for unknown names.
 */
package mobi.torvarix.apm.utils.jmx.http;

import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

public class MBeansMap {
  
  private final HashMap<String, Properties> values;

  MBeansMap(HashMap<String, Properties> values) {
    this.values = values;
  }

  public Collection<String> getObjectNames() {
    return values.keySet();
  }

  public Properties getProperties(String objectName) {
    return values.get(objectName);
  }

}
