/*
 * End-to-end test of protocol sorting on one port. The HTTPFilter service listens there and passes
 * plain HTTP to a direct route, websocket upgrades to a websocket router and routing-protocol
 * requests to a token router, the routers being attached to the filter instead of ports of their
 * own. A separate RDPToken router takes X.224 connection requests and routes them by the token in
 * their msts cookie. It ends connections whose token it refuses or whose first bytes are not a
 * connection request.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One port for HTTP, websocket and routing-protocol clients; RDP connection requests routed
 * by the token in their cookie.
 */
class HttpFilterRdpTest
{
  @TempDir
  Path dir;

  static String onFilter(String service)
  {
    // Swaps a router's own TCP listener for the filter, so the router takes the connections the
    // filter hands over; the literal matches what RouterTest.router writes for port 0.
    return service.replace("<subService id='in'><binding>localhost:0</binding></subService>",
                           "<subService id='filter'/>");
  }

  /** An X.224 connection request in a TPKT header, with the cookie line. */
  static byte[] connectionRequest(String cookie)
  {
    byte[] text = ("Cookie: msts=" + cookie + "\r\n").getBytes();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Total length: 4 TPKT header bytes, a 7-byte X.224 connection-request header, the cookie line
    // and an 8-byte negotiation request. The length indicator, length - 5, counts the X.224 part
    // after its own byte, and 0xE0 is the connection-request code.
    int length = 4 + 7 + text.length + 8;
    out.writeBytes(new byte[] { 3, 0, (byte) (length >> 8), (byte) length,
                                (byte) (length - 5), (byte) 0xE0, 0, 0, 0, 0, 0 });
    out.writeBytes(text);
    out.writeBytes(new byte[] { 1, 0, 8, 0, 3, 0, 0, 0 });
    return out.toByteArray();
  }

  @Test
  void sortsByFirstBytesAndRoutesRdp() throws Exception
  {
    Tokens t = new Tokens(dir);
    int port = Gateway.freePort(), rdp = Gateway.freePort();
    try (ServerSocket backend = Gateway.upperCaseServer();
         ServerSocket wsBackend = WebsocketTest.echoServer())
    {
      String to = "localhost:" + backend.getLocalPort();
      String config = "<proxy><threads>4</threads><service id='in' class='TCP'/>"
        + "<service id='filter' class='HTTPFilter'><subService id='in'><binding>localhost:" + port
        + "</binding></subService></service>"
        + onFilter(RouterTest.router("ws", 0, "*", "").replace("'ROUTE'", "'WEBSOCKET'"))
        + onFilter(RouterTest.router("r", 0, "*", ""))
        + RouterTest.router("rdp", rdp, "*", "").replace("'ROUTE'", "'RDPToken'")
        + "<client id='out' class='TCP'/><client id='wsc' class='WEBSOCKET-CLIENT'>"
        + "<subClient id='out'/></client>"
        + "<route><service id='filter'><binding>http</binding></service><client id='out'><address>"
        + to + "</address></client></route>" + RouterTest.route("ws", "wsc", "")
        + RouterTest.route("r", "out", "") + RouterTest.route("rdp", "out", "") + "</proxy>";
      try (Gateway g = Gateway.start(dir, config, null))
      {
        try (Socket s = new Socket("localhost", port))
        {
          String get = "GET /page HTTP/1.1\r\nHost: x\r\n\r\n";
          // The backend upper-cases the whole request, which shows it was passed on unchanged.
          assertEquals(get.toUpperCase(), Gateway.exchange(s, get));
        }
        try (Socket s = new Socket("localhost", port))
        {
          assertTrue(WebsocketTest.open(s, t.token("localhost:" + wsBackend.getLocalPort()), false)
                     .startsWith("HTTP/1.1 101"));
          assertEquals("via filter", WebsocketTest.echo(s, "via filter", false));
        }
        try (Socket s = new Socket("localhost", port))
        {
          assertEquals(0, Tokens.request(s, t.token(to), "routed"));
          assertEquals("ROUTED", Gateway.read(s.getInputStream(), 6));
        }

        // The cookie value is the token in Base64, which the RDP router decodes to choose the
        // route.
        byte[] request = connectionRequest(Base64.getEncoder().encodeToString(t.token(to)));
        try (Socket s = new Socket("localhost", rdp))
        {
          s.getOutputStream().write(request);
          Gateway.write(s.getOutputStream(), "rest");
          // The backend receives the connection request itself followed by the extra bytes, so
          // both come back upper-cased; ISO-8859-1 keeps one char per byte for the comparison.
          String sent = new String(request, "ISO-8859-1") + "rest";
          assertEquals(sent.toUpperCase(), Gateway.read(s.getInputStream(), sent.length()));
        }
        // A token built with other arguments, and an HTTP request in place of a connection
        // request; in both cases the gateway must end the connection without a reply, so the first
        // read gives -1.
        byte[][] refused = { connectionRequest(Base64.getEncoder().encodeToString(
                               t.token("rogue", to, 0))), "GET / HTTP/1.1\r\n\r\n".getBytes() };
        for (byte[] r : refused)
        {
          try (Socket s = new Socket("localhost", rdp))
          {
            s.getOutputStream().write(r);
            assertEquals(-1, s.getInputStream().read());
          }
        }
      }
    }
  }
}
