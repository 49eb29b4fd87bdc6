/*
 * Exposes MBeans of an MBean server over HTTP. The constructor reads a host, a port and a table of
 * path names to object names from an XML config, then creates an NHttpServer. registerSerializer
 * adds, under a path prefix, one dump handler and one handler per mapped object name, and start
 * launches the server. Each MBean request first applies its query parameters as attribute writes,
 * then returns the requested attributes in the serializer's format.
 */
package mobi.torvarix.apm.utils.jmx.http;

import com.torvarix.utils.config.xml.XmlConfig;
import com.torvarix.utils.config.xml.XmlConfigParam;
import com.torvarix.utils.config.xml.XmlConfigSection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.log4j.Category;

public class HttpAdapter {
  
  private static final  Category log = Category.getInstance(HttpAdapter.class);
  
  private final MBeanServer mbs;
  private final NHttpServer httpServer;

  /**
   * Maps each path name to an object name string; filled once in the constructor and read when
   * serializers are registered.
   */
  private final Map<String, String> mappings = new HashMap<String, String>(100);

  public HttpAdapter(File config) throws HttpAdapterException {
    this(config, ManagementFactory.getPlatformMBeanServer());
  }

  public HttpAdapter(File config, MBeanServer mbs) throws HttpAdapterException {
    this.mbs = mbs;
    XmlConfig cfg = new XmlConfig();
    try {
    cfg.load(config);
      XmlConfigSection jmxConf=cfg.getSection("jmxHttpAdapter");
      httpServer  =new NHttpServer(jmxConf.getString("host"), jmxConf.getInt("port"));

      for (XmlConfigParam mapping : jmxConf.getSection("request-mapping").params()) {
        // The name dump is refused because registerSerializer always registers its own dump
        // handler under the same prefix, so such a mapping would clash.
        if (mapping.getName().equals("dump"))
          throw  new HttpAdapterException("Request pattern 'dump' is deprecated.");
        mappings.put(mapping.getName(), mapping.getString());
      }

    } catch (Exception e) {
      // The dump refusal thrown above is caught here too, so it reaches the caller wrapped in a
      // second HttpAdapterException.
      throw new HttpAdapterException(e);
    }    
  }

  public void registerSerializer(String prefix, MBeanSerializer serializer) throws HttpAdapterException {
    try {
      // For prefix plain and mapping mem, handlers go to /plain/dump and /plain/mem; a malformed
      // object name stops the loop, leaving earlier entries registered.
      prefix = '/' + prefix + '/';
      httpServer.registerRequestHandler(prefix + "dump", new HttpRequestHandlerForDump(serializer));
      for (Map.Entry<String, String> e : mappings.entrySet())
        httpServer.registerRequestHandler(prefix + e.getKey(), new HttpRequestHandlerForMBean(new ObjectName(e.getValue()), serializer));
    } catch (Exception e) {
      throw new HttpAdapterException(e);
    }
  }

  public void start() throws HttpAdapterException {
    try {
      httpServer.start();
    } catch (IOException e) {
      throw new HttpAdapterException(e);
    }
  }

  public void shutdown() {
    httpServer.stop();
  }

  private class HttpRequestHandlerForDump implements  HttpRequestHandler {

    private final MBeanSerializer serializer;

    public HttpRequestHandlerForDump(MBeanSerializer serializer) {
      this.serializer = serializer;
    }

    /**
     * Passes a null attribute list, which PlainMBeanSerializer treats as every readable attribute,
     * and buffers the output so a failure can still answer 500 with the message.
     */
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        log.error("Empty error");
        serializer.serialize(mbs, new ObjectName(""), null, bos);
      } catch (Exception e) {
        log.error(e,e);
        response.setStatusCode(500);
        response.setEntity(new StringEntity(String.valueOf(e.getMessage())));
        return;
      }
      response.setEntity(new ByteArrayEntity(bos.toByteArray()));
    }
  }
  

  private class HttpRequestHandlerForMBean implements HttpRequestHandler {

    private final ObjectName objectName;

    private final MBeanSerializer serializer;

    private HttpRequestHandlerForMBean(ObjectName objectName, MBeanSerializer serializer) {
      this.objectName = objectName;
      this.serializer = serializer;
    }

    /**
     * Splits the text after the first '?' on '&' and URL-decodes only values; a token without '='
     * or starting with '=' maps to null. Example: /p/mem?intTest=5&test gives {intTest=5,
     * test=null}, and no '?' gives an empty map.
     */
    public Map<String, String> parseArgs(final String uri) {
      Map<String, String> result = new HashMap<String, String>(10);
      int ind = uri.indexOf('?');
      if (ind >= 0) {
        StringTokenizer st = new StringTokenizer(uri.substring(ind + 1), "&");
        while (st.hasMoreTokens()) {
          String t = st.nextToken();
          ind = t.indexOf('=');
          if (ind > 0)
            result.put(t.substring(0, ind), URLDecoder.decode(t.substring(ind+1)));
          else
            result.put(t, null);
        }
      }
      return result;
    }

    /**
     * Accepts full or short wrapper names; any other type, including primitive names such as int,
     * gets the raw string. Parse errors propagate to the caller, and Boolean gives false for
     * anything but true in any case.
     */
    public Object prepareValue(String value, String type) {
      if (type.equals("java.lang.Integer") || type.equals("Integer"))
        return  Integer.parseInt(value);
      else if (type.equals("java.lang.Long") || type.equals("Long"))
        return  Long.parseLong(value);
      else if (type.equals("java.lang.Double") || type.equals("Double"))
        return  Double.parseDouble(value);
      else if (type.equals("java.lang.Float") || type.equals("Float"))
        return  Float.parseFloat(value);
      else if (type.equals("java.lang.Boolean") || type.equals("Boolean"))
        return  Boolean.parseBoolean(value);
      return  value;
    }

    /**
     * Example: ?intTest=5&test writes intTest as Integer 5 if writable, skips test because its
     * value is null, then serializes both names; an empty query writes nothing and passes an empty
     * name set to the serializer.
     */
    public void handle(HttpRequest req, HttpResponse httpResponse, HttpContext ctx) throws HttpException, IOException {
      try {
        MBeanInfo mbi = mbs.getMBeanInfo(objectName);
        
        Map<String, String> args = parseArgs(req.getRequestLine().getUri());
        for (MBeanAttributeInfo ai : mbi.getAttributes())
          if (ai.isWritable()) {
            String value = args.get(ai.getName());
            if (value != null) {
              try {
                mbs.setAttribute(objectName, new Attribute(ai.getName(), prepareValue(value, ai.getType())));
              } catch (Throwable e) {
                log.error(e,e);
              }
            }
          }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A serializer failure is only logged, and the bytes written so far go out with the
        // default status, unlike the dump handler's 500.
        try {
          serializer.serialize(mbs, objectName, args.keySet(), bos);
        } catch (Throwable e) {
          log.error(e,e);
        }
        httpResponse.setEntity(new ByteArrayEntity(bos.toByteArray()));
      } catch (Throwable e) {
        // Reached when the MBean info cannot be read; String.valueOf turns a null message into
        // text.
        log.error(e,e);
        httpResponse.setStatusCode(500);
        httpResponse.setEntity(new StringEntity(String.valueOf(e.getMessage())));
      }
    }
  }

}
