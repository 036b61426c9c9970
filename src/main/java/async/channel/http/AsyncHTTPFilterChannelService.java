/*
 * Sits on a sub service and peeks at each accepted channel with a timed read-and-replay op.
 * Classify sorts the first bytes, and the peek's completion hands the channel to the listener
 * registered under that binding or closes it. Registration, cancellation and that lookup share one
 * map under the service's lock.
 */
package async.channel.http;

import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Sorts the connections of its sub service by their first bytes, which stay in the stream: a
 * websocket upgrade request goes to the listener bound "websocket", any other HTTP request to
 * the one bound "http", anything else to the one with no binding.
 */
public class AsyncHTTPFilterChannelService extends AsyncConcurrentSubChannelService
{
  private static final Logger log =
    Logger.getLogger(AsyncHTTPFilterChannelService.class.getName());
  public static final String BINDING_WEBSOCKET = "websocket";
  public static final String BINDING_HTTP = "http";
  private static final long READ_TIMEOUT = 30000;
  private static final int READ_SIZE = 8 * 1024;
  /** The longest HTTP method name. */
  private static final int MAX_METHOD = 7;

  /**
   * One listener per binding; null is a valid key and catches connections that are not HTTP.
   */
  private final Map<String, ListenOp> listeners = new HashMap<String, ListenOp>();
  private AsyncDispatcher dispatcher;

  public AsyncHTTPFilterChannelService(Runnable completion)
  {
    super(completion);
  }

  public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    super.initialize(element, idMap);
    dispatcher = (AsyncDispatcher) idMap.get("_dispatcher");
  }

  public AsyncListenOp listen(Runnable completion, String binding)
  {
    return new ListenOp(completion, binding);
  }

  protected synchronized boolean startListener(ListenOp op)
  {
    // A second listener for a taken binding is refused, which makes its ListenOp complete with
    // NO_RESOURCE.
    if (listeners.containsKey(op.binding()))
      return false;
    listeners.put(op.binding(), op);
    return true;
  }

  protected synchronized boolean cancelListener(ListenOp op)
  {
    // Only the op that holds the binding may remove it, so a refused duplicate cannot unregister
    // the live one.
    if (listeners.get(op.binding()) != op)
      return false;
    listeners.remove(op.binding());
    return true;
  }

  /**
   * The binding for the first bytes of a connection: "websocket", "http" or null.
   *
   * @throws BufferUnderflowException while more bytes are needed to tell
   */
  static String classify(ByteBuffer buffer)
  {
    int i = 0;
    // Checks at most eight bytes for an uppercase method name ended by a space. For example, "GET
    // /" stops with i at 3, while a lowercase or binary first byte, or a leading space, gives null
    // at once.
    for (; i < buffer.remaining() && i <= MAX_METHOD; i++)
    {
      byte b = buffer.get(buffer.position() + i);
      if (b == ' ' && i > 0)
        break;
      if (b < 'A' || b > 'Z')
        return null;
    }
    // All available bytes were uppercase letters, or none had arrived, so the method is
    // incomplete.
    if (i == buffer.remaining())
      throw new BufferUnderflowException();
    if (i > MAX_METHOD)
      return null;
    // Decodes a duplicate, leaving the buffer's position untouched.
    String head = StandardCharsets.ISO_8859_1.decode(buffer.duplicate()).toString();
    int end = head.indexOf("\r\n\r\n");
    if (end < 0)
      throw new BufferUnderflowException();
    for (String line : head.substring(0, end).split("\r\n"))
    {
      // Header names match case-insensitively.
      String l = line.toLowerCase();
      if (l.startsWith("upgrade:") && l.contains("websocket"))
        return BINDING_WEBSOCKET;
    }
    return BINDING_HTTP;
  }

  protected boolean subChannelAccepted(AsyncChannel channel)
  {
    // A one-element array lets the anonymous parser pass its result out; it stays null if classify
    // gave null or never returned.
    final String[] kind = new String[1];
    final AsyncTimeoutReadAndReplayOp peek =
      new AsyncTimeoutReadAndReplayOp(null, dispatcher, READ_TIMEOUT, channel, READ_SIZE)
      {
        protected void parseBuffer(ByteBuffer buffer)
        {
          kind[0] = classify(buffer);
        }
      };
    peek.completion(new Runnable()
    {
      public void run()
      {
        ListenOp op;
        synchronized (AsyncHTTPFilterChannelService.this)
        {
          op = listeners.get(kind[0]);
        }
        // A peek that did not end with OK closes the channel even when a listener matches.
        if (peek.status() == AsyncStatus.OK && op != null)
        {
          op.pendingAccepted(peek.getChannel(), new ArrayList<String[]>());
          return;
        }
        log.log(Level.FINE, "No listener for {0} connection {1}",
                new Object[]{kind[0], peek.getChannel()});
        closeChannel(peek.getChannel());
      }
    });
    peek.start();
    // The peek's completion now owns the channel, so true keeps the caller from closing it.
    return true;
  }

  public String toString()
  {
    return subService + (subBinding != null ? ":" + subBinding : "") + " <- HTTPFilter";
  }
}
