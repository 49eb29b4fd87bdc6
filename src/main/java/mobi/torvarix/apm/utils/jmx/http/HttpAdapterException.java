/*
 * Checked exception that HttpAdapter throws for config, handler registration and start failures;
 * only this package constructs it.
 */
package mobi.torvarix.apm.utils.jmx.http;

@SuppressWarnings("serial")
public class HttpAdapterException extends Exception {
  HttpAdapterException(Throwable cause) {
    super(cause);
  }

  HttpAdapterException(String message, Throwable cause) {
    super(message, cause);
  }

  HttpAdapterException(String message) {
    super(message);
  }

  HttpAdapterException() {
  }
}
