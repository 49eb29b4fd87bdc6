/*
 * Non-blocking HTTP server used by HttpAdapter. start spawns a thread that builds the protocol
 * setup, creates a listening I/O reactor, binds host and port and runs the reactor, which blocks
 * that thread until shutdown. Requests go to handlers in the shared registry, and stop shuts the
 * reactor down.
 */
package mobi.torvarix.apm.utils.jmx.http;

import com.torvarix.utils.ThreadFactoryWithCounter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.nio.DefaultServerIOEventDispatch;
import org.apache.http.impl.nio.reactor.DefaultListeningIOReactor;
import org.apache.http.nio.NHttpConnection;
import org.apache.http.nio.protocol.BufferingHttpServiceHandler;
import org.apache.http.nio.protocol.EventListener;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.ListeningIOReactor;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.log4j.Category;

class NHttpServer {

  private static final  Category log = Category.getInstance(NHttpServer.class);

  private final String host;
  private final int port;

  private final HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();

  /**
   * Assigned on the worker thread inside Worker.run; stop finds nothing to shut down until that
   * has happened.
   */
  private ListeningIOReactor ioReactor;

  public NHttpServer(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public void registerRequestHandler(String pattern, HttpRequestHandler handler) {
    registry.register(pattern, handler);
  }

  public void start() throws IOException {
    new Thread(new Worker(), "NHttpAdapterServer").start();
  }

  public void stop() {
    try {
      // Shutting down the reactor makes execute return, which lets the worker's run finish.
      if (ioReactor != null)  ioReactor.shutdown();
    } catch (IOException e) {
      log.error(e,e);
    }
  }

  /**
   * Open, timeout and close events are logged only at debug level; fatal I/O and protocol errors
   * always log their message at error level, without a stack trace.
   */
  static class EventLogger implements EventListener {

    public void connectionOpen(final NHttpConnection conn) {
      if (log.isDebugEnabled())
        log.debug("Connection open: " + conn);
    }

    public void connectionTimeout(final NHttpConnection conn) {
      if (log.isDebugEnabled())
        log.debug("Connection timed out: " + conn);
    }

    public void connectionClosed(final NHttpConnection conn) {
      if (log.isDebugEnabled())
        log.debug("Connection closed: " + conn);
    }

    public void fatalIOException(final IOException ex, final NHttpConnection conn) {
      log.error("I/O error: " + ex.getMessage());
    }

    public void fatalProtocolException(final HttpException ex, final NHttpConnection conn) {
      log.error("HTTP error: " + ex.getMessage());
    }

  }

  private class Worker implements Runnable {
    public void run() {
      // Set up the HTTP protocol parameters
      HttpParams params = new BasicHttpParams();
      // The socket timeout applies to idle connections; the ORIGIN_SERVER value becomes the Server
      // header added by ResponseServer below.
      params
        .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
        .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
        .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
        .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
        .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");

      // Set up response processor
      BasicHttpProcessor httpproc = new BasicHttpProcessor();
      httpproc.addInterceptor(new ResponseDate());
      httpproc.addInterceptor(new ResponseServer());
      httpproc.addInterceptor(new ResponseContent());
      httpproc.addInterceptor(new ResponseConnControl());

      // Buffers whole request and response bodies in memory so that the blocking-style
      // HttpRequestHandler objects in the registry work on non-blocking connections.
      BufferingHttpServiceHandler handler = new BufferingHttpServiceHandler(
        httpproc, new DefaultHttpResponseFactory(), new DefaultConnectionReuseStrategy(), params);

      handler.setHandlerResolver(registry);
      // Provide an event logger
      handler.setEventListener( new EventLogger());
      try {
        IOEventDispatch ioEventDispatch = new DefaultServerIOEventDispatch(handler, params);
        // A single I/O dispatch thread serves all connections; its thread comes from
        // ThreadFactoryWithCounter with the given name prefix.
        ioReactor = new DefaultListeningIOReactor(1, new ThreadFactoryWithCounter("NHttpAdapterServer-Listener-"), params);

        ioReactor.listen(new InetSocketAddress(InetAddress.getByName(host), port));
        // Blocks until the reactor shuts down; any setup or run failure is only logged here, so
        // start does not report it.
        ioReactor.execute(ioEventDispatch);
      } catch (InterruptedIOException ex) {
        log.error(ex,ex);
      } catch (IOException e) {
        log.error(e,e);
      }
    }
  }
}
