package async.channel.router;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import common.Base64;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * The client end of the routing protocol, for a chain of gateways: connects through its sub
 * client and presents the routing token that the accepted connection presented. The channel is
 * given on only when the far service answers CONNECTED.
 */
public class AsyncRouterChannelClient extends AsyncSubChannelClient
{
  private static final Logger log = Logger.getLogger(AsyncRouterChannelClient.class.getName());
  /** The additional info entry that holds the accepted connection's token, in Base64. */
  public static final String INFO_TOKEN = "routing.token";
  private static final long RESPONSE_TIMEOUT = 30000;

  private AsyncDispatcher dispatcher;

  public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    super.initialize(element, idMap);
    dispatcher = (AsyncDispatcher) idMap.get("_dispatcher");
  }

  public AsyncConnectOp connect(Runnable completion, final String address)
  {
    return new AsyncConnectOp(completion)
    {
      private AsyncChannel channel;

      public void start()
      {
        String token = additionalInfo().get(INFO_TOKEN);
        final AsyncConnectOp sub = token == null ? null : connectSubClient(this, address);
        if (sub == null)
        {
          log.log(Level.WARNING, "No routing token to present to {0}", address);
          complete(-1);
          return;
        }
        final byte[] bytes = Base64.decode(token);
        sub.completion(new Runnable()
        {
          public void run()
          {
            if (sub.status() < 0)
            {
              complete(sub.status());
              return;
            }
            channel = sub.result();
            sendRequest(bytes);
          }
        });
        sub.start();
      }

      private void sendRequest(byte[] token)
      {
        ByteBuffer request = ByteBuffer.allocate(8 + token.length);
        new RoutingProtocol.RequestHeader(token.length).write(request);
        request.put(token).flip();
        final AsyncOp write = channel.output().write(null, request);
        write.completion(new Runnable()
        {
          public void run()
          {
            if (write.status() < 0)
              failed("request not sent");
            else
              readResponse();
          }
        });
        write.start();
      }

      private void readResponse()
      {
        final AsyncTimeoutReadAndReplayOp read =
          new AsyncTimeoutReadAndReplayOp(null, dispatcher, RESPONSE_TIMEOUT, channel, 8)
          {
            protected void parseBuffer(ByteBuffer buffer)
            {
              try
              {
                RoutingProtocol.Status s = RoutingProtocol.Response.read(buffer).getStatus();
                if (s != RoutingProtocol.Status.CONNECTED)
                  status(-1);
              }
              catch (RoutingProtocol.RouteProtocolException e)
              {
                status(-1);
              }
            }
          };
        read.completion(new Runnable()
        {
          public void run()
          {
            if (read.status() < 0)
              failed("not connected: " + read.status());
            else
            {
              result = read.getChannel();
              complete(0);
            }
          }
        });
        read.start();
      }

      private void failed(String why)
      {
        log.log(Level.WARNING, "Route to {0} failed: {1}", new Object[]{address, why});
        try
        {
          channel.close();
        }
        catch (IOException e)
        {
        }
        complete(-1);
      }

      public void cancel()
      {
      }

      public Executor executor()
      {
        return dispatcher.executor();
      }
    };
  }
}
