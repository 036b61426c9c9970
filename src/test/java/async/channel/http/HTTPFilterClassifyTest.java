package async.channel.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class HTTPFilterClassifyTest
{
  static String classify(String bytes)
  {
    ByteBuffer b = ByteBuffer.wrap(bytes.getBytes());
    String kind = AsyncHTTPFilterChannelService.classify(b);
    assertEquals(0, b.position(), "nothing consumed");
    return kind;
  }

  @Test
  void sortsByFirstBytes()
  {
    assertEquals("http", classify("POST /x HTTP/1.1\r\nHost: a\r\n\r\nbody"));
    assertEquals("websocket", classify("GET / HTTP/1.1\r\nUPGRADE: WebSocket\r\n\r\n"));
    assertNull(classify("\u0001\u0000\u0000\u0000"));
    assertNull(classify("get / HTTP/1.1\r\n\r\n"));
    assertNull(classify("ABCDEFGHIJ"));
    assertThrows(BufferUnderflowException.class, () -> classify("GE"));
    assertThrows(BufferUnderflowException.class, () -> classify("GET / HTTP/1.1\r\nHost: a\r\n"));
  }
}
