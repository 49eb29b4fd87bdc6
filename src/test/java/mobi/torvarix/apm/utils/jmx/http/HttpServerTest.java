/*
 * Starts an HttpServer on a free loopback port and stops it, then checks that every
 * HttpAdapterServer thread ends within five seconds.
 */
package mobi.torvarix.apm.utils.jmx.http;

import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class HttpServerTest {

  @Test
  public void stopEndsTheListenerAndFreesThePort() throws Exception {
    int port = HttpAdapterTest.freePort();
    HttpServer server = new HttpServer("127.0.0.1", port);
    server.start();
    HttpAdapterTest.awaitListening(port);
    server.stop();
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("HttpAdapterServer")) {
        t.join(5000);
        assertFalse(t.isAlive());
      }
    // Rebinding throws BindException if stop left the port bound.
    new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
  }
}
