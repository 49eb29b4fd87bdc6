package mobi.torvarix.apm.utils.jmx.http;

import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HttpServerTest {

  @Test
  public void stopEndsTheListenerAndFreesThePort() throws Exception {
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = free.getLocalPort();
    free.close();
    HttpServer server = new HttpServer("127.0.0.1", port);
    server.start();
    for (int i = 0; ; i++) {
      try {
        new Socket("127.0.0.1", port).close();
        break;
      } catch (IOException e) {
        if (i == 50) throw e;
        Thread.sleep(100);
      }
    }
    server.stop();
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("HttpAdapterServer")) {
        t.join(5000);
        assertFalse(t.isAlive());
      }
    new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
  }
}
