package async.channel;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * A client that connects through another, named by its subClient element.
 */
public abstract class AsyncSubChannelClient extends AsyncChannelClient
{
  private static final Logger log = Logger.getLogger(AsyncSubChannelClient.class.getName());
  private static final long ANSWER_TIMEOUT = 30000;

  protected AsyncChannelClient subClient;
  protected AsyncDispatcher dispatcher;

  public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    Element sub = XMLConfigurationUtils.getUniqueElement(element, "subClient");
    Object o = sub == null ? null : idMap.get(sub.getAttribute("id"));
    if (!(o instanceof AsyncChannelClient))
      throw new XMLConfigurationException("Missing or unknown subClient", element);
    subClient = (AsyncChannelClient) o;
    dispatcher = (AsyncDispatcher) idMap.get("_dispatcher");
  }

  /**
   * A connect op of the sub client, not yet started, that carries the accepted channel's info
   * of the op it works for; null when the sub client cannot connect there.
   */
  protected AsyncConnectOp connectSubClient(AsyncConnectOp op, String address)
  {
    AsyncConnectOp sub = subClient.connect(null, address);
    if (sub != null)
      sub.additionalInfo(op.additionalInfo());
    return sub;
  }

  /**
   * Connects the sub client to the address, writes the request and reads the far side's answer
   * until answered() takes it; the channel, with what followed the answer, is the result only
   * when the answer accepts the connection.
   */
  protected abstract class HandshakeConnectOp extends AsyncConnectOp
  {
    private final String address;
    private final int answerSize;
    private AsyncChannel channel;

    protected HandshakeConnectOp(Runnable completion, String address, int answerSize)
    {
      super(completion);
      this.address = address;
      this.answerSize = answerSize;
    }

    /** The request to write, null when there is none to make. */
    protected abstract ByteBuffer request();

    /**
     * Whether the answer accepts the connection.
     *
     * @throws java.nio.BufferUnderflowException while the answer is incomplete
     */
    protected abstract boolean answered(ByteBuffer answer);

    public void start()
    {
      final ByteBuffer request = request();
      final AsyncConnectOp sub = request == null ? null : connectSubClient(this, address);
      if (sub == null)
      {
        log.log(Level.WARNING, "No connection to {0}", address);
        complete(AsyncStatus.ERROR);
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
          final AsyncOp write = channel.output().write(null, request);
          write.completion(new Runnable()
          {
            public void run()
            {
              if (write.status() < 0)
                failed("request not sent");
              else
                readAnswer();
            }
          });
          write.start();
        }
      });
      sub.start();
    }

    private void readAnswer()
    {
      final AsyncTimeoutReadAndReplayOp read = new AsyncTimeoutReadAndReplayOp(
        null, dispatcher, ANSWER_TIMEOUT, channel, answerSize)
      {
        protected void parseBuffer(ByteBuffer buffer)
        {
          if (!answered(buffer))
            status(AsyncStatus.ERROR);
        }
      };
      read.completion(new Runnable()
      {
        public void run()
        {
          if (read.status() < 0)
            failed("refused: " + read.status());
          else
          {
            result = read.getChannel();
            complete(AsyncStatus.OK);
          }
        }
      });
      read.start();
    }

    private void failed(String why)
    {
      log.log(Level.WARNING, "Connection to {0} failed: {1}", new Object[]{address, why});
      try
      {
        channel.close();
      }
      catch (IOException e)
      {
      }
      complete(AsyncStatus.ERROR);
    }

    public void cancel()
    {
    }

    public Executor executor()
    {
      return dispatcher.executor();
    }
  }

  public String toString()
  {
    return subClient + " <- " + getClass().getSimpleName();
  }
}
