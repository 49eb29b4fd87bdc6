/*
 * Runs one HttpAdapter for the whole class against a private MBeanServer and checks its HTTP
 * answers end to end. start writes a temporary config that binds the adapter to a free loopback
 * port and maps the request names test, root and missing to object names. Each test issues GETs,
 * checks the status, and reads the body as XML through DOM or as plain text. The port and adapter
 * are shared static state, and bean values changed by one test stay changed for the next.
 */
package mobi.torvarix.apm.utils.jmx.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import mobi.torvarix.apm.utils.jmx.log4j.LoggingMBean;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The adapter joined as example/Example.java joins it, on a free port and a new MBeanServer.
 */
public class HttpAdapterTest {

  private static int port;

  private static HttpAdapter adapter;

  @BeforeClass
  public static void start() throws Exception {
    BasicConfigurator.configure();
    // newMBeanServer keeps these beans off the platform server and out of MBeanServerFactory's
    // list.
    MBeanServer mbs = MBeanServerFactory.newMBeanServer();
    mbs.registerMBean(new HttpAdapterMBean(), new ObjectName("example:type=HttpAdapterMBean"));
    mbs.registerMBean(new LoggingMBean("example", LogManager.getLoggerRepository()), new ObjectName("example:type=Logging"));

    // The port must be chosen before config runs, since config writes it into the file.
    port = freePort();
    // missing names a bean that is never registered, for the 500 test; root names the bean of the
    // root logger.
    adapter = new HttpAdapter(config("<param name=\"test\" value=\"example:type=HttpAdapterMBean\"/>"
        + "<param name=\"root\" value=\"example.log4j:logger=root\"/>"
        + "<param name=\"missing\" value=\"example:type=Missing\"/>"), mbs);
    adapter.registerSerializer("xml", new XmlMBeanSerializer());
    adapter.registerSerializer("plain", new PlainMBeanSerializer());
    adapter.start();
    awaitListening(port);
  }

  /**
   * Port 0 lets the system pick a free port, and the socket is closed at once so the adapter can
   * bind it.
   */
  static int freePort() throws IOException {
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = free.getLocalPort();
    free.close();
    return port;
  }

  /**
   * Tries to connect up to 51 times, sleeping 100 ms after each failure but the last, about five
   * seconds in all; the 51st failure rethrows its IOException.
   */
  static void awaitListening(int port) throws Exception {
    for (int i = 0; ; i++) {
      try {
        new Socket("127.0.0.1", port).close();
        break;
      } catch (IOException e) {
        if (i == 50) throw e;
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stop() {
    adapter.shutdown();
  }

  /**
   * Builds the jmxHttpAdapter section with host and the static port, plus a request-mapping
   * section holding the given params; the file is removed when the JVM exits.
   */
  private static File config(String mappings) throws IOException {
    File file = File.createTempFile("jmx-http-adapter", ".xml");
    file.deleteOnExit();
    FileWriter w = new FileWriter(file);
    w.write("<config><section name=\"jmxHttpAdapter\"><param name=\"host\" value=\"127.0.0.1\"/>"
        + "<param name=\"port\" value=\"" + port + "\"/><section name=\"request-mapping\">" + mappings
        + "</section></section></config>");
    w.close();
    return file;
  }

  private static String get(String path, int status) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    assertEquals(path, status, c.getResponseCode());
    // HttpURLConnection throws from getInputStream on an error status, so error bodies come from
    // getErrorStream.
    InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
    String body = new String(in.readAllBytes(), "UTF-8");
    in.close();
    return body;
  }

  private static NodeList parse(String xml, String tag) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName(tag);
  }

  private static Element mbean(NodeList mbeans, String name) {
    for (int i = 0; i < mbeans.getLength(); i++)
      if (((Element) mbeans.item(i)).getAttribute("name").equals(name))
        return (Element) mbeans.item(i);
    throw new AssertionError("no mbean " + name);
  }

  @Test
  public void dumpsEveryMBean() throws Exception {
    // Every MBeanServer registers its delegate, so finding it shows the dump covers beans this
    // test did not add.
    NodeList mbeans = parse(get("/xml/dump", 200), "mbean");
    Element delegate = mbean(mbeans, "JMImplementation:type=MBeanServerDelegate");
    assertTrue(delegate.getElementsByTagName("attr").getLength() > 0);
    mbean(mbeans, "example:type=HttpAdapterMBean");

    String plain = get("/plain/dump", 200);
    assertTrue(plain, plain.contains("MBEAN: JMImplementation:type=MBeanServerDelegate\n"));
    assertTrue(plain, plain.contains("MBEAN: example:type=HttpAdapterMBean\n"));
  }

  @Test
  public void readsOnlyTheAttributesNamedInTheQuery() throws Exception {
    // A bare name in the query selects that attribute alone, so exactly one attr comes back.
    NodeList attrs = parse(get("/xml/test?intTest", 200), "attr");
    assertEquals(1, attrs.getLength());
    assertEquals("intTest", ((Element) attrs.item(0)).getAttribute("name"));
    assertEquals("true", ((Element) attrs.item(0)).getAttribute("writable"));
  }

  @Test
  public void setsWritableAttributesFromTheQuery() throws Exception {
    // Both values are set and then read back. The answer lists test before intTest, unlike the
    // query, and %20 arrives decoded as a space.
    assertEquals("MBEAN: example:type=HttpAdapterMBean\ntest=hello world\nintTest=42\n",
        get("/plain/test?intTest=42&test=hello%20world", 200));
    // a value that the attribute's type cannot take leaves it as it was
    assertEquals("MBEAN: example:type=HttpAdapterMBean\nintTest=42\n", get("/plain/test?intTest=abc", 200));
  }

  @Test
  public void setsTheLevelOfALoggerThroughItsBean() throws Exception {
    try {
      // WARN goes through LoggerMBean.setAttribute. NOSUCHLEVEL below falls back to the current
      // level, so WARN still shows.
      assertEquals("MBEAN: example.log4j:logger=root\nlevel=WARN\n", get("/plain/root?level=WARN", 200));
      assertEquals(Level.WARN, LogManager.getRootLogger().getLevel());
      assertEquals("MBEAN: example.log4j:logger=root\nlevel=WARN\n", get("/plain/root?level=NOSUCHLEVEL", 200));

      // In the dump, the Logging bean's first attribute is named logger=root and holds the object
      // name that the root mapping uses.
      Element logging = mbean(parse(get("/xml/dump", 200), "mbean"), "example:type=Logging");
      Element attr = (Element) logging.getElementsByTagName("attr").item(0);
      assertEquals("logger=root", attr.getAttribute("name"));
      assertEquals("example.log4j:logger=root", attr.getTextContent().trim());
    } finally {
      // DEBUG is log4j's default root level, so later tests see the logger as start left it.
      LogManager.getRootLogger().setLevel(Level.DEBUG);
    }
  }

  @Test
  public void answers500ForAMappedBeanThatIsNotRegistered() throws Exception {
    assertEquals("example:type=Missing", get("/plain/missing", 500));
  }

  @Test
  public void rejectsADumpMappingAndAMissingConfig() throws Exception {
    try {
      // dump may not be used as a mapping name; the constructor reports the reason as the cause of
      // HttpAdapterException.
      new HttpAdapter(config("<param name=\"dump\" value=\"example:type=HttpAdapterMBean\"/>"));
      fail();
    } catch (HttpAdapterException e) {
      assertEquals("Request pattern 'dump' is deprecated.", e.getCause().getMessage());
    }
    try {
      new HttpAdapter(new File("no-such-config.xml"));
      fail();
    } catch (HttpAdapterException e) {
      assertTrue(e.getCause() instanceof IOException);
    }
  }

  @Test
  public void plainAnswerReadsBackIntoAnMBeansMap() throws Exception {
    // %0A puts a newline inside the value of test, which must come back whole from deserialize.
    String answer = get("/plain/test?test=two%0Alines&intTest", 200);
    MBeansMap map = new PlainMBeanSerializer().deserialize(new ByteArrayInputStream(answer.getBytes("UTF-8")));
    assertEquals("[example:type=HttpAdapterMBean]", map.getObjectNames().toString());
    Properties p = map.getProperties("example:type=HttpAdapterMBean");
    assertEquals(2, p.size());
    assertEquals("two\nlines", p.getProperty("test"));
    // The value is not compared because setsWritableAttributesFromTheQuery may have set it to 42
    // first, and JUnit fixes no order of tests.
    assertTrue(p.containsKey("intTest"));
  }
}
