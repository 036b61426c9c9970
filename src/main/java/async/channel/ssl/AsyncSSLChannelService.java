/*
 * Accepts connections from its sub service, runs a server-side TLS handshake on each one, and
 * passes the resulting plain channel to the registered listener. Registration is guarded so that
 * at most one ListenOp is set, and a second start fails until the first is cancelled. Each
 * connection gets its own engine, and a channel whose handshake fails, or that finds no listener,
 * is closed.
 */
package async.channel.ssl;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;

import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.w3c.dom.Element;

/**
 * Ends TLS on the connections of its sub service: its listener gets channels that read and
 * write the plain bytes. Its keystore is its own keystore element, else the global one.
 */
public class AsyncSSLChannelService extends AsyncConcurrentSubChannelService
{
  private static final Logger log = Logger.getLogger(AsyncSSLChannelService.class.getName());

  private SSLContext context;
  protected ListenOp listener;

  public AsyncSSLChannelService(Runnable completion)
  {
    super(completion);
  }

  public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    super.initialize(element, idMap);
    // A sub service is required, since this service only works on connections that another service
    // accepts.
    if (subService == null)
      throw new XMLConfigurationException("Missing subService", element);
    Element keystore = XMLConfigurationUtils.getUniqueElement(element, "keystore");
    if (keystore != null)
      context = new SSLContextFactory(keystore, idMap)
        .initializeSSLContext(SSLContextFactory.ContextLevel.SERVICE);
    else
      context = (SSLContext) idMap.get("_sslcontext");
    if (context == null)
      throw new XMLConfigurationException("No keystore for the SSL service", element);
  }

  public AsyncListenOp listen(Runnable completion, String binding)
  {
    return new ListenOp(completion, binding);
  }

  /**
   * Only one listener can be set at a time: a start while one is set returns false.
   */
  protected synchronized boolean startListener(ListenOp op)
  {
    if (listener != null)
      return false;
    listener = op;
    return true;
  }

  /**
   * Only the listener currently set can cancel itself; any other op gets false and leaves the
   * current listener in place.
   */
  protected synchronized boolean cancelListener(ListenOp op)
  {
    if (listener != op)
      return false;
    listener = null;
    return true;
  }

  /**
   * Makes the TLS handshake on the channel, then hands it to the listener.
   */
  protected boolean subChannelAccepted(AsyncChannel channel)
  {
    // Server mode with no host or port hints, and a new engine for each accepted channel.
    SSLEngine engine = context.createSSLEngine();
    engine.setUseClientMode(false);
    final AsyncSSLChannel ssl = new AsyncSSLChannel(channel, engine, executor());
    final AsyncOp handshake = ssl.handshake(null);
    handshake.completion(new Runnable()
    {
      public void run()
      {
        // listener is read after the handshake, so a listener cancelled in the meantime is not
        // used; with no listener the channel is closed.
        ListenOp op = listener;
        if (handshake.status() == AsyncStatus.OK && op != null)
        {
          op.pendingAccepted(ssl, new ArrayList<String[]>());
          return;
        }
        log.log(Level.FINE, "TLS handshake failed for {0}: {1}",
                new Object[]{ssl, handshake.status()});
        closeChannel(ssl);
      }
    });
    handshake.start();
    // Returns true at once; the result of the handshake is handled later in its completion.
    return true;
  }

  public String toString()
  {
    return subService + (subBinding != null ? ":" + subBinding : "") + " <- SSL";
  }
}
