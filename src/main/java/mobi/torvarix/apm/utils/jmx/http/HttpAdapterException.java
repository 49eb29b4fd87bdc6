package mobi.torvarix.apm.utils.jmx.http;

@SuppressWarnings("serial")
public class HttpAdapterException extends Exception {
  HttpAdapterException(Throwable cause) {
    super(cause);
  }

  HttpAdapterException(String s, Throwable throwable) {
    super(s, throwable);
  }

  HttpAdapterException(String s) {
    super(s);
  }

  HttpAdapterException() {
  }
}
