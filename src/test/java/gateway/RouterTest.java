package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ROUTE services, the routing-token library, TOKEN-CLIENT and the ROUTE client.
 */
class RouterTest
{
  @TempDir
  Path dir;

  static String router(String id, int port, String permitted, String more)
  {
    return "<service id='" + id + "' class='ROUTE'><subService id='in'><binding>localhost:"
      + port + "</binding></subService><timeout>1500</timeout>"
      + "<keystore file='gw.p12' password='secret'/>" + more
      + "<permittedRoute subject='CN=issuer, O=Test'><route>" + permitted + "</route>"
      + "</permittedRoute></service>";
  }

  static String route(String service, String client, String more)
  {
    return "<route><service id='" + service + "'/><client id='" + client + "'>" + more
      + "</client></route>";
  }

  @Test
  void routesByToken() throws Exception
  {
    Tokens t = new Tokens(dir);
    int p1 = Gateway.freePort(), p2 = Gateway.freePort(), p3 = Gateway.freePort(),
      p4 = Gateway.freePort();
    try (ServerSocket backend = Gateway.upperCaseServer())
    {
      String to = "localhost:" + backend.getLocalPort();
      String config = "<proxy><threads>4</threads><service id='in' class='TCP'/>"
        + router("r1", p1, "localhost:*", "") + router("r2", p2, "elsewhere:1", "")
        + router("r3", p3, "localhost:*", "")
        + router("r4", p4, "localhost:*", "<issueTolerance>1</issueTolerance>")
        + "<client id='out' class='TCP'/><client id='next' class='ROUTE'><subClient id='out'/>"
        + "</client><client id='tok' class='TOKEN-CLIENT'><availableClient id='out' type='up'/>"
        + "</client>" + route("r1", "out", "") + route("r2", "out", "")
        + route("r2", "out", "").replace("</route>", "<continueOnNoResource>false</continueOnNoResource></route>")
        + route("r3", "tok", "<fallback>out</fallback>")
        + route("r4", "next", "<address>localhost:" + p1 + "</address>") + "</proxy>";
      try (Gateway g = Gateway.start(dir, config, null))
      {
        byte[] good = t.token(to);
        try (Socket s = new Socket("localhost", p1))
        {
          assertEquals(0, Tokens.request(s, good, "right after"));
          assertEquals("RIGHT AFTER", Gateway.read(s.getInputStream(), 11));
          assertEquals("BOTH WAYS", Gateway.exchange(s, "both ways"));
        }
        // Refused, and each connection closed
        byte[][] refused = { t.token("rogue", to, 0), t.token("issuer", to, -30),
                             "not a token".getBytes(), good };
        int[] ports = { p1, p1, p1, p2 };
        for (int i = 0; i < refused.length; i++)
        {
          try (Socket s = new Socket("localhost", ports[i]))
          {
            assertEquals(1, Tokens.request(s, refused[i], ""), "refused " + i);
            assertEquals(-1, s.getInputStream().read());
          }
        }
        assertTrue(Gateway.log(dir).contains("was used for another connection"));
        assertTrue(Gateway.log(dir).contains("no available resource"), "second route on r2");
        assertTrue(Gateway.log(dir).contains("To: Token]"), "TOKEN-CLIENT route started");
        try (Socket s = new Socket("localhost", p1))
        {
          Gateway.write(s.getOutputStream(), "\u0002\0\0\0\u0005\0\0\0hello");
          assertEquals(2, Tokens.response(s), "bad version");
        }
        try (Socket s = new Socket("localhost", p1))
        {
          Gateway.write(s.getOutputStream(), "\u0001\0");
          assertEquals(2, Tokens.response(s), "timeout");
        }
        // TOKEN-CLIENT: the fallback, an unmapped type, a typed route
        try (Socket s = new Socket("localhost", p3))
        {
          assertEquals(0, Tokens.request(s, good, "fallback"));
          assertEquals("FALLBACK", Gateway.read(s.getInputStream(), 8));
        }
        try (Socket s = new Socket("localhost", p3);
             Socket u = new Socket("localhost", p3))
        {
          assertEquals(0, Tokens.request(u, t.token(to + ":zz"), ""));
          assertEquals(-1, u.getInputStream().read());
          assertEquals(0, Tokens.request(s, t.token(to + ":up"), "typed"));
          assertEquals("TYPED", Gateway.read(s.getInputStream(), 5));
        }
        // ROUTE client: r4 passes the token on to r1
        try (Socket s = new Socket("localhost", p4))
        {
          assertEquals(0, Tokens.request(s, good, "chain"));
          assertEquals("CHAIN", Gateway.read(s.getInputStream(), 5));
        }
      }
    }
  }

  @Test
  void routerConfigurationErrors() throws Exception
  {
    new Tokens(dir);
    Gateway.keyPair(dir, "keyonly.p12", "gateway", "CN=gateway");
    Gateway.keytool(dir, "-genkeypair", "-keyalg", "RSA", "-alias", "x", "-dname", "CN=x",
                    "-keystore", "certonly.p12", "-storepass", "secret");
    Gateway.keytool(dir, "-delete", "-alias", "x", "-keystore", "certonly.p12", "-storepass", "secret");
    Gateway.trust(dir, "issuer.p12", "issuer", "certonly.p12");
    String[] services = {
      router("r", 1, "*", "").replaceAll("<keystore[^>]*>", ""),
      router("r", 1, "*", "").replace("gw.p12", "keyonly.p12"),
      router("r", 1, "*", "").replace("gw.p12", "certonly.p12"),
      router("r", 1, "*", "").replace("1500", "soon") };
    for (String s : services)
    {
      Files.writeString(dir.resolve("c.xml"), "<proxy><threads>2</threads>"
                        + "<service id='in' class='TCP'/>" + s + "</proxy>");
      assertEquals(3, Gateway.run(dir, null, "--user=0", "c.xml"), s);
    }
  }
}
