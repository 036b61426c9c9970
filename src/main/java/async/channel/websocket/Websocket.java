package async.channel.websocket;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The parts of RFC 6455 (version 13) that the gateway reads and writes: the opening handshake,
 * and the first message of a connection, which holds the routing token.
 */
public class Websocket
{
  public static final int VERSION = 13;
  public static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
  public static final String DEFLATE = "permessage-deflate";
  /** The extension the gateway agrees and asks for: each message compressed on its own. */
  public static final String DEFLATE_RESPONSE = DEFLATE + "; client_no_context_takeover";
  /** Returned while more bytes are needed. */
  public static final int NEED_MORE = -5;

  /**
   * The accept key for a Sec-WebSocket-Key.
   */
  public static String acceptKey(String key)
  {
    try
    {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      byte[] digest = sha1.digest((key.trim() + GUID).getBytes(StandardCharsets.US_ASCII));
      return Base64.getEncoder().encodeToString(digest);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Reads an HTTP head up to its blank line: the start line, then the headers under their
   * lower-case names. Returns null while the blank line has not arrived.
   */
  static Map<String, String> readHead(ByteBuffer buffer)
  {
    int start = buffer.position();
    int end = -1;
    for (int i = start; i + 3 < buffer.limit(); i++)
    {
      if (buffer.get(i) == '\r' && buffer.get(i + 1) == '\n'
          && buffer.get(i + 2) == '\r' && buffer.get(i + 3) == '\n')
      {
        end = i;
        break;
      }
    }
    if (end < 0)
      return null;
    byte[] head = new byte[end - start];
    buffer.get(head);
    buffer.position(end + 4);
    String[] lines = new String(head, StandardCharsets.ISO_8859_1).split("\r\n");
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("", lines[0]);
    for (int i = 1; i < lines.length; i++)
    {
      int colon = lines[i].indexOf(':');
      if (colon > 0)
        headers.put(lines[i].substring(0, colon).trim().toLowerCase(),
                    lines[i].substring(colon + 1).trim());
    }
    return headers;
  }

  private static boolean contains(String header, String word)
  {
    return header != null && header.toLowerCase().contains(word);
  }

  /**
   * A client's opening handshake.
   */
  public static class HandshakeRequest
  {
    private int version;
    private String key;
    private String protocol;
    private boolean compressionOffered;

    /**
     * @return 0 once the request is read, NEED_MORE while it is incomplete
     * @throws WebsocketException for a request that is not a websocket upgrade
     */
    public int read(ByteBuffer buffer) throws WebsocketException
    {
      Map<String, String> h = readHead(buffer);
      if (h == null)
        return NEED_MORE;
      if (!h.get("").startsWith("GET ") || !contains(h.get("upgrade"), "websocket")
          || !contains(h.get("connection"), "upgrade") || h.get("sec-websocket-key") == null)
        throw new WebsocketException("Not a websocket upgrade: " + h.get(""));
      key = h.get("sec-websocket-key");
      try
      {
        version = Integer.parseInt(h.get("sec-websocket-version"));
      }
      catch (NumberFormatException e)
      {
        throw new WebsocketException("Invalid websocket version");
      }
      String offered = h.get("sec-websocket-protocol");
      if (offered != null)
        protocol = offered.split(",")[0].trim();
      compressionOffered = contains(h.get("sec-websocket-extensions"), DEFLATE);
      return 0;
    }

    public int getVersion()
    {
      return version;
    }

    public String getProtocol()
    {
      return protocol;
    }

    public String getKey()
    {
      return key;
    }

    public boolean isCompressionOffered()
    {
      return compressionOffered;
    }
  }

  /**
   * The gateway's answer to a handshake request.
   */
  public static class HandshakeResponse
  {
    private final HandshakeRequest request;
    private final boolean compression;
    private byte[] response;

    /**
     * @param compression whether the gateway may agree to compression
     */
    public HandshakeResponse(HandshakeRequest request, boolean compression)
    {
      this.request = request;
      this.compression = compression && request != null && request.isCompressionOffered();
    }

    public void generateResponse() throws WebsocketException
    {
      if (request.getVersion() != VERSION)
        throw new WebsocketException("Unsupported websocket version " + request.getVersion());
      StringBuilder sb = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\n");
      sb.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
      sb.append("Sec-WebSocket-Accept: ").append(acceptKey(request.getKey())).append("\r\n");
      if (request.getProtocol() != null)
        sb.append("Sec-WebSocket-Protocol: ").append(request.getProtocol()).append("\r\n");
      if (compression)
        sb.append("Sec-WebSocket-Extensions: ").append(DEFLATE_RESPONSE).append("\r\n");
      response = sb.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    public void error(int status)
    {
      response = "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n"
        .getBytes(StandardCharsets.US_ASCII);
    }

    public boolean getCompression()
    {
      return compression;
    }

    public int getLength()
    {
      return response.length;
    }

    public void writeResponse(ByteBuffer buffer) throws WebsocketException
    {
      if (buffer.remaining() < response.length)
        throw new WebsocketException("No room for the handshake response");
      buffer.put(response);
    }
  }

  /**
   * The first message of a connection, a single frame whose payload is the routing token: raw
   * in a binary frame, Base64 in a text frame, deflated when the frame says so.
   */
  public static class RoutingToken
  {
    private final boolean compression;
    private boolean compressed;
    private boolean text;
    private byte[] mask;
    private int length;
    private byte[] token;

    /**
     * @param version the websocket version, 13: its frames are the only ones read
     */
    public RoutingToken(int version, boolean compression)
    {
      this.compression = compression;
    }

    /**
     * Reads the frame header.
     *
     * @return 0 when read, NEED_MORE when incomplete, -1 for a frame that cannot hold a token
     */
    public int readTokenLength(ByteBuffer buffer)
    {
      if (buffer.remaining() < 2)
        return NEED_MORE;
      int b0 = buffer.get() & 0xff;
      int b1 = buffer.get() & 0xff;
      int opcode = b0 & 0x0f;
      compressed = (b0 & 0x40) != 0;
      text = opcode == 1;
      if ((b0 & 0x80) == 0 || (opcode != 1 && opcode != 2) || (compressed && !compression))
        return -1;
      long len = b1 & 0x7f;
      int extra = len == 126 ? 2 : len == 127 ? 8 : 0;
      if (buffer.remaining() < extra + ((b1 & 0x80) != 0 ? 4 : 0))
        return NEED_MORE;
      if (extra > 0)
      {
        len = 0;
        for (int i = 0; i < extra; i++)
          len = (len << 8) | (buffer.get() & 0xff);
      }
      if (len > Integer.MAX_VALUE)
        return -1;
      length = (int) len;
      if ((b1 & 0x80) != 0)
      {
        mask = new byte[4];
        buffer.get(mask);
      }
      return 0;
    }

    public int getTokenBodyLength()
    {
      return length;
    }

    /**
     * Reads the payload that follows the header.
     *
     * @return 0 when read, NEED_MORE when incomplete, -1 when it cannot be decoded
     */
    public int readTokenBody(ByteBuffer buffer)
    {
      if (buffer.remaining() < length)
        return NEED_MORE;
      byte[] payload = new byte[length];
      buffer.get(payload);
      for (int i = 0; mask != null && i < payload.length; i++)
        payload[i] ^= mask[i % 4];
      try
      {
        if (compressed)
          payload = inflate(payload);
        token = text ? Base64.getMimeDecoder().decode(payload) : payload;
      }
      catch (Exception e)
      {
        return -1;
      }
      return 0;
    }

    private static byte[] inflate(byte[] data) throws DataFormatException
    {
      Inflater inflater = new Inflater(true);
      inflater.setInput(ByteBuffer.allocate(data.length + 4)
                        .put(data).put(new byte[]{0, 0, (byte) 0xff, (byte) 0xff}).array());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = inflater.inflate(chunk)) > 0)
        out.write(chunk, 0, n);
      inflater.end();
      return out.toByteArray();
    }

    public byte[] getToken()
    {
      return token;
    }
  }
}
