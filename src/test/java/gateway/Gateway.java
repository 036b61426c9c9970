/*
 * Launches the JARP gateway as a separate JVM in a working folder, waits until it runs and kills
 * it on close. It also supplies what the gateway tests drive it with: free ports, an upper-casing
 * TCP backend, blocking socket read and exchange helpers, and PKCS12 keystores made with keytool.
 * java builds the command line that both the gateway launch and the status client share. jarp adds
 * the status-file property and places -D options before the main class and all other arguments
 * after it.
 */
package gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the gateway as the README starts it, in a process of its own, and the servers it is
 * tried against.
 */
public class Gateway implements AutoCloseable
{
  /**
   * Build output folder; the classes, the lib jars and the native libraries are all taken from it.
   */
  static final Path TARGET = Paths.get("target").toAbsolutePath();

  final Path dir;
  final Process process;

  private Gateway(Path dir, Process process)
  {
    this.dir = dir;
    this.process = process;
  }

  static List<String> java(String mainClass)
  {
    // The classpath is joined with ':', the separator on Unix systems.
    return new ArrayList<String>(Arrays.asList(
      Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
      "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
      "-Djava.library.path=" + TARGET.resolve("native"),
      "-cp", TARGET.resolve("classes") + ":" + TARGET.resolve("lib") + "/*", mainClass));
  }

  static String uid()
  {
    // Numeric user ID of this process, read through a JDK-specific class; start passes it to the
    // gateway as --user.
    return Long.toString(new com.sun.security.auth.module.UnixSystem().getUid());
  }

  static ProcessBuilder jarp(Path dir, String... args)
  {
    List<String> cmd = java("JARP");
    // Index 1 sits right after the java binary, so properties land before the main class and other
    // arguments after it; run(dir, null, "-Dx=1", "a") gives java -Dx=1
    // -Dcom.sun.jarp.statusfile=… … JARP a.
    cmd.add(1, "-Dcom.sun.jarp.statusfile=" + dir.resolve("status"));
    for (String a : args)
      cmd.add(a.startsWith("-D") ? 1 : cmd.size(), a);
    // Standard output and error are merged into gateway.log in the folder, which log and start
    // read.
    return new ProcessBuilder(cmd).directory(dir.toFile())
      .redirectErrorStream(true).redirectOutput(dir.resolve("gateway.log").toFile());
  }

  /** Runs JARP to its end and gives its exit code. */
  static int run(Path dir, String input, String... args) throws Exception
  {
    Process p = jarp(dir, args).start();
    if (input != null)
    {
      p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
      p.getOutputStream().flush();
    }
    // After a minute the process is killed and the test fails, so a hung gateway cannot stall the
    // run.
    if (!p.waitFor(60, TimeUnit.SECONDS))
    {
      p.destroyForcibly();
      throw new AssertionError("still running");
    }
    return p.exitValue();
  }

  static String log(Path dir) throws IOException
  {
    return new String(Files.readAllBytes(dir.resolve("gateway.log")), StandardCharsets.UTF_8);
  }

  /** Starts JARP on config.xml in the folder and waits until it runs. */
  static Gateway start(Path dir, String config, String input, String... options)
    throws Exception
  {
    Files.write(dir.resolve("config.xml"), config.getBytes(StandardCharsets.UTF_8));
    List<String> args = new ArrayList<String>();
    args.add("--user=" + uid());
    args.addAll(Arrays.asList(options));
    args.add("config.xml");
    Process p = jarp(dir, args.toArray(new String[0])).start();
    if (input != null)
      write(p.getOutputStream(), input);
    Gateway g = new Gateway(dir, p);
    // Polls up to 300 times at 100 ms, about 30 s. The gateway counts as running once the status
    // file exists and the log reports the user ID change; a process that has ended fails at once
    // with its log.
    for (int i = 0; i < 300; i++)
    {
      if (Files.exists(dir.resolve("status")) && log(dir).contains("Changed the effective user ID"))
        return g;
      if (!p.isAlive())
        throw new AssertionError("gateway ended: " + log(dir));
      Thread.sleep(100);
    }
    g.close();
    throw new AssertionError("gateway did not start: " + log(dir));
  }

  public void close()
  {
    process.destroyForcibly();
    try
    {
      process.waitFor();
    }
    catch (InterruptedException e)
    {
    }
  }

  static int freePort() throws IOException
  {
    // Binding to port 0 lets the system pick a free port; the socket is closed again and the
    // number is returned for the gateway to bind.
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  /** A backend that answers every chunk it reads in upper case. */
  static ServerSocket upperCaseServer() throws IOException
  {
    final ServerSocket server = new ServerSocket(0);
    Thread t = new Thread(() -> {
      // Each accepted connection gets its own thread; the accept loop ends when the caller closes
      // the server, making accept throw and the closed check stop the loop.
      while (!server.isClosed())
      {
        try
        {
          final Socket s = server.accept();
          new Thread(() -> {
            try (Socket c = s)
            {
              byte[] b = new byte[65536];
              int n;
              // ISO-8859-1 maps each byte to one char and back, so for ASCII input the reply is
              // exactly as long as what was read.
              while ((n = c.getInputStream().read(b)) > 0)
                c.getOutputStream().write(new String(b, 0, n, StandardCharsets.ISO_8859_1)
                                          .toUpperCase().getBytes(StandardCharsets.ISO_8859_1));
            }
            catch (IOException e)
            {
            }
          }).start();
        }
        catch (IOException e)
        {
        }
      }
    });
    t.setDaemon(true);
    t.start();
    return server;
  }

  static String exchange(Socket s, String text) throws IOException
  {
    s.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
    // Expects exactly as many bytes back as were sent, which fits the upper-casing and echo
    // backends.
    return read(s.getInputStream(), text.length());
  }

  static String read(InputStream in, int length) throws IOException
  {
    byte[] b = new byte[length];
    int got = 0;
    while (got < length)
    {
      int n = in.read(b, got, length - got);
      // At end of stream it returns what it has, so a short answer shows up as a mismatch rather
      // than a hang.
      if (n < 0)
        break;
      got += n;
    }
    return new String(b, 0, got, StandardCharsets.ISO_8859_1);
  }

  static void keytool(Path dir, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    byte[] out = p.getInputStream().readAllBytes();
    // All output is read before waiting, so the tool cannot block on a full pipe; a non-zero exit
    // fails with that output.
    if (p.waitFor() != 0)
      throw new AssertionError(new String(out));
  }

  /** A PKCS12 keystore with an RSA key pair under the alias, password "secret". */
  static void keyPair(Path dir, String store, String alias, String dn) throws Exception
  {
    keytool(dir, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", alias,
            "-dname", dn, "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
            "-keystore", store, "-storetype", "PKCS12", "-storepass", "secret");
  }

  /** Copies the certificate of the alias in one store into another as trusted. */
  static void trust(Path dir, String from, String alias, String to) throws Exception
  {
    keytool(dir, "-exportcert", "-alias", alias, "-keystore", from, "-storepass", "secret",
            "-file", alias + ".cer");
    keytool(dir, "-importcert", "-noprompt", "-alias", alias, "-file", alias + ".cer",
            "-keystore", to, "-storetype", "PKCS12", "-storepass", "secret");
  }

  static void write(OutputStream out, String text) throws IOException
  {
    out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }
}
