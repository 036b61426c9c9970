/*
 * End-to-end test of the GatewayStatus command-line client. A gateway is started with a Reflection
 * status service over TLS, a token router, a websocket router, an HTTP filter and a plain TCP
 * route, and one connection of each routed kind is made. The client's summary, filters, XML and
 * delimited output, help text and error on a stopped gateway are then checked against those
 * connections.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GatewayStatus program against a running gateway.
 */
class GatewayStatusTest
{
  @TempDir
  Path dir;

  int status;

  /**
   * Runs the client in its own JVM, trusting gw.p12 in the folder; standard output is returned and
   * standard error goes to err in the folder.
   */
  String run(String... args) throws Exception
  {
    List<String> cmd = Gateway.java("proxy.output.GatewayStatus");
    cmd.add(1, "-Djavax.net.ssl.trustStore=" + dir.resolve("gw.p12"));
    cmd.add(1, "-Djavax.net.ssl.trustStorePassword=secret");
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectError(dir.resolve("err").toFile()).start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  String status(String... options) throws Exception
  {
    String[] args = { "localhost", Integer.toString(status), "127.0.0.2 other" };
    List<String> all = new java.util.ArrayList<String>(Arrays.asList(args));
    all.addAll(Arrays.asList(options));
    return run(all.toArray(new String[0]));
  }

  static int count(String text, String part)
  {
    // A limit of -1 keeps trailing empty pieces, so the piece count less one is the number of
    // occurrences: "a,b," split on "," gives 3 pieces, 2 commas.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  void reportsOnRunningGateway() throws Exception
  {
    Tokens t = new Tokens(dir);
    int router = Gateway.freePort(), ws = Gateway.freePort(), http = Gateway.freePort(),
      tcp = Gateway.freePort();
    status = Gateway.freePort();
    try (ServerSocket backend = Gateway.upperCaseServer();
         ServerSocket wsBackend = WebsocketTest.echoServer())
    {
      String config = "<proxy><threads>4</threads><service id='in' class='TCP'/>"
        + "<service id='rt' class='TCP'/>" + ReflectionTest.reflectionSsl(status)
        + "<service id='reflection-service' class='Reflection'><subService id='reflection-ssl-service'/></service>"
        + RouterTest.router("r", router, "*", "")
        + RouterTest.router("ws", ws, "*", "").replace("'ROUTE'", "'WEBSOCKET'")
        + "<service id='filter' class='HTTPFilter'><subService id='in'><binding>localhost:" + http
        + "</binding></subService></service><client id='out' class='TCP'/><route><service id='in'>"
        + "<binding>localhost:" + tcp + "</binding></service><client id='out'><address>127.0.0.2:"
        + backend.getLocalPort() + "</address></client></route>"
        + "<client id='wsc' class='WEBSOCKET-CLIENT'><subClient id='out'/></client>"
        + RouterTest.route("r", "out", "") + RouterTest.route("ws", "wsc", "")
        + "<route><service id='filter'><binding>http</binding></service><client id='out'><address>"
        + "localhost:" + backend.getLocalPort() + "</address></client></route></proxy>";
      // One second back, because the formatted time below drops milliseconds and the window must
      // still include connections made in this same second.
      Date before = new Date(System.currentTimeMillis() - 1000);
      try (Gateway g = Gateway.start(dir, config, null);
           Socket a = new Socket("localhost", router);
           Socket b = new Socket("localhost", ws);
           Socket c = new Socket("localhost", http))
      {
        assertEquals(0, Tokens.request(a, t.token("127.0.0.2:" + backend.getLocalPort()), "tcc"));
        assertEquals("TCC", Gateway.read(a.getInputStream(), 3));
        WebsocketTest.open(b, t.token("127.0.0.2:" + wsBackend.getLocalPort()), false);
        assertEquals("ws", WebsocketTest.echo(b, "ws", false));
        assertEquals("GET / HTTP/1.1\r\n\r\n", Gateway.exchange(c, "GET / HTTP/1.1\r\n\r\n"));

        // -maxconns gives the limits for TCC, HTTP and WS in that order; with one connection of
        // each, the available lines show 10-1, 20-1 and 30-1.
        String summary = status("-maxconns", "10", "20", "30");
        for (String line : new String[] { "uptime: 0d 00:00:", "servers: 127.0.0.2 other",
            "security: STD", "name: 127.0.0.2\n  TCC: 1\n  WS: 1", "name: ALL\n  HTTP: 1",
            "name: localhost\n  HTTP: 1", "served\n  TCC: 1\n  WS: 1\n  HTTP: 1",
            "available\n  TCC: 9\n  HTTP: 19\n  WS: 29" })
          assertTrue(summary.contains(line), line + " in\n" + summary);
        // Without -maxconns the summary reports MISSING_MAXCONNS instead.
        assertTrue(status().contains("MISSING_MAXCONNS"));

        assertEquals(3, count(status("-all"), "connection\n"));
        assertEquals(2, count(status("-server", "127.0.0.2"), "connection\n"));
        assertEquals(2, count(status("-server", "127.0.*"), "connection\n"));
        assertEquals(0, count(status("-server", "other"), "connection\n"));
        assertEquals(3, count(status("-client", "127.*"), "connection\n"));
        String wsOnly = status("-type", "WS");
        assertEquals(1, count(wsOnly, "connection\n"));
        assertTrue(wsOnly.contains("websock-protocol=") && wsOnly.contains("type: WS"), wsOnly);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        // now is one second ahead, so the window from before to now covers every connection, while
        // a window from now to now holds none.
        String now = df.format(new Date(System.currentTimeMillis() + 1000));
        assertEquals(3, count(status("-time", df.format(before), now), "connection\n"));
        assertEquals(0, count(status("-time", now, now), "connection\n"));

        // The XML output must parse as a document and carry the WS available count as a value
        // element.
        String xml = status("-xml", "-maxconns", "10", "20", "30");
        DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertTrue(xml.contains("<value name=\"WS\">29</value>"), xml);
        assertTrue(status("-delimiter", ";", "-all").contains(";TCC;"));
        assertTrue(status("-help").startsWith("GatewayStatus <host> <port> <args>"));
        // With only host and port, the client prints its usage, which includes the type option.
        assertTrue(run("localhost", "1").contains("[-type [TCC|WS|HTTP]]"));
        // A connection on a route of another kind leaves the summary's counts as they are
        try (Socket d = new Socket("localhost", tcp))
        {
          assertEquals("TCP", Gateway.exchange(d, "tcp"));
          assertTrue(status("-maxconns", "10", "20", "30").contains("name: 127.0.0.2\n  TCC: 1\n  WS: 1"));
        }
      }
      // The gateway was closed when its try block ended, so the query cannot connect and the XML
      // output carries an error element.
      String failed = status("-xml", "-all");
      assertTrue(failed.contains("<error>") && failed.contains("CONNECTION_FAILED"), failed);
    }
  }
}
