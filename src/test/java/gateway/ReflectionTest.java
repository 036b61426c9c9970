/*
 * End-to-end test of the Reflection status service, reached over TLS through its SSL sub-service.
 * After one routed and one direct connection, it reads the plain-text status pages and checks the
 * 404 and 400 answers. It also checks that a connection closed without a request does not keep
 * another from being answered. Next it changes route limits through PUT and watches waiting
 * connections go on. Last it rewrites an included configuration file and the logging properties
 * and waits for the gateway to apply them.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The status pages of the Reflection service, and the refresh of its configuration.
 */
class ReflectionTest
{
  @TempDir
  Path dir;

  /**
   * Context trusting gw.p12, set at the start of the test before http is used.
   */
  SSLContext tls;

  /** The whole response to a request on the status port. */
  String http(int port, String method, String path) throws Exception
  {
    // readAllBytes reads until the server closes, so every request relies on the connection being
    // closed after the response; the 5 s timeout bounds the wait if it is not.
    try (Socket s = tls.getSocketFactory().createSocket("localhost", port))
    {
      s.setSoTimeout(5000);
      Gateway.write(s.getOutputStream(), method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
      return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
    }
  }

  static String reflectionSsl(int port)
  {
    return "<service id='reflection-ssl-service' class='SSL'><subService id='rt'><binding>localhost:"
      + port + "</binding></subService><keystore file='gw.p12' password='secret'/></service>";
  }

  @Test
  void statusPagesAndRefresh() throws Exception
  {
    Tokens t = new Tokens(dir);
    tls = TlsTest.context(dir.resolve("gw.p12"));
    int router = Gateway.freePort(), plain = Gateway.freePort(), status = Gateway.freePort(),
      zero = Gateway.freePort();
    // The SSL and Reflection services come from files pulled in by XInclude, so the refresh below
    // can move the status port by rewriting one file.
    Files.writeString(dir.resolve("reflection-ssl.xml"), reflectionSsl(status));
    Files.writeString(dir.resolve("reflection-auth.xml"), "<service id='reflection-service' "
                      + "class='Reflection'><subService id='reflection-ssl-service'/></service>");
    String logging = "handlers=java.util.logging.ConsoleHandler\n"
      + "java.util.logging.ConsoleHandler.level=ALL\n.level=INFO\n";
    Files.writeString(dir.resolve("logging.properties"), logging);
    try (ServerSocket backend = Gateway.upperCaseServer())
    {
      String to = "localhost:" + backend.getLocalPort();
      // Route order matters: the PUT requests below address the plain route as 2 and the
      // zero-limit route as 3.
      String config = "<proxy xmlns:xi='http://www.w3.org/2001/XInclude'><threads>4</threads>"
        + "<service id='in' class='TCP'/><service id='rt' class='TCP'/>"
        + RouterTest.router("router", router, "*", "")
        + "<xi:include href='reflection-ssl.xml'/><xi:include href='reflection-auth.xml'/>"
        + "<client id='out' class='TCP'/>" + RouterTest.route("router", "out", "")
        + "<route><service id='in'><binding>localhost:" + plain + "</binding></service>"
        + "<client id='out'><address>" + to + "</address></client></route>"
        + "<route><service id='in'><binding>localhost:" + zero + "</binding></service><client id='out'>"
        + "<address>" + to + "</address></client><maxConnections>0</maxConnections></route></proxy>";
      try (Gateway g = Gateway.start(dir, config, null,
                                     "-Djava.util.logging.config.file=logging.properties");
           Socket a = new Socket("localhost", router);
           Socket b = new Socket("localhost", plain))
      {
        assertEquals(0, Tokens.request(a, t.token(to), "token"));
        assertEquals("TOKEN", Gateway.read(a.getInputStream(), 5));
        assertEquals("PLAIN", Gateway.exchange(b, "plain"));

        assertTrue(http(status, "GET", "/").matches("(?s).*Server Uptime: 0d 00:00:\\d\\d<.*"));
        // The body after the blank line is a header row, then one row per connection: the routed
        // one, then the direct one.
        String[] conns = http(status, "GET", "/connection").split("\r\n\r\n")[1].split("\n");
        assertEquals(3, conns.length);
        String[] routed = conns[1].split("\t"), direct = conns[2].split("\t");
        assertEquals(10, routed.length);
        assertEquals("1", routed[2]);
        assertTrue(routed[4].startsWith("127.0.0.1/localhost:"), routed[4]);
        assertEquals("127.0.0.1/localhost:" + backend.getLocalPort(), routed[5]);
        // Bytes in are an 8-byte header, the token and five payload bytes; bytes out are the
        // router's response and the five upper-cased bytes, so the response is 13 - 5 = 8 bytes.
        assertEquals("13", routed[6], "response and answer");
        assertEquals(Integer.toString(8 + t.token(to).length + 5), routed[7]);
        assertTrue(routed[9].contains("TOKEN=") && routed[9].contains("connector.address=" + to));
        assertEquals("2", direct[2]);
        assertEquals("-", direct[9]);
        // History lists the total number of connections per service.
        assertTrue(http(status, "GET", "/connection/history").endsWith("\r\n\r\nservice\ttotal connections\nrouter\t1\nin\t1\n"));
        String routes = http(status, "GET", "/route");
        assertTrue(routes.contains("\trouter\t-\tout\t-\t1\t1\n"), routes);
        assertTrue(routes.contains("\tin\tlocalhost:" + plain + "\tout\t" + to + "\t1\t1\n"), routes);
        String services = http(status, "GET", "/service");
        assertTrue(services.matches("(?s).*\nrouter\tRouterService\t[^\t]+\tin\tlocalhost:" + router + "\tTcpService\n.*"));
        assertTrue(services.matches("(?s).*\nreflection-service\tReflectionService\t[^\t]+\treflection-ssl-service\t-\tSSLService\n.*"));
        // The requested path is echoed HTML-escaped in the 404 page.
        String missing = http(status, "GET", "/<b>");
        assertTrue(missing.startsWith("HTTP/1.1 404") && missing.contains("/&lt;b&gt;"), missing);
        // A request line that is not HTTP is answered 400; a connection that ends without a
        // request is closed, and one opened before it is still answered
        assertTrue(http(status, "HELLO\r\n", "").startsWith("HTTP/1.1 400"));
        // The pause lets the first handshake settle before the second connection arrives. Reading
        // raw to its end waits until the gateway has closed it, so the request on first is sent
        // only afterwards.
        try (SSLSocket first = (SSLSocket) tls.getSocketFactory().createSocket("localhost", status);
             Socket raw = new Socket("localhost", status))
        {
          first.startHandshake();
          Thread.sleep(300);
          ((SSLSocket) tls.getSocketFactory().createSocket(raw, "localhost", status, false)).startHandshake();
          raw.shutdownOutput();
          raw.setSoTimeout(5000);
          raw.getInputStream().readAllBytes();
          first.setSoTimeout(5000);
          Gateway.write(first.getOutputStream(), "GET / HTTP/1.1\r\n\r\n");
          assertTrue(new String(first.getInputStream().readAllBytes()).contains("Server Uptime"));
        }

        // maxConnections, on a route with none configured: lowered to the running count new
        // connections wait, also when it is sent again, and go on one at a time as others end;
        // raised they go on
        assertTrue(http(status, "PUT", "/route/2/maxConnections/1").startsWith("HTTP/1.1 200"));
        // With b still open, the plain route already runs one connection at limit 1, so c waits.
        // Closing b lets c go on, and d then waits behind c until the limit is raised to 5.
        try (Socket c = new Socket("localhost", plain); Socket d = new Socket("localhost", plain))
        {
          c.setSoTimeout(700);
          assertThrows(SocketTimeoutException.class, () -> Gateway.exchange(c, "wait"));
          b.close();
          assertEquals("WAIT", Gateway.read(c.getInputStream(), 4));
          d.setSoTimeout(700);
          assertThrows(SocketTimeoutException.class, () -> Gateway.exchange(d, "next"));
          http(status, "PUT", "/route/2/maxConnections/1");
          assertThrows(SocketTimeoutException.class, () -> Gateway.read(d.getInputStream(), 4));
          http(status, "PUT", "/route/2/maxConnections/5");
          d.setSoTimeout(5000);
          assertEquals("NEXT", Gateway.read(d.getInputStream(), 4));
        }
        // A route configured with a limit of 0 starts when the limit is raised
        assertTrue(http(status, "PUT", "/route/3/maxConnections/1").startsWith("HTTP/1.1 200"));
        try (Socket z = new Socket("localhost", zero))
        {
          assertEquals("ZERO", Gateway.exchange(z, "zero"));
        }

        // Refresh: a new port in reflection-ssl.xml, new logging levels
        int moved = Gateway.freePort();
        // Raises proxy.Connection logging to FINE; the log check at the end depends on it.
        Files.writeString(dir.resolve("logging.properties"), logging + "proxy.Connection.level=FINE\n");
        Files.writeString(dir.resolve("reflection-ssl.xml"), reflectionSsl(moved));
        String page = null;
        // Polls once a second for up to 70 s, since the gateway applies the change some time
        // later; connection errors until then are ignored.
        for (int i = 0; i < 70 && page == null; i++)
        {
          Thread.sleep(1000);
          try
          {
            page = http(moved, "GET", "/route");
          }
          catch (IOException e)
          {
          }
        }
        assertTrue(page != null && page.contains("\trouter\t"), "new status port");
        // A new plain connection should now log at FINE; the pause gives that line time to reach
        // gateway.log.
        new Socket("localhost", plain).close();
        Thread.sleep(500);
        assertTrue(Gateway.log(dir).contains("Connection created at"), "new log level");
      }
    }
  }
}
