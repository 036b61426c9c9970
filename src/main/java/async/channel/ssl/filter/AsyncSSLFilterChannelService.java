package async.channel.ssl.filter;

import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.ssl.AsyncSSLChannelService;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * One port for TLS and plain connections: a connection that opens with a TLS handshake record
 * is treated as the SSL service does, any other is passed on as it came.
 */
public class AsyncSSLFilterChannelService extends AsyncSSLChannelService
{
  /** The content type of a TLS handshake record, its first byte. */
  private static final byte TLS_HANDSHAKE = 0x16;
  private static final long FIRST_BYTE_TIMEOUT = 30000;

  private AsyncDispatcher dispatcher;

  public AsyncSSLFilterChannelService(Runnable completion)
  {
    super(completion);
  }

  public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    super.initialize(element, idMap);
    dispatcher = (AsyncDispatcher) idMap.get("_dispatcher");
  }

  protected boolean subChannelAccepted(AsyncChannel channel)
  {
    final AsyncTimeoutReadAndReplayOp peek =
      new AsyncTimeoutReadAndReplayOp(null, dispatcher, FIRST_BYTE_TIMEOUT, channel, 1)
      {
        protected void parseBuffer(ByteBuffer buffer)
        {
          if (!buffer.hasRemaining())
            throw new BufferUnderflowException();
        }
      };
    peek.completion(new Runnable()
    {
      public void run()
      {
        AsyncChannel peeked = peek.getChannel();
        ListenOp op = listener;
        if (peek.status() == AsyncStatus.OK && peek.buffer().get(0) == TLS_HANDSHAKE)
          AsyncSSLFilterChannelService.super.subChannelAccepted(peeked);
        else if (peek.status() == AsyncStatus.OK && op != null)
          op.pendingAccepted(peeked, new ArrayList<String[]>());
        else
          closeChannel(peeked);
      }
    });
    peek.start();
    return true;
  }

  public String toString()
  {
    return subService + (subBinding != null ? ":" + subBinding : "") + " <- SSLFilter";
  }
}
