/*
 * Exposes one log4j logger as a dynamic MBean with a single read-write String attribute, level,
 * and no operations. Reads report the effective level, so a logger without a level of its own
 * shows the one it inherits. Writes parse the name with Level.toLevel, using the current level as
 * the fallback.
 */
package mobi.torvarix.apm.utils.jmx.log4j;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import mobi.torvarix.apm.utils.jmx.mbeans.AbstractDynamicMBean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The mbean of one log4j logger, registered by {@link LoggingMBean}: its level, read and written by name.
 */
public class LoggerMBean extends AbstractDynamicMBean {

  private final Logger logger;

  /**
   * The object name string is passed on as the MBean description.
   */
  public LoggerMBean(Logger logger, String objectName) {
    super(LoggerMBean.class, objectName);
    this.logger = logger;
    attributes.add(new MBeanAttributeInfo("level", String.class.getName(), "The logger's level", true, true, false));
  }

  /**
   * Any other name throws AttributeNotFoundException, which getAttributes in AbstractDynamicMBean
   * catches and drops.
   */
  public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
    if (!name.equals("level"))
      throw new AttributeNotFoundException("Attribute " + name + " not found in " + className);
    return logger.getEffectiveLevel().toString();
  }

  public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
      InvalidAttributeValueException, MBeanException, ReflectionException {
    // The value must be a String or the cast throws ClassCastException. On a logger with no level
    // of its own the fallback is null, so an unknown name leaves it inheriting.
    if (!attribute.getName().equals("level"))
      throw new AttributeNotFoundException("Attribute " + attribute.getName() + " not found in " + className);
    // an unknown level name leaves the level as it was
    logger.setLevel(Level.toLevel((String) attribute.getValue(), logger.getLevel()));
  }

  public Object invoke(String actionName, Object params[], String signature[]) throws MBeanException, ReflectionException {
    throw new MBeanException(new IllegalArgumentException("Unknown operation " + actionName));
  }
}
