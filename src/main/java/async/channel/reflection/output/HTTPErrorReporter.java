package async.channel.reflection.output;

import java.nio.CharBuffer;

/**
 * HTTP error responses with a small HTML page.
 */
public class HTTPErrorReporter
{
  /**
   * @param message HTML text, already escaped
   */
  public static CharBuffer createErrorReport(int code, String title, String message)
  {
    String page = "<html><head><title>" + code + " " + title + "</title></head><body><h1>"
      + title + "</h1><p>" + message + "</p></body></html>\n";
    return CharBuffer.wrap("HTTP/1.1 " + code + " " + title + "\r\n"
                           + "Content-Type: text/html\r\n"
                           + "Content-Length: " + page.length() + "\r\n"
                           + "Connection: close\r\n\r\n" + page);
  }
}
