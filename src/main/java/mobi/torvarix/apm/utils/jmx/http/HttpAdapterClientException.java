/*
 * Checked exception whose constructors are package-private, so only code in this package can
 * create it.
 */
package mobi.torvarix.apm.utils.jmx.http;

@SuppressWarnings("serial")
public class HttpAdapterClientException extends Exception {
  HttpAdapterClientException() {
  }

  HttpAdapterClientException(Throwable cause) {
    super(cause);
  }

  HttpAdapterClientException(String message) {
    super(message);
  }

  HttpAdapterClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
