/*
 * Starts the JMX-over-HTTP adapter as a standalone program. log4j gets a console setup, two beans
 * join the platform MBeanServer, and the adapter is built from the config file named by the first
 * argument, given its two serializers and then started.
 */
import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import mobi.torvarix.apm.utils.jmx.http.HttpAdapter;
import mobi.torvarix.apm.utils.jmx.http.HttpAdapterMBean;
import mobi.torvarix.apm.utils.jmx.http.PlainMBeanSerializer;
import mobi.torvarix.apm.utils.jmx.http.XmlMBeanSerializer;
import mobi.torvarix.apm.utils.jmx.log4j.LoggingMBean;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;

/**
 * A host application: registers the beans, then starts the adapter from the config file given as args[0].
 */
public class Example {

  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    mbs.registerMBean(new HttpAdapterMBean(), new ObjectName("example:type=HttpAdapterMBean"));
    mbs.registerMBean(new LoggingMBean("example", LogManager.getLoggerRepository()), new ObjectName("example:type=Logging"));

    // With no argument, args[0] throws ArrayIndexOutOfBoundsException after the beans are already
    // registered.
    HttpAdapter adapter = new HttpAdapter(new File(args[0]));
    // The tests request paths beginning /xml/ and /plain/, matching these two keys.
    adapter.registerSerializer("xml", new XmlMBeanSerializer());
    adapter.registerSerializer("plain", new PlainMBeanSerializer());
    adapter.start();
  }
}
