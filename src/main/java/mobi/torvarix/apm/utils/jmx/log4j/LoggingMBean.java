/*
 * Exposes log4j loggers over JMX as a dynamic MBean. When this bean is registered, postRegister
 * walks the logger repository. For each logger with directly attached appenders, and the root
 * logger last, it registers a LoggerMBean under domain + ".log4j:logger=<name>". It then publishes
 * that ObjectName as a read-only attribute "logger=<name>". getAttribute answers only from that
 * map, and the bean accepts no writes or operations.
 */
package mobi.torvarix.apm.utils.jmx.log4j;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import mobi.torvarix.apm.utils.jmx.mbeans.AbstractDynamicMBean;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

/**
 * Логгинг mbean.
 */
public class LoggingMBean extends AbstractDynamicMBean {
  /**
   * Keys are the attribute names "logger=<name>", the same strings added to attributes, so
   * getAttribute finds exactly the published attributes.
   */
  private final Map<String, ObjectName> loggerBeans;
  private final String domain;
  private final LoggerRepository repos;

  public LoggingMBean(String domain, LoggerRepository loggerRepository) {
    super(LoggingMBean.class, "Logging management bean");
    this.domain = domain;
    this.repos = loggerRepository;
    loggerBeans = new HashMap<String, ObjectName>(10);
  }

  private void registerLoggers() throws MalformedObjectNameException, InstanceAlreadyExistsException,
      MBeanRegistrationException, NotCompliantMBeanException {
    Enumeration loggers = repos.getCurrentLoggers();
    while (loggers.hasMoreElements()) {
      Logger logger = (Logger) loggers.nextElement();
      // getAllAppenders lists only appenders attached to this logger itself, so loggers that log
      // only through a parent's appenders are skipped.
      if (logger.getAllAppenders().hasMoreElements()) {
        registerLogger(logger);
      }
    }

    Logger rootLogger = repos.getRootLogger();
    if (rootLogger.getAllAppenders().hasMoreElements()) {
      registerLogger(rootLogger);
    }
  }

  private void registerLogger(Logger logger) throws MalformedObjectNameException, InstanceAlreadyExistsException,
      MBeanRegistrationException, NotCompliantMBeanException {
    // A logger name holding characters not allowed in an ObjectName value, such as a comma or
    // colon, throws here and ends registration of the remaining loggers.
    ObjectName loggerObjectName = new ObjectName(domain + ".log4j:logger=" + logger.getName());
    LoggerMBean loggerMBean = new LoggerMBean(logger, loggerObjectName.getCanonicalName());
    // The attribute and map entry are added only after the server accepts the bean, so a failed
    // registration publishes nothing for that logger.
    getMBeanServer().registerMBean(loggerMBean, loggerObjectName);
    attributes.add(new MBeanAttributeInfo("logger=" + logger.getName(), ObjectName.class.getName(), "The " + logger.getName() + " logger", true, false, false));
    loggerBeans.put("logger=" + logger.getName(), loggerObjectName);
  }

  public Object getAttribute(String key) throws AttributeNotFoundException, MBeanException, ReflectionException {
    // For example, the key "logger=app.db" returns the ObjectName registered for logger app.db.
    Object value = loggerBeans.get(key);
    if (value == null) {
      throw new AttributeNotFoundException("Attribute " + key + " not found in " + className);
    }
    return value;
  }

  public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
      InvalidAttributeValueException, MBeanException, ReflectionException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public Object invoke(String actionName, Object params[], String signature[]) throws MBeanException, ReflectionException {
    throw new MBeanException(new IllegalArgumentException("Unknown operation " + actionName));
  }

  @Override
  public void postRegister(Boolean registrationDone) {
    // Registration of logger beans runs here, after the parent's post-registration handling,
    // because it needs this bean's MBean server.
    super.postRegister(registrationDone);
    try {
      // Beans registered before a failure stay registered and listed, and the others are silently
      // missing.
      registerLoggers();
    } catch (Exception e) {
      // registration problems of logger beans are ignored
    }
  }
}
