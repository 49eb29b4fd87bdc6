/*
 * Blocking HTTP server in which one listener thread binds a server socket, accepts connections and
 * gives each to its own daemon worker thread. Workers serve requests through handlers from a
 * shared registry. After any accept failure the listener waits 30 seconds and rebinds, until it is
 * interrupted. stop interrupts the listener and closes its socket so the blocked accept fails and
 * the loop can end.
 */
package mobi.torvarix.apm.utils.jmx.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.log4j.Category;

class HttpServer {

  private static final  Category log = Category.getInstance(HttpServer.class);

  private final String host;
  private final int port;

  /**
   * Pattern-to-handler table that the HttpService consults for each request; filled through
   * registerRequestHandler.
   */
  private final HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();

  private Thread listenerThread;
  /**
   * Volatile because the listener thread assigns it while stop reads it from another thread.
   */
  private volatile ServerSocket serversocket;

  public HttpServer(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public void registerRequestHandler(String pattern, HttpRequestHandler handler) {
    registry.register(pattern, handler);
  }

  public void start() throws IOException {
    listenerThread = new Thread(new RequestListenerThread(), "HttpAdapterServer");
    // Non-daemon, so the listener keeps the JVM running until stop ends it.
    listenerThread.setDaemon(false);
    listenerThread.start();
  }

  /**
   * Must follow start, which sets listenerThread.
   */
  public void stop() {
    listenerThread.interrupt();
    // a blocking accept does not end on interrupt, so the socket is closed under it
    try {
      if (serversocket != null) serversocket.close();
    } catch (IOException e) {
    }
  }

  private class RequestListenerThread implements Runnable {

    private HttpService initHttpService(HttpParams params) {
      BasicHttpProcessor httpproc = new BasicHttpProcessor();
      // Set up the response interceptors to be used
      httpproc.addInterceptor(new ResponseDate());
      // ResponseServer fills the Server header from the ORIGIN_SERVER parameter set in run.
      httpproc.addInterceptor(new ResponseServer());
      httpproc.addInterceptor(new ResponseContent());
      httpproc.addInterceptor(new ResponseConnControl());


      // Set up the HTTP service
      HttpService httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
      httpService.setParams(params);
      httpService.setHandlerResolver(registry);
      return  httpService;
    }

    /**
     * Shutdown trace: stop closes the socket, accept throws an IOException that is logged, the
     * 30-second sleep throws InterruptedException at once since the flag is set, the catch sets it
     * again, finally closes the socket, and the outer check ends the loop.
     */
    public void run() {
      HttpParams params;
      while (!Thread.interrupted()) {
        serversocket = null;
        try {
          serversocket = new ServerSocket(port, 50, InetAddress.getByName(host));
          params = new BasicHttpParams();
          // These parameters reach each accepted connection through bind, so SO_TIMEOUT is a
          // 5-second read timeout on client sockets, not a limit on accept.
          params
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
            .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpAdmin/1.1");

          HttpService httpService = initHttpService(params);

          if (log.isDebugEnabled())
            log.debug("Listening on port " + serversocket.getLocalPort());
          try {
            while (!Thread.currentThread().isInterrupted()) {
              // Set up HTTP connection
              Socket socket = serversocket.accept();
              DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
              if (log.isDebugEnabled())
                log.debug("Incoming connection from " + socket.getInetAddress());
              conn.bind(socket, params);

              // Start worker thread
              Thread t = new Thread(new WorkerTask(httpService, conn), "HttpAdatpterServer-Worker");
              // Daemon workers do not hold the JVM open; each ends with its connection.
              t.setDaemon(true);
              t.start();
            }
          } catch (InterruptedIOException ex) {
            log.error(ex,ex);
          }  catch (IOException e) {
            log.error("I/O error initialising connection thread: " + e.getMessage());
          }
          log.error("Try to rebind socket after 30 seconds");
          Thread.sleep( 30 * 1000 );

        } catch (InterruptedException e) {
          // Restores the flag that the sleep cleared so the outer while condition sees it.
          Thread.currentThread().interrupt();
        } catch (Throwable e) {
          log.error(e,e);
        } finally {
          if (serversocket != null)
            try {
              serversocket.close();
            } catch (IOException e) {
            }
        }
      }
    }
  }

  private static class WorkerTask implements Runnable {

    private final HttpService httpservice;
    private final HttpServerConnection conn;

    public WorkerTask(final HttpService httpservice, final HttpServerConnection conn) {
      super();
      this.httpservice = httpservice;
      this.conn = conn;
    }

    public void run() {
      if (log.isDebugEnabled())
        log.debug("New connection thread");

      // One context per connection, shared by all requests served on it.
      HttpContext context = new BasicHttpContext(null);
      try {
        // Serves requests in turn on a kept-alive connection until the client or the reuse
        // strategy closes it, or an error ends the loop.
        while (!Thread.interrupted() && conn.isOpen())
          httpservice.handleRequest(conn, context);
      } catch (ConnectionClosedException ex) {
        log.error("Client closed connection");
      } catch (IOException ex) {
        log.error("I/O error: " + ex.getMessage());
      } catch (HttpException ex) {
        log.error("Unrecoverable HTTP protocol violation: " + ex.getMessage());
      } finally {
        try {
          // Runs on every exit path so the socket is released even after a protocol error.
          conn.shutdown();
        } catch (IOException ignore) {
        }
      }
    }
  }
}
