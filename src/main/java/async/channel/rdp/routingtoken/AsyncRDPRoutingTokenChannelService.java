package async.channel.rdp.routingtoken;

import async.channel.AsyncChannel;
import async.channel.router.AsyncRouterChannelService;
import async.channel.router.RoutingProtocol;

import common.Base64;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A router for remote-desktop clients. The routing token is in the cookie line
 * "Cookie: msts=&lt;token in Base64&gt;\r\n" of the client's first packet, an X.224 connection
 * request in a TPKT header:
 * <pre>
 * TPKT:  version 3 | 0 | packet length (16 bits, big-endian)
 * X.224: length indicator | 0xE0 | dst-ref (2) | src-ref (2) | class | cookie ...
 * </pre>
 * No routing-protocol response is sent: the whole connection request goes on unchanged to
 * the destination, followed by the rest of the stream.
 */
public class AsyncRDPRoutingTokenChannelService extends AsyncRouterChannelService
{
  private static final Logger log =
    Logger.getLogger(AsyncRDPRoutingTokenChannelService.class.getName());
  private static final int TPKT_HEADER = 4;
  private static final int X224_HEADER = 7;
  private static final byte X224_CONNECTION_REQUEST = (byte) 0xE0;
  private static final String COOKIE = "Cookie: msts=";

  public AsyncRDPRoutingTokenChannelService(Runnable completion)
  {
    super(completion);
  }

  protected class ReadRDPRoutingTokenOp extends ReadRoutingTokenOp
  {
    private byte[] token;

    public ReadRDPRoutingTokenOp(AsyncChannel channel)
    {
      super(channel);
    }

    protected void readHeader(ByteBuffer buffer) throws RoutingProtocol.RouteProtocolException
    {
      if (buffer.remaining() < TPKT_HEADER)
        throw new BufferUnderflowException();
      int length = ((buffer.get(2) & 0xff) << 8) | (buffer.get(3) & 0xff);
      if (buffer.get(0) != 3 || length < TPKT_HEADER + X224_HEADER)
        throw new RoutingProtocol.RouteProtocolException("Not a TPKT packet",
                                                         RoutingProtocol.Status.ERROR);
      if (buffer.remaining() < length)
        throw new BufferUnderflowException();
      if (buffer.get(TPKT_HEADER + 1) != X224_CONNECTION_REQUEST)
        throw new RoutingProtocol.RouteProtocolException("Not an X.224 connection request",
                                                         RoutingProtocol.Status.ERROR);
      String data = new String(buffer.array(), buffer.arrayOffset() + TPKT_HEADER + X224_HEADER,
                               length - TPKT_HEADER - X224_HEADER, StandardCharsets.ISO_8859_1);
      int start = data.indexOf(COOKIE);
      int end = data.indexOf("\r\n", start + 1);
      if (start < 0 || end < 0)
        throw new RoutingProtocol.RouteProtocolException("No routing token cookie",
                                                         RoutingProtocol.Status.INVALID_TOKEN);
      try
      {
        token = Base64.decode(data.substring(start + COOKIE.length(), end));
      }
      catch (IllegalArgumentException e)
      {
        throw new RoutingProtocol.RouteProtocolException("Routing token is not Base64",
                                                         RoutingProtocol.Status.INVALID_TOKEN);
      }
      requestHeader = new RoutingProtocol.RequestHeader(token.length);
    }

    protected void readToken(ByteBuffer buffer)
    {
      requestToken = new RoutingProtocol.RequestToken(token);
      // Nothing is consumed: the whole connection request goes on to the destination
      buffer.position(0);
    }
  }

  protected boolean subChannelAccepted(AsyncChannel subChannel)
  {
    final ReadRDPRoutingTokenOp op = new ReadRDPRoutingTokenOp(subChannel);
    op.completion(new Runnable()
    {
      public void run()
      {
        onRoutingTokenReadComplete(op);
      }
    });
    op.start();
    return true;
  }

  protected void sendProtocolResponse(AsyncChannel channel, RoutingProtocol.Status status,
                                      Runnable next)
  {
    log.log(Level.FINE, "No RP response for RDP {0}", channel);
    executor().execute(next);
  }

  public String toString()
  {
    return subService + " <- RDPToken";
  }
}
