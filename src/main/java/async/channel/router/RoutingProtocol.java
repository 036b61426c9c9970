/*
 * Defines the wire format for routing requests and answers, and how each part is read and written.
 * A reader calls RequestHeader.read first, which checks the version and the token length, then
 * RequestToken.read with that length. A replier builds a Response and writes it, and the client
 * side parses it with Response.read. Every read and write sets the caller's buffer to
 * little-endian order, and that order stays set on the buffer. Malformed input throws
 * RouteProtocolException carrying ERROR, while too few bytes throw BufferUnderflowException so the
 * caller can wait for more.
 */
package async.channel.router;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import proxy.TokenMapping;

/**
 * The routing protocol. All integers are 32 bits, little-endian.
 * <pre>
 * request:  version (1) | token length (n) | n bytes of routing token
 * response: version (1) | status (0 CONNECTED, 1 INVALID_TOKEN, 2 ERROR)
 * </pre>
 * The request header and the response are 8 bytes each. After a CONNECTED response the
 * connection carries the bytes of the destination that the token names, both ways; after any
 * other the gateway closes it.
 */
public class RoutingProtocol
{
  public static final int VERSION = 1;
  /** Tokens longer than this are refused. */
  public static final int MAX_TOKEN_LENGTH = 1024 * 1024;

  public enum Status
  {
    CONNECTED, INVALID_TOKEN, ERROR;

    /**
     * Maps a wire code to a status by ordinal, so the enum's declared order is the wire encoding:
     * 0 gives CONNECTED and 2 gives ERROR, while 3 or any negative code throws.
     */
    public static Status valueOf(int code) throws RouteProtocolException
    {
      if (code < 0 || code >= values().length)
        throw new RouteProtocolException("Unknown status " + code, ERROR);
      return values()[code];
    }
  }

  public static class RouteProtocolException extends Exception
  {
    private final Status status;

    public RouteProtocolException(String message, Status status)
    {
      super(message);
      this.status = status;
    }

    public Status getStatus()
    {
      return status;
    }
  }

  private static int readVersion(ByteBuffer buffer) throws RouteProtocolException
  {
    // Requires the whole 8-byte header, not just the 4-byte version, so a partial header throws
    // underflow before anything is consumed and can be retried once more bytes arrive.
    if (buffer.remaining() < 8)
      throw new BufferUnderflowException();
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    int version = buffer.getInt();
    if (version != VERSION)
      throw new RouteProtocolException("Unknown protocol version " + version, Status.ERROR);
    return version;
  }

  public static class RequestHeader
  {
    private int length;

    public RequestHeader()
    {
    }

    public RequestHeader(int length)
    {
      this.length = length;
    }

    public void read(ByteBuffer buffer) throws RouteProtocolException
    {
      readVersion(buffer);
      length = buffer.getInt();
      // Zero and negative lengths are refused, as are lengths above 1 MiB: a length of 1048577
      // throws, and 1048576 passes.
      if (length <= 0 || length > MAX_TOKEN_LENGTH)
        throw new RouteProtocolException("Invalid token length " + length, Status.ERROR);
    }

    public void write(ByteBuffer buffer)
    {
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putInt(VERSION).putInt(length);
    }

    public int length()
    {
      return length;
    }
  }

  public static class RequestToken
  {
    private byte[] token;

    public RequestToken()
    {
    }

    public RequestToken(byte[] token)
    {
      this.token = token;
    }

    public void read(int length, ByteBuffer buffer) throws RouteProtocolException
    {
      // On underflow the buffer is left untouched, so the caller can retry once more bytes arrive.
      if (buffer.remaining() < length)
        throw new BufferUnderflowException();
      token = new byte[length];
      buffer.get(token);
    }

    public byte[] token()
    {
      return token;
    }

    public String getTokenDigest()
    {
      return TokenMapping.getTokenDigest(token);
    }
  }

  public static class Response
  {
    private Status status;

    public Response(Status status)
    {
      this.status = status;
    }

    public void write(ByteBuffer buffer) throws RouteProtocolException
    {
      // Unlike the readers, a buffer that is too small is reported as a protocol error rather than
      // as underflow.
      if (buffer.remaining() < 8)
        throw new RouteProtocolException("No room for the response", Status.ERROR);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      // The status goes out as its ordinal, which Status.valueOf turns back into the status.
      buffer.putInt(VERSION).putInt(status.ordinal());
    }

    public static Response read(ByteBuffer buffer) throws RouteProtocolException
    {
      readVersion(buffer);
      return new Response(Status.valueOf(buffer.getInt()));
    }

    public Status getStatus()
    {
      return status;
    }
  }
}
