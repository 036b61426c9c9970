package async.channel.websocket;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Connects through its sub client and opens a websocket there, asking for the version,
 * subprotocol and compression of the accepted connection; once the far side accepts, frames
 * pass through unchanged both ways.
 */
public class AsyncWebsocketChannelClient extends AsyncSubChannelClient
{
  private static final Logger log = Logger.getLogger(AsyncWebsocketChannelClient.class.getName());
  private static final long HANDSHAKE_TIMEOUT = 30000;
  private static final int HANDSHAKE_READSIZE = 8 * 1024;
  private static final SecureRandom random = new SecureRandom();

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
      private String accept;

      public void start()
      {
        final AsyncConnectOp sub = connectSubClient(this, address);
        if (sub == null)
        {
          complete(-1);
          return;
        }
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
            sendHandshake();
          }
        });
        sub.start();
      }

      private void sendHandshake()
      {
        Map<String, String> info = additionalInfo();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);
        accept = Websocket.acceptKey(key);
        String version = info.get(AsyncWebsocketChannelService.INFO_WEBSOCK_VERSION);
        String protocol = info.get(AsyncWebsocketChannelService.INFO_WEBSOCK_PROTOCOL);
        StringBuilder sb = new StringBuilder("GET / HTTP/1.1\r\n");
        sb.append("Host: ").append(address).append("\r\n");
        sb.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
        sb.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        sb.append("Sec-WebSocket-Version: ")
          .append(version != null ? version : Integer.toString(Websocket.VERSION)).append("\r\n");
        if (protocol != null)
          sb.append("Sec-WebSocket-Protocol: ").append(protocol).append("\r\n");
        if (Boolean.parseBoolean(info.get(AsyncWebsocketChannelService.INFO_WEBSOCK_COMPRESSED)))
          sb.append("Sec-WebSocket-Extensions: ").append(Websocket.DEFLATE_RESPONSE).append("\r\n");
        ByteBuffer request =
          ByteBuffer.wrap(sb.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        final AsyncOp write = channel.output().write(null, request);
        write.completion(new Runnable()
        {
          public void run()
          {
            if (write.status() < 0)
              failed("handshake not sent");
            else
              readResponse();
          }
        });
        write.start();
      }

      private void readResponse()
      {
        final AsyncTimeoutReadAndReplayOp read = new AsyncTimeoutReadAndReplayOp(
          null, dispatcher, HANDSHAKE_TIMEOUT, channel, HANDSHAKE_READSIZE)
        {
          protected void parseBuffer(ByteBuffer buffer)
          {
            Map<String, String> head = Websocket.readHead(buffer);
            if (head == null)
              throw new BufferUnderflowException();
            if (!head.get("").matches("HTTP/1\\.1 101( .*)?")
                || !accept.equals(head.get("sec-websocket-accept")))
              status(-1);
          }
        };
        read.completion(new Runnable()
        {
          public void run()
          {
            if (read.status() < 0)
              failed("handshake refused: " + read.status());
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
        log.log(Level.WARNING, "Websocket to {0} failed: {1}", new Object[]{address, why});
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
