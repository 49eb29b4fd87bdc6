package mobi.torvarix.apm.utils.jmx.mbeans;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Base of the dynamic mbeans: subclasses add to {@link #attributes} and answer getAttribute,
 * setAttribute and invoke.
 */
public abstract class AbstractDynamicMBean implements DynamicMBean, MBeanRegistration {

  protected final String className;

  private final String description;

  /**
   * May grow after registration, so the MBeanInfo is built from it on each call.
   */
  protected final List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();

  private MBeanServer mbeanServer;

  protected AbstractDynamicMBean(Class clazz, String description) {
    this.className = clazz.getName();
    this.description = description;
  }

  /**
   * @return the server that registered this bean
   */
  public MBeanServer getMBeanServer() {
    return mbeanServer;
  }

  public MBeanInfo getMBeanInfo() {
    return new MBeanInfo(className, description, attributes.toArray(new MBeanAttributeInfo[attributes.size()]), null, null, null);
  }

  public AttributeList getAttributes(String[] names) {
    AttributeList result = new AttributeList();
    for (String name : names) {
      try {
        result.add(new Attribute(name, getAttribute(name)));
      } catch (Exception e) {
        // an attribute that cannot be read is left out of the list
      }
    }
    return result;
  }

  public AttributeList setAttributes(AttributeList attributeList) {
    AttributeList result = new AttributeList();
    for (Attribute attribute : attributeList.asList()) {
      try {
        setAttribute(attribute);
        result.add(attribute);
      } catch (Exception e) {
        // an attribute that cannot be set is left out of the list
      }
    }
    return result;
  }

  public ObjectName preRegister(MBeanServer server, ObjectName name) {
    this.mbeanServer = server;
    return name;
  }

  public void postRegister(Boolean registrationDone) {
  }

  public void preDeregister() {
  }

  public void postDeregister() {
  }
}
