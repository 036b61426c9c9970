/*
 * Starts the gateway through Gateway.run, Gateway.jarp and Gateway.start and checks its exit
 * codes, its change of user and plain TCP forwarding. config builds one route from a TCP service
 * bound to the given port to a TCP client aimed at the backend port, with an optional extra
 * element spliced into the route. The tests then drive real sockets against a backend from
 * Gateway.upperCaseServer, which answers in upper case.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starting the gateway, and plain TCP routes.
 */
class TcpRouteTest
{
  @TempDir
  Path dir;

  /**
   * limit goes inside the route element, so an empty string gives a route with no limit and
   * "<maxConnections>2</maxConnections>" caps that route alone.
   */
  static String config(int port, int backend, String limit)
  {
    return "<proxy><threads>4</threads>"
      + "<service id='in' class='TCP'/><client id='out' class='TCP'/>"
      + "<route><service id='in'><binding>localhost:" + port + "</binding></service>"
      + "<client id='out'><address>localhost:" + backend + "</address></client>"
      + limit + "</route></proxy>";
  }

  @Test
  void versionUsageAndExitCodes() throws Exception
  {
    assertEquals(0, Gateway.run(dir, null, "--version"));
    assertTrue(Gateway.log(dir).contains("jarp v.1.13.101"));
    assertTrue(!Gateway.log(dir).contains("WARNING: Using"), "no JVM warning on Java 17");
    // Four plain arguments are more than the usage accepts, so the run should stop at the usage
    // message with code 1.
    assertEquals(1, Gateway.run(dir, null, "a", "b", "c", "d"));
    assertTrue(Gateway.log(dir).contains("Usage: jarp --user=userid"));
    assertEquals(1, Gateway.run(dir, null, "--user=0", "missing.xml"));
    Files.writeString(dir.resolve("bad.xml"), "<proxy>");
    assertEquals(2, Gateway.run(dir, null, "--user=0", "bad.xml"));
    // The XML parses, but threads appears twice, so the run is expected to fail with code 3 rather
    // than 2.
    Files.writeString(dir.resolve("two.xml"), "<p><threads>2</threads><threads>3</threads></p>");
    assertEquals(3, Gateway.run(dir, null, "--user=0", "two.xml"));
    // Renaming the service to 'nope' leaves the route naming a service 'in' that is never
    // declared, which must also give code 3.
    Files.writeString(dir.resolve("route.xml"), config(Gateway.freePort(), 1, "")
                      .replace("<service id='in'>", "<service id='nope'>"));
    assertEquals(3, Gateway.run(dir, null, "--user=0", "route.xml"));
    // The socket holds its port open while the gateway runs, so binding that port fails and the
    // run should exit with code 4.
    try (ServerSocket taken = new ServerSocket(0))
    {
      Files.writeString(dir.resolve("busy.xml"), config(taken.getLocalPort(), 1, ""));
      assertEquals(4, Gateway.run(dir, null, "--user=0", "busy.xml"));
    }
  }

  @Test
  void startChangesUserAndWritesStatus() throws Exception
  {
    // As root the gateway is asked to drop to uid 65534; otherwise it is asked for the current
    // uid, which any user can keep.
    boolean root = Gateway.uid().equals("0");
    Files.writeString(dir.resolve("config.xml"), config(Gateway.freePort(), 1, ""));
    Process p = Gateway.jarp(dir, "--user=" + (root ? "65534" : Gateway.uid()), "config.xml")
      .start();
    try
    {
      // Polls at most 100 times at 100 ms, about 10 seconds, for the log line, then checks the
      // status anyway.
      for (int i = 0; i < 100 && !Gateway.log(dir).contains("Changed the effective"); i++)
        Thread.sleep(100);
      assertEquals("Running\n", Files.readString(dir.resolve("status")));
      // The Uid line in the Linux /proc status file lists the real uid first, followed by a tab.
      String status = Files.readString(Path.of("/proc/" + p.pid() + "/status"));
      assertTrue(status.contains("Uid:\t" + (root ? "65534" : Gateway.uid()) + "\t"), status);
    }
    finally
    {
      // Runs even when an assertion fails, so the child process never outlives the test.
      p.destroyForcibly().waitFor();
    }
  }

  @Test
  void forwardsBothWaysWithinMaxConnections() throws Exception
  {
    int port = Gateway.freePort();
    try (ServerSocket backend = Gateway.upperCaseServer();
         Gateway g = Gateway.start(dir, config(port, backend.getLocalPort(),
                                               "<maxConnections>2</maxConnections>"), null);
         Socket a = new Socket("localhost", port);
         Socket b = new Socket("localhost", port);
         Socket c = new Socket("localhost", port))
    {
      assertEquals("ONE", Gateway.exchange(a, "one"));
      assertEquals("TWO", Gateway.exchange(b, "two"));
      // With two connections already open, c reaches the gateway but is not forwarded, so its
      // reply must not come within 700 ms.
      c.setSoTimeout(700);
      assertThrows(SocketTimeoutException.class, () -> Gateway.exchange(c, "three"));
      a.close();
      // Closing a frees a slot; the gateway then forwards the "three" that c sent earlier, and the
      // reply arrives.
      c.setSoTimeout(5000);
      assertEquals("THREE", Gateway.read(c.getInputStream(), 5));
      // With the backend closed, b half-closes, and the gateway is expected to close b's side as
      // well, so read gives -1.
      backend.close();
      b.shutdownOutput();
      assertEquals(-1, b.getInputStream().read(), "the far side closes too");
    }
  }
}
