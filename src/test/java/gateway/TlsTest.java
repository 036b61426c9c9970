/*
 * Checks TLS in the gateway: an SSL service, an SSLFilter service that takes both TLS and plain
 * clients, an SSL client toward a TLS backend, and the ways a keystore password can be supplied.
 * Gateway.keyPair writes gw.p12; context loads it as both key store and trust store, so the test
 * sockets and the TLS backend trust exactly the gateway's own certificate. Passwords come from
 * stdin for --promptForPasswords and --defaultPassword, or from the keystore element's password
 * attribute.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Keystores, the SSL and SSLFilter services, the SSL client and the password options.
 */
class TlsTest
{
  @TempDir
  Path dir;

  static SSLContext context(Path store) throws Exception
  {
    // Loads the store with "secret", the same password used for the key below and for the
    // gateway's keystore in these tests.
    KeyStore ks = KeyStore.getInstance(new File(store.toString()), "secret".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, "secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    // The trust manager uses the same store, so a peer is trusted only if it presents the
    // certificate created in gw.p12.
    tmf.init(ks);
    SSLContext c = SSLContext.getInstance("TLS");
    c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return c;
  }

  /** A TLS backend that answers in upper case. */
  static ServerSocket tlsServer(SSLContext c) throws Exception
  {
    // Port 0 lets the system choose a free port; callers read it with getLocalPort.
    final SSLServerSocket server = (SSLServerSocket) c.getServerSocketFactory().createServerSocket(0);
    // Serves a single connection: one read of at most 100 bytes, the reply, then a read that keeps
    // the socket open until the peer closes. Errors end the thread silently.
    new Thread(() -> {
      try (Socket s = server.accept())
      {
        byte[] b = new byte[100];
        int n = s.getInputStream().read(b);
        s.getOutputStream().write(new String(b, 0, n).toUpperCase().getBytes());
        s.getInputStream().read();
      }
      catch (Exception e)
      {
      }
    }).start();
    return server;
  }

  @Test
  void tlsServicesAndClient() throws Exception
  {
    Gateway.keyPair(dir, "gw.p12", "gw", "CN=localhost");
    SSLContext tls = context(dir.resolve("gw.p12"));
    int ssl = Gateway.freePort(), filter = Gateway.freePort(), plain = Gateway.freePort();
    try (ServerSocket backend = Gateway.upperCaseServer();
         ServerSocket tlsBackend = tlsServer(tls))
    {
      // Three routes: TLS on t1 to the plain backend, SSLFilter on t2 to the plain backend, and
      // plain TCP on t3 to the TLS backend through the SSL client wrapping the TCP client 'out'.
      String config = "<proxy><threads>4</threads><keystore file='gw.p12'/>"
        + "<service id='t1' class='TCP'/><service id='t2' class='TCP'/><service id='t3' class='TCP'/>"
        + "<service id='ssl' class='SSL'><subService id='t1'><binding>localhost:" + ssl
        + "</binding></subService></service><service id='filter' class='SSLFilter'>"
        + "<subService id='t2'><binding>localhost:" + filter + "</binding></subService></service>"
        + "<client id='out' class='TCP'/><client id='tls' class='SSL'><subClient id='out'/></client>"
        + "<route><service id='ssl'/><client id='out'><address>localhost:" + backend.getLocalPort()
        + "</address></client></route><route><service id='filter'/><client id='out'><address>localhost:"
        + backend.getLocalPort() + "</address></client></route><route><service id='t3'><binding>localhost:"
        + plain + "</binding></service><client id='tls'><address>localhost:" + tlsBackend.getLocalPort()
        + "</address></client></route></proxy>";
      // --promptForPasswords makes the gateway ask for the keystore password, and "secret\n" is
      // the answer written to its input.
      try (Gateway g = Gateway.start(dir, config, "secret\n", "--promptForPasswords");
           Socket a = tls.getSocketFactory().createSocket("localhost", ssl);
           Socket b = tls.getSocketFactory().createSocket("localhost", filter);
           Socket c = new Socket("localhost", filter);
           Socket d = new Socket("localhost", plain))
      {
        assertTrue(Gateway.log(dir).contains("Password for keystore gw.p12"));
        assertEquals("OVER TLS", Gateway.exchange(a, "over tls"));
        assertEquals("FILTERED TLS", Gateway.exchange(b, "filtered tls"));
        // c is a plain socket on the filter port, so the SSLFilter service must also pass non-TLS
        // traffic.
        assertEquals("FILTERED PLAIN", Gateway.exchange(c, "filtered plain"));
        assertEquals("TO TLS", Gateway.exchange(d, "to tls"));
      }
    }
  }

  @Test
  void keystorePasswords() throws Exception
  {
    Gateway.keyPair(dir, "gw.p12", "gw", "CN=localhost");
    String config = "<proxy><threads>2</threads><keystore file='gw.p12'/>"
      + "<service id='t' class='TCP'/></proxy>";
    Files.writeString(dir.resolve("config.xml"), config);
    // A wrong default password read from input, and no password at all on the next line, both end
    // in configuration error 3.
    assertEquals(3, Gateway.run(dir, "wrong\n", "--user=0", "--defaultPassword", "config.xml"));
    assertEquals(3, Gateway.run(dir, null, "--user=0", "config.xml"), "no password");
    Files.writeString(dir.resolve("c2.xml"), config.replace("'gw.p12'", "'gw.p12' password='bad'"));
    assertEquals(3, Gateway.run(dir, null, "--user=0", "c2.xml"));
    // The same keystore starts with the right password, given either on input or as the attribute;
    // close stops each gateway again.
    Gateway.start(dir, config, "secret\n", "--defaultPassword").close();
    Gateway.start(dir, config.replace("'gw.p12'", "'gw.p12' password='secret'"), null).close();
  }
}
