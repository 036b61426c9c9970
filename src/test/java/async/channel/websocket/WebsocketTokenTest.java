/*
 * Checks the websocket routing-token reader and the handshake request and response. A token is
 * taken from the Base64 text payload of the first frame only once that frame is complete. A parsed
 * upgrade request yields a response carrying the accept value computed from the client key.
 */
package async.channel.websocket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class WebsocketTokenTest
{
  /**
   * Reads the length part first and goes on to the body only when that returns 0; any other code
   * is passed back unchanged, such as -5 while the frame is still incomplete.
   */
  static int read(Websocket.RoutingToken t, byte[] frame, int length)
  {
    ByteBuffer b = ByteBuffer.wrap(frame, 0, length);
    int e = t.readTokenLength(b);
    return e != 0 ? e : t.readTokenBody(b);
  }

  @Test
  void readsTokenFromFirstFrame()
  {
    byte[] token = new byte[200];
    token[7] = 42;
    byte[] text = Base64.getEncoder().encode(token);
    // A 200-byte token becomes 268 Base64 characters, more than 125, so the frame uses the 16-bit
    // extended length: 126 in the second byte and the length big-endian in the next two.
    byte[] frame = new byte[4 + text.length];
    // 0x81 is a final text frame; the mask bit in the next byte stays clear.
    frame[0] = (byte) 0x81;
    frame[1] = 126;
    frame[2] = (byte) (text.length >> 8);
    frame[3] = (byte) text.length;
    System.arraycopy(text, 0, frame, 4, text.length);
    Websocket.RoutingToken t = new Websocket.RoutingToken(13, false);
    assertEquals(-5, read(t, frame, 3));
    assertEquals(-5, read(t, frame, frame.length - 1));
    assertEquals(0, read(t, frame, frame.length));
    assertArrayEquals(token, t.getToken());
    // 0xC2 sets FIN and RSV1, the compression bit, on a binary frame, and 0x02 below is a binary
    // frame without FIN; each is refused with -1.
    frame[0] = (byte) 0xC2;
    assertEquals(-1, read(t, frame, frame.length), "compressed, not agreed");
    frame[0] = (byte) 0x02;
    assertEquals(-1, read(t, frame, frame.length), "fragment");
  }

  @Test
  void handshakeRequest() throws Exception
  {
    Websocket.HandshakeRequest r = new Websocket.HandshakeRequest();
    // Headers not yet ended by a blank line give -5, and a complete request lacking the Upgrade
    // header throws.
    assertEquals(-5, r.read(ByteBuffer.wrap("GET / HTTP/1.1\r\nUpgrade: websocket\r\n".getBytes())));
    assertThrows(WebsocketException.class, () -> r.read(ByteBuffer.wrap(
      "GET / HTTP/1.1\r\nSec-WebSocket-Key: k\r\n\r\n".getBytes())));
    // The expected accept value is the Base64 SHA-1 of this key joined with the fixed websocket
    // GUID, so it is known in advance.
    ByteBuffer b = ByteBuffer.wrap(("GET / HTTP/1.1\r\nUpgrade: websocket\r\nConnection: keep-alive, Upgrade\r\n"
      + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\nrest").getBytes());
    assertEquals(0, r.read(b));
    assertEquals(4, b.remaining(), "what follows is left");
    Websocket.HandshakeResponse response = new Websocket.HandshakeResponse(r, true);
    response.generateResponse();
    ByteBuffer out = ByteBuffer.allocate(response.getLength());
    response.writeResponse(out);
    String text = new String(out.array());
    assertEquals(false, response.getCompression(), "not offered");
    assertEquals(true, text.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n")
                 && !text.contains("Sec-WebSocket-Protocol"), text);
  }
}
