package async.channel.router;

import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;

import common.Base64;

import java.nio.ByteBuffer;

/**
 * The client end of the routing protocol, for a chain of gateways: connects through its sub
 * client and presents the routing token that the accepted connection presented. The channel is
 * given on only when the far service answers CONNECTED.
 */
public class AsyncRouterChannelClient extends AsyncSubChannelClient
{
  /** The additional info entry that holds the accepted connection's token, in Base64. */
  public static final String INFO_TOKEN = "routing.token";

  public AsyncConnectOp connect(Runnable completion, String address)
  {
    return new HandshakeConnectOp(completion, address, 8)
    {
      protected ByteBuffer request()
      {
        String token = additionalInfo().get(INFO_TOKEN);
        if (token == null)
          return null;
        byte[] bytes = Base64.decode(token);
        ByteBuffer request = ByteBuffer.allocate(8 + bytes.length);
        new RoutingProtocol.RequestHeader(bytes.length).write(request);
        request.put(bytes).flip();
        return request;
      }

      protected boolean answered(ByteBuffer answer)
      {
        try
        {
          return RoutingProtocol.Response.read(answer).getStatus()
            == RoutingProtocol.Status.CONNECTED;
        }
        catch (RoutingProtocol.RouteProtocolException e)
        {
          return false;
        }
      }
    };
  }
}
