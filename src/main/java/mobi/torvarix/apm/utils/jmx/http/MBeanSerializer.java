/*
 * Contract for writing MBean attributes from an MBean server to a stream and reading that output
 * back into an MBeansMap.
 */
package mobi.torvarix.apm.utils.jmx.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public interface MBeanSerializer {

  public void serialize(MBeanServer mbs, ObjectName on, Collection<String> attributesToGet, OutputStream out) throws IOException;

  public MBeansMap deserialize(InputStream in) throws IOException;

}
