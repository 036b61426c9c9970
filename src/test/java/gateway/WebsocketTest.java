/*
 * Drives the WEBSOCKET service and WEBSOCKET-CLIENT end to end with hand-built frames. The test
 * opens an upgrade through the gateway, sends a token as the first binary frame, and the
 * TOKEN-CLIENT picks the WEBSOCKET-CLIENT, which opens a new websocket to echoServer and relays
 * frames both ways. frame and readFrame write and parse frame headers, masking and the RSV1
 * compression bit; deflate and inflate handle per-message deflate payloads. A connection must be
 * opened with open before echo, and the token must be the first frame after the 101 response.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The WEBSOCKET service and the WEBSOCKET-CLIENT.
 */
class WebsocketTest
{
  @TempDir
  Path dir;

  /**
   * Reads one byte at a time up to the blank line ending the header block; if the stream ends
   * first, it returns whatever was read, which is "" when the peer closes at once.
   */
  static String head(InputStream in) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    while (!sb.toString().endsWith("\r\n\r\n"))
    {
      int c = in.read();
      if (c < 0)
        return sb.toString();
      sb.append((char) c);
    }
    return sb.toString();
  }

  static String accept(String request) throws Exception
  {
    // Takes the value of the Sec-WebSocket-Key header from the request, up to the carriage return.
    String key = request.replaceAll("(?s).*Sec-WebSocket-Key: ([^\r]*).*", "$1");
    // Appends the fixed handshake GUID, hashes with SHA-1 and Base64-encodes the digest, as a
    // websocket server computes Sec-WebSocket-Accept.
    return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
      .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
  }

  /** Frame bytes: FIN, RSV1 when compressed, masked when mask. */
  static byte[] frame(int opcode, byte[] payload, boolean compressed, boolean mask)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // 0x80 sets FIN, so every frame is a complete message; 0x40 is RSV1, which marks a compressed
    // payload.
    out.write(0x80 | (compressed ? 0x40 : 0) | opcode);
    int m = mask ? 0x80 : 0;
    // Short payloads carry their length in the second byte; longer ones put 126 there, then the
    // length in two bytes, high byte first, e.g. 300 gives 126, 0x01, 0x2C.
    if (payload.length < 126)
      out.write(m | payload.length);
    else
    {
      out.write(m | 126);
      out.write(payload.length >> 8);
      out.write(payload.length);
    }
    // A fixed masking key; each payload byte i is XORed with key[i % 4], and readFrame undoes it
    // the same way.
    byte[] key = { 1, 2, 3, 4 };
    if (mask)
      out.write(key, 0, 4);
    for (int i = 0; i < payload.length; i++)
      out.write(mask ? payload[i] ^ key[i % 4] : payload[i]);
    return out.toByteArray();
  }

  /** Reads a frame: its first byte, then the unmasked payload. */
  static byte[][] readFrame(InputStream in) throws IOException
  {
    int b0 = in.read(), b1 = in.read();
    int len = b1 & 0x7f;
    // Reverses frame's two-byte length form; the mask bit in b1 tells whether four key bytes come
    // before the payload.
    if (len == 126)
      len = (in.read() << 8) | in.read();
    byte[] key = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
    byte[] p = in.readNBytes(len);
    for (int i = 0; key != null && i < p.length; i++)
      p[i] ^= key[i % 4];
    // The first element holds only the first byte, so callers can read FIN, RSV1 and the opcode
    // from it.
    return new byte[][] { { (byte) b0 }, p };
  }

  static byte[] deflate(byte[] data)
  {
    // true selects raw deflate without the zlib header, as per-message deflate uses.
    Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    d.setInput(data);
    byte[] out = new byte[data.length + 64];
    // SYNC_FLUSH ends the output with the empty block 00 00 FF FF; the last four bytes are dropped
    // because per-message deflate leaves that tail off.
    int n = d.deflate(out, 0, out.length, Deflater.SYNC_FLUSH);
    return Arrays.copyOf(out, n - 4);
  }

  static byte[] inflate(byte[] data) throws Exception
  {
    Inflater i = new Inflater(true);
    // Puts the removed tail back: copyOf pads with two zeros and the last two bytes become 0xFF.
    // Output stops at 4096 bytes.
    byte[] in = Arrays.copyOf(data, data.length + 4);
    in[data.length + 2] = in[data.length + 3] = (byte) 0xff;
    i.setInput(in);
    byte[] out = new byte[4096];
    return Arrays.copyOf(out, i.inflate(out));
  }

  /** A websocket backend that agrees to what is offered and echoes each frame unmasked. */
  static ServerSocket echoServer() throws IOException
  {
    ServerSocket server = new ServerSocket(0);
    Thread t = new Thread(() -> {
      while (!server.isClosed())
      {
        try (Socket s = server.accept())
        {
          String req = head(s.getInputStream());
          // Echoes the client's Sec-WebSocket-Protocol and Sec-WebSocket-Extensions lines; when a
          // header is missing, the second alternative matches the whole request and $1 is empty,
          // so nothing is added.
          String reply = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
            + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept(req) + "\r\n"
            + req.replaceAll("(?s).*(Sec-WebSocket-Protocol: [^\r]*\r\n).*|(?s).*", "$1")
            + req.replaceAll("(?s).*(Sec-WebSocket-Extensions: [^\r]*\r\n).*|(?s).*", "$1");
          Gateway.write(s.getOutputStream(), reply + "\r\n");
          while (true)
          {
            byte[][] f = readFrame(s.getInputStream());
            // Masking 0x4f keeps RSV1 and the opcode; the reply goes unmasked, as a server's
            // frames do, with the same compression flag it arrived with.
            s.getOutputStream().write(frame(f[0][0] & 0x4f, f[1], (f[0][0] & 0x40) != 0, false));
          }
        }
        catch (Exception e)
        {
        }
      }
    });
    // As a daemon, the accept loop does not keep the JVM alive after the tests.
    t.setDaemon(true);
    t.start();
    return server;
  }

  /** Opens a websocket through the gateway and sends the token; gives the 101 response. */
  static String open(Socket s, byte[] token, boolean compress) throws Exception
  {
    // Offers two subprotocols; the gateway is expected to pick "chat", the first one.
    Gateway.write(s.getOutputStream(), "GET /ws HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
      + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
      + "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: chat, other\r\n"
      + (compress ? "Sec-WebSocket-Extensions: permessage-deflate\r\n" : "") + "\r\n");
    String response = head(s.getInputStream());
    if (token != null)
      s.getOutputStream().write(frame(2, compress ? deflate(token) : token, compress, true));
    return response;
  }

  /** Sends a text message and gives the echoed text. */
  static String echo(Socket s, String text, boolean compress) throws Exception
  {
    byte[] p = compress ? deflate(text.getBytes()) : text.getBytes();
    s.getOutputStream().write(frame(1, p, compress, true));
    byte[][] f = readFrame(s.getInputStream());
    // Inflates only when the reply sets RSV1, so compressed and plain echoes both come back as
    // text.
    return new String((f[0][0] & 0x40) != 0 ? inflate(f[1]) : f[1]);
  }

  static String config(int port, String compression, String permitted)
  {
    // Reuses RouterTest.router by changing its class to WEBSOCKET, turning the localhost:0 binding
    // into the real port and putting websocketTimeout before timeout; compression fills router's
    // extra-element slot.
    return "<proxy><threads>4</threads><service id='in' class='TCP'/>"
      + RouterTest.router("ws", 0, permitted, compression).replace("class='ROUTE'", "class='WEBSOCKET'")
        .replace("localhost:0", "localhost:" + port).replace("<timeout>", "<websocketTimeout>1000"
        + "</websocketTimeout><timeout>")
      + "<client id='out' class='TCP'/><client id='wsc' class='WEBSOCKET-CLIENT'><subClient id='out'/>"
      + "</client><client id='tok' class='TOKEN-CLIENT'><availableClient id='wsc' type='ws'/></client>"
      + RouterTest.route("ws", "tok", "<fallback>wsc</fallback>") + "</proxy>";
  }

  @Test
  void websocketRoutes() throws Exception
  {
    Tokens t = new Tokens(dir);
    int port = Gateway.freePort();
    try (ServerSocket backend = echoServer();
         Gateway g = Gateway.start(dir, config(port, "", "*"), null))
    {
      String to = "localhost:" + backend.getLocalPort();
      for (boolean compress : new boolean[] { true, false })
      {
        try (Socket s = new Socket("localhost", port))
        {
          // A compressed run appends ":ws", which the TOKEN-CLIENT maps to the typed client wsc;
          // the plain run has no type and uses the fallback, also wsc.
          String r = open(s, t.token(compress ? to + ":ws" : to), compress);
          assertTrue(r.startsWith("HTTP/1.1 101"), r);
          // The expected accept value is fixed, since open always sends the same
          // Sec-WebSocket-Key.
          assertTrue(r.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"), r);
          assertTrue(r.contains("Sec-WebSocket-Protocol: chat\r\n"), r);
          assertEquals(compress, r.contains("permessage-deflate"), r);
          assertEquals("first", echo(s, "first", compress));
          assertEquals("second", echo(s, "second", compress));
        }
      }
      // Refused: not an upgrade, no handshake in time, a bad token
      String[] requests = { "GET / HTTP/1.1\r\nHost: x\r\n\r\n", "GET / HTTP/1.1\r\n" };
      for (String request : requests)
      {
        try (Socket s = new Socket("localhost", port))
        {
          Gateway.write(s.getOutputStream(), request);
          assertEquals(-1, s.getInputStream().read());
        }
      }
      // An unsupported version: no 101, and closed before any token is read
      try (Socket s = new Socket("localhost", port))
      {
        s.setSoTimeout(1000);
        Gateway.write(s.getOutputStream(), "GET /ws HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
          + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 8\r\n\r\n");
        // The one-second timeout would throw if the gateway held the socket open; "" means it
        // closed without answering.
        assertEquals("", head(s.getInputStream()));
      }
      try (Socket s = new Socket("localhost", port))
      {
        // The handshake succeeds before the token is read, so the rogue signature is refused only
        // after the 101, by closing.
        assertTrue(open(s, t.token("rogue", to, 0), false).startsWith("HTTP/1.1 101"));
        assertEquals(-1, s.getInputStream().read());
      }
    }
  }

  @Test
  void compressionOff() throws Exception
  {
    Tokens t = new Tokens(dir);
    int port = Gateway.freePort();
    try (ServerSocket backend = echoServer();
         Gateway g = Gateway.start(dir, config(port, "<websocketCompression>off</websocketCompression>", "*"), null);
         Socket s = new Socket("localhost", port))
    {
      // Compression is offered, but with websocketCompression off the 101 must not accept it, so
      // the token and the message then go uncompressed.
      String r = open(s, null, true);
      assertTrue(r.startsWith("HTTP/1.1 101") && !r.contains("permessage-deflate"), r);
      s.getOutputStream().write(frame(2, t.token("localhost:" + backend.getLocalPort()), false, true));
      assertEquals("plain", echo(s, "plain", false));
    }
  }
}
